package app.tasks;

import eu.ralsaren.pantheonra.entity.Invoice;

/**
 * One invoice waiting for its number.
 */
public final class InvoiceHolder {
    public Invoice invoice;
}
