/*
 * Ties one activity to the cloud sync. startSync enqueues a two-way sync and shows a progress
 * dialog, and observeWork watches that direction's unique WorkManager work. EventBus events then
 * update the dialog text or end the sync. The shared AppUtils.enabled and AppUtils.databaseHolder
 * record that a sync is shown and for which direction. restoreProgress uses them to bring back the
 * dialog and observer in a new controller while the worker still runs. restoreProgress also
 * registers this object with EventBus, which the event handlers need; this class never unregisters
 * it.
 */
package app.sync;

import android.app.ProgressDialog;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.LiveData;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.syratra.AppUtils;
import app.dialog.ProgressDialogFragment;
import app.protocol.DiffHelper;
import app.util.FormatUtils;
import app.util.ViewUtil;

import prirazo.CrashReporter;

import eu.ralsaren.pantheonra.cloud.SyncDataWorker;

import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

/**
 * Manages the sync progress dialog lifecycle and its WorkManager observer.
 */
public final class SyncController {

    public final AppCompatActivity activity;
    /**
     * Paired with syncType. stopObserving needs both to find the same LiveData again, and it
     * clears both together.
     */
    public WorkFinishedObserver workObserver;
    public TransferDirection syncType;
    /**
     * Set only when the activity implements MessageListener; otherwise null, and listener messages
     * are skipped.
     */
    public MessageListener listener;

    public SyncController(AppCompatActivity activity) {
        this.activity = activity;
        if (activity instanceof MessageListener) {
            listener = (MessageListener) activity;
        }
    }

