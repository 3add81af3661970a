/*
 * Copies an invoice's id, number text, gross total and paid flag at construction time, so later
 * changes to the entity are not reflected.
 */
package app.orders;

import app.fiscal2.MoneyAmount;

import eu.ralsaren.pantheonra.entity.Invoice;

/** Snapshot of an invoice's listing fields (app/orders). */
public final class InvoiceSummary
{
    public final Long invoiceId;
    public final String invoiceNumber;
    public final MoneyAmount totalAmountWithTax;
    public final boolean paid;

    public InvoiceSummary(Invoice invoice)
    {
        this.invoiceId = invoice.id;
        // The number becomes text and stays null when the invoice has none.
        this.invoiceNumber = invoice.getInvoiceNumber() != null ? invoice.getInvoiceNumber().toString() : null;
        this.totalAmountWithTax = invoice.total_amount_with_tax;
        this.paid = invoice.is_paid;
    }
}
