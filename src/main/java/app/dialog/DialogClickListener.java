/*
 * Handles dialog clicks by dispatching on the kind given at construction and casting target to the
 * type that kind expects, so each kind must be paired with a target of that type or the cast
 * throws ClassCastException. Kind 0 notifies a message dialog's listener and kind 1 finishes a
 * wizard's activity. Kinds 2, 5 and 7 set RESULT_OK on a journal, cash deposit or cash register
 * activity, and of these only kind 2 also finishes it. Kind 3 opens a bill print preview, kind 4
 * sets the invoice number counter, kind 6 runs a cash deposit task, and any other kind starts an
 * invoice edit action.
 */
package app.dialog;

import android.app.Activity;
import android.content.DialogInterface;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.journal.JournalOpenActivity;
import eu.ralsaren.pantheonra.view.register.CashDepositActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

import java.util.concurrent.RejectedExecutionException;

import app.asynctask.AsyncTask;
import app.asynctask.UiTaskRunner;
import app.background.ActionClickListener;
import app.config.FiscalConfig;
import app.device2.ResponseWrapper;
import app.document.scan.ItemListAdapter;
import app.enums.DocumentType2;
import app.fiscal2.CloudJsonException;
import app.fiscal2.InvoiceNumbering;
import app.home.callbacks.ViewActionListener;
import app.invoice.CashDepositTask;
import app.invoice.InvoiceEditActionRunnable;
import app.invoice.SessionHolder;
import app.util.ViewUtil;
import registry.WizardNavigator;

import si.a1.blagajna.R;

/** Dialog click listener whose action depends on the kind it was created with. */
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /** The kind value. */
    public final int kind;

    /** An object reference. */
    public final Object target;

    /** Create a new dialog listener. */
    public DialogClickListener(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Most kinds act on any button. Only kind 4 and the fallback kinds check which against
        // BUTTON_POSITIVE.
        switch (kind) {
            // The listener is set in onAttach only when the host context implements
            // DateRangeListener. Without one, the click does nothing beyond the AlertDialog's own
            // dismissal.
            case 0: {
                MessageDialogFragment fragment = (MessageDialogFragment) target;
                if (fragment.listener != null) {
                    fragment.listener.onDateRangeConfirmed(fragment);
                }
                break;
            }
            case 1: {
                ((WizardNavigator) target).activity.finish();
                break;
            }
            default: {
                // Every kind other than 0 and 1 is dispatched here, including negative values and
                // anything above 7, which reach the inner default.
                switch (kind) {
                    case 2: {
                        Activity activity = (JournalOpenActivity) target;
                        activity.setResult(Activity.RESULT_OK);
                        activity.finish();
                        break;
                    }
                    case 3: {
                        int i2 = BillReviewActivity.initialFlag;
                        ((BillReviewActivity) target).openPrintPreview();
                        break;
                    }
                    case 4: {
                        String PName = "InvoiceNumber";
                        // Only the positive button applies the number; any other button leaves the
                        // counter unchanged.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            boolean isInputCorrect;
                            Long lastInvoiceNumber = ViewUtil.getLongValue(
                                    ((ActionClickListener) target).fragment.getView(),
                                    R.id.last_invoice_number);
                            // A null value from the field skips the change without any toast.
                            if (lastInvoiceNumber != null) {
                                try {
                                    long invoiceNumber = lastInvoiceNumber;
                                    Log.log(4, PName, "setCurrentInvoiceOutputNumber " + invoiceNumber);
                                    DocumentType2 type = DocumentType2.INVOICE;
                                    // The counter may only be set while tRA_Move has no rows with
                                    // invoice_type 'I'. A null count is treated the same as zero.
                                    Integer countMoveIR = com.bumptech.glide.QueryHelpers.queryInteger(
                                            "SELECT COUNT(*) FROM tRA_Move WHERE invoice_type='I'", null);
                                    if (countMoveIR == null || countMoveIR <= 0) {
                                        isInputCorrect = true;
                                    } else {
                                        isInputCorrect = false;
                                    }
                                    if (isInputCorrect) {
                                        int bussinessYear = FiscalConfig.getBusinessYear();
                                        String PinvoiceOutputNumber = "invoice_output_number";
                                        // The counter is stored under invoice_output_number, keyed
                                        // by the business year that FiscalConfig reports.
                                        InvoiceNumbering.setCounter(bussinessYear, PinvoiceOutputNumber, invoiceNumber);
                                        ViewUtil.showShortToast(R.string.toast_invoice_number_change_success);
                                    } else {
                                        // The exception is caught right below, so a year that
                                        // already has invoices is reported as a long toast
                                        // carrying its message instead of escaping onClick.
                                        throw new CloudJsonException(
                                                R.string.error_invoice_number_already_has_invoices);
                                    }
                                } catch (CloudJsonException je) {
                                    ViewUtil.showLongToastText(je.getMessage());
                                }
                            }
                        }
                        return;
                    }
                    case 5: {
                        // This only records RESULT_OK; unlike kind 2, the activity is not finished
                        // here.
                        Activity activity = (CashDepositActivity) target;
                        activity.setResult(Activity.RESULT_OK);
                        break;
                    }
                    case 6: {
                        Log.log(3, "CashDepositRecyclerAdapter", "Register to fiskal service");
                        boolean isDeposit = true;
                        ResponseWrapper response = new ResponseWrapper(3);
                        ViewActionListener listener = (ViewActionListener) target;
                        ((CashDeposit) listener.payload).acSubseqDelivType = "NOINTERNET";
                        response.payload = listener.payload;
                        // The task gets a one-element array holding a SessionHolder around a
                        // ResponseWrapper built with 3, whose payload is that same CashDeposit.
                        SessionHolder[] holders = new SessionHolder[1];
                        holders[0] = new SessionHolder(response);
                        ItemListAdapter adapter;
                        // listener.target must be an ItemListAdapter whose context and fromKeys
                        // are both CashDepositActivity instances, and whose toIds is a
                        // UiTaskRunner supplying serialExecutor.
                        AsyncTask task = new CashDepositTask(
                                (CashDepositActivity) (adapter = (ItemListAdapter) listener.target).context,
                                isDeposit,
                                (CashDepositActivity) adapter.fromKeys);
                        try {
                            // If the executor refuses the task, the user sees the cash
                            // deposit/withdraw error toast and the task is not resubmitted.
                            task.executeOnExecutor(
                                    ((UiTaskRunner) adapter.toIds).serialExecutor, holders);
                        } catch (RejectedExecutionException e) {
                            ViewUtil.showShortToastMessage(
                                    ((CashDepositActivity) adapter.context)
                                            .getString(R.string.error_cash_deposite_withdraw));
                        }
                        break;
                    }
                    case 7: {
                        Activity activity = (CashRegisterActivity) target;
                        activity.setResult(Activity.RESULT_OK);
                        break;
                    }
                    default: {
                        // Fallback kinds hand an InvoiceEditActionRunnable wrapping this listener
                        // to the application's executor, and only for the positive button.
                        if (which == DialogInterface.BUTTON_POSITIVE) {
                            PantheonRAApplication.executor.execute(
                                    new InvoiceEditActionRunnable(this, 0));
                            break;
                        }
                        break;
                    }
                }
            }
        }
    }
}
