/*
 * Handles WorkManager exceptions, chosen by mode. Mode 0 handles scheduling errors: it logs and
 * reports the error, and starts a work database recovery when the error shows SQLite is full. Any
 * other mode handles initialization errors: it only logs and reports.
 */
package app.util;

import androidx.core.util.Consumer;
import app.syratra.CursorUtils;
import prirazo.CrashReporter;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

/**
 * WorkManager exception handlers, with {@code mode} to select behavior.
 *
 */
public final class SchedulingExceptionConsumer implements Consumer {

	public final int mode;

	public SchedulingExceptionConsumer(int schedulingMode) {
		mode = schedulingMode;
	}

	@Override
	public void accept(Object source) {
		var t = (Throwable) source;

		switch (mode) {
			case 0 -> {
				var app = PantheonRAApplication.instance;
				try {
					Log.errorWithException("WorkManagerSqliteFull", "WorkManager SchedulingExceptionHandler", t);
					CrashReporter.reportException(t, "WorkManager SchedulingExceptionHandler");
					// Recovery is checked only after logging and reporting succeed; if either one
					// throws, control moves to the catch and no recovery is scheduled.
					if (CursorUtils.isSqliteFull(t)) {
						AppUtils.scheduleWorkDbRecovery(app);
					}
				} catch (Throwable loggingError) {
					Log.errorWithException("WorkManagerSqliteFull", "WorkManager scheduling handler: logging/monitor failed after primary error", loggingError);
					Log.errorWithException("WorkManagerSqliteFull", "WorkManager scheduling handler: primary error was", t);
				}
			}
			default -> {
				try {
					Log.errorWithException("WorkManagerConfig", "WorkManager InitializationExceptionHandler", t);
					CrashReporter.reportException(t, "WorkManager InitializationExceptionHandler");
				} catch (Throwable loggingError) {
					Log.errorWithException("WorkManagerConfig", "WorkManager init handler: logging/monitor failed after primary error", loggingError);
					Log.errorWithException("WorkManagerConfig", "WorkManager init handler: primary error was", t);
				}
			}
		}
	}
}
