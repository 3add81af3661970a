/*
 * Pairs an invoice item with its original total, which stays fixed, and a current total that
 * starts equal to it and may change.
 */
package app.invoice;

import eu.ralsaren.pantheonra.entity.InvoiceItem;

import app.fiscal2.MoneyAmount;

public final class InvoiceItemState {
    public final InvoiceItem item;
    public final MoneyAmount originalTotal;
    public MoneyAmount currentTotal;

    public InvoiceItemState(InvoiceItem item, MoneyAmount originalTotal) {
        this.item = item;
        this.originalTotal = originalTotal;
        this.currentTotal = originalTotal;
    }
}
