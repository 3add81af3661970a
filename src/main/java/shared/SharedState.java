package shared;

/**
 * State shared by the configuration screens; touching instance initialises it.
 */
public final class SharedState {
    public static final SharedState instance = new SharedState();

    private SharedState() {
    }
}
