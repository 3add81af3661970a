/*
 * Keeps a daily background report job in WorkManager in step with the fiscal settings. It first
 * cancels a legacy alarm built from FiscalReportAlarmReceiver's request code. It then either
 * enqueues a unique periodic ObvimexReportWorker run that needs a network connection, or cancels
 * that unique work and clears its enqueue record through AppUtils. Repeated calls are expected,
 * since the KEEP policy leaves an already enqueued job in place.
 */
package app.fiscal4;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import app.config.FiscalConfig;
import app.core.Site;
import app.util.AppUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.obvimex.ObvimexReportWorker;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.concurrent.TimeUnit;

public abstract class FiscalReportScheduler {
   /**
    * Keeps one daily report job while obvimex is on and sites exist. Otherwise it cancels
    * the job and clears its enqueue record.
    */
   public static void scheduleFiscalReport(Context context) {
      if (context == null) {
         return;
      }

      Context applicationContext = context.getApplicationContext();
      int requestCode = FiscalReportAlarmReceiver.REQUEST_CODE;
      if (applicationContext != null) {
         // remove the alarm used by older versions
         try {
            AlarmManager alarmManager = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
               // The receiver's request code and this receiver Intent must match the alarm being removed,
               // since cancel matches on both.
               alarmManager.cancel(PendingIntent.getBroadcast(applicationContext, requestCode, new Intent(applicationContext, FiscalReportAlarmReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
         } catch (Exception e) {
            Log.add("ObvimexReportAlarmReceiver", "Failed to cancel legacy fiscal report alarm", e);
         }
      }

      if (FiscalConfig.isFiscalEnabled() && !Site.hasNoSites()) {
         // Nothing is retried here when WorkManager is not ready, so a later call has to schedule
         // the job.
         if (!PantheonRAApplication.isWorkManagerReady()) {
            Log.log(5, "ObvimexReportScheduler", "Fiscal report schedule skipped: WorkManager not ready");
         } else {
            Constraints constraints = new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build();
            // 1440 minutes is a 24-hour period; the worker receives the action string as input
            // data under the key "action", and the tag lets the work be found by tag as well as by
            // its unique name.
            PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(ObvimexReportWorker.class, 1440L, TimeUnit.MINUTES).setInputData(new Data.Builder().putString("action", "eu.ralsaren.pantheonra.obvimex.action.CHECK_AND_SEND_REPORT").build()).setConstraints(constraints).addTag("fiscal_report_periodic").build();
            // KEEP leaves an already enqueued job with this unique name untouched, so calling this
            // again does not restart its period; result codes other than 1, 3 and 4 are not
            // logged.
            int result = AppUtils.enqueuePeriodicWork(applicationContext, "fiscal_report_periodic", ExistingPeriodicWorkPolicy.KEEP, request, "ObvimexReportScheduler", "report_1d", 3600000L);
            if (result == 3) {
               Log.log(5, "ObvimexReportScheduler", "Periodic fiscal report skipped: WorkManager not ready");
            } else if (result == 4) {
               Log.error("ObvimexReportScheduler", "Periodic fiscal report enqueue failed");
            } else if (result == 1) {
               Log.log(3, "ObvimexReportScheduler", "Periodic fiscal report scheduled every 1440 min");
            }

         }
      } else {
         // With a null application context, nothing is cancelled or cleared.
         if (applicationContext != null) {
            Context appContext = applicationContext.getApplicationContext();
            if (PantheonRAApplication.isWorkManagerReady()) {
               try {
                  // getInstance throws IllegalStateException when WorkManager has not been
                  // initialised, so the catch is kept despite the readiness check.
                  WorkManager workManager = WorkManager.getInstance(appContext);
                  workManager.cancelUniqueWork("fiscal_report_periodic");
               } catch (IllegalStateException e) {
                  Log.add("ObvimexReportScheduler", "WorkManager not initialized while cancelling fiscal report work", e);
               }
            }

            // The enqueue record is cleared even when WorkManager was not ready and nothing was
            // cancelled.
            AppUtils.clearEnqueueRecord(appContext, "fiscal_report_periodic");
         }

      }
   }
}
