/*
 * Enqueues a single BackupWorker run with a two-minute initial delay and the input networkType
 * "DELAYED_BACKUP". The run goes under one unique work name with REPLACE policy, through
 * AppUtils.enqueueIfChanged, and the returned status is logged.
 */
package app.backup;

import android.content.Context;

import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;

import eu.ralsaren.pantheonra.backup.BackupWorker;
import eu.ralsaren.pantheonra.monitor.Log;

import app.util.AppUtils;

import app.text.StringUtils;

import java.util.concurrent.TimeUnit;

public abstract class DelayedBackupScheduler
{
  private static final String TAG                = "AutoBackupService";
  private static final String DELAYED_WORK_NAME  = "delayed_backup_work";

  public static void scheduleDelayedBackup(Context context)
  {
    //run the backup no sooner than 2 minutes from now
    long delay = Math.max( 2*60, 0L );

    OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(BackupWorker.class)
      .setInitialDelay(delay, TimeUnit.SECONDS)
      .setInputData(new Data.Builder().putString("networkType", "DELAYED_BACKUP").build())
      .build();

    //status 3: WorkManager not ready, status 4: enqueue failed
    int status = AppUtils.enqueueIfChanged( context, DELAYED_WORK_NAME, ExistingWorkPolicy.REPLACE, request, TAG, StringUtils.prefixedKey( "DELAYED_BACKUP_", delay ), 15_000L );
    // The call above gets the key "DELAYED_BACKUP_" plus the 120-second delay and a value of
    // 15,000 ms. Status 3 is logged as skipped, status 4 as an error, and other statuses pass
    // silently.
    if( status == 3 )
      Log.log( 5, TAG, "Delayed backup skipped: WorkManager not ready" );
    else
    if( status == 4 )
      Log.error( TAG, "Delayed backup enqueue failed" );
  }
}
