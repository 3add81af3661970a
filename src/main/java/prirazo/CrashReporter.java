package prirazo;

import android.content.Context;
import android.os.Build;

import app.core.Site;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Static-only. Writes zipped text reports into the monitor directory and owns the single
 * ReporterThread that sends them.
 */
public abstract class CrashReporter {
	// ------------------------------------------------------------------------
	// CRASH REPORTER
	// ------------------------------------------------------------------------

	public static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss", Locale.US);

	static {
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}

	public static Throwable lastThrowable = null;
	public static String reportName = null;
	public static CrashHandler crashHandler = null;
	public static ReporterThread reporter = null;
	public static final Object lock = new Object();

	public static void writeReport(Thread monitor, Throwable error, boolean crashed, boolean immediate, String... tags) {
		try {
			// Crash reports are never throttled; only non-crash reports go through the duplicate
			// filter.
			if (!crashed && DuplicateFilter.isDuplicate(error, tags)) {
				Log.log(3, "Monitor", "Signal throttled (duplicate within window); tags=" + Arrays.toString(tags));
				return;
			}

			// If we have an exception, print it
			if (error != null) {
				// Print exception
				Log.errorWithException("Monitor", "---exception---", error);

				if (error instanceof UnknownHostException) {
					Log.error("Monitor", "^ UnknownHostException; which most likely means 'network unavailable'");
				}
			}

			// Print where this signal was reported from
			Log.log(3, "Monitor", "---reported from---");
			Log.logStackTrace("Monitor");

			// We'll try to cleanup older reports. To do so, we're going to list the
			// directory, and if we're getting more than a number of files, we'll select the
			// oldest ones (using the alphabet sort logic) and delete them

			Context context = PantheonRAApplication.context;
			File monitorDirectory = context.getDir(Site.getMonitorDir(), 0);
			String[] monitorReports = monitorDirectory.list();

			// Keeps the 9 alphabetically last files so that the new report makes at most 10. With
			// 12 files, the 3 oldest are deleted.
			if (monitorReports.length >= 10) {
				List<String> files = Arrays.asList(monitorReports);
				Collections.sort(files);

				for (int i = 0; i < monitorReports.length - 9; i++) {
					File fileToDelete = new File(monitorDirectory, files.get(i));
					fileToDelete.delete();
				}
			}

			// We'll check if the specified report was already done
			Throwable cause = error;
			String name;

			synchronized (CrashReporter.class) {
				// If the error or any of its causes is the last reported throwable, reportName is
				// kept. The new zip then overwrites the earlier file of the same name.
				while (cause != null) {
					// If we already reported the current cause, quit this loop
					if (cause == CrashReporter.lastThrowable) break;

					// Go down the causes to the root one
					cause = cause.getCause();
				}

				// Check if the report was or not repeated
				if (cause != null) {
					// Yes it was
				} else {
					// No it wasn't
					CrashReporter.lastThrowable = error;
					CrashReporter.reportName = CrashReporter.dateFormat.format(new Date());
					if (crashed) CrashReporter.reportName += "-CRASH";
				}
				name = CrashReporter.reportName;
			}

			// Now we'll make a zip file
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			PrintStream text = new PrintStream(stream);

			try {
				text.println("---version---");

				try {
					text.println("10.0.50.00 ");
					text.println(161);
				} catch (Exception e) {
				}

				text.println("---android---");
				text.println(Build.MANUFACTURER + " " + Build.PRODUCT + " " + Build.MODEL);
				text.println(Build.VERSION.SDK_INT + " " + Build.VERSION.CODENAME);

				text.println("---devices current date/time---");
				text.println(new Date(System.currentTimeMillis()));

				text.println("---site---");
				text.println(Site.current);
				if (Site.current != null) {
					text.println("---device---");
					try {
						text.println(com.bumptech.glide.QueryHelpers.W("device_uid"));
					} catch (Throwable e) {
					}
				}

				text.println("---monitor---");
				text.println(Site.getMonitorDir());

				if (monitor != null) {
					text.println("---thread---");
					text.println(monitor.getName());
				}

				text.println("---tags---");
				if (crashed) text.println("CRASH");
				if (tags.length > 0) for (String tag : tags) text.println(tag);

				text.println("---log---");
				// Log is a 2000-entry ring buffer walked from oldest to next with wraparound. With
				// oldest 1995 and next 3, it prints 1995–1999 and then 0–2.
				for (int index = Log.oldestIndex; index != Log.nextIndex; index++, index %= 2000) {
					text.println(Log.entries[index]);
				}
			} finally {
				text.close();
			}

			File report = new File(monitorDirectory, name + ".zip");
			FileOutputStream output = new FileOutputStream(report);
			ZipOutputStream zip = new ZipOutputStream(new BufferedOutputStream(output));

			try {
				zip.putNextEntry(new ZipEntry(name + ".log"));
				zip.write(stream.toByteArray());
				zip.closeEntry();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				try {
					zip.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			CrashReporter.ensureReporter(immediate);

			synchronized (CrashReporter.lock) {
				// Wakes one thread waiting on lock, if any.
				CrashReporter.lock.notify();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void reportException(Throwable error, String... tags) {
		CrashReporter.writeReport(Thread.currentThread(), error, false, false, tags);
	}

	/**
	 * Creates the single reporter lazily as a daemon, so it never keeps the process alive. Later
	 * calls only wake it, and only when immediate.
	 */
	public static void ensureReporter(boolean immediate) {
		if (CrashReporter.reporter == null) {
			CrashReporter.reporter = new ReporterThread();
			CrashReporter.reporter.skipWait = false;
			CrashReporter.reporter.sending = false;
			CrashReporter.reporter.running = true;
			CrashReporter.reporter.setName("Monitor");
			CrashReporter.reporter.setDaemon(true);

			if (immediate) {
				// skipWait is what makes the first pass skip its sleep.
				CrashReporter.reporter.skipWait = true;
				CrashReporter.reporter.interrupt();
			}

			try {
				CrashReporter.reporter.start();
			} catch (InternalError e) {
				/*
				 * Thread creation fails during runtime shutdown; drop the reporter.
				 */
				Log.warnWithException("Monitor", "Cannot start reporter during runtime shutdown", e);
				// Cleared so that a later call can try to create the reporter again.
				CrashReporter.reporter = null;
			}
		} else {
			// We're asked for an immediate resend, interrupt the loop
			if (immediate) {
				CrashReporter.reporter.skipWait = true;
				CrashReporter.reporter.interrupt();
			}
		}
	}
}
