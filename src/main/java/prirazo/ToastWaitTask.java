/*
 * Runs on crash helper threads: mode 0 waits for the crash message and any report upload, then
 * hands the crash to the previous handler; any other mode is a timer that marks the message done
 * after three seconds.
 */
package prirazo;

import android.os.SystemClock;

import eu.ralsaren.pantheonra.monitor.Log;

public final class ToastWaitTask implements Runnable {
	public final int mode;
	public final CrashHandler handler;

	public ToastWaitTask(CrashHandler handler, int mode) {
		this.mode = mode;
		this.handler = handler;
	}

	@Override
	public final void run() {
		switch (this.mode) {
			case 0:
				try {
					Log.log(3, "PriraZo", "Waiting for Toast + worker...");
					long beforeToastMonitor = SystemClock.elapsedRealtime();

					// Polls every 100 ms until toastDone is true and the reporter is not sending,
					// and gives up after 10 seconds so a stuck upload does not hold the crash
					// longer than that.
					while (!this.handler.toastDone || (CrashReporter.reporter != null && CrashReporter.reporter.sending)) {
						if (SystemClock.elapsedRealtime() - beforeToastMonitor > 10000L) {
							Log.log(5, "PriraZo", "Timeout waiting for toast and monitor to finish");
							break;
						}

						try {
							SystemClock.sleep(100L);
						} catch (Exception e) {
							Log.errorWithException("PriraZo", "Error while waiting for toast", e);
							break;
						}
					}

					Log.log(3, "PriraZo", "Processing error, toastWaitEnded: " + this.handler.toastDone + " monitor sending: " + (CrashReporter.reporter != null ? CrashReporter.reporter.sending : false));
				} finally {
					// In finally, so delegation still happens if the wait throws.
					this.handler.passToDefaultHandler(this.handler.crashThread, this.handler.crashCause);
				}
				break;
			default:
				// toastDone is set on both paths, so the waiter never depends on this sleep
				// succeeding.
				try {
					SystemClock.sleep(3000L);
					this.handler.toastDone = true;
				} catch (Exception e) {
					Log.errorWithException("PriraZo", "Error while waiting for toast duration", e);
					this.handler.toastDone = true;
				}
				break;
		}

	}
}
