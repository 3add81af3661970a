/*
 * Reads the typed amount, builds an unregistered withdrawal CashDeposit inside a ResponseWrapper
 * and hands it, in a SessionHolder, to a CashDepositTask on UiTaskRunner's serial executor. If the
 * executor refuses the task, only a toast is shown.
 */
package app.popup;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.widget.EditText;

import java.util.concurrent.RejectedExecutionException;

import app.asynctask.UiTaskRunner;
import app.config.FiscalConfig;
import app.crypto.MessageHeader;
import app.device2.ResponseWrapper;
import app.fiscal2.MoneyAmount;
import app.invoice.CashDepositTask;
import app.invoice.SelectionListener;
import app.invoice.SessionHolder;
import app.util.FormatUtils;
import app.util.ViewUtil;
import eu.ralsaren.pantheonra.entity.CashDeposit;

import si.a1.blagajna.R;

/**
 * Withdraws the amount typed in the cash drawer popup: a withdrawal ("W") deposit is created and
 * registered with the fiscal service like the opening deposit; the listener gets the outcome. An
 * empty or zero amount only closes the popup.
 */
public final class CashWithdrawClickListener implements View.OnClickListener {
    /**
     * view is the popup content that holds the amount field; listener is passed on to the task,
     * and dialog is closed on every click.
     */
    public final Activity activity;
    public final View view;
    public final SelectionListener listener;
    public final Dialog dialog;

    public CashWithdrawClickListener(Activity activity, View view, SelectionListener listener, Dialog dialog) {
        this.activity = activity;
        this.view = view;
        this.listener = listener;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        // The popup closes before the input is checked, so blank or zero input just closes it and
        // nothing is created.
        dialog.dismiss();
        String text = ((EditText) view.findViewById(R.id.amount)).getText().toString().trim();
        // The blank check comes first, so MoneyAmount is never built from empty text.
        if (FormatUtils.isBlank(text) || new MoneyAmount(text).isZero()) {
            return;
        }
        ResponseWrapper responseWrapper = new ResponseWrapper(3);
        CashDeposit cashDeposit = new CashDeposit();
        cashDeposit.cash_deposit_uid = FormatUtils.randomUuid();
        cashDeposit.anAmount = new MoneyAmount(text);
        cashDeposit.acOperation = "W";
        // The deposit's time is taken from the header of the wrapper made above, so the wrapper
        // must exist before this line.
        cashDeposit.adDateTime = ((MessageHeader) responseWrapper.header).dateTime;
        cashDeposit.device_id = FiscalConfig.getPosDevice().id;
        cashDeposit.is_registered = false;
        responseWrapper.payload = cashDeposit;
        CashDepositTask task = new CashDepositTask(activity, true, listener);
        try {
            task.executeOnExecutor(UiTaskRunner.INSTANCE.serialExecutor, new SessionHolder(responseWrapper));
        } catch (RejectedExecutionException e) {
            // Only a refused submission is handled here; the deposit is then neither stored nor
            // registered.
            ViewUtil.showShortToastMessage(activity.getString(R.string.error_cash_deposite_withdraw));
        }
    }
}
