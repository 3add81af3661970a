package journal;

import android.content.Context;
import android.widget.Toast;

import eu.ralsaren.pantheonra.PantheonRAApplication;

/**
 * Runnable showing the supplied toast message to the user
 *
 */
public final class ToastMessageTask implements Runnable {
    /**
     * String resource id of the toast text.
     */
    public final int toastMessageId;

    /**
     * Constructor
     *
     * @param toastMessageId Toast String resource
     */
    public ToastMessageTask(int toastMessageId) {
        this.toastMessageId = toastMessageId;
    }

    @Override
    public void run() {
        final Context c = com.bumptech.glide.AppHelpers.T(PantheonRAApplication.instance);
        // Toast.makeText needs a Looper thread, so run this on the main thread.
        Toast.makeText(c, c.getString(toastMessageId), Toast.LENGTH_LONG).show();
    }
}
