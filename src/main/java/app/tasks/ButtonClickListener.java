package app.tasks;

/**
 * A button's click listener that hands the clicked text to its callback (kind 0 of
 * ResultDispatcher): a disabled one ignores clicks, and only an enabled one passes the text on.
 */
public final class ButtonClickListener {
    public boolean disabled;
    public boolean enabled;
    public Callback callback;

    /** Receives the clicked text. */
    public interface Callback {
        void onClick(String text);
    }
}
