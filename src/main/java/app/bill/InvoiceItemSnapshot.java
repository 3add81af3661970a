/*
 * Records an InvoiceItem's id and displayed fields at construction, so the adapter can later
 * compare that earlier state with a possibly changed item.
 */
package app.bill;

import app.fiscal2.MoneyAmount;

import eu.ralsaren.pantheonra.entity.InvoiceItem;

public final class InvoiceItemSnapshot {
    public final Long itemId;
    public final MoneyAmount originalPrice;
    public final MoneyAmount originalPriceWithTax;
    public final MoneyAmount quantity;
    public final String note;
    public final MoneyAmount discountFactor;
    public final MoneyAmount totalPriceWithTax;
    public final String productName;

    /**
     * Field references are copied, so reassigning a field on the live item afterwards leaves the
     * snapshot with the earlier value, and the comparison reports a change.
     */
    public InvoiceItemSnapshot(InvoiceItem invoiceItem) {
        this.itemId = invoiceItem.id;
        this.productName = invoiceItem.product_name;
        this.quantity = invoiceItem.quantity;
        this.originalPrice = invoiceItem.original_price;
        this.originalPriceWithTax = invoiceItem.original_price_with_tax;
        this.totalPriceWithTax = invoiceItem.total_price_with_tax;
        this.discountFactor = invoiceItem.discount_factor;
        this.note = invoiceItem.acNote;
    }
}
