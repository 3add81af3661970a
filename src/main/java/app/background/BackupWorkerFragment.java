/*
 * A retained fragment that starts backup work on the shared UiTaskRunner and keeps track of which
 * request is current. Each start method increments requestCounter, stores a ProgressRequest, shows
 * that dialog through the attached settings fragment in `callbacks`, and submits a BackupJob or
 * BackupTask carrying the new id. Background results and progress updates call isActiveRequest to
 * ignore work that a later start has superseded or that arrives after the fragment detached.
 * onDestroy cancels the executor's work.
 */
package app.background;

import androidx.activity.result.contract.ActivityResultContracts;
import android.os.Bundle;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.asynctask.UiTaskRunner;
import app.dialog.ProgressDialogFragment;
import app.progress.ProgressRequest;

import si.a1.blagajna.R;

public class BackupWorkerFragment extends Fragment {
    public final UiTaskRunner executor = UiTaskRunner.INSTANCE;
    /**
     * Registered as a field initializer, which satisfies the rule that registerForActivityResult
     * must be called before the fragment reaches the created state.
     */
    public final ActivityResultLauncher exportLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new org.apache.xml.security.stax.ext.ErrorsAndCallbacks(9)
    );
    /**
     * The screen that hosts the progress dialogs. While it is null, the progress methods do
     * nothing and any pending request stays stored.
     */
    public BackupSettingsFragment callbacks;
    /**
     * Incremented by every start method; only the latest value counts as active.
     */
    public int requestCounter = 0;
    /**
     * A dialog request waiting to be shown or dismissed. It is set to null once it has been acted
     * on.
     */
    public ProgressRequest progress;

    public static boolean isActiveRequest(BackupWorkerFragment backupWorkerFragment, int activeRequest) {
        // For example, if startEmailBackup takes id 1 and startStickBackup then takes id 2, any
        // callback carrying id 1 gets false here.
        return backupWorkerFragment.isAdded() && backupWorkerFragment.getActivity() != null && activeRequest == backupWorkerFragment.requestCounter;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The retained instance keeps requestCounter and the executor reference across
        // configuration changes, so jobs that are still running report to the same object.
        setRetainInstance(true);
    }
    @Override
    public void onDestroy() {
        // Pending background work is cancelled before the fragment goes away.
        executor.cancelAll();
        super.onDestroy();
    }

    public final void startEmailBackup(String backupName) {
        int thisRequest = ++requestCounter;
        progress = new ProgressRequest(R.string.label_creating_backup_progress, "tag_backup_email_progress", true);

        // The dialog is requested before the job is submitted. With no host attached, the request
        // stays in `progress` for a later call.
        showPendingProgress();

        BackupJob start = new BackupJob(this, backupName, thisRequest, 0);
        executor.executeIo(start);
    }

    public final void startStickBackup(String backupName) {
        final int thisRequest = ++requestCounter;
        progress = new ProgressRequest(R.string.label_backup_creation_progress, "tag_backup_stick_progress", true);

        showPendingProgress();

        BackupJob start = new BackupJob(this, backupName, thisRequest, 1);
        executor.executeIo(start);
    }

    public final void startCloudCheck() {
        final int thisRequest = ++requestCounter;
        progress = new ProgressRequest(R.string.label_backup_check_progress, "tag_cloud_status_progress", true);

        showPendingProgress();

        BackupTask start = new BackupTask(this, thisRequest, 1);
        executor.executeIo(start);
    }

    /**
     * Acts only on requests whose `show` flag is set, and clears the request afterwards so the
     * same dialog is not shown twice.
     */
    public final void showPendingProgress() {
        final Fragment backupSettingsFragment = callbacks;
        if(backupSettingsFragment!=null) {
            final ProgressRequest progress = this.progress;
            if(progress!=null && progress.show ){
                final String dialogTag=(String) progress.tag;
                final int messageId=progress.messageId;
                String message=backupSettingsFragment.getString(messageId);
                final ProgressDialogFragment progressDialog = ProgressDialogFragment.newInstance(null, message, false);
                progressDialog.show(backupSettingsFragment.getParentFragmentManager(), dialogTag);
                this.progress = null;
            }
        }
    }

    /**
     * Acts only on requests whose `show` flag is false: it finds the dialog by that request's tag
     * and dismisses it. dismissAllowingStateLoss does not throw if the host's state has already
     * been saved.
     */
    public final void dismissProgress() {
        final Fragment backupSettingsFragment = callbacks;
        if(backupSettingsFragment!=null) {
            final ProgressRequest progress = this.progress;
            if(progress!=null && !progress.show ){
                final String dialogTag=(String) progress.tag;
                final ProgressDialogFragment progressDialog = (ProgressDialogFragment) backupSettingsFragment.getParentFragmentManager().findFragmentByTag(dialogTag);
                if (progressDialog != null) {
                    progressDialog.dismissAllowingStateLoss();
                }

                this.progress = null;
            }
        }
    }

}
