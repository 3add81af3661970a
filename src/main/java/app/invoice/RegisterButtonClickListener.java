/*
 * Routes clicks on cash register buttons by an action code: 0 finishes the invoice, 1 clears the
 * item selection and shows panel 0, and any other value opens the unfinished-invoice list, passing
 * true.
 */
package app.invoice;

import android.view.View;

import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

public final class RegisterButtonClickListener implements View.OnClickListener {
    public final int action;
    public final CashRegisterActivity activity;

    public RegisterButtonClickListener(CashRegisterActivity activity, int action) {
        this.action = action;
        this.activity = activity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        CashRegisterActivity cashRegisterActivity = this.activity;
        switch (this.action) {
            case 0:
                cashRegisterActivity.finishInvoice();
                break;
            case 1:
                // setSelectedPosition(-1) runs both before and after showPanel, and the field is
                // also set to -1 directly between them.
                cashRegisterActivity.setSelectedPosition(-1);
                cashRegisterActivity.showPanel(0);
                cashRegisterActivity.selectedPosition = -1;
                cashRegisterActivity.setSelectedPosition(-1);
                break;
            default:
                cashRegisterActivity.showUnfinishedInvoices(true);
                break;
        }
    }
}
