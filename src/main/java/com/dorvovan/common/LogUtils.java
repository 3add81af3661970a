package com.dorvovan.common;

import android.util.Log;

/**
 * Logging of the device SDK: messages with "{}" placeholders, filled in order from the arguments,
 * written to the Android log under one tag.
 */
public final class LogUtils {
    private static final String TAG = "SmartPosSdk";

    private LogUtils() {
    }

    public static void debug(String format, Object... args) {
        Log.d(TAG, format(format, args));
    }

    public static void info(String format, Object... args) {
        Log.i(TAG, format(format, args));
    }

    public static void warn(String format, Object... args) {
        Log.w(TAG, format(format, args));
    }

    public static void error(String format, Object... args) {
        Log.e(TAG, format(format, args));
    }

    /** Replaces each "{}" with the next argument; arguments left over are appended. */
    static String format(String format, Object... args) {
        StringBuilder sb = new StringBuilder();
        String text = String.valueOf(format);
        int from = 0;
        int next = 0;
        int at;
        while (args != null && next < args.length && (at = text.indexOf("{}", from)) >= 0) {
            sb.append(text, from, at).append(args[next++]);
            from = at + 2;
        }
        sb.append(text.substring(from));
        while (args != null && next < args.length) {
            sb.append(' ').append(args[next++]);
        }
        return sb.toString();
    }
}