    @Nullable
    public ProgressDialogFragment getProgressFragment() {
        // The dialog is found by tag rather than kept in a field, so a dialog restored by the
        // fragment manager is found too.
        return (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("sync_progress");
    }

    public void observeWork(TransferDirection direction) {
        // Removes any earlier observer first, so at most one WorkFinishedObserver is attached
        // through this controller.
        stopObserving();
        syncType = direction;
        workObserver = new WorkFinishedObserver(this);
        WorkManager workManager = WorkManager.getInstance(activity);
        LiveData<List<WorkInfo>> observable = workManager.getWorkInfosForUniqueWorkLiveData(SyncScheduler.uniqueWorkName(direction));
        // Bound to the activity's lifecycle, so LiveData stops delivering once the activity is
        // destroyed.
        observable.observe(activity, workObserver);
    }

    public void restoreProgress() {
        if (SyncDataWorker.running.get() && AppUtils.enabled) {
            final SyncMessageEvent request = SyncDataWorker.activeRequest;
            // Uses the worker's latest message when there is one, otherwise the generic syncing
            // label.
            String message = (request == null) ? activity.getString(R.string.label_syncing_data) : request.message;
            showProgress(message);

            TransferDirection databaseHolder = AppUtils.databaseHolder;
            if (databaseHolder != null) {
                observeWork(databaseHolder);
            }
        } else {
            // When no sync is running, any dialog left from earlier is dismissed.
            try {
                DialogFragment fragment = getProgressFragment();
                if (fragment != null) {
                    fragment.dismissAllowingStateLoss();
                }
            } catch (Exception e) {
                // probably device rotation
                CrashReporter.reportException(e, "Probably device rotation");
            }
        }

        // EventBus throws if the same object registers twice, so this must be called only once per
        // controller.
        EventBus.getDefault().register(this);
    }

    public void showProgress(String message) {
        // When QueryHelpers.H("license_cloud") is false, no dialog is shown or updated.
        if (com.bumptech.glide.QueryHelpers.H("license_cloud")) {
            FragmentManager fm = activity.getSupportFragmentManager();
            if (getProgressFragment() == null) {
                ProgressDialogFragment.newInstance(null, message, false).show(fm, "sync_progress");
            } else {
                DialogFragment fragment = getProgressFragment();
                if (fragment != null) {
                    // Assumes the fragment's dialog is a ProgressDialog. getDialog is null before
                    // the dialog is created.
                    ProgressDialog dialog = (ProgressDialog) fragment.getDialog();
                    if (dialog != null) {
                        dialog.setMessage(message);
                    }
                }
            }
        }
    }

    public void startSync(boolean purgeLog) {
        final TransferDirection direction = TransferDirection.BOTH;
        final AppCompatActivity activity = this.activity;

        int workStatus;
        // 4 is used when H returns false. enqueueSync returns the same value for a skipped
        // automatic sync, and it leads to the error toast.
        if (!com.bumptech.glide.QueryHelpers.H("license_cloud")) {
            workStatus = 4;
        } else {
            // Clears the turned-off setting and resets its time fields once isSyncTurnOffDue is
            // true, before enqueueing.
            if (DiffHelper.isSyncTurnOffDue()) {
                ConfigStore.setBoolean("is_sync_turn_off", false, true);
                ConfigStore.setDate("time_off_turn_off_sync", new Date());
                ConfigStore.setLong(0L, "time_elapsed_since_sync_was_turned_off", true);
            }
            // manual true lets the request through even when sync is turned off.
            int appendStatus = SyncScheduler.enqueueSync(activity, direction, false, purgeLog, true);
            workStatus = appendStatus;
        }
        // enqueueSync returns 1 when a worker is already running. Progress is also shown if the
        // worker started in the meantime; any other result gives an error toast.
        if (workStatus == 1 || SyncDataWorker.running.get()) {
            AppUtils.enabled = true;
            AppUtils.databaseHolder = direction;

            showProgress(this.activity.getString(R.string.label_syncing_data));
            observeWork(direction);
        } else {
            ViewUtil.showLongToastText(this.activity.getString(R.string.toast_sync_error_prefix));
        }
    }

    public void stopObserving() {
        // Does nothing unless observeWork ran since the last stop.
        if (workObserver != null && syncType != null) {
            WorkManager workManager = WorkManager.getInstance(activity);
            LiveData<List<WorkInfo>> observable = workManager.getWorkInfosForUniqueWorkLiveData(SyncScheduler.uniqueWorkName(syncType));
            observable.removeObserver(workObserver);
            workObserver = null;
            syncType = null;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(StatusInfo event) {
        final AppCompatActivity activity = this.activity;
        final MessageListener listener = this.listener;
        // Any status event ends the sync for the UI. The observer, dialog and shared flags are
        // cleared before the code is read, even for a null event.
        this.stopObserving();
        try {
            final DialogFragment progressFragment = getProgressFragment();
            if (progressFragment != null) {
                progressFragment.dismissAllowingStateLoss();
            }
        } catch (Exception e) {
            // probably device rotation
            CrashReporter.reportException(e, "Probably device rotation");
        }
        AppUtils.enabled = false;
        AppUtils.databaseHolder = null;
        if (event != null) {
            final Integer purgedMessages = event.detail;
            final String text = event.message;
            if (event.code == 3) {
                if (listener != null) {
                    Date referenceDate = FiscalConfig.croatiaDeadline;
                    // The turned-off message is sent only when a listener exists and the
                    // is_sync_turn_off setting is true.
                    if (ConfigStore.getBoolean("is_sync_turn_off", false)) {
                        // hours is always 1 here, so the one-hour text is the one used.
                        int hours = (int) 1L;
                        String cooldownText = (hours == 1)
                                ? activity.getString(R.string.label_me_sync_cooldown_one_hour)
                                : activity.getString(R.string.label_me_sync_cooldown_hours, hours);
                        listener.onMessage(activity.getString(R.string.label_me_sync_turned_off, cooldownText));
                    }
                }
                return;
            }
            if (event.code == 2) {
                ViewUtil.showLongToastText(text);
                return;
            }

            if (event.code == 1) {
                ViewUtil.showLongToastText(text);
                return;
            }
            // Any other code is treated as success: the message, an optional purge count, then the
            // new last-sync time, saved under last_sync_text and passed to the listener.
            ViewUtil.showLongToastMessage(text);
            // For example, detail 3 adds a second toast with the count 3; null or 0 adds none.
            if ((purgedMessages != null) && (purgedMessages > 0)) {
                ViewUtil.showLongToastMessage(activity.getString(R.string.toast_me_fiskal_log_auto_purge_success, purgedMessages));
            }

            final String lastSync;
            Date timeNow = new Date();
            lastSync = FormatUtils.formatDisplayDateTime(timeNow);
            Date referenceDate = FiscalConfig.croatiaDeadline;
            ConfigStore.setString("last_sync_text", lastSync, true);
            if (listener != null) {
                listener.onMessage(lastSync);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventMainThread(SyncMessageEvent event) {
        // Only updates a dialog that is already shown; it never creates one.
        final String message = event.message;
        final DialogFragment progressFragment = getProgressFragment();
        if (progressFragment != null) {
            final ProgressDialog dialog = (ProgressDialog) progressFragment.getDialog();
            if (dialog != null) {
                dialog.setMessage(message);
            }
        }
    }
}
