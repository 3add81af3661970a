package errors;

/** A message from the card terminal that breaks the framing or the field layout. */
public class ProtocolException extends Exception {
    public ProtocolException(String message) {
        super(message);
    }
}
