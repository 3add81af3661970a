/*
 * Finds once the five text views of an order row: subject, number, date, creation date and clerk.
 */
package app.orders;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

/** ViewHolder for the order list item (app/orders). */
public final class OrderViewHolder extends BaseViewHolder
{
    public final TextView subjectView;
    public final TextView orderNumView;
    public final TextView dateView;
    public final TextView creationDateView;
    public final TextView clerkView;

    public OrderViewHolder(View itemView)
    {
        super(itemView);
        this.subjectView = (TextView) itemView.findViewById(R.id.subject);
        this.orderNumView = (TextView) itemView.findViewById(R.id.order_num);
        this.dateView = (TextView) itemView.findViewById(R.id.date);
        this.creationDateView = (TextView) itemView.findViewById(R.id.creation_date);
        // Each field is null when the inflated layout has no view with that id.
        this.clerkView = (TextView) itemView.findViewById(R.id.clerk);
    }
}
