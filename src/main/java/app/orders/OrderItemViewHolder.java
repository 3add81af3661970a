/*
 * Finds the views of an order-item row once per holder for ConfigurableListAdapter's order mode.
 */
package app.orders;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

/** ViewHolder for the order item list item (app/orders). */
public final class OrderItemViewHolder extends BaseViewHolder
{
    public final View rowView;
    public final TextView nameView;
    public final TextView pricePerItemView;
    public final TextView quantityView;
    public final TextView discountView;
    public final TextView priceWithTaxView;
    public final TextView deliveredQtyView;
    public final TextView quantityDeliverView;

    public OrderItemViewHolder(View itemView)
    {
        super(itemView);
        // The inner row view and the delivered-quantity view may be absent and so null. Order
        // binding checks both, falling back to writing delivered/ordered into the quantity view.
        this.rowView = itemView.findViewById(R.id.order_item_row);
        this.nameView = (TextView) itemView.findViewById(R.id.name);
        this.pricePerItemView = (TextView) itemView.findViewById(R.id.price_per_item);
        this.quantityView = (TextView) itemView.findViewById(R.id.quantity);
        this.discountView = (TextView) itemView.findViewById(R.id.discount);
        this.priceWithTaxView = (TextView) itemView.findViewById(R.id.price_with_tax);
        this.deliveredQtyView = (TextView) itemView.findViewById(R.id.deliveredQty);
        this.quantityDeliverView = (TextView) itemView.findViewById(R.id.quantity_deliver);
    }
}
