package app.strings;

import android.content.Context;

/**
 * Appending to a StringBuilder in one call.
 */
public final class StringBuilderUtils {

    private StringBuilderUtils() {
    }

    /** Appends the two parts to builder and gives its whole text. */
    public static String appendWith(StringBuilder builder, String a, String b) {
        return builder.append(a).append(b).toString();
    }

    /** Appends the string resource and then the separator to builder. */
    public static void appendResource(Context context, int resId, StringBuilder builder, String separator) {
        builder.append(context.getString(resId)).append(separator);
    }
}
