package eu.ralsaren.pantheonra.util;

import app.util.FormatUtils;

import java.util.Date;

/**
 * Dates and values as text for logs, settings and messages.
 */
public abstract class DateUtil {

    public static String formatDateTime(Date date) {
        return FormatUtils.formatDisplayDateTime(date);
    }

    /** Null becomes the empty text. */
    public static String toText(Object value) {
        return value == null ? "" : value.toString();
    }
}
