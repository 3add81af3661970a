package app.invoice;

import android.content.Context;

import app.fiscal2.CloudJsonException;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

import si.a1.blagajna.R;

/**
 * Opens an invoice picked from a table: an invoice that can still be edited goes to the register,
 * any other one to the invoice review.
 */
public final class InvoiceTask {
    public final Invoice invoice;
    public final int mode;

    public InvoiceTask(Invoice invoice, int mode) {
        this.invoice = invoice;
        this.mode = mode;
    }

    public void execute(Context context) throws CloudJsonException {
        Invoice current = Invoice.get(invoice.id);
        if (current == null) {
            throw new CloudJsonException(R.string.error_invoice_not_found);
        }
        if (current.isEditable()) {
            CashRegisterActivity.launchWithInvoice(context, current.id);
        } else {
            BillReviewActivity.openInvoice(current.id, context, false);
        }
    }
}
