package app.invoice;

import eu.ralsaren.pantheonra.entity.Invoice;

/**
 * What InvoiceLoader found for the register to open: the invoice, or why there is none.
 */
public final class Rollback {
    public Invoice invoice;
    public boolean failed;
    public int errorMessage;
    public int unfinishedCount;
    public boolean noAutoInvoice;
    public boolean showUnfinished;
    public boolean registerClosed;
    public boolean hasUnfiscalized;
}
