package app.fonts;

import android.os.Process;

/**
 * A worker thread for font requests that runs at background priority.
 */
public final class ListMenuPresenter extends Thread {
    public ListMenuPresenter(Runnable runnable) {
        super(runnable, "font-request");
    }

    @Override
    public void run() {
        Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
        super.run();
    }
}
