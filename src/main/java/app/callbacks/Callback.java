package app.callbacks;

/**
 * A callback the owner registers; it is told of results through its own methods.
 */
public interface Callback {
}
