package app.cart;

import app.fiscal2.MoneyAmount;
import app.tables2.TableItemRow;

/**
 * One line of the bill made from a table's items: a product, its price with tax and the quantity
 * moved into the bill. key tells one line from another when the list is diffed.
 */
public final class CartItemLine {
    public final String key = java.util.UUID.randomUUID().toString();
    public Long productId;
    public String name;
    public MoneyAmount price;
    public MoneyAmount quantity;
    public TableItemRow row;
}
