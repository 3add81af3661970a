package app.callbacks;

/**
 * Builds the value handed to a callback from an operation's result or exception.
 */
public interface ResultBuilder {
    /**
     * CallbackWrapper sets either value or error and passes null for the other.
     */
    Object build(Object value, Exception error, String tag);
}
