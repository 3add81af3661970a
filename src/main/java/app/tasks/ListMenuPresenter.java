package app.tasks;

import eu.ralsaren.pantheonra.entity.Invoice;

/**
 * Gives an invoice back the delivered and paid flags it had before finishInvoice set them.
 */
public final class ListMenuPresenter implements Rollback {
    public final boolean wasNotDelivered;
    public final Invoice invoice;
    public final boolean wasNotPaid;

    public ListMenuPresenter(boolean wasNotDelivered, Invoice invoice, boolean wasNotPaid) {
        this.wasNotDelivered = wasNotDelivered;
        this.invoice = invoice;
        this.wasNotPaid = wasNotPaid;
    }

    @Override
    public void rollback() {
        invoice.is_delivered = !wasNotDelivered;
        invoice.is_paid = !wasNotPaid;
        invoice.saveAndCommit();
    }
}
