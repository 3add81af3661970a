/*
 * Handles a confirmation dialog's button press by switching on the kind fixed at construction.
 * Kinds 0 and 1 treat the host as an OrderDetailActivity and the data as a DocumentType2, and call
 * deliver with true or false. Any other kind prints an invoice again. The casts happen only at
 * click time, so a host or data of the wrong class for the kind throws ClassCastException then,
 * not when the listener is built.
 */
package app.order.detail;

import android.content.DialogInterface;

import app.enums.DocumentType2;
import app.navigation.BaseHelpActivity;
import app.tasks.FiscalizeResult;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.view.order.orderdetail.OrderDetailActivity;
import eu.ralsaren.pantheonra.view.register.FinishInvoiceActivity;

public final class ConfirmClickListener implements DialogInterface.OnClickListener {

    public final BaseHelpActivity host;
    public final Object data;
    public final int kind;

    public ConfirmClickListener(BaseHelpActivity host, Object data, int kind) {
        this.kind = kind;
        this.host = host;
        this.data = data;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        switch (kind) {
            case 0:
                OrderDetailActivity activity = (OrderDetailActivity) host;
                DocumentType2 documentType = (DocumentType2) data;
                int requestCode = OrderDetailActivity.REQUEST_CODE;
                activity.deliver(true, documentType);
                break;
            case 1:
                activity = (OrderDetailActivity) host;
                documentType = (DocumentType2) data;
                requestCode = OrderDetailActivity.REQUEST_CODE;
                activity.deliver(false, documentType);
                break;
            // Any other kind needs a FinishInvoiceActivity host and a FiscalizeResult as data,
            // and prints that task's invoice again through the payment service (repeat print).
            default:
                FinishInvoiceActivity finishActivity = (FinishInvoiceActivity) host;
                Invoice invoice = ((FiscalizeResult) data).invoice;

                // When paymentBinder is null nothing is printed and no error is shown.
                if (finishActivity.paymentBinder != null)
                    finishActivity.paymentBinder.service.startPrint(invoice);
                break;
        }
    }
}
