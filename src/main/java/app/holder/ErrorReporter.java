/*
 * Every entry point ends in one of three throws. Most build an IllegalStateException through
 * failure, either directly or by forwarding to a report overload. The illegalArgument group throws
 * IllegalArgumentException, and indexOutOfBounds throws IndexOutOfBoundsException. Because the
 * methods are declared void, the compiler does not know they always throw.
 */
package app.holder;

import eu.ralsaren.pantheonra.PantheonRAApplication;

/**
 * Raises the program's errors: every method throws, with the given message or the string resource
 * it names (read in the current locale), and never returns normally.
 */
public final class ErrorReporter {

    private ErrorReporter() {
    }

    /**
     * Needs PantheonRAApplication.instance to be set; otherwise a NullPointerException is thrown
     * instead of the intended error.
     */
    private static String text(int resId) {
        return PantheonRAApplication.instance.getString(resId);
    }

    /**
     * The one place that builds the IllegalStateException; cause may be null.
     */
    private static RuntimeException failure(String message, Throwable cause) {
        return new IllegalStateException(message, cause);
    }

    public static void report(String message) {
        throw failure(message, null);
    }

    public static void report(int resId) {
        throw failure(text(resId), null);
    }

    /**
     * The message is String.valueOf(cause), so a null cause gives the message "null" and no cause.
     */
    public static void report(Throwable cause) {
        throw failure(String.valueOf(cause), cause);
    }

    public static void report(String message, Throwable cause) {
        throw failure(message, cause);
    }

    public static void report(Throwable cause, int resId) {
        throw failure(text(resId), cause);
    }

    /**
     * A cause that is not a Throwable is dropped and only the message is kept.
     */
    public static void report(Object cause, String message) {
        throw failure(message, cause instanceof Throwable ? (Throwable) cause : null);
    }

    /** Message is the prefix (last argument) followed by the two values. */
    public static void report(String value, String location, String prefix) {
        // For example, report("7", " at row 2", "Bad value ") gives "Bad value 7 at row 2".
        throw failure(prefix + value + location, null);
    }

    /**
     * The methods from here through throwIllegalState only pass their arguments on, so each throws
     * IllegalStateException.
     */
    public static void reportError(String message) {
        report(message);
    }

    public static void reportError(int resId) {
        report(resId);
    }

    public static void reportError(Throwable cause, int resId) {
        report(cause, resId);
    }

    public static void reportException(Throwable cause, int resId) {
        report(cause, resId);
    }

    public static void reportErrorMessage(int resId) {
        report(resId);
    }

    public static void reportMessage(String message) {
        report(message);
    }

    /**
     * clazz is joined through Class.toString, so String.class adds "class java.lang.String" after
     * prefix.
     */
    public static void reportFailure(String prefix, Class<?> clazz, Throwable cause) {
        throw failure(prefix + clazz, cause);
    }

    public static void show(int resId) {
        report(resId);
    }

    public static void showError(int resId) {
        report(resId);
    }

    public static void raise(String message) {
        report(message);
    }

    public static void raise(int resId) {
        report(resId);
    }

    public static void raiseError(int resId) {
        report(resId);
    }

    public static void raiseWithCause(Throwable cause, int resId) {
        report(cause, resId);
    }

    public static void fail(String message) {
        report(message);
    }

    public static void fail(int resId) {
        report(resId);
    }

    /**
     * A null value appends "null".
     */
    public static void failWithValue(Object value, String prefix) {
        report(prefix + value);
    }

    public static void abort(String message) {
        report(message);
    }

    public static void error(String message) {
        report(message);
    }

    public static void throwError(String message) {
        report(message);
    }

    public static void warn(String message) {
        report(message);
    }

    public static void logError(String message, Throwable cause) {
        report(message, cause);
    }

    public static void illegalState(String message) {
        report(message);
    }

    public static void throwIllegalState(String message) {
        report(message);
    }

    /**
     * Thrown directly rather than through failure, so callers catching IllegalStateException do
     * not see it.
     */
    public static void illegalArgument(String message) {
        throw new IllegalArgumentException(message);
    }

    public static void throwIllegalArgument(String message) {
        illegalArgument(message);
    }

    public static void throwArgumentError(String message) {
        illegalArgument(message);
    }

    /**
     * The parts are joined with no separator: "a", "b", "c", "d" gives "abcd".
     */
    public static void throwJoinedArgumentError(String a, String b, String c, String d) {
        illegalArgument(a + b + c + d);
    }

    public static void indexOutOfBounds(String message) {
        throw new IndexOutOfBoundsException(message);
    }
}
