/*
 * Plain holder of an invoice's number, money totals and payment amounts, currency and free-text
 * fields, with public fields and no behaviour.
 */
package report;

import app.fiscal2.MoneyAmount;

public final class InvoiceTotals {
    public String number;
    public MoneyAmount subtotal;
    public MoneyAmount taxTotal;
    public MoneyAmount totalAmount;
    public MoneyAmount discountTotal;
    public MoneyAmount roundingDifference;
    public MoneyAmount paidAmount;
    public MoneyAmount deposit;
    public MoneyAmount change;
    public String currency;
    public String note;
    public String footer;
}
