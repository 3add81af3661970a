package app.fiscal2;

import android.os.Process;

/**
 * Mode 0 runs the deposit auto-obvimex and then posts the given runnable to the main
 * handler; any other mode runs the runnable at background thread priority.
 */
public final class PrioritizedRunnable implements Runnable {

    public final Runnable delegate;
    public final int mode;

    public PrioritizedRunnable(Runnable runnable, int mode) {
        this.mode = mode;
        this.delegate = runnable;

    }

    @Override
    public void run() {
        switch (mode) {
            // The delegate is posted in finally, so it still runs on the main handler when
            // auto-obvimex throws. A null delegate is allowed here.
            case 0: {
                    Runnable worker = this.delegate;
                    try {
                        TodaysDepositAutoFiscalizer.runAutoFiscalize();
                    } finally {
                        Runnable whenDone = worker;
                        if (whenDone != null) {
                            TodaysDepositAutoFiscalizer.mainHandler.post(whenDone);
                        }
                    }
            }
            return;
            default: {
                    // This lowers the priority of whichever thread runs it and does not restore
                    // it; the delegate must not be null.
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                    this.delegate.run();
            }
        }
    }
}
