package app.tasks;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import si.a1.blagajna.R;

/**
 * Shows the token of a wallet payment (mode 1 Moneta, 2 Valu) in the status of its pay task, for
 * the customer to enter.
 */
public final class TokenListener implements TokenReceiver {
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
}
