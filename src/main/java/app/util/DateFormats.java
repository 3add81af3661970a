/*
 * Holds twelve per-thread date format holders, each built from a FormatThreadLocal type code.
 * FormatUtils keeps one shared instance and casts each holder's get() result to SimpleDateFormat.
 */
package app.util;

public final class DateFormats {

    public final FormatThreadLocal sqlDateTimeFormat;
    public final FormatThreadLocal dotDateTimeFormat;
    public final FormatThreadLocal dotDateFormat;
    public final FormatThreadLocal configDateFormat;
    public final FormatThreadLocal dotDateTimeAltFormat;
    public final FormatThreadLocal displayDateFormat;
    public final FormatThreadLocal displayDateTimeFormat;
    public final FormatThreadLocal timeFormat;
    public final FormatThreadLocal jsonDateTimeFormat;
    public final FormatThreadLocal timestampFormat;
    public final FormatThreadLocal licenseDateFormat;
    public final FormatThreadLocal dateTimeFormat;

    /**
     * The codes map to patterns in FormatThreadLocal: sql, json and dateTime share yyyy-MM-dd
     * HH:mm:ss; dotDate, configDate and displayDate share dd.MM.yyyy; timestamp is
     * yyyy-MM-dd_HH-mm-ss. Each holder still creates its own instance per thread.
     */
    public DateFormats() {
        this.sqlDateTimeFormat = new FormatThreadLocal(3);
        this.dotDateTimeFormat = new FormatThreadLocal(4);
        this.dotDateFormat = new FormatThreadLocal(5);
        this.configDateFormat = new FormatThreadLocal(6);
        this.dotDateTimeAltFormat = new FormatThreadLocal(7);
        this.displayDateFormat = new FormatThreadLocal(8);
        this.displayDateTimeFormat = new FormatThreadLocal(9);
        this.timeFormat = new FormatThreadLocal(10);
        this.jsonDateTimeFormat = new FormatThreadLocal(11);
        this.timestampFormat = new FormatThreadLocal(0);
        this.licenseDateFormat = new FormatThreadLocal(1);
        this.dateTimeFormat = new FormatThreadLocal(2);
    }
}
