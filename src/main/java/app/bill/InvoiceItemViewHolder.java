/*
 * Looks up a row's child views once, when the holder is created, so each bind reuses them instead
 * of searching the view tree.
 */
package app.bill;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

public final class InvoiceItemViewHolder extends BaseViewHolder {
    public final View negativeStockView;
    public final TextView nameView;
    public final TextView noteView;
    public final TextView priceView;
    public final TextView quantityView;
    public final View rowView;
    public final TextView totalView;
    public final TextView discountView;

    public InvoiceItemViewHolder(View view) {
        super(view);
        // invoice_item_row, negativeStock and note may be absent from a layout and are then null,
        // which the adapter checks; the five text fields below are used unchecked, so every layout
        // must contain them as TextViews.
        this.rowView = view.findViewById(R.id.invoice_item_row);
        this.negativeStockView = view.findViewById(R.id.negativeStock);
        this.nameView = (TextView) view.findViewById(R.id.name);
        this.priceView = (TextView) view.findViewById(R.id.price_per_item);
        this.quantityView = (TextView) view.findViewById(R.id.quantity);
        this.discountView = (TextView) view.findViewById(R.id.discount);
        this.totalView = (TextView) view.findViewById(R.id.price_with_tax);
        this.noteView = (TextView) view.findViewById(R.id.note);
    }
}
