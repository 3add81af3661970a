/*
 * Plans a single background obvimex run at a configured time of day through WorkManager, or
 * cancels it. scheduleAutoObvimex removes a legacy alarm, computes the next occurrence of the
 * configured hour and minute, and enqueues a one-time ObvimexBackgroundWorker under one unique
 * name with REPLACE, either directly or through AppUtils.enqueueIfChanged. cancelAutoObvimex
 * removes that unique work and its enqueue record. Each call plans only one run, so a later day's
 * run needs another call.
 */
package app.fiscal4;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.Site;
import app.util.AppUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.obvimex.ObvimexBackgroundWorker;
import eu.ralsaren.pantheonra.obvimex.ObvimexBroadcastReceiver;
import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public abstract class ObvimexScheduler {
   /**
    * Cancels the unique work only when WorkManager is ready, but always clears the enqueue record,
    * even when nothing was cancelled.
    */
   public static void cancelAutoObvimex(Context context) {
      if (context == null) {
         return;
      }

      Context applicationContext = context.getApplicationContext();
      if (PantheonRAApplication.isWorkManagerReady()) {
         try {
            WorkManager workManager = WorkManager.getInstance(applicationContext);
            // getInstance can throw IllegalStateException when WorkManager is not initialised, so
            // the failure is only logged.
            workManager.cancelUniqueWork("fiscal_auto_background");
         } catch (IllegalStateException e) {
            Log.add("ObvimexBackgroundScheduler", "WorkManager not initialized while cancelling auto obvimex", e);
         }
      }

      AppUtils.clearEnqueueRecord(applicationContext, "fiscal_auto_background");
   }

   /**
    * Schedules one background run at the configured time. It cancels instead when obvimex or
    * auto background is off, or there are no sites. onlyIfChanged routes through enqueueIfChanged
    * with a key naming the target.
    */
   public static void scheduleAutoObvimex(Context context, boolean onlyIfChanged) {
      if (context == null) {
         return;
      }

      Context applicationContext = context.getApplicationContext();
      AtomicBoolean globalLock = ObvimexBroadcastReceiver.running;
      if (applicationContext != null) {
         // remove the alarm used by older versions
         try {
            AlarmManager alarmManager = (AlarmManager)applicationContext.getSystemService(Context.ALARM_SERVICE);
            if (alarmManager != null) {
               // Request code 1010 and the ObvimexBroadcastReceiver Intent identify the old alarm;
               // a different code or target would cancel nothing.
               alarmManager.cancel(PendingIntent.getBroadcast(applicationContext, 1010, new Intent(applicationContext, ObvimexBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            }
         } catch (Exception e) {
            Log.add("ObvimexBroadcastReceiver", "Failed to cancel legacy auto obvimex alarm", e);
         }
      }

      if (FiscalConfig.isFiscalEnabled() && FiscalConfig.isFiscalAutoBackground() && !Site.hasNoSites()) {
         if (!PantheonRAApplication.isWorkManagerReady()) {
            Log.log(5, "ObvimexBackgroundScheduler", "Auto obvimex schedule skipped: WorkManager not ready");
         } else {
            // now is captured once, and target starts as a copy so its date fields stay today's
            // until they are moved below.
            Calendar now = Calendar.getInstance();
            Calendar target = (Calendar)now.clone();
            Date configuredTime = ConfigStore.getDate("fiskal_background_auto_time");
            int minute = 0;
            // With no configured time the target is 21:00.
            int hour = 21;
            // Only the hour and minute of the stored date are used; its date part is ignored.
            if (configuredTime != null) {
               Calendar configured = Calendar.getInstance();
               configured.setTime(configuredTime);
               hour = configured.get(Calendar.HOUR_OF_DAY);
               minute = configured.get(Calendar.MINUTE);
            }

            target.set(Calendar.HOUR_OF_DAY, hour);
            target.set(Calendar.MINUTE, minute);
            target.set(Calendar.SECOND, 0);
            target.set(Calendar.MILLISECOND, 0);
            // A target equal to or earlier than now moves to the next day; e.g. at 22:30 with a
            // 21:00 target it becomes 21:00 tomorrow, about 1350 minutes away, while at 20:00 it
            // stays today, 60 minutes away.
            if (!target.after(now)) {
               target.add(Calendar.DAY_OF_MONTH, 1);
            }

            // The delay is at least one minute: at 20:59:30 with a 21:00 target, the 30-second gap
            // becomes 60 seconds, so the run starts about half a minute after the target; the
            // delay is measured from the current clock, slightly after now was captured.
            long delay = Math.max(60000L, target.getTimeInMillis() - System.currentTimeMillis());
            StringBuilder builder = new StringBuilder("auto_");
            builder.append(target.get(Calendar.YEAR));
            builder.append("_");
            builder.append(target.get(Calendar.DAY_OF_YEAR));
            builder.append("_");
            builder.append(target.get(Calendar.HOUR_OF_DAY));
            builder.append("_");
            builder.append(target.get(Calendar.MINUTE));
            // The key encodes year, day of year, hour and minute without padding, e.g.
            // "auto_<year>_<day>_21_5" for 21:05; calls aimed at the same target give the same
            // key, and a new day or time gives a new one.
            String scheduleKey = builder.toString();
            OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(ObvimexBackgroundWorker.class).setInitialDelay(delay, TimeUnit.MILLISECONDS).addTag("fiscal_auto_background").build();
            int result;
            if (onlyIfChanged) {
               result = AppUtils.enqueueIfChanged(applicationContext, "fiscal_auto_background", ExistingWorkPolicy.REPLACE, request, "ObvimexBackgroundScheduler", scheduleKey, 0L);
            } else {
               // REPLACE cancels any pending run under this unique name and enqueues this request
               // in its place.
               result = AppUtils.enqueueOneTimeWork(applicationContext, "fiscal_auto_background", ExistingWorkPolicy.REPLACE, request, "ObvimexBackgroundScheduler");
            }

            if (result == 3) {
               Log.log(5, "ObvimexBackgroundScheduler", "Auto obvimex not scheduled: WorkManager not ready");
            } else if (result == 4) {
               Log.error("ObvimexBackgroundScheduler", "Auto obvimex enqueue failed");
            } else if (result == 1) {
               int targetHour = target.get(Calendar.HOUR_OF_DAY);
               int targetMinute = target.get(Calendar.MINUTE);
               int day = target.get(Calendar.DAY_OF_MONTH);
               int month = target.get(Calendar.MONTH);
               int year = target.get(Calendar.YEAR);
               // Minutes are truncated, so a 90-second delay logs as 1 min.
               long minutes = delay / 60000L;
               builder = new StringBuilder("Scheduled auto obvimex in ");
               builder.append(minutes);
               builder.append(" min (target ");
               builder.append(targetHour);
               builder.append(":");
               builder.append(String.format("%02d", targetMinute));
               builder.append(" ");
               builder.append(day);
               builder.append(".");
               // Calendar.MONTH counts from 0, so 1 is added for display; the minute is
               // zero-padded but the hour is not.
               builder.append(month + 1);
               builder.append(".");
               builder.append(year);
               builder.append(")");
               Log.log(4, "ObvimexBackgroundScheduler", builder.toString());
            }

         }
      } else {
         // Switching off any of the three conditions cancels the pending run and clears its
         // record.
         cancelAutoObvimex(applicationContext);
      }
   }
}
