/*
 * Handles a click on the cash deposit details screen, with actionId choosing the action. Any
 * nonzero id asks the activity to show its register confirmation. Zero copies the edited
 * operation, amount and FCDC fields into the activity's deposit, saves it, shows a success toast
 * and closes the screen; when no deposit is loaded it only shows an error toast.
 */
package app.invoice;

import android.view.View;
import android.widget.Toast;

import app.fiscal2.MoneyAmount;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.view.register.CashDepositDetailsActivity;

import si.a1.blagajna.R;

public final class CashDepositClickListener implements View.OnClickListener {

    public final int actionId;
    public final CashDepositDetailsActivity activity;

    public CashDepositClickListener(CashDepositDetailsActivity instance, int i) {
        this.actionId = i;
        this.activity = instance;
    }

    @Override
    public void onClick(View view) {
        int i = this.actionId;
        CashDepositDetailsActivity activity = this.activity;

            if (i != 0) {
                int i2 = CashDepositDetailsActivity.UNSET_ID;

                activity.showRegisterConfirmation();
            } else if (activity.deposit == null) {
                ViewUtil.showShortToastResource(R.string.error_cash_deposit_not_found);
            } else {
                // The euro sign and surrounding spaces are stripped before parsing, so a field
                // showing "12.50 €" yields the amount "12.50".
                MoneyAmount amount = new MoneyAmount(activity.amountEdit.getText().toString().replace("€", "").trim());
                activity.deposit.acOperation = activity.cashDepositTypeEdit.getText().toString();
                activity.deposit.anAmount = amount;
                activity.deposit.acFCDC = activity.fcdcEdit.getText().toString();
                activity.deposit.save();
                Toast.makeText(activity, R.string.toast_cash_deposit_edit_success, Toast.LENGTH_SHORT).show();
                activity.finish();
            }

    }
}
