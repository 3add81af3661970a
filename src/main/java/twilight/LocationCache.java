package twilight;

/**
 * The last computed sunrise and sunset state for the night-mode check.
 */
public final class LocationCache {
    public boolean isNight;
    public long nextUpdate;
}
