/*
 * Message-only FiscalException subtype, so callers may catch it separately or as FiscalException.
 */
package app.receiver;

public final class InvalidResponseException extends FiscalException {
    public InvalidResponseException(final String message) {
        super(message);
    }
}
