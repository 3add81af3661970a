/*
 * Reacts only to the boot-completed broadcast and ignores null intents and other actions. It
 * passes the system-supplied context to three schedulers in a fixed order: fiscal report, auto
 * obvimex, then journal close.
 */
package eu.ralsaren.pantheonra.view.journal;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import eu.ralsaren.pantheonra.monitor.Log;

import app.config.FiscalConfig;

import app.enums.Country2;

import app.fiscal4.ObvimexScheduler;
import app.fiscal4.FiscalReportScheduler;

import app.core.Site;

import journal.AutoCloseJournalScheduler;

/**
 * BroadcastReceiver that fires on device boot and reschedules the fiscal report,
 * the auto obvimex and, for Montenegro with sites, the automatic journal close.
 * Each step is attempted independently; failures are logged.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
   @Override
   public final void onReceive(Context context, Intent intent) {
      if (intent == null) {
         return;
      }

      String action = intent.getAction();


      // Putting the constant first in the comparison also handles an intent whose action is null.
      if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
         Log.log(3, "BootCompletedReceiver", "Boot completed, rescheduling WorkManager jobs if applicable");

         try {
            FiscalReportScheduler.scheduleFiscalReport(context);
         } catch (Exception e) {
            Log.errorWithException("BootCompletedReceiver", "Failed to schedule fiscal report on boot", e);
         }

         try {
            ObvimexScheduler.scheduleAutoObvimex(context, false);
         } catch (Exception e) {
            Log.errorWithException("BootCompletedReceiver", "Failed to schedule auto obvimex on boot", e);
         }

         try {
            // Because of short-circuit evaluation, Site.hasNoSites is consulted only for
            // Montenegro. Since the check sits inside the try, an exception from the country or
            // site lookup is logged the same way as a scheduling failure.
            if (FiscalConfig.getCountry() == Country2.MONTENEGRO && !Site.hasNoSites()) {
               AutoCloseJournalScheduler.schedule(context);
            }
         } catch (Exception e) {
            Log.errorWithException("BootCompletedReceiver", "Failed to schedule auto close on boot", e);
         }
      }
   }
}
