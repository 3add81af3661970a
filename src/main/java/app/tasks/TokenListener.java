package app.tasks;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import si.a1.blagajna.R;
import terminal.ConfirmationMessage;
import terminal.ResponseListener;
import terminal.ReversalMessage;
import terminal.TransactionResponse;

/**
 * Shows the token of a wallet payment (mode 1 Moneta, 2 Valu) in the status of its pay task, for
 * the customer to enter; mode 0 shows the card terminal's messages.
 */
public final class TokenListener implements TokenReceiver, ResponseListener {
    public final PayTask task;
    public final int mode;

    public TokenListener(PayTask task, int mode) {
        this.task = task;
        this.mode = mode;
    }

    @Override
    public void onToken(String token) {
        task.showStatus(PantheonRAApplication.context.getString(mode == 2 ? R.string.label_valu_input_token : R.string.label_moneta_input_token, token));
    }

    @Override
    public void onProgress(int step) {}

    @Override
    public void onComplete() {}

    @Override
    public void onResponse(TransactionResponse message) {}

    @Override
    public void onConfirmation(ConfirmationMessage message) {
        task.showStatus(message.payload);
    }

    @Override
    public void onReversal(ReversalMessage message) {
        task.showStatus(message.payload);
    }
}
