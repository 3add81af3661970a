/*
 * Handles the buttons of the register confirmation dialog. A nonzero actionId only sets RESULT_OK
 * on the activity and does not close it. Zero marks the activity's deposit with subsequent
 * delivery type "NOINTERNET" and wraps it as the payload of a ResponseWrapper inside a single
 * SessionHolder. It then runs a new CashDepositTask with that holder on the bus's serial executor.
 */
package app.invoice;

import android.app.Activity;
import android.content.DialogInterface;

import app.device2.ResponseWrapper;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.register.CashDepositDetailsActivity;

import java.util.concurrent.RejectedExecutionException;

import si.a1.blagajna.R;

public final class CashDepositConfirmListener implements DialogInterface.OnClickListener {

    public final int actionId;
    public final CashDepositDetailsActivity activity;

    public CashDepositConfirmListener(CashDepositDetailsActivity instance, int i) {
        this.actionId = i;
        this.activity = instance;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        if (this.actionId != 0) {
            activity.setResult(Activity.RESULT_OK);
        } else {
            Log.log(3, "CashDepositeDetailsActivity", "Register to fiskal service");
            SessionHolder[] holders = new SessionHolder[1];

            ResponseWrapper wrapper = new ResponseWrapper(3);

            CashDeposit deposit = activity.deposit;
            deposit.acSubseqDelivType = "NOINTERNET";
            wrapper.payload = deposit;
            holders[0] = new SessionHolder(wrapper);
            // The task is kept on the activity as loadTask before it is started.
            activity.loadTask = new CashDepositTask(activity,false, activity.self);

            try {
                activity.loadTask.executeOnExecutor(activity.bus.serialExecutor, holders);
            } catch (RejectedExecutionException e) {
                // If the executor refuses the task, nothing is sent and the user only sees an
                // error toast.
                ViewUtil.showShortToastMessage(activity.getString(R.string.error_cash_deposite_withdraw));
            }
        }
    }
}
