package eu.ralsaren.pantheonra;

/**
 * A call to the vendor cloud failed; the cause tells why.
 */
public class CloudException extends Exception {

    public CloudException(Throwable cause) {
        super(cause.getMessage(), cause);
    }

    public CloudException(String message) {
        super(message);
    }
}
