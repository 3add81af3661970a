package app.util;

/**
 * Text checks of the product form.
 */
public final class Is {
    /** Null, empty and whitespace-only text count as blank. */
    public static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }
}
