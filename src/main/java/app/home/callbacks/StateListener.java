package app.home.callbacks;

/**
 * Receives state changes from RetainedStateFragment.
 */
public interface StateListener {
    /**
     * Called with the current state each time notifyListener runs and a listener is set.
     */
    void onStateChanged(int newState);
}
