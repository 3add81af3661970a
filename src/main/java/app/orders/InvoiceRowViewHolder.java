/*
 * Holds a reference to each of the four text views of an invoice row; InvoiceListAdapter fills
 * them with the invoice's name, date, product names and gross total.
 */
package app.orders;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

/** Row ViewHolder for the invoice list (app/orders). */
public final class InvoiceRowViewHolder extends BaseViewHolder
{
        public final TextView nameView;
        public final TextView dateView;
        public final TextView itemsView;
        public final TextView priceView;

    public InvoiceRowViewHolder(View rootView)
    {
            super(rootView);
            // The views are found once per holder and reused for every invoice bound into this
            // row.
            this.nameView = (TextView) rootView.findViewById(R.id.invoice_name);
            this.dateView = (TextView) rootView.findViewById(R.id.invoice_date);
            this.itemsView = (TextView) rootView.findViewById(R.id.items);
            this.priceView = (TextView) rootView.findViewById(R.id.price_with_tax);
    }
}
