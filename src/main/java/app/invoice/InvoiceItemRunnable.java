/*
 * Wraps one scrollToItem call on the cash register activity in a Runnable, capturing the activity
 * and item at construction so the scroll can run later on whatever executes it.
 */
package app.invoice;

import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;

public final class InvoiceItemRunnable implements Runnable {
    public final int mode;
    public final InvoiceItem item;
    public final CashRegisterActivity activity;

    public InvoiceItemRunnable(CashRegisterActivity activity, InvoiceItem item, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        CashRegisterActivity cashRegisterActivity = this.activity;
        InvoiceItem invoiceItem = this.item;
        // Mode 0 and every other value lead to the same scrollToItem call, so the mode does not
        // change the outcome.
        switch (this.mode) {
            case 0:
                cashRegisterActivity.scrollToItem(invoiceItem);
                break;
            default:
                cashRegisterActivity.scrollToItem(invoiceItem);
                break;
        }
    }
}
