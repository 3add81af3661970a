/*
 * Runs one cloud-backup step on the IO executor, chosen by `zero`, and posts the outcome to the
 * main thread as a ResultDispatcher. Mode 0 reports null when its helper call succeeds and the
 * AppException text when it fails. Mode 1 reports the cloud backup status, or null if fetching it
 * failed. Any other mode downloads a backup into a temporary zip in the cache directory, queues a
 * BackupJob that sets the restore progress message, restores from the zip, then deletes it. It
 * reports null on success, or the IOException or AppException text.
 */
package app.background;

import androidx.annotation.NonNull;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.types.BackupStatus;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import app.asynctask.UiTaskRunner;
import app.core.AppException;
import app.holder.TypedHolder2;
import app.tasks.ResultDispatcher;

import si.a1.blagajna.R;

public final class BackupTask implements Runnable {
    @NonNull
    public final BackupWorkerFragment worker;
    /**
     * Request id taken from BackupWorkerFragment. Only the restore branch reads it, passing it to
     * the progress-update BackupJob so that a stale restore leaves newer dialogs alone.
     */
    public final int request;
    public BackupTask(@NonNull BackupWorkerFragment worker,
            int request,int zero) {
        this.zero = zero;
        this.worker=worker;
        this.request=request;

    }
    /**
     * Selects the branch in run: 0, 1, or the restore path for any other value.
     */
    public final int zero;

    @Override
    public void run() {
        switch (zero){
            case 0:{
                @NonNull
                final BackupWorkerFragment worker=this.worker;
                String error;
                try {
                    com.bumptech.glide.AppHelpers.J(null);
                    error=null;
                } catch (AppException e) {
                    e.printStackTrace();
                    error=e.toString();
                }
                worker.executor.postToMain(new ResultDispatcher(22,this, error));
                break;
            }
            case 1:{
                @NonNull
                final BackupWorkerFragment worker=this.worker;
                BackupStatus cloudStatus;
                try {
                    cloudStatus= com.bumptech.glide.AppHelpers.getBackupStatus();
                }catch (AppException e){
                        e.printStackTrace();
                        // A null status tells the main-thread handler that the check failed.
                        cloudStatus=null;
                }
                worker.executor.postToMain(new ResultDispatcher(23,this,cloudStatus));
                break;
            }
            default:{
                final int request=this.request;
                @NonNull
                final BackupWorkerFragment worker=this.worker;
                final UiTaskRunner executor=worker.executor;
                String errorMsg;
                try {
                    final File cacheDir = PantheonRAApplication.instance.getCacheDir();
                    Log.log(3, "BackupWorkerFragment", "Download backup to " + cacheDir);
                    // createTempFile gives each download a unique "restore…zip" name, so
                    // concurrent or leftover downloads do not overwrite one another.
                    final File backupFile = File.createTempFile("restore", ".zip", cacheDir);
                    try {
                        final FileOutputStream out = new FileOutputStream(backupFile);
                        try {
                            com.bumptech.glide.AppHelpers.downloadBackup(out);
                        } finally {
                            out.close();
                        }
                        final String labelBackupProgress = PantheonRAApplication.instance.getString(R.string.label_backup_progress);
                        // Queued before the restore starts, so the dialog can switch to the
                        // restore message while the long restore is still running on this thread.
                        executor.postToMain(new BackupJob(worker, request, labelBackupProgress,2));

                        TypedHolder2.restoreBackup(backupFile, null, true);
                    } finally {
                        // The temporary zip is removed whether the restore succeeded or threw.
                        backupFile.delete();
                    }

                    errorMsg=null;

                } catch (IOException e) {
                    e.printStackTrace();
                    errorMsg=e.toString();
                } catch (AppException e) {
                    e.printStackTrace();
                    errorMsg=e.toString();
                }
                // A null errorMsg signals a successful download and restore.
                executor.postToMain(new ResultDispatcher(24,this, errorMsg));
                break;
            }

        }
    }
}
