/*
 * Runs one sync pass as a WorkManager job. An atomic flag lets only one pass run at a time, and
 * the input data chooses upload, download or both. Documents are synced next, and the fiscal log
 * can optionally be purged at the end. Each step's text is posted on the EventBus and kept in
 * activeRequest. The final StatusInfo is posted only after the flag and activeRequest are cleared.
 */
package eu.ralsaren.pantheonra.cloud;

import android.content.Context;

import androidx.work.Data;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.sync.StatusInfo;
import app.sync.SyncMessageEvent;
import app.sync.TransferDirection;
import app.syratra.AppUtils;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.greenrobot.eventbus.EventBus;

import si.a1.blagajna.R;

/**
 * Runs one cloud sync in the direction SyncScheduler enqueued, posts its progress as SyncMessageEvent and
 * its end as StatusInfo (code 0 done, 1 not all sent, 2 error).
 */
public class SyncDataWorker extends Worker {

    /** Set while a sync runs. */
    public static final AtomicBoolean running = new AtomicBoolean(false);
    /** The same flag, under the name the sync dialog reads. */
    public static final AtomicBoolean isRunning = running;
    /** The last progress message of the running sync, or null. */
    public static volatile SyncMessageEvent activeRequest;

    public SyncDataWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        // A job that starts while another runs returns success at once, without syncing or posting
        // a StatusInfo.
        if (!running.compareAndSet(false, true)) {
            return Result.success();
        }
        Data input = getInputData();
        // The input string must be the exact name of a TransferDirection constant, since valueOf
        // throws otherwise.
        TransferDirection direction = TransferDirection.valueOf(input.getString("EXTRA_PARAM_DIRECTION"));
        boolean restore = input.getBoolean("EXTRA_PARAM_RESTORE", false);
        Context context = getApplicationContext();
        int code;
        String message;
        Integer purged = null;
        try {
            boolean uploaded = true;
            // Both checks are negative, so a value that is neither UPLOAD nor DOWNLOAD runs both
            // steps, upload first.
            if (direction != TransferDirection.DOWNLOAD) {
                progress(context.getString(R.string.label_upload));
                uploaded = CloudTransfer.upload(null);
            }
            if (direction != TransferDirection.UPLOAD) {
                progress(context.getString(R.string.label_download));
                CloudTransfer.download(restore, false);
            }
            DocumentSync.syncDocuments();
            if (input.getBoolean("auto_purge_fiskal_log", false)) {
                purged = AppUtils.tryAutoPurge();
            }
            // Code 1 means upload returned false while download and document sync still finished;
            // WorkManager still treats this as success.
            code = uploaded ? 0 : 1;
            message = context.getString(uploaded ? R.string.toast_update_success : R.string.toast_update_failed);
        } catch (Exception e) {
            Log.warnWithException("SyncDataWorker", "Sync failed", e);
            code = 2;
            message = context.getString(R.string.toast_sync_error_prefix) + e.getMessage();
        } finally {
            // Clearing the flag in finally frees it after an exception too, and it happens before
            // StatusInfo is posted, so a listener reacting to that event can enqueue a new sync.
            activeRequest = null;
            running.set(false);
        }
        EventBus.getDefault().post(new StatusInfo(code, message, purged));
        // Only code 2, an exception, becomes a failure, which WorkManager does not retry.
        return code == 2 ? Result.failure() : Result.success();
    }

    /**
     * The event is stored before it is posted, so a screen that opens mid-sync can read the
     * current step from activeRequest.
     */
    private static void progress(String text) {
        SyncMessageEvent event = new SyncMessageEvent();
        event.message = text;
        activeRequest = event;
        EventBus.getDefault().post(event);
    }
}
