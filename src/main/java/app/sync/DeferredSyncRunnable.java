/*
 * Posted by SyncScheduler.scheduleDeferredFullSync to enqueue one full two-way sync on
 * WorkManager. It returns without enqueuing while SyncDataWorker is already running. A successful
 * enqueue clears the sync_pending_wm_enqueue preference. A WorkManager that is not ready is only
 * logged, and a failed enqueue is logged and reported to CrashReporter.
 */
package app.sync;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import app.solver.StringUtil;
import app.util.AppUtils;

import prirazo.CrashReporter;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.SyncDataWorker;
import eu.ralsaren.pantheonra.monitor.Log;

public final class DeferredSyncRunnable implements Runnable {

    @NonNull
    public final Context context;

    @Override
    public void run() {
        if (SyncDataWorker.running.get()) {
            Log.log(3, "SyncScheduler", "Deferred full reconcile skipped: sync already running");
            return;
        }

        // direction only selects the unique work name; the worker input uses the literal "BOTH"
        // and restore false.
        final TransferDirection direction = TransferDirection.BOTH;
        final Data data = new Data.Builder()
            .putString("EXTRA_PARAM_DIRECTION", "BOTH")
            .putBoolean("EXTRA_PARAM_RESTORE", false)
            .build();

        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncDataWorker.class)
            .setInputData(data)
            .build();

        final String uniqueName = SyncScheduler.uniqueWorkName(direction);
        // Uses REPLACE under the same name that enqueueSync uses for BOTH, so this request
        // supersedes unfinished work of that name.
        int status = StringUtil.toStatus(AppUtils.enqueueOneTimeWork(this.context, uniqueName, ExistingWorkPolicy.REPLACE, request, "SyncScheduler"));
        switch (status) {
            case 0:
                PantheonRAApplication.getPrefs().edit().putBoolean("sync_pending_wm_enqueue", false).apply();
                Log.log(4, "SyncScheduler", "Deferred full cloud sync (BOTH) enqueued");
                return;
            case 2:
                Log.log(5, "SyncScheduler", "Deferred full reconcile skipped: WorkManager not ready");
                return;
            case 3:
                Log.error("SyncScheduler", "Deferred full reconcile enqueue failed");
                CrashReporter.reportException(null, "Deferred full sync enqueue failed");
                return;
            // Any other status is ignored without logging.
            default:
        }
    }

    public DeferredSyncRunnable(@NonNull Context context) {
        this.context = context;
    }
}
