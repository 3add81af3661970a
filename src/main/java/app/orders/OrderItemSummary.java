/*
 * Takes a fixed copy of an order item's prices, quantities, discount and delivery flags at
 * construction time; ConfigurableListAdapter builds one per order row.
 */
package app.orders;

import app.fiscal2.MoneyAmount;

import eu.ralsaren.pantheonra.entity.OrderItem;

/** Snapshot of an order item's fields (app/orders). */
public final class OrderItemSummary
{
    public final Long id;
    public final String productName;
    public final MoneyAmount originalPrice;
    public final MoneyAmount originalPriceWithTax;
    public final MoneyAmount price;
    public final MoneyAmount priceWithTax;
    public final MoneyAmount totalPriceWithTax;
    public final MoneyAmount discountPercentage;
    public final MoneyAmount quantity;
    public final MoneyAmount quantityToDeliver;
    public final MoneyAmount quantityDelivered;
    public final boolean delivered;
    public final boolean partiallyDelivered;

    public OrderItemSummary(OrderItem item)
    {
        this.id = item.id;
        this.productName = item.product_name;
        this.originalPrice = item.original_price;
        this.originalPriceWithTax = item.original_price_with_tax;
        this.price = item.price;
        this.priceWithTax = item.price_with_tax;
        this.totalPriceWithTax = item.total_price_with_tax;
        // The discount and both delivery flags are computed once here, so they do not follow later
        // changes to the item.
        this.discountPercentage = item.getDiscountPercentage();
        this.quantity = item.quantity;
        this.quantityToDeliver = item.quantityToDeliver;
        this.quantityDelivered = item.quantity_delivered;
        this.delivered = item.isDelivered();
        this.partiallyDelivered = item.isPartiallyDelivered();
    }
}
