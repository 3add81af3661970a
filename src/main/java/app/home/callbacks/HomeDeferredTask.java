package app.home.callbacks;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;

import app.backup.BackupScheduler;
import app.config.FiscalConfig;
import app.core.Site;
import app.enums.Country2;
import app.fiscal4.FiscalReportScheduler;
import app.fiscal4.ObvimexScheduler;
import app.util.AppUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.obvimex.ObvimexReportWorker;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.ObvimexPrinterContainerService;
import eu.ralsaren.pantheonra.print.PrinterContainerService;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import journal.AutoCloseJournalScheduler;

/**
 * Shared Runnable posted by HomeActivity.
 *
 * mode=0: HomeActivity.callSuperOnResume(activity)
 * mode=1: updatePermissionDialog() while the activity is alive
 * other:  schedules obvimex work, backups and (before API 26) the printer
 *         container services while the activity is alive
 */
public final class HomeDeferredTask implements Runnable {
    public final int mode;
    public final HomeActivity activity;

    public HomeDeferredTask(HomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        switch (mode) {
            // Mode 0 has no finishing or destroyed check here, unlike the other modes.
            case 0: HomeActivity.callSuperOnResume(activity); break;
            case 1:
                // Skipped once the activity is finishing or destroyed, so no dialog is touched on
                // a dead activity.
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    activity.updatePermissionDialog();
                }
                break;
            default:
                if (!activity.isFinishing() && !activity.isDestroyed()) {
                    // Obvimex and journal scheduling need at least one site. Backups and the
                    // printer services below run either way.
                    if (!Site.hasNoSites()) {
                        PantheonRAApplication app = PantheonRAApplication.instance;
                        // The static application instance may be null. Auto obvimex is then
                        // skipped, but the report work is still enqueued.
                        if (app != null) {
                            ObvimexScheduler.scheduleAutoObvimex(app, true);
                        }
                        // Obvimex report work runs once a network connection is available.
                        Data reportData = new Data.Builder()
                                .putString("action", "eu.ralsaren.pantheonra.obvimex.action.CHECK_AND_SEND_REPORT")
                                .build();
                        OneTimeWorkRequest reportWork = new OneTimeWorkRequest.Builder(ObvimexReportWorker.class)
                                .setInputData(reportData)
                                .setConstraints(new Constraints.Builder()
                                        .setRequiredNetworkType(NetworkType.CONNECTED)
                                        .build())
                                .build();
                        // KEEP under the unique name fiscal_report means repeated runs do not
                        // stack report jobs while one is still pending.
                        int reportResult = AppUtils.enqueueOneTimeWork(
                                activity, "fiscal_report",
                                ExistingWorkPolicy.KEEP, reportWork, "ObvimexReportWorker");
                        // Only result codes 3 and 4 are logged. Scheduling continues after either
                        // of them.
                        if (reportResult == 3) {
                            Log.println(5, "ObvimexReportService",
                                    "Obvimex report work skipped: WorkManager not ready");
                        } else if (reportResult == 4) {
                            Log.error("ObvimexReportService",
                                    "Obvimex report enqueue failed");
                        }
                        FiscalReportScheduler.scheduleFiscalReport(activity);
                        // Auto-closing the journal is scheduled for Montenegro only.
                        if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                            AutoCloseJournalScheduler.schedule(activity);
                        }
                    }
                    BackupScheduler.ensureBackupScheduled();
                    // Before Android O the printer container services are started directly.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                        // The application context keeps the started services from being tied to
                        // this activity instance.
                        Context appContext = activity.getApplicationContext();
                        appContext.startService(new Intent(appContext, PrinterContainerService.class));
                        appContext.startService(new Intent(appContext, ObvimexPrinterContainerService.class));
                    }
                }
                break;
        }
    }
}
