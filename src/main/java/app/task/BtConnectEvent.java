package app.task;

/**
 * Outcome of a Bluetooth printer connection attempt, posted on the EventBus.
 */
public final class BtConnectEvent {
    public final boolean success;

    public BtConnectEvent(boolean success) {
        this.success = success;
    }
}
