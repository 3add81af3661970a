package prirazo;

import android.content.Context;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.core.Site;

import java.io.File;

/**
 * This thread reads and sends per-interval any crash reports.
 */
public final class ReporterThread extends Thread {
	/**
	 * volatile because the crash handler and CrashReporter set these flags from other threads.
	 */
	public volatile boolean skipWait;
	public volatile boolean sending;
	public volatile boolean running;

	@Override
	public final void run() {
		Log.log(3, "ReporterThread", "Reporter started");

		while (this.running) {
			// Wait 5s in debug mode or without a site, 2 minutes otherwise.
			int sleepInMillis = (Site.current != null) && !com.bumptech.glide.QueryHelpers.H("is_debug") ? 120000 : 5000;

			// If we're not asked to skip the wait, do it
			if (!this.skipWait) try {
				// Sleep now
				Thread.sleep(sleepInMillis);
			} catch (InterruptedException e) {
				Log.log(3, "ReporterThread", "Reporter interrupted while sleeping");
			}

			// We're now sending reports
			this.sending = true;

			try {
				// List all the files in crash reports folder
				Context context = PantheonRAApplication.context;
				File[] files = context.getDir(Site.getMonitorDir(), 0).listFiles();

				// Nothing to send: clear the sending flag
				if (files == null || files.length == 0) {
					this.sending = false;
					this.skipWait = false;
					continue;
				}

				for (File file : files) {
					Log.log(3, "ReporterThread", "Sending error report " + file);
					// A file is deleted only after the send call returns. If the call throws, the
					// remaining files stay for the next pass.
					com.bumptech.glide.AppHelpers.uploadCrashReport(file);

					Log.log(3, "ReporterThread", "Deleting error report " + file);
					file.delete();

					// Sleep now
					try {
						// The thread also sleeps between files, so N reports take N intervals
						// unless it is interrupted.
						Thread.sleep(sleepInMillis);
					} catch (InterruptedException e) {
						/* Ignore, as we don't care :) */
					}
				}
			} catch (Throwable error) {
				Log.warnWithException("ReporterThread", "Failed to send error reports", error);

				/*
				 * During runtime shutdown threads can no longer be started; stop sending reports for this run.
				 */
				Throwable chain = error;

				while (chain != null) {
					if (chain instanceof InternalError) {
						String internalErrorMessage = chain.getMessage();

						if (internalErrorMessage != null &&
								internalErrorMessage.contains("Thread starting during runtime shutdown")) {
							// Only the runtime-shutdown error stops the loop; any other failure is
							// retried on the next pass.
							running = false;
							break;
						}
					}

					chain = chain.getCause();
				}
			}

			// We're no longer sending reports
			this.sending = false;

			// Don't skip next waits anymore
			this.skipWait = false;
		}
	}
}
