package app.checks;

import android.content.Context;

/**
 * Raises the program's failed checks: every method throws and never returns normally.
 */
public final class Checks {

    private Checks() {
    }

    public static void fail() {
        throw new IllegalStateException();
    }

    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    /** Message is the prefix (last argument) followed by the value. */
    public static void fail(String value, String prefix) {
        throw new IllegalStateException(prefix + value);
    }

    /** A host (activity or context) that lacks the listener interface it must implement. */
    public static void fail(Context host, String suffix) {
        throw new ClassCastException(host + suffix);
    }

    public static void failMissingInterface(Context host, String suffix) {
        fail(host, suffix);
    }

    public static void failWithMessage(Context host, String suffix) {
        fail(host, suffix);
    }

    public static void checkImplements(Context host, String suffix) {
        fail(host, suffix);
    }

    public static void reportMissingInterface(Context host, String suffix) {
        fail(host, suffix);
    }

    public static void reportMissingListener(Context host, String suffix) {
        fail(host, suffix);
    }

    public static void logError(String message) {
        fail(message);
    }

    public static void invalidArgument() {
        throw new IllegalArgumentException();
    }

    public static void noSuchElement() {
        throw new java.util.NoSuchElementException();
    }

    public static void throwNoSuchElement() {
        noSuchElement();
    }

    /** Throws the given exception as it is, checked or not. */
    public static void report(Throwable error) {
        Checks.<RuntimeException>sneaky(error);
    }

    public static void handle(Throwable error) {
        report(error);
    }

    public static void handleException(Throwable error) {
        report(error);
    }

    public static void rethrow(Throwable error) {
        report(error);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void sneaky(Throwable error) throws T {
        throw (T) error;
    }
}
