/*
 * Serves FinishInvoiceActivity in two roles. As an activity-result callback, it passes a returned
 * id to the view model's setMoveSubjectPartner. As a position listener, it reacts to a tapped
 * payment type: it picks or builds the view model's pending payment line and opens a numpad dialog
 * showing the invoice total and the remaining amount. The pending line lives on the view model, so
 * it outlives this call.
 */
package app.invoice;

import android.app.Activity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import app.receiver.FinishInvoiceViewModel;
import app.dialog.NumpadDialogFragment;
import eu.ralsaren.pantheonra.entity.Currency;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.view.register.FinishInvoiceActivity;
import app.fiscal2.MoneyAmount;
import app.orders.ConfigurableListAdapter;
import app.payment.ui.PositionListener;
import app.util.FormatUtils;
import app.util.ViewUtil;

import java.util.Iterator;

import si.a1.blagajna.R;

public final class PaymentTypeListener implements ActivityResultCallback<ActivityResult>, PositionListener {
    public final FinishInvoiceActivity activity;

    public PaymentTypeListener(FinishInvoiceActivity finishInvoiceActivity) {
        this.activity = finishInvoiceActivity;
    }

    @Override // androidx.activity.result.ActivityResultCallback
    public void onActivityResult(ActivityResult activityResult) {
        if (activityResult.getResultCode() == Activity.RESULT_OK && activityResult.getData() != null) {
            // A missing extra or a negative one (both read as -1) becomes null, so only ids of 0
            // and up reach the view model; e.g. -1 gives null and 42 gives 42.
            Long l = activityResult.getData().getLongExtra("result", -1L) < 0 ? null : Long.valueOf(activityResult.getData().getLongExtra("result", -1L));
            FinishInvoiceViewModel finishInvoiceViewModel = this.activity.viewModel;
            finishInvoiceViewModel.setMoveSubjectPartner(l);
        }
    }

    @Override // app.payment.ui.PositionListener
    public void onPositionSelected(int i) {
        FinishInvoiceActivity finishInvoiceActivity = this.activity;
        // A position with no payment type is ignored silently.
        PaymentType one = ((ConfigurableListAdapter) finishInvoiceActivity.viewModel.adapter).getPaymentType(i);
        if (one != null) {
            FinishInvoiceViewModel finishInvoiceViewModel = finishInvoiceActivity.viewModel;
            Invoice invoice = (Invoice) finishInvoiceViewModel.invoice;
            // Only runs while something is still owed; once the remaining amount is zero or less,
            // the tap only shows the already-paid toast.
            if (finishInvoiceViewModel.getRemainingAmount(true).isGreaterThan(0)) {
                // pending is reset, then the loop keeps the last existing line with this payment
                // type's id, so tapping a type already used edits that line instead of adding
                // another.
                finishInvoiceViewModel.pending = null;
                Iterator<InvoicePaymentType> iterator = invoice.getPaymentTypes().iterator();
                while (iterator.hasNext()) {
                    InvoicePaymentType next = iterator.next();
                    if (next.payment_type_id.equals(one.id)) {
                        finishInvoiceViewModel.pending = next;
                    }
                }
                if (((InvoicePaymentType) finishInvoiceViewModel.pending) == null) {
                    // With no matching line, a new one is built with the invoice id and the type's
                    // id and name; this method does not add it to the invoice.
                    finishInvoiceViewModel.pending = new InvoicePaymentType();
                    ((InvoicePaymentType) finishInvoiceViewModel.pending).invoice_id = invoice.id;
                    ((InvoicePaymentType) finishInvoiceViewModel.pending).payment_type_id = one.id;
                    ((InvoicePaymentType) finishInvoiceViewModel.pending).payment_type_name = one.name;
                }
                FinishInvoiceActivity finishInvoiceActivity2 = (FinishInvoiceActivity) finishInvoiceViewModel.activity;
                MoneyAmount moneyAmount = invoice.total_amount_with_tax;
                InvoicePaymentType invoicePaymentType = (InvoicePaymentType) finishInvoiceViewModel.pending;
                // For an existing line this is the amount already entered, and it is passed to the
                // dialog together with the type name.
                MoneyAmount moneyAmount2 = invoicePaymentType.amount;
                String str = invoicePaymentType.payment_type_name;
                MoneyAmount remainingAmount = finishInvoiceViewModel.getRemainingAmount(true);
                // Builds the dialog's message from the invoice total and the remaining amount,
                // labelled as to pay or, when negative, as change.
                StringBuilder sb = new StringBuilder(finishInvoiceActivity2.getString(R.string.label_total_with_currency, Currency.getDefaultCurrencySign()));
                sb.append(": ");
                sb.append(FormatUtils.formatMoney(moneyAmount));
                if (!remainingAmount.isNegative()) {
                    sb.append(" ");
                    sb.append(finishInvoiceActivity2.getString(R.string.label_to_pay));
                    sb.append(": ");
                } else {
                    sb.append(" ");
                    sb.append(finishInvoiceActivity2.getString(R.string.label_pay_change));
                    sb.append(": ");
                }
                sb.append(FormatUtils.formatMoney(remainingAmount));
                // The tag lookup stops repeated taps from stacking a second numpad; while one is
                // open, a tap only replaces pending.
                if (((NumpadDialogFragment) finishInvoiceActivity2.getSupportFragmentManager().findFragmentByTag("tagNumdial")) == null) {
                    NumpadDialogFragment numpadDialogFragmentNewInstance = NumpadDialogFragment.newInstance(moneyAmount2, true, str, sb.toString());
                    numpadDialogFragmentNewInstance.show(finishInvoiceActivity2.getSupportFragmentManager(), "tagNumdial");
                    return;
                }
                return;
            }
            ViewUtil.showShortToast(R.string.toast_amount_already_paid);
        }
    }
}
