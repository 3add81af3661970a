package app.pin;

/**
 * A PIN change waiting in AppFlags.cache for ChangePinWorker.
 */
public final class PinChangeRequest
{
    public final String userUid;
    public final String pin;

    public PinChangeRequest(String userUid, String pin)
    {
        this.userUid = userUid;
        this.pin = pin;
    }
}
