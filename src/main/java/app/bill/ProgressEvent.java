package app.bill;

/**
 * A step of a background payment run, posted on the EventBus: a text to show while it runs, and
 * at the end done, with error set when the run failed (the text then says why).
 */
public final class ProgressEvent {
    public final String text;
    public final boolean done;
    public final boolean error;

    public ProgressEvent(String text, boolean done, boolean error) {
        this.text = text;
        this.done = done;
        this.error = error;
    }
}
