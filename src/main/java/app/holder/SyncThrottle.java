package app.holder;

/**
 * Remembers when HomeActivity's clock check last passed (elapsedRealtime, ms), so that the check
 * runs at most once per 10 minutes; activity is the HomeActivity that owns it.
 */
public final class SyncThrottle {
    public final int kind;
    public long lastCheckTime;
    public Object activity;

    public SyncThrottle(int kind) {
        this.kind = kind;
    }
}
