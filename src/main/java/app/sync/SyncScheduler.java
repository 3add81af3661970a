/*
 * Static helpers that enqueue SyncDataWorker runs as unique WorkManager work, one name per
 * transfer direction. enqueueSync builds the worker input and maps the enqueue result. Success
 * clears the sync_pending_wm_enqueue preference. A not-ready or failed WorkManager is logged and
 * reported, and markPendingEnqueue sets that preference. scheduleSync is the automatic entry
 * point, and scheduleDeferredFullSync posts a DeferredSyncRunnable. markPendingEnqueue,
 * scheduleDeferredFullSync and scheduleSync return early when QueryHelpers.H("license_cloud") is
 * false; enqueueSync does not check it.
 */
package app.sync;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import app.protocol.DiffHelper;
import app.solver.StringUtil;
import app.util.AppUtils;

import prirazo.CrashReporter;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.SyncDataWorker;
import eu.ralsaren.pantheonra.monitor.Log;

public abstract class SyncScheduler {

    public static void markPendingEnqueue() {
        if (!com.bumptech.glide.QueryHelpers.H("license_cloud")) {
            return;
        }
        // The flag lives in the app preferences, so it outlasts a restart. It goes back to false
        // after a successful enqueue here or in DeferredSyncRunnable.
        PantheonRAApplication.getPrefs().edit().putBoolean("sync_pending_wm_enqueue", true).apply();
        Log.log(5, "SyncScheduler", "Deferred full sync will run when WorkManager is ready");
    }

    public static void scheduleDeferredFullSync(@NonNull Context context) {
        if (!com.bumptech.glide.QueryHelpers.H("license_cloud")) {
            return;
        }
        if (DiffHelper.isSyncTurnedOff()) {
            Log.log(3, "SyncScheduler", "Deferred full reconcile skipped: Montenegro sync is turned off");
            return;
        }

        // The application context is kept, so the posted runnable holds no activity.
        final Context appContext = context.getApplicationContext();
        DeferredSyncRunnable runnable = new DeferredSyncRunnable(appContext);
        // Posted rather than run now, so the enqueue happens on a later turn of the main thread.
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    public static int enqueueSync(Context context, @NonNull TransferDirection direction, boolean sync, boolean purge, boolean manual) {
        // Automatic syncs respect the turned-off state; manual ones, as from
        // SyncController.startSync, go ahead.
        if (!manual && DiffHelper.isSyncTurnedOff()) {
            Log.log(3, "SyncScheduler", "Skipping auto sync: Montenegro sync is turned off");
            return 4;
        }
        if (SyncDataWorker.running.get()) {
            Log.log(3, "SyncScheduler", "Skipping enqueue because sync worker is already running for " + direction);
            // Returns 1 without enqueuing; SyncController treats that as a sync in progress.
            return 1;
        }
        final Data.Builder dataBuilder = new Data.Builder()
            .putString("EXTRA_PARAM_DIRECTION", direction.toString())
            .putBoolean("EXTRA_PARAM_RESTORE", sync)
            .putBoolean("auto_purge_fiskal_log", purge)
            .putBoolean("EXTRA_PARAM_MANUAL", manual);
        Data data = dataBuilder.build();

        final OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(SyncDataWorker.class)
            .setInputData(data)
            .build();

        String uniqueName = SyncScheduler.uniqueWorkName(direction);
        // REPLACE drops any unfinished work under the same name in favour of this request.
        int workResult = AppUtils.enqueueOnce(context, uniqueName, ExistingWorkPolicy.REPLACE, request, "SyncScheduler", 5000L);
        // The raw enqueueOnce result is returned in all four branches; toStatus only chooses the
        // logging and flag handling.
        int status = StringUtil.toStatus(workResult);
        switch (status) {
            case 0:
                PantheonRAApplication.getPrefs().edit().putBoolean("sync_pending_wm_enqueue", false).apply();
                return workResult;
            case 2:
                Log.log(5, "SyncScheduler", "Skipping sync schedule for " + direction + ": WorkManager not ready");
                CrashReporter.reportException(null, "Sync skipped: WorkManager not ready", direction.toString());
                markPendingEnqueue();
                return workResult;
            case 3:
                Log.error("SyncScheduler", "Sync enqueue failed for " + direction);
                CrashReporter.reportException(null, "Sync enqueue failed", direction.toString());
                markPendingEnqueue();
                return workResult;
            default:
                return workResult;
        }
    }

    /**
     * Automatic sync: passes manual false, so a turned-off sync is skipped, and ignores the
     * result.
     */
    public static void scheduleSync(Context context, @NonNull TransferDirection direction, boolean restore, boolean purgeFiscalLog) {
        if (!com.bumptech.glide.QueryHelpers.H("license_cloud")) {
            return;
        }
        enqueueSync(context, direction, restore, purgeFiscalLog, false);
    }

    /**
     * SyncController observes the same name, so enqueueing and observing must use the same
     * direction.
     */
    public static String uniqueWorkName(@NonNull final TransferDirection direction) {
        return "sync_data_" + direction.toString();
    }
}
