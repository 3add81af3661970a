/*
 * Holds one row of the table invoice list. The constructor looks up the name, date and total text
 * views once, and TableAdapter fills them on each bind.
 */
package app.tables2;

import androidx.recyclerview.widget.RecyclerView;

import android.view.View;
import android.widget.TextView;

import eu.ralsaren.pantheonra.entity.Invoice;

import si.a1.blagajna.R;

public final class InvoiceViewHolder extends RecyclerView.ViewHolder {

    /**
     * Set on every bind so the click handler attached to itemView can reach the bound invoice.
     */
    public Invoice invoice;

    public final TextView nameView;
    public final TextView dateView;
    public final TextView totalView;
    public final View itemView;

    public InvoiceViewHolder(View v) {
        super(v);
        this.itemView = v;
        nameView = itemView.findViewById(R.id.name);
        dateView = itemView.findViewById(R.id.date);
        totalView = itemView.findViewById(R.id.total);
    }

}
