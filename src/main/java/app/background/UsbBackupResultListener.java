/*
 * Receives two picker results for the backup screen, chosen by action code. Code 0 takes a target
 * directory and, if a backup file exists, shows a progress dialog and copies the file there on the
 * owner's IO executor under a new pending-operation id. Any other code keeps persistable access to
 * the chosen backup, stores its location as restorePath and asks for restore confirmation. Results
 * that are not OK do nothing, and locations that can't be resolved show an error toast.
 */
package app.background;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResult;
import android.app.Activity;
import android.content.Intent;

import si.a1.blagajna.R;
import app.dialog.ProgressDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.home.callbacks.ProgressState;
import app.util.AppUtils;
import app.util.ViewUtil;

public final class UsbBackupResultListener implements ActivityResultCallback {

    public final int                 action;
    public final BackupSettingsFragment owner;

    public UsbBackupResultListener(BackupSettingsFragment owner, int action) {
        this.action = action;
        this.owner  = owner;
    }

    @Override
    public void onActivityResult(Object result) {
        switch (action) {

            case 0:
                if (((ActivityResult) result).getResultCode() != Activity.RESULT_OK) break;

                Intent data = ((ActivityResult) result).getData();
                BackupSettingsFragment fragment = owner;
                String targetDir = AppUtils.getIntentPath(fragment.getActivity(), data);

                // The copy needs both a resolved directory and a backup file with a path.
                // Otherwise an error toast is shown and nothing is copied.
                if (targetDir == null || fragment.backupFile == null || fragment.backupFile.getPath() == null) {
                    ViewUtil.showShortToastResource(R.string.error_backup_to_usb);
                    break;
                }
                String sourcePath = fragment.backupFile.getPath();
                // The pre-increment gives this copy a new id, which is passed to ProgressState
                // together with code 3.
                int backupRequest = ++fragment.pendingOps;
                ProgressDialogFragment progress =
                        ProgressDialogFragment.newInstance(null, fragment.getString(R.string.label_loading), false);
                progress.show(fragment.getParentFragmentManager(), "tag_usb_copy_progress");

                fragment.state.executeIo(new ProgressState(fragment, sourcePath, targetDir, backupRequest, 3));
                break;

            default:
                if (((ActivityResult) result).getResultCode() != Activity.RESULT_OK) break;

                data = ((ActivityResult) result).getData();
                fragment = owner;

                // Persistable permission is taken first, so the chosen content URI stays readable
                // when the restore runs later.
                AppUtils.takePersistableUri(fragment.getActivity(), data);

                // The content URI string is preferred, and a file path is resolved from the intent
                // only when the intent carries no URI.
                if (data != null && data.getData() != null) {
                    fragment.restorePath = data.getData().toString();
                } else {
                    fragment.restorePath = AppUtils.resolveIntentFile(fragment.getActivity(), data);
                }

                if (fragment.restorePath == null) {
                    ViewUtil.showShortToastResource(R.string.error_backup_to_usb);
                    break;
                }

                YesNoDialogFragment confirmDialog = YesNoDialogFragment.newInstance(
                        fragment.getString(R.string.label_restore_from_backup),
                        fragment.getString(R.string.label_backup_restore_warning));
                // Shows the same question as the cloud restore, under its own tag, so the fragment
                // can tell which source the answer belongs to.
                confirmDialog.setTargetFragment(fragment, 102);
                confirmDialog.show(fragment.getParentFragmentManager(), "tag_restore_usb_question");
                break;
        }
    }
}
