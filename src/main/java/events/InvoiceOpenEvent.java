package events;

import eu.ralsaren.pantheonra.entity.Invoice;

/**
 * Asks the table's invoice list to open an invoice.
 */
public final class InvoiceOpenEvent {
    public Invoice invoice;
}
