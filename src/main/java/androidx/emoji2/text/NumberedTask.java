package androidx.emoji2.text;

import android.os.Looper;
import android.widget.Toast;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import si.a1.blagajna.R;

/**
 * The program's own small tasks (no class of the emoji library): the number
 * given to the constructor selects the task that run performs.
 */
public final class NumberedTask implements Runnable {

    public final int type;

    public NumberedTask(int type) {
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
            case 1:
                // the debounced run of the cash deposits' background fiscalization, off the main thread
                app.fiscal2.TodaysDepositAutoFiscalizer.submitTask(null);
                return;
            case 3:
                // while deposits wait for fiscalization, a network that comes up starts a run; otherwise the watch ends
                if (!app.fiscal2.TodaysDepositAutoFiscalizer.canAutoFiscalize()) {
                    app.fiscal2.TodaysDepositAutoFiscalizer.unregisterNetworkCallback();
                    return;
                }
                synchronized (app.fiscal2.TodaysDepositAutoFiscalizer.stateLock) {
                    if (!app.fiscal2.TodaysDepositAutoFiscalizer.networkCallbackRegistered) {
                        android.net.ConnectivityManager manager = PantheonRAApplication.context.getSystemService(android.net.ConnectivityManager.class);
                        app.fiscal2.NetworkWatcher watcher = new app.fiscal2.NetworkWatcher();
                        manager.registerDefaultNetworkCallback(watcher);
                        app.fiscal2.TodaysDepositAutoFiscalizer.connectivityManager = manager;
                        app.fiscal2.TodaysDepositAutoFiscalizer.networkCallback = watcher;
                        app.fiscal2.TodaysDepositAutoFiscalizer.networkCallbackRegistered = true;
                    }
                }
                app.fiscal2.TodaysDepositAutoFiscalizer.scheduleAutoFiscalize();
                return;
            case 4:
            case 5:
            case 6:
            case 7:
                // after a deposit was skipped or sent, the next one waiting gets its run
                app.fiscal2.TodaysDepositAutoFiscalizer.scheduleAutoFiscalize();
                return;
            default:
                throw new IllegalStateException("No task " + type);
        }
    }
}
