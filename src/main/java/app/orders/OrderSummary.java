/*
 * Copies an order's id, dates, clerk and partner names, number text and delivery flags at
 * construction time.
 */
package app.orders;

import app.fiscal2.NumberLabel;

import eu.ralsaren.pantheonra.entity.Order;

import java.util.Date;

/** Snapshot of an order's fields (app/orders). */
public final class OrderSummary
{
    public final Long id;
    public final Date deliveryDate;
    public final Date orderDate;
    public final String clerkName;
    public final String partnerName;
    public final Long partnerId;
    public final String orderNumber;
    public final boolean delivered;
    public final boolean partiallyDelivered;

    public OrderSummary(Order order)
    {
        this.id = order.id;
        this.deliveryDate = order.delivery_uts;
        this.orderDate = order.order_uts;
        // The clerk name is read only when a clerk user is present, otherwise it stays null.
        this.clerkName = order.getClerkUser() != null ? order.getClerkName() : null;
        this.partnerName = order.getPartnerName();
        this.partnerId = order.partner_id;
        NumberLabel orderNumber = order.getOrderNumber();
        // A missing order number stays null instead of becoming text.
        this.orderNumber = orderNumber != null ? orderNumber.toString() : null;
        this.delivered = order.isDelivered();
        this.partiallyDelivered = order.isPartiallyDelivered();
    }
}
