package payment.errors;

/** The card terminal could not be reached, or did not answer in time. */
public class TerminalException extends Exception {
    public TerminalException(String message) {
        super(message);
    }

    public TerminalException(String message, Throwable cause) {
        super(message, cause);
    }
}
