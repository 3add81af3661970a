package app.transactionerror;

/**
 * A card transaction element or message that the terminal protocol does not accept.
 */
public class TransactionException extends Exception {
    public TransactionException(String message) {
        super(message);
    }
}
