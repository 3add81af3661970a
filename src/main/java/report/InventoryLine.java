/*
 * Mutable holder for one inventory report row: product code and name, quantity figures, measure,
 * prices and notes, kept as public fields with no behaviour or validation.
 */
package report;

import app.fiscal2.MoneyAmount;

public final class InventoryLine {
    public String code;
    public String productName;

    public MoneyAmount stockQuantity;
    public MoneyAmount quantity;
    public MoneyAmount surplus;
    public MoneyAmount deficit;
    public MoneyAmount tax;
    public MoneyAmount discount;

    public String measureName;

    public MoneyAmount unitPrice;
    public MoneyAmount totalPrice;

    public String note;
    public String remark;
}
