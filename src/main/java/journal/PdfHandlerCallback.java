package journal;

import android.os.Handler;
import android.os.Message;

import app.util.ViewUtil;

import si.a1.blagajna.R;

/**
 * Handler callback: mode 0 reports a missing PDF viewer, any other mode
 * releases the message payload of messages with {@code what} equal to 1
 *
 */
public final class PdfHandlerCallback implements Handler.Callback {

    public final int mode;

    public PdfHandlerCallback(int mode) {
        this.mode = mode;
    }

    @Override
    public boolean handleMessage(Message msg) {
        final int what = msg.what;

        switch(mode) {
            case 0:
                // Mode 0 checks arg1, not what, and returns false so the message still reaches
                // normal handling.
                if(msg.arg1 == 1) {
                    ViewUtil.showShortToastResource(R.string.label_error_no_app_to_handle_pdf);
                }
                return false;

            default:
                // Only what == 1 is consumed, and obj must then be a Resource.
                if (what == 1) {
                    ((com.bumptech.glide.load.engine.Resource) msg.obj).recycle();
                    return true;
                }
                return false;
        }
    }
}
