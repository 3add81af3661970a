/*
 * Mutable holder for one printed order line, filled from a database row by OrderReport: text
 * fields for product name, unit, tax factor and note, and MoneyAmount fields for quantities,
 * prices, factors and amounts.
 */
package app.print.invoice;

import app.fiscal2.MoneyAmount;

public final class OrderLineItem {
    public String measureRef;
    public String productName;
    public String taxFactor;
    public String note;
    public MoneyAmount originalPrice;
    public MoneyAmount quantity;
    public MoneyAmount originalPriceWithTax;
    public MoneyAmount priceWithTax;
    public MoneyAmount amountWithTax;
    public MoneyAmount discountFactor;
    public MoneyAmount invoiceDiscountFactor;
    public MoneyAmount amount;
}
