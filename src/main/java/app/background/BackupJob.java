/*
 * Runs one backup step, chosen by the mode value `zero`. Mode 0 creates a backup, copies it into
 * the app's files "backup" folder and builds a chooser Intent to share that copy through
 * FileProvider. Mode 1 creates a backup and returns a file Uri that points directly at it. Both
 * modes fill a PrintHelper with either the result in `first` or an error string in `second`, then
 * post it to the main thread inside a ResultDispatcher through the owner's executor. Mode 2, which
 * BackupTask posts to the main thread during a cloud restore, and the default branch both replace
 * the text of the restore progress dialog, but only while `requestId` is still the owner's current
 * request.
 */
package app.background;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;

import app.bill.layout.PrintHelper;
import app.dialog.ProgressDialogFragment;
import app.holder.TypedHolder2;
import app.tasks.ResultDispatcher;
import app.util.AppUtils;

import si.a1.blagajna.R;

public final class BackupJob implements Runnable {
    /**
     * In modes 0 and 1 this is the name handed to createBackup, and it may be null. In the other
     * modes it is the text written into the progress dialog.
     */
    public final String backupName;
    /**
     * Selects the branch in run: 0 shares a backup, 1 saves a backup and returns its Uri, and any
     * other value updates the restore progress message.
     */
    public final int zero;
    /**
     * Read only by the progress-update branches, where it is compared with the owner's
     * requestCounter so that a superseded restore cannot change a newer dialog.
     */
    public final int requestId;
    public final BackupWorkerFragment owner;

    /**
     * Both constructors store the same four values but take them in a different parameter order.
     * BackupWorkerFragment calls this one, with the name first; BackupTask calls the other, with
     * the id first.
     */
    public BackupJob(BackupWorkerFragment backupWorkerFragment,
                     String backupName, int requestId, int zero) {
        this.zero=zero;
        this.owner=backupWorkerFragment;
        this.backupName = backupName;
        this.requestId = requestId;
    }
    public BackupJob(BackupWorkerFragment backupWorkerFragment,
                     int requestId, String backupName, int zero) {
        this.zero=zero;
        this.owner=backupWorkerFragment;
        this.requestId = requestId;
        this.backupName = backupName;
    }
    @Override
    public void run() {
        switch (zero){
            case 0:{
                final BackupWorkerFragment owner=this.owner;
                // Exactly one of the try or catch paths fills this holder: `first` receives the
                // chooser Intent, or `second` receives the failure text.
                final PrintHelper request = new PrintHelper(6, false);
                final Context appContext = PantheonRAApplication.instance;
                try {
                    final TypedHolder2 backupHolder = new TypedHolder2(17, false);
                    String backupName = this.backupName;
                    if (backupName != null) {
                        backupHolder.createBackup(backupName);
                    } else {
                        backupHolder.createBackup(null);
                    }
                    // The freshly generated name is used both for the copy and, just below, to
                    // rebuild the copy's path, so these steps must use the same value.
                    final String backupFileName = TypedHolder2.createBackupFileName();
                    // The shared file is the copy under filesDir/backup, not the holder's own file
                    // in `secondary`. Only files that FileProvider's configured paths cover can be
                    // turned into a content Uri.
                    AppUtils.copyToFilesDir(appContext, backupFileName, "backup", (File) backupHolder.secondary);

                    final File container = new File(appContext.getFilesDir(), "backup");
                    final File fileToShare = new File(container, backupFileName);
                    final Context context = owner.getContext();
                    // The authority is the package name plus ".provider" and must match the
                    // provider declared by the app. If it does not match, or the file lies outside
                    // the provider's paths, getUriForFile throws and the catch below reports a
                    // create failure.
                    Uri fileUri = FileProvider.getUriForFile(
                            context,
                            PantheonRAApplication.instance.getPackageName() + ".provider",
                            fileToShare);

                    final Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    String subject = appContext.getString(R.string.label_backup_chooser_title);
                    shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
                    request.first = Intent.createChooser(shareIntent, appContext.getString(R.string.label_backup_send_by_email));
                } catch (Exception e) {
                    Log.errorWithException("BackupWorkerFragment", "Error sharing backup", e);
                    request.second = appContext.getString(R.string.toast_backup_create_fail);
                }
                // Posted after both success and failure, so the main thread receives a result for
                // this job whenever the catch completes normally.
                owner.executor.postToMain(new ResultDispatcher(26,this,request));
                break;
            }
            case 1:{
                final BackupWorkerFragment owner=this.owner;
                final PrintHelper request = new PrintHelper(7, false);
                try {
                    final TypedHolder2 backupHolder = new TypedHolder2(17, false);
                    String backupName = this.backupName;
                    if (backupName != null) {
                        backupHolder.createBackup(backupName);
                    } else {
                        backupHolder.createBackup(null);
                    }
                    // Unlike mode 0, nothing is copied: the Uri refers to the backup file that the
                    // holder produced.
                    request.first=Uri.fromFile((File) backupHolder.secondary);

                } catch (Exception e) {
                    Log.errorWithException("BackupWorkerFragment", "error saving backup file when saving to memory", e);
                    request.second = PantheonRAApplication.instance.getString(R.string.toast_backup_create_fail);
                }
                owner.executor.postToMain(new ResultDispatcher(27,this,request));
                break;
            }
            case 2:{
                final int requestId=this.requestId;
                final BackupWorkerFragment owner=this.owner;
                // Drops the update if a newer request has started or the worker fragment is no
                // longer attached to an activity.
                if(BackupWorkerFragment.isActiveRequest(owner,requestId)){
                    Fragment backupSettingsFragment=owner.callbacks;
                    if(backupSettingsFragment!=null){
                        // The tag must match the one under which the restore progress dialog was
                        // shown; if no dialog has that tag, the update is skipped.
                        ProgressDialogFragment progressDialog= (ProgressDialogFragment) backupSettingsFragment.getParentFragmentManager().findFragmentByTag("tag_restore_backup_progress");
                        if(progressDialog!=null){
                            ((ProgressDialog)progressDialog.getDialog()).setMessage(backupName);
                        }

                    }
                }
                break;
            }
            default:{
                final int requestId=this.requestId;
                final BackupWorkerFragment owner=this.owner;
                if(BackupWorkerFragment.isActiveRequest(owner,requestId)){
                    Fragment backupSettingsFragment=owner.callbacks;
                    if(backupSettingsFragment!=null){
                        ProgressDialogFragment progressDialog= (ProgressDialogFragment) backupSettingsFragment.getParentFragmentManager().findFragmentByTag("tag_restore_backup_progress");
                        if(progressDialog!=null){
                            ((ProgressDialog)progressDialog.getDialog()).setMessage(backupName);
                        }

                    }
                }
                break;
            }
        }
    }
}
