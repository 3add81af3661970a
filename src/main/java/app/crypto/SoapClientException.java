package app.crypto;

/**
 * The fiscal service could not be reached or did not answer.
 */
public class SoapClientException extends FiscalException {
    public SoapClientException(int messageRes) {
        super(messageRes);
    }

    public SoapClientException(int messageRes, Exception cause, Object[] details) {
        super(messageRes, cause, details);
    }
}
