package app.dialog;

/**
 * A handler the owner registers for input it may reject.
 */
public interface Handler2 {
}
