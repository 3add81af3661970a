/*
 * Runs the resend on whichever thread executes this Runnable and hands the outcome back to the
 * main thread through the activity's runner. The constructor only stores its eight arguments, and
 * run passes them unchanged and in the same order to a new FiscalManager.
 */
package app.bill;

import app.enums.PaymentMethod3;
import app.fiscal2.FiscalManager;
import app.tasks.ResultDispatcher;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;

/**
 * Sends an edited, already fiscalized invoice to the tax authority again after its payment method
 * or partner changed, then reports the error (null on success) to the screen (ResultDispatcher 20).
 */
public final class InvoiceSaveTask implements Runnable {
    public final BillReviewActivity activity;
    public final Invoice invoice;
    /**
     * The original and new payment method and partner OIB come in pairs. The two flags say which
     * pair changed; they are passed along as given, not derived here.
     */
    public final PaymentMethod3 originalPaymentMethod;
    public final PaymentMethod3 paymentMethod;
    public final String originalPartnerOib;
    public final String partnerOib;
    public final boolean paymentTypeHasChanged;
    public final boolean partnerHasChanged;

    public InvoiceSaveTask(BillReviewActivity activity, Invoice invoice, PaymentMethod3 originalPaymentMethod, PaymentMethod3 paymentMethod,
                           String originalPartnerOib, String partnerOib, boolean paymentTypeHasChanged, boolean partnerHasChanged) {
        this.activity = activity;
        this.invoice = invoice;
        this.originalPaymentMethod = originalPaymentMethod;
        this.paymentMethod = paymentMethod;
        this.originalPartnerOib = originalPartnerOib;
        this.partnerOib = partnerOib;
        this.paymentTypeHasChanged = paymentTypeHasChanged;
        this.partnerHasChanged = partnerHasChanged;
    }

    @Override
    public void run() {
        Exception error = null;
        // Every Exception from the send is caught and kept, so a failure reaches the screen as a
        // value instead of ending the worker thread. Errors are not caught.
        try {
            new FiscalManager().sendInvoiceFiscal(invoice, originalPaymentMethod, paymentMethod, originalPartnerOib, partnerOib,
                    paymentTypeHasChanged, partnerHasChanged);
        } catch (Exception e) {
            error = e;
        }
        // ResultDispatcher gets code 20, this task and the error, which stays null when the send
        // returned normally.
        activity.uiTaskRunner.postToMain(new ResultDispatcher(20, this, error));
    }
}
