/*
 * Uploads a locally stored backup copy to the cloud on an IntentService worker thread, either
 * right away or after a delay in seconds carried in the start intent. The two static starters tag
 * the intent with an action string. onHandleIntent maps that action to sendBackup, which checks
 * the backup settings and waits if asked. It then uploads the file, records the file's
 * modification time as the last backup date, and deletes the file.
 */
package eu.ralsaren.pantheonra.backup;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import eu.ralsaren.pantheonra.CloudException;
import eu.ralsaren.pantheonra.settings.AppSettings;
import eu.ralsaren.pantheonra.cloud.CloudTransfer;
import eu.ralsaren.pantheonra.BackupSettings;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.util.Date;

public class AutoBackupService extends IntentService {
    public AutoBackupService() {
        super("AutoBackupService");
    }

    public static void startBackup(Context context) {
        Intent intent = new Intent(context, AutoBackupService.class);
        intent.setAction("eu.ralsaren.pantheonra.backup.action.SEND_BACKUP");
        context.startService(intent);
    }

    public static void startDelayedBackup(Context context,long seconds){
        Intent intent = new Intent(context, AutoBackupService.class);
        intent.setAction("eu.ralsaren.pantheonra.backup.action.ACTION_SEND_BACKUP_DELAYED");
        intent.putExtra("extra_seconds", seconds);
        context.startService(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("eu.ralsaren.pantheonra.backup.action.SEND_BACKUP".equals(action)) {
                sendBackup(0);
            } else if ("eu.ralsaren.pantheonra.backup.action.ACTION_SEND_BACKUP_DELAYED".equals(action)) {
                // A missing extra defaults to 0, which sendBackup treats as no delay.
                long delay = intent.getLongExtra("extra_seconds", 0);
                sendBackup(delay);
            }
        }
    }

    private void sendBackup(long delaySeconds) {
        // Returns before any sleep, so a disabled backup or a missing account never ties up the
        // worker.
        if(BackupSettings.isBackupDisabled() || BackupSettings.getBackupAccount()==null)
            return;
        if(delaySeconds>0){
            // Blocks the worker thread, so later intents for this service wait behind it; for
            // example, 30 seconds becomes sleep(30000).
            SystemClock.sleep(delaySeconds*1000);
        }
        File backupDir = getApplicationContext().getDir(BackupSettings.getBackupDirName(), Context.MODE_PRIVATE);
        File backupCopy = new File(backupDir,BackupSettings.getBackupFileName());
        if(backupCopy.exists()){
            try {
                CloudTransfer.uploadBackup(backupCopy.getPath());
                // The date recorded is the file's modification time, not the upload time. A
                // CloudException from the upload skips this line and the delete, so the copy stays
                // on disk.
                AppSettings.setLastBackupDate(new Date(backupCopy.lastModified()));
                backupCopy.delete();
            } catch (CloudException e) {
                Log.error("AutoBackupService", "Error sending backup copy to server",e);
            }
        } else{
            Log.debug("AutoBackupService", "Backup copy not found");
        }
    }
}
