package app.bill;

import android.view.View;

import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.view.bill.BillPaymentActivity;

/**
 * Buttons of the payment change screen. Mode 0 applies the edited payment parts, mode 1 leaves
 * without a change, and mode 2 removes the part row whose remove button was tapped (the button's
 * tag is the row, the row's tag its part).
 */
public final class PaymentClickListener implements View.OnClickListener {
    public final BillPaymentActivity activity;
    public final int mode;

    public PaymentClickListener(BillPaymentActivity activity, int mode) {
        this.activity = activity;
        this.mode = mode;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0:
                activity.storageFragment.processPayments();
                return;
            case 1:
                activity.finish();
                return;
            default:
                InvoicePaymentType part = (InvoicePaymentType) ((View) view.getTag()).getTag();
                activity.storageFragment.paymentTypes.remove(part);
                activity.removePaymentPartView(part.payment_type_id);
        }
    }
}
