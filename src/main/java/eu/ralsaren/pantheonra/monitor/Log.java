package eu.ralsaren.pantheonra.monitor;

import app.config.FiscalConfig;

import app.util.FormatUtils;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.UnknownHostException;
import java.util.Date;

/**
 * Lightweight ring-buffer logger.
 * Stores the last 2000 log entries in a circular buffer.
 */
public abstract class Log {

	/**
	 * Fixed 2000 slots. The live window runs from oldestIndex up to nextIndex and holds at most
	 * 1999 entries, because equal indexes are kept to mean an empty buffer.
	 */
	final public static String[] entries = new String[2000];
	public static int nextIndex;
	public static int oldestIndex;

	// Set after the first log call
	public static boolean initialized = false;

	// -------------------------------------------------------------------------
	// Convenience wrappers
	// -------------------------------------------------------------------------

	public static void debug(String tag, String msg) {
		log(3, tag, msg);
	}

	public static void debugWithException(String tag, String msg, Exception e) {
		log(3, tag, msg + '\n' + stackTraceToString(e));
	}

	public static void error(String tag, String msg) {
		log(6, tag, msg);
	}

	public static void error(String tag, String msg, Throwable e) {
		errorWithException(tag, msg, e);
	}

	public static void errorWithException(String tag, String msg, Throwable e) {
		log(6, tag, msg + '\n' + stackTraceToString(e));
	}

	public static void warnWithException(String tag, String msg, Throwable e) {
		log(5, tag, msg + '\n' + stackTraceToString(e));
	}

	// The same wrappers under the shorter names that callers use.

	public static void d(String tag, String msg) {
		debug(tag, msg);
	}

	public static void d(String tag, String msg, Throwable e) {
		log(3, tag, msg + '\n' + stackTraceToString(e));
	}

	public static void i(String tag, String msg) {
		log(4, tag, msg);
	}

	public static void i(String tag, String msg, Throwable e) {
		log(4, tag, msg + '\n' + stackTraceToString(e));
	}

	public static void info(String tag, String msg) {
		log(4, tag, msg);
	}

	public static void warn(String tag, String msg) {
		log(5, tag, msg);
	}

	public static void warn(String tag, String msg, Throwable e) {
		warnWithException(tag, msg, e);
	}

	public static void b(String tag, String msg, Throwable e) {
		warnWithException(tag, msg, e);
	}

	public static void add(String tag, String msg, Throwable e) {
		warnWithException(tag, msg, e);
	}

	public static void me(String tag, String msg) {
		error(tag, msg);
	}

	public static int println(int priority, String tag, String msg) {
		return log(priority, tag, msg);
	}

	public static int h(int priority, String tag, String msg) {
		return log(priority, tag, msg);
	}

	public static int write(int priority, String tag, String msg) {
		return log(priority, tag, msg);
	}

	/**
	 * Converts a {@link Throwable} stack trace to a string.
	 * Returns an empty string if the throwable or any of its causes is an
	 * {@link UnknownHostException}.
	 */
	public static String stackTraceToString(Throwable t) {
		if (t == null) {
			return "";
		}
		// Walks the whole cause chain, so an UnknownHostException nested at any depth suppresses
		// the trace and the logged message ends in a bare newline.
		Throwable cause = t;
		while (cause != null) {
			if (cause instanceof UnknownHostException) {
				return "";
			}
			cause = cause.getCause();
		}
		StringWriter sw = new StringWriter();
		PrintWriter pw = new PrintWriter(sw);
		t.printStackTrace(pw);
		return sw.toString();
	}

	/** Logs the current stack trace under the given tag at DEBUG level. */
	public static void logStackTrace(String tag) {
		StackTraceElement[] arr = Thread.currentThread().getStackTrace();
		for (StackTraceElement element : arr) {
			log(3, tag, "^ " + element);
		}
	}

	/** Logs the current thread name, id, priority and thread group. */
	public static void logThreadInfo() {
		Thread ct = Thread.currentThread();
		long tid = ct.getId();
		log(3, "Invoice", ct.getName() + ":(id)" + tid + ":(priority)"
				+ ct.getPriority() + ":(group)" + ct.getThreadGroup().getName());
	}

	// -------------------------------------------------------------------------
	// Core log method
	// -------------------------------------------------------------------------

	public static int log(int priority, String tag, String msg) {
		try {
			StringBuilder sb = new StringBuilder();
			sb.append(FormatUtils.formatJsonDateTime(new Date())).append(' ');
			// Priority values follow the android.util.Log levels
			switch (priority) {
				case 2: sb.append("VERBOSE"); break;
				case 3: sb.append("DEBUG");   break;
				case 4: sb.append("INFO");    break;
				case 5: sb.append("WARN");    break;
				case 6: sb.append("ERROR");   break;
				case 7: sb.append("ASSERT");  break;
				// Unknown levels are printed as the number in parentheses, e.g. 9 gives "(9)".
				default: sb.append('(').append(priority).append(')');
			}
			sb.append(' ').append(tag).append(" : ").append(msg);
			String entry = sb.toString();

			// Store in ring buffer
			synchronized (entries) {
				entries[nextIndex] = entry;
				// Wraps back to the start, e.g. 1999 becomes 0.
				nextIndex = (nextIndex + 1) % 2000;
				// When the write index catches up with the oldest entry, the oldest entry is dropped
				// so the two indexes never meet on a full buffer.
				if (nextIndex == oldestIndex) {
					oldestIndex = (oldestIndex + 1) % 2000;
				}
			}

			// Touches FiscalConfig once, on the first log call
			if (!initialized) {
				// The flag is set before FiscalConfig is touched, so a log call made while it
				// loads does not enter this branch again.
				initialized = true;
				Date deadline = FiscalConfig.croatiaDeadline;
			}

			return entry.length();

		} catch (RuntimeException re) {
			re.printStackTrace();
			return 1;
		}
	}
}
