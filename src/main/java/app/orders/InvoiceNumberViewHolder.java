/*
 * Looks up the invoice-number and gross-total text views of a row once, when the holder is
 * created, so binding does not have to search the view tree again.
 */
package app.orders;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

/** ViewHolder for the invoice number list item (app/orders). */
public final class InvoiceNumberViewHolder extends BaseViewHolder
{
    public final TextView invoiceNumberView;
    public final TextView totalAmountView;

    public InvoiceNumberViewHolder(View itemView)
    {
        super(itemView);
        // findViewById returns null for an id the inflated layout lacks.
        this.invoiceNumberView = (TextView) itemView.findViewById(R.id.invoice_num);
        this.totalAmountView = (TextView) itemView.findViewById(R.id.total_amount_with_tax);
    }
}
