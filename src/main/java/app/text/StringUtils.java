package app.text;


public final class StringUtils {

    /** Rounds a length up to whole blocks: (length + add) / block * size, e.g. (9, 7, 8, 8) gives 16. */
    public static int alignedLength(int length, int add, int block, int size) {
        return (length + add) / block * size;
    }

    /** Appends the two parts to builder and gives its whole text. */
    public static String appendToString(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    /** The three texts one after another. */
    /** Logs a device call's status under the caller's tag, after its label. */
    public static void logStatus(int status, String label, String tag) {
        android.util.Log.d(tag, label + status);
    }

    public static String concat(String a, String b, String c) {
        return a + b + c;
    }

    /** A key made of prefix and value, e.g. DELAYED_BACKUP_120. */
    public static String prefixedKey(String prefix, long value) {
        return prefix + value;
    }

    /** text followed by the value, e.g. an id at the end of a query. */
    public static String concat(String text, long value) {
        return text + value;
    }

    public static String append(String text, long value) {
        return concat(text, value);
    }

    /** Appends the two parts to builder and gives its whole text. */
    public static String concat(StringBuilder builder, Object a, String b) {
        return builder.append(a).append(b).toString();
    }

    /** Appends a field's value, the text that closes it and the text that opens the next. */
    /** The IDType of a seller or buyer in a Montenegrin invoice: 1 TIN, 2 ID, 3 PASS, 4 VAT, 5 TAX, 6 SOC. */
    public static String typeCode(int type) {
        return new String[]{"TIN", "ID", "PASS", "VAT", "TAX", "SOC"}[type - 1];
    }

    public static void appendField(StringBuilder builder, String value, String close, String next) {
        builder.append(value).append(close).append(next);
    }

    /** Fills each "{}" in the pattern with the next argument. */
    public static String format(String pattern, Object... args) {
        StringBuilder sb = new StringBuilder();
        int from = 0;
        for (Object arg : args) {
            int at = pattern.indexOf("{}", from);
            if (at < 0) {
                break;
            }
            sb.append(pattern, from, at).append(arg);
            from = at + 2;
        }
        return sb.append(pattern.substring(from)).toString();
    }

    /** text without its last count characters, e.g. a file name without its fixed suffix. */
    public static String substring(String text, int count, int unused) {
        return text.substring(0, Math.max(0, text.length() - count));
    }
    /** Gives the list a linear layout in the given orientation (1 = vertical). */
    public static void setupRecyclerView(int orientation, androidx.recyclerview.widget.RecyclerView view) {
        view.setLayoutManager(new androidx.recyclerview.widget.LinearLayoutManager(view.getContext(), orientation, false));
    }

    /** Appends two parts and returns the builder. */
    public static StringBuilder appendPair(StringBuilder sb, String first, String second) {
        return sb.append(first).append(second);
    }

    /** Appends two parts and returns the whole text. */
    public static String appendPairToString(StringBuilder sb, String first, String second) {
        return sb.append(first).append(second).toString();
    }

    /** prefix followed by the string resource right-aligned in a column of width characters. */
    public static String appendColumn(android.content.Context context, int resId, int width, String prefix) {
        return prefix + String.format("%1$" + width + "s", context.getString(resId));
    }

    public static String formatHeaderColumn(android.content.Context context, int resId, int width, String prefix) {
        return appendColumn(context, resId, width, prefix);
    }

    public static String appendPaddedText(android.content.Context context, int resId, int width, String prefix) {
        return appendColumn(context, resId, width, prefix);
    }

    public static String labelColumn(android.content.Context context, int resId, int width, String prefix) {
        return appendColumn(context, resId, width, prefix);
    }

    /** Prints prefix followed by the string resource right-aligned in a column of width characters. */
    public static void printWithColumn(android.content.Context context, int resId, int width, String prefix, report.ReportBuilder out) {
        out.printLine(appendColumn(context, resId, width, prefix));
    }

    /** Prints the label in builder followed by value. */
    public static void appendAndPrint(StringBuilder builder, String value, report.ReportBuilder out) {
        out.printLine(builder.append(value).toString());
    }
}
