package app.holder;

/**
 * Refuses an argument: throws IllegalArgumentException with the message.
 */
public final class ArgumentChecks {

    private ArgumentChecks() {
    }

    public static void reject(String message) {
        throw new IllegalArgumentException(message);
    }
}
