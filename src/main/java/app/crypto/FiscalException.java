package app.crypto;

import app.core.AppException;

/**
 * A fiscal service call failed or its data is incomplete; the message comes from a string resource.
 */
public class FiscalException extends AppException {
    public FiscalException(int messageRes) {
        super(messageRes);
    }

    public FiscalException(String message) {
        super(message);
    }

    public FiscalException(int messageRes, Object[] details) {
        super(messageRes, details);
    }

    public FiscalException(int messageRes, Exception cause, Object[] details) {
        super(messageRes, cause, details);
    }

    public FiscalException(Throwable cause, int messageRes) {
        super(cause, messageRes);
    }
}
