/*
 * Handles clicks on the finish-invoice screen by switching on the action code fixed at
 * construction. Some branches act at once: finishing the invoice, removing a payment, applying a
 * partner margin, or toggling a panel. Others open date or numpad dialogs through the activity's
 * fragment manager, each under a tag that names the value being edited. Branches 1, 2 and 3 do
 * nothing when the view model holds no invoice.
 */
package app.invoice;

import android.os.Handler;
import android.view.View;

import app.dialog.DatePickerDialogFragment;
import app.dialog.NumpadDialogFragment;
import app.enums.DocumentType2;
import app.fiscal2.MoneyAmount;
import app.receiver.FinishInvoiceViewModel;
import app.tasks.DelayedRunnable;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.view.partner.PartnerActivity;
import eu.ralsaren.pantheonra.view.register.FinishInvoiceActivity;

import si.a1.blagajna.R;

/**
 * One listener class serves several buttons of the finish-invoice screen. The action code given at
 * construction picks the behaviour, and any code not listed moves the cashier panel like action 7.
 */
public final class FinishInvoiceClickListener implements View.OnClickListener {
    public final int action;
    public final FinishInvoiceActivity activity;

    public FinishInvoiceClickListener(FinishInvoiceActivity finishInvoiceActivity, int action) {
        this.action = action;
        this.activity = finishInvoiceActivity;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        boolean expanded = false;
        FinishInvoiceActivity finishInvoiceActivity = this.activity;
        switch (this.action) {
            case 0:
                // Disabling the pressed view first stops further taps from reaching this listener
                // while the invoice is finished. A DelayedRunnable holding the view is posted to
                // run after 150 ms.
                view.setEnabled(false);
                new Handler().postDelayed(new DelayedRunnable(view, 15), 150L);
                finishInvoiceActivity.viewModel.finishInvoice(false);
                return;
            case 1:
                Invoice invoice = (Invoice) finishInvoiceActivity.viewModel.invoice;
                if (invoice != null) {
                    // The VKR picker opens on the stored VKR date and does not allow an earlier
                    // date.
                    DatePickerDialogFragment vkrDatePicker = DatePickerDialogFragment.newInstance(invoice.adVKRInvoiceDate, null);
                    vkrDatePicker.setMinDate(invoice.adVKRInvoiceDate);
                    vkrDatePicker.show(finishInvoiceActivity.getSupportFragmentManager(), "tag_vkr_date");
                    return;
                }
                return;
            case 2:
                Invoice invoice2 = (Invoice) finishInvoiceActivity.viewModel.invoice;
                if (invoice2 != null) {
                    // The delivery picker sets no lower bound.
                    DatePickerDialogFragment.newInstance(invoice2.delivery_uts, null).show(finishInvoiceActivity.getSupportFragmentManager(), "tag_delivery_date");
                    return;
                }
                return;
            case 3:
                Invoice invoice3 = (Invoice) finishInvoiceActivity.viewModel.invoice;
                if (invoice3 != null) {
                    DatePickerDialogFragment paymentDatePicker = DatePickerDialogFragment.newInstance(invoice3.payment_uts, null);
                    // A payment date earlier than the invoice date cannot be picked.
                    paymentDatePicker.setMinDate(invoice3.invoice_uts);
                    paymentDatePicker.show(finishInvoiceActivity.getSupportFragmentManager(), "tag_payment_date");
                    return;
                }
                return;
            case 4:
                // The clicked view's tag must be another view whose own tag is the
                // InvoicePaymentType to remove. Any other tag shape fails the cast.
                InvoicePaymentType paymentType = (InvoicePaymentType) ((View) view.getTag()).getTag();
                finishInvoiceActivity.viewModel.removePaymentType(paymentType);
                return;
            case 5:
                FinishInvoiceViewModel finishInvoiceViewModel = finishInvoiceActivity.viewModel;
                Invoice invoice5 = (Invoice) finishInvoiceViewModel.invoice;
                MoveSubject invoiceSubject = invoice5.getInvoiceSubject();
                Long partnerId = invoice5.partner_id;
                // A partner margin is considered only when the invoice has a partner or a subject
                // and no discount yet. The subject's partner is used in preference to partner_id.
                if ((partnerId != null || invoiceSubject != null) && invoice5.discount_factor == null) {
                    Partner partner = invoiceSubject != null ? Partner.get(invoiceSubject.partner_id.longValue()) : Partner.get(partnerId.longValue());
                    MoneyAmount margin = partner.margin;
                    // A positive margin is applied directly and no dialog opens. A null or
                    // non-positive margin falls through to the numpad below.
                    if (margin != null && margin.isGreaterThan(0)) {
                        finishInvoiceViewModel.applyDiscount(partner.margin);
                        return;
                    }
                }
                Invoice invoice4 = (Invoice) finishInvoiceActivity.viewModel.invoice;
                MoneyAmount discountFactor = invoice4.discount_factor;
                // The stored factor is shown as a percent, for example 0.15 becomes 15. With no
                // discount the numpad receives null.
                MoneyAmount discountPercent = discountFactor != null ? discountFactor.multiply(MoneyAmount.ONE_HUNDRED) : null;
                NumpadDialogFragment.newInstance(discountPercent, true, finishInvoiceActivity.getString(R.string.label_discount_with_currency, "%"), null).show(finishInvoiceActivity.getSupportFragmentManager(), "tag_discount");
                return;
            case 6:
                InvoiceVetInsurance invoiceVetInsurance = (InvoiceVetInsurance) finishInvoiceActivity.viewModel.insurance;
                // Insurance uses the same percent display, for example 0.2 becomes 20. The value
                // is null when the view model holds no insurance.
                MoneyAmount insurancePercent = invoiceVetInsurance != null ? invoiceVetInsurance.insurance_factor.multiply(MoneyAmount.ONE_HUNDRED) : null;
                NumpadDialogFragment.newInstance(insurancePercent, true, finishInvoiceActivity.getString(R.string.label_insurance_factor), null).show(finishInvoiceActivity.getSupportFragmentManager(), "tag_insurance_factor");
                return;
            case 7:
                finishInvoiceActivity.toggleCashierPanel();
                return;
            case 8:
                UnfinishedInvoiceDialogFragment.newInstance(DocumentType2.INVOICE).show(finishInvoiceActivity.getSupportFragmentManager(), "tag_getUnfinishedInvoices");
                return;
            case 9:
                PartnerActivity.launchRegister(finishInvoiceActivity.partnerLauncher, finishInvoiceActivity);
                return;
            case 10:
                int i2 = FinishInvoiceActivity.NONE;
                if (finishInvoiceActivity.findViewById(R.id.layoutExtra) != null) {
                    View extraLayout = finishInvoiceActivity.findViewById(R.id.layoutExtra);
                    // The extra panel counts as expanded when its layout height is non-zero, and
                    // it is toggled to the opposite state. Without a layoutExtra view nothing
                    // happens.
                    if (extraLayout != null && extraLayout.getLayoutParams().height != 0) {
                        expanded = true;
                    }
                    finishInvoiceActivity.toggleExtraPanel(!expanded);
                    return;
                }
                return;
            default:
                finishInvoiceActivity.toggleCashierPanel();
                return;
        }
    }
}
