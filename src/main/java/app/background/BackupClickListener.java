/*
 * Routes clicks on the backup screen's buttons to one of five actions, chosen by the action code
 * given at construction. Code 0 starts a cloud upload on the worker's IO executor, 1 asks for
 * restore confirmation, 2 asks for the backup password, and 3 opens a document picker limited to
 * zip-like types. Any other code starts an email backup. Both dialogs target the owning fragment
 * with request code 102, so their answers come back there and are told apart by their tags.
 */
package app.background;

import android.view.View;

import androidx.fragment.app.Fragment;

import si.a1.blagajna.R;
import app.dialog.NoteDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.progress.ProgressRequest;
import app.util.AppUtils;

public final class BackupClickListener implements View.OnClickListener {

    public final int                 action;
    public final BackupSettingsFragment owner;

    public BackupClickListener(BackupSettingsFragment owner, int action) {
        this.action = action;
        this.owner  = owner;
    }

    @Override
    public void onClick(View v) {
        switch (action) {

            case 0:
                BackupWorkerFragment worker = owner.worker;
                // The counter is raised before the task is built, so this upload gets a new id,
                // and that id is passed to the task with the worker.
                int requestId = ++worker.requestCounter;
                // The progress description is stored on the worker before showPendingProgress
                // runs, and the upload task is queued only after that.
                worker.progress = new ProgressRequest(R.string.label_backup_creation_cloud_progress, "tag_backup_upload_progress", true);
                worker.showPendingProgress();
                worker.executor.executeIo(new BackupTask(worker, requestId, 0));
                break;

            case 1: {
                Fragment fragment = owner;
                YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(
                        fragment.getString(R.string.label_restore_from_backup),
                        fragment.getString(R.string.label_backup_restore_warning));
                dialog.setTargetFragment(fragment, 102);
                dialog.show(fragment.getParentFragmentManager(), "tag_restore_question");
            } break;

            case 2: {
                // The backup's password is asked first; the answer (tag "tag_backup_stick") starts it.
                NoteDialogFragment dialog = NoteDialogFragment.newInstance(owner.getString(R.string.label_backup_password), null, false);
                dialog.setTargetFragment(owner, 102);
                dialog.show(owner.getParentFragmentManager(), "tag_backup_stick");
            } break;

            case 3: {
                // The three MIME types let the picker offer backup archives whether the provider
                // labels them as zip, compressed zip or generic binary.
                String[] filter = { "application/zip",
                        "application/x-zip-compressed",
                        "application/octet-stream" };
                AppUtils.openDocumentPicker(owner.openDocumentLauncher, filter);
            } break;

            // Every action code other than 0 to 3 lands here, including negative ones.
            default:
                owner.worker.startEmailBackup(null);
                break;
        }
    }
}
