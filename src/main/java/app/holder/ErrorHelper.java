package app.holder;

/**
 * Throws the errors that argument checks report.
 */
public final class ErrorHelper {
    public static void throwIllegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
