package app.crypto;

/**
 * The fiscal service did not answer in time.
 */
public class SoapTimeoutException extends SoapClientException {
    public SoapTimeoutException(int messageRes, Exception cause, Object[] details) {
        super(messageRes, cause, details);
    }
}
