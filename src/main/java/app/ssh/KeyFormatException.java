package app.ssh;

/**
 * A public key text or blob that cannot be parsed (BillingUtils.parseSshPublicKey).
 */
public class KeyFormatException extends Exception {
    public KeyFormatException(String message) {
        super(message);
    }

    public KeyFormatException(String message, Throwable cause) {
        super(message, cause);
    }
}
