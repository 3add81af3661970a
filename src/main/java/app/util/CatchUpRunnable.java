/*
 * Runs one of two kinds of WorkManager upkeep, chosen by mode. Mode 0 re-schedules backup, fiscal
 * report, auto obvimex and deferred full sync. Each step has its own try, so one failure does not
 * stop the rest. Any other mode prunes the WorkManager database.
 */
package app.util;

import android.content.Context;

import app.backup.BackupScheduler;
import app.fiscal4.FiscalReportScheduler;
import app.fiscal4.ObvimexScheduler;
import app.sync.SyncScheduler;

import eu.ralsaren.pantheonra.monitor.Log;

/**
 * Runnable for the WorkManager catch-up scheduling and the SQLITE_FULL prune.
 * Single class with {@code mode} to select behavior.
 *
 */
public final class CatchUpRunnable implements Runnable {

	public final int mode;
	public final Context context;

	public CatchUpRunnable(Context context, int mode) {
		this.mode = mode;
		this.context = context;
	}

	@Override
	public void run() {
		var context = this.context;

		switch (mode) {
			case 0 -> {
				// Catches Throwable, not only Exception, so even an Error from one scheduler is
				// logged and the following steps still run.
				try {
					BackupScheduler.ensureBackupScheduled();
				} catch (Throwable backupError) {
					Log.warnWithException("WorkManagerCatchUp", "Catch-up: schedulePeriodicBackup failed", backupError);
				}
				try {
					FiscalReportScheduler.scheduleFiscalReport(context);
				} catch (Throwable reportError) {
					Log.warnWithException("WorkManagerCatchUp", "Catch-up: ObvimexReportScheduler failed", reportError);
				}

				try {
					ObvimexScheduler.scheduleAutoObvimex(context, false);
				} catch (Throwable fiscalScheduleError) {
					Log.warnWithException("WorkManagerCatchUp", "Catch-up: ObvimexBackgroundScheduler failed", fiscalScheduleError);
				}

				try {
					SyncScheduler.scheduleDeferredFullSync(context);
				} catch (Throwable syncError) {
					Log.warnWithException("WorkManagerCatchUp", "Catch-up: requestCatchUpSync failed", syncError);
				}
			}
			// Every mode other than 0 ends up here; the arrow switch has no fall-through, so mode
			// 0 never prunes.
			default -> {
				try {
					AppUtils.pruneWorkDatabase(context, "WorkManagerSqliteFull", 0L);
				} catch (Throwable pruneError) {
					Log.errorWithException("WorkManagerSqliteFull", "WorkManager SQLITE_FULL prune failed", pruneError);
				}
			}
		}
	}
}
