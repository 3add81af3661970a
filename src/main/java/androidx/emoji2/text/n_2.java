package androidx.emoji2.text;

import android.os.Looper;
import android.widget.Toast;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import si.a1.blagajna.R;

/**
 * The program's own small tasks under this short name (no class of the emoji library): the number
 * given to the constructor selects the task that run performs.
 */
public final class n_2 implements Runnable {

    public final int type;

    public n_2(int type) {
        this.type = type;
    }

    @Override
    public void run() {
        switch (type) {
            case 9:
                // The crash message, shown from a thread of its own (the main thread is the one
                // that crashed), which keeps its looper running until the process ends.
                Looper.prepare();
                Toast.makeText(PantheonRAApplication.context, R.string.error_crash, Toast.LENGTH_LONG).show();
                Looper.loop();
                return;
            default:
                throw new IllegalStateException("No task " + type);
        }
    }
}
