/*
 * Holds the date, number, partner and amount TextViews of an invoice list row, looked up once by
 * id when the holder is created, so binding code need not search the row again.
 */
package app.invoice;

import android.view.View;
import android.widget.TextView;

import app.holder.BaseViewHolder;

import si.a1.blagajna.R;

public final class InvoiceViewHolder extends BaseViewHolder {

    public InvoiceViewHolder(View itemView) {
        super(itemView);
        dateView = itemView.findViewById(R.id.date);
        numberView = itemView.findViewById(R.id.number);
        partnerView = itemView.findViewById(R.id.partner);
        amountView = itemView.findViewById(R.id.amount);
    }

    public final TextView dateView;
    public final TextView numberView;
    public final TextView partnerView;
    public final TextView amountView;
}
