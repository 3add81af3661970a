package app.pin;

/**
 * Outcome of a PIN change, carrying the hashed PIN on success.
 */
public final class PinChangeEvent
{
    public final boolean success;
    public final String error;
    public final String userId;
    public final String pinHashed;

    /**
     * Argument order is error, userId, pinHashed, then success last. error is read only when
     * success is false.
     */
    public PinChangeEvent(String error, String userId, String pinHashed, boolean success)
    {
        this.success = success;
        this.error = error;
        this.userId = userId;
        this.pinHashed = pinHashed;
    }
}
