/*
 * Checked exception carrying only a message; base type for InvalidResponseException.
 */
package app.receiver;

public class FiscalException extends Exception {
    public FiscalException(final String message) {
        super(message);
    }
}
