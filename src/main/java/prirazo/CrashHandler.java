/*
 * Installs itself as the process-wide uncaught exception handler and decides, for each crash,
 * whether to swallow it or end the process. Known failures are logged, reported through
 * CrashReporter and then dropped, so only the failing thread ends: a platform
 * IllegalArgumentException, a printer NullPointerException, printer/Bluetooth IOExceptions off the
 * main thread, WorkManager SQLITE_FULL and SQLite foreign-key errors. Any other error writes a
 * crash report, wakes the reporter thread and starts helper threads from threadFactory, and a
 * ToastWaitTask in mode 0 finally hands the crash to the previous handler. OutOfMemoryError and
 * runtime shutdown skip the helper threads and delegate at once.
 */
package prirazo;

import android.os.Build;
import android.os.Looper;
import android.os.Process;

import androidx.emoji2.text.NumberedTask;

import app.asynctask.NamedThreadFactory;
import app.syratra.CursorUtils;
import app.util.AppUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;

public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	/**
	 * Handler that was installed before this one, captured in the constructor; when it is null,
	 * passToDefaultHandler kills the process itself.
	 */
	public final Thread.UncaughtExceptionHandler defaultHandler;
	/**
	 * Together with crashCause, written in uncaughtException before the waiter thread starts, and
	 * read by ToastWaitTask mode 0 when it delegates.
	 */
	public Thread crashThread;
	public Throwable crashCause;
	/**
	 * Set to true by the timer ToastWaitTask and polled by the waiting one on another thread,
	 * hence volatile; true means the waiter no longer waits for the crash message.
	 */
	public volatile boolean toastDone = false;
	
	/**
	 * Shared factory for every helper thread started by startCrashThread.
	 */
	public static final NamedThreadFactory threadFactory = new NamedThreadFactory("crash-", 5);

	public CrashHandler() {
		Log.log(3, "PriraZo", "Installing DefaultUncaughtExceptionHandler");
		// The current handler must be read before it is replaced; swapping these two lines would
		// store this handler and make passToDefaultHandler call itself endlessly.
		this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * True when the thread is not the main looper thread and an {@link IOException} in the cause chain has a
	 * printer/Bluetooth hint in its message or in its stack frames.
	 */
	public static boolean isPrinterBluetoothIOException(Thread thread, Throwable t) {
		boolean atMainLooper = false;

		// A null thread counts as a background thread, so the hint checks still run for it.
		if (thread != null
			&& Looper.getMainLooper() != null
			&& thread == Looper.getMainLooper().getThread()) {
			atMainLooper = true;
		}
		if (atMainLooper) {
			return false;
		}

		// The outer walk only tests whether an IOException exists anywhere in the chain; once it
		// finds one, the inner walk rescans the whole chain from the top, checks every IOException
		// and returns false if none carries a hint.
		for (Throwable walk = t; walk != null; walk = walk.getCause()) {
			if (walk instanceof IOException) {
				for (Throwable w = t; w != null; w = w.getCause()) {
					if (w instanceof IOException) {
						String msg = w.getMessage();
						if (msg != null) {
							String s = msg.toLowerCase();
							// The message is lowercased first, so mixed-case text still matches;
							// for example, a RuntimeException wrapping IOException("read failed,
							// socket might closed") on a worker thread returns true here.
							if (s.contains("bluetooth") || s.contains("bt socket")
								|| s.contains("socket might closed")
								|| s.contains("socket closed")
								|| s.contains("read ret:") || (s.contains("read failed") && s.contains("socket")))
								return true;
						}
						// A message without a hint still lets the frames decide: any frame whose
						// class name contains one of the listed package fragments returns true.
						StackTraceElement[] st = w.getStackTrace();
						if (st == null) {
							continue;
						}
						for (StackTraceElement f : st) {
							String cn = f.getClassName();
							if (cn != null && (cn.contains("android.bluetooth") || cn.contains("com.datecs")
								|| cn.contains("dorvovan") || cn.contains("eu.ralsaren.datecsprinter")
								|| cn.contains("eu.ralsaren.posprinting")
								|| cn.contains("eu.ralsaren.galebprinter") || cn.contains("eu.ralsaren.bluetooth"))) {
								return true;
							}
						}
					}
				}
				return false;
			}
		}
		return false;
	}

	/**
	 * Returns false instead of throwing when the thread cannot be created, so callers can mark the
	 * message done or delegate directly.
	 */
	public static boolean startCrashThread(Runnable task) {
		try {
			Thread crashThread = threadFactory.newThread(task);
			crashThread.start();
			return true;
		} catch (IllegalThreadStateException e) {
			Log.warnWithException("PriraZo", "Cannot start crash thread", e);
		} catch (InternalError err) {
			Log.warnWithException("PriraZo", "Cannot start thread during runtime shutdown", err);
		} catch (OutOfMemoryError oom) {
			Log.warnWithException("PriraZo", "Cannot start crash thread: OOM", oom);
		}
		return false;
	}

	/**
	 * Last step of the crash path: calls the previous handler, or, when there is none, kills the
	 * process and exits with status 10; an InternalError from that handler during runtime shutdown
	 * also kills the process directly.
	 */
	public final void passToDefaultHandler(Thread t, final Throwable e) {
		// 7. Hand the crash to the default handler, or kill the process
		try {
			if (defaultHandler != null) {
				defaultHandler.uncaughtException(t, e);
			} else {
				Process.killProcess(Process.myPid());
				System.exit(10);
			}
		} catch (InternalError err) {
			Log.warnWithException("PriraZo", "Default handler failed during runtime shutdown", err);
			// Fallback: kill the process directly
			Process.killProcess(Process.myPid());
			System.exit(10);
		}
	}

	@Override
	public final void uncaughtException(final Thread t, final Throwable e) {
		// Each early return below swallows the error: it is logged, reported with a tag, and
		// ensureReporter(false) makes sure a reporter thread exists, but the previous handler is
		// never called.
		try {
			// Platform bug on Android 8.1 and older: IllegalArgumentException from ActivityThread.reportSizeConfigurations.
			if (e instanceof IllegalArgumentException && Build.VERSION.SDK_INT <= Build.VERSION_CODES.O_MR1) {
				String msg = e.getMessage();
				if (msg != null && msg.contains("reportSizeConfigurations")) {
					boolean fromReportSize = false;

					// The message match alone is not enough; a frame from a
					// reportSizeConfigurations method in an ActivityThread class must also be
					// present.
					for (StackTraceElement f : e.getStackTrace()) {
						if ("reportSizeConfigurations".equals(f.getMethodName())
							&& f.getClassName() != null && f.getClassName().contains("ActivityThread")) {
							fromReportSize = true;
							break;
						}
					}

					if (fromReportSize) {
						Log.warnWithException("PriraZo", "Swallowing Android 7/8 reportSizeConfigurations ActivityRecord bug", e);
						CrashReporter.reportException(e, "ReportSizeConfigurations");
						CrashReporter.ensureReporter(false);
						return;
					}
				}
			}

			if (e instanceof NullPointerException) {
				String msg = e.getMessage();
				if (msg != null && msg.contains("Handler.getLooper()")) {
					boolean dorvovanPrinter = false;

					// Swallowed only when a frame's class name contains both listed fragments;
					// other NullPointerExceptions with this message fall through.
					for (StackTraceElement f : e.getStackTrace()) {
						String cn = f.getClassName();
						if (cn != null && cn.contains("dorvovan") && cn.contains("PrinterImpl")) {
							dorvovanPrinter = true;
							break;
						}
					}

					if (dorvovanPrinter) {
						Log.warnWithException("PriraZo", "Swallowing known Dorvovan PrinterImpl Handler NPE (SDK bug) to avoid app crash", e);
						CrashReporter.reportException(e, "DorvovanPrinterNPE");
						CrashReporter.ensureReporter(false);
						return;
					}
				}
			}

			// Printer/Bluetooth IOExceptions on background threads are reported without crashing the app.
			if (isPrinterBluetoothIOException(t, e)) {
				Log.warnWithException("PriraZo",
					"Swallowing printer/Bluetooth IOException on background thread "
						+ "(class=" + e.getClass().getName() + ", thread=" + (t != null ? t.getName() : "null")
						+ ")", e);
				CrashReporter.reportException(e, "PrinterBluetoothIOException");
				CrashReporter.ensureReporter(false);
				return;
			}

			// SQLITE_FULL on WorkManager background paths: do not kill the process with DefaultUncaughtExceptionHandler.
			if (!(t != null && Looper.getMainLooper() != null && t == Looper.getMainLooper().getThread())
				&& CursorUtils.isSqliteFull(e)) {
				// Main-thread SQLITE_FULL never reaches here and goes on to the later checks.
				boolean inWorkPipeline = false;

				boolean touchesAppWork = false;

				// Scans every frame of every cause: frames only from androidx.work swallow the
				// error and schedule database recovery, while any frame from the app's database
				// package makes it fall through.
				for (Throwable w = e; w != null; w = w.getCause()) {
					StackTraceElement[] ste = w.getStackTrace();
					if (ste == null) {
						continue;
					}
					for (StackTraceElement f : ste) {
						String cn = f.getClassName();
						if (cn == null) {
							continue;
						}
						if (cn.startsWith("androidx.work")) {
							inWorkPipeline = true;
						}
						if (cn.startsWith("eu.ralsaren.pantheonra.database")) {
							touchesAppWork = true;
						}
					}
				}

				if (inWorkPipeline && !touchesAppWork) {
					Log.warnWithException("PriraZo",
						"Swallowing WorkManager SQLITE_FULL on background thread to avoid app crash", e);
					CrashReporter.reportException(e, "WorkManagerSqliteFull");
					CrashReporter.ensureReporter(false);
					AppUtils.scheduleWorkDbRecovery(PantheonRAApplication.context);
					return;
				}
			}

			/*
			 * SQLITE_CONSTRAINT_FOREIGNKEY (787): report it without killing the process, on any thread.
			 */
			if (CursorUtils.isSqliteForeignKey(e)) {
				// Unlike the Bluetooth and SQLITE_FULL checks, this one also applies on the main
				// thread.
				Log.warnWithException("PriraZo", "Swallowing SQLITE FOREIGN KEY (787) to avoid app crash", e);
				CrashReporter.reportException(e, "SqliteForeignKey");
				CrashReporter.ensureReporter(false);
				return;
			}

			/*
			 * OutOfMemoryError: do not spawn worker threads; delegate to the default handler immediately.
			 */
			boolean skipReportingDueToOom = false;

			// An OutOfMemoryError anywhere in the cause chain, not only at the top, skips the
			// helper threads.
			for (Throwable c = e; c != null; c = c.getCause()) {
				if (c instanceof OutOfMemoryError) {
					skipReportingDueToOom = true;
					break;
				}
			}

			if (skipReportingDueToOom) {
				Log.errorWithException("PriraZo", "Fatal error: not starting extra threads, delegating to default handler", e);
				passToDefaultHandler(t, e);
			} else {
				boolean runtimeShutdown = false;

				Throwable cause = e;

				// Matched by message as well, so other InternalErrors in the chain still take the
				// normal path.
				while (cause != null) {
					if (cause instanceof InternalError) {
						String msg = cause.getMessage();
						if (msg != null && msg.contains("Thread starting during runtime shutdown")) {
							runtimeShutdown = true;
							break;
						}
					}
					cause = cause.getCause();
				}

				if (runtimeShutdown) {
					/*
					 * During runtime shutdown, we can't start new threads. Delegate to default handler directly
					 * without spawning crash threads.
					 */
					Log.errorWithException("PriraZo", "Fatal error: not starting extra threads, delegating to default handler", e);
					passToDefaultHandler(t, e);
				} else {
					Log.log(3, "PriraZo", "Uncaught exception caught by crash handler");
					// Stored before any helper thread starts because the mode 0 waiter reads them;
					// toastDone is reset so a value left from an earlier crash cannot end the wait
					// early.
					crashThread = t;
					crashCause = e;
					toastDone = false;

					// 1. Show crash message
					if (!startCrashThread(new NumberedTask(9))) {
						// If the message thread cannot start, nothing will set toastDone later, so
						// it is set now and the waiter does not stall until its timeout.
						toastDone = true;
					}

					// 2. Mark the toast as done after its duration
					else if (!startCrashThread(new ToastWaitTask(this, 1))) {
						// The timer is tried only when the message thread started; if the timer
						// cannot start either, toastDone is set here instead.
						toastDone = true;
					}

					// 3. Prepare report
					CrashReporter.writeReport(t, e, true, true);

					// 4. Wake up report sender thread
					if (CrashReporter.reporter != null) {
						// The reporter may be sleeping between uploads; skipWait plus interrupt
						// make it send the report just written without its usual wait.
						CrashReporter.reporter.skipWait = true;
						CrashReporter.reporter.interrupt();
					}

					// 5. Create the report sender and start it
					CrashReporter.ensureReporter(true);

					// 6. Wait for toast to finish
					if (!startCrashThread(new ToastWaitTask(this, 0))) {
						// The waiter delegates once the message and upload finish; if it cannot
						// start, delegation happens at once on this thread.
						passToDefaultHandler(t, e);
					}
				}
			}
		} catch (Throwable error) {
			// Any failure in the steps above, swallow branches included, falls back to the
			// previous handler with the original exception; when there is none, nothing more
			// happens here.
			if (defaultHandler != null) defaultHandler.uncaughtException(t, e);
		}
	}
}
