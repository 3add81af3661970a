package text;

/** Starts a StringBuilder with two strings, for callers that append more. */
public final class StringBuilderHelper {
    public static StringBuilder join(String first, String second) {
        return new StringBuilder(first).append(second);
    }
}
