package app.solver;


public final class StringUtil {

    /**
     * The enqueue result of AppUtils (1 enqueued, 2 skipped, 3 WorkManager not ready, 4 failed) as a
     * status: 0 enqueued, 1 skipped, 2 not ready, 3 failed.
     */
    public static int toStatus(int enqueueResult) {
        return enqueueResult - 1;
    }

    /**
     * A 1-based code (a data element's format, a print command's kind) as a 0-based index.
     */
    public static int ordinal(int code) {
        return code - 1;
    }

    public static String concat(String a, String b) {
        return a + b;
    }

    public static boolean contains(String text, String part) {
        return text.contains(part);
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder join(String a, String b) {
        return new StringBuilder(a).append(b);
    }

    public static StringBuilder builderOf(String text) {
        return new StringBuilder(text);
    }

    public static String withExtension(String name, String extension) {
        return concat(name, extension);
    }

    public static StringBuilder builderOf(String a, String b) {
        return join(a, b);
    }

    public static StringBuilder concatBuilder(String a, String b) {
        return join(a, b);
    }

    public static StringBuilder concatWithSeparator(String a, String b) {
        return join(a, b);
    }

    public static StringBuilder withPrefix(String a, String b) {
        return join(a, b);
    }

    public static StringBuilder toBuilder(String text) {
        return builderOf(text);
    }

    /**
     * The printer's character table of count entries, read with SoapPropertyHelper.toChar and
     * toIndex: entry i stands for character i sent as code i (identity, as for ASCII).
     */
    public static int[] getCharTable(int count) {
        int[] table = new int[count];
        for (int i = 0; i < count; i++) {
            table[i] = i;
        }
        return table;
    }
}
