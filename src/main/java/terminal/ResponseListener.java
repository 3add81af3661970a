package terminal;

/**
 * Receives parsed response, confirmation and reversal messages from transmitWithListener after
 * acknowledgement.
 */
public interface ResponseListener {

    void onResponse(TransactionResponse message);

    void onConfirmation(ConfirmationMessage message);

    void onReversal(ReversalMessage message);
}
