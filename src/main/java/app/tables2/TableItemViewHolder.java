/*
 * Holds one table item row. The text views are found once in the constructor, and TableItemAdapter
 * fills them on each bind, setting row so the click and long-click listeners can read it.
 */
package app.tables2;

import androidx.recyclerview.widget.RecyclerView;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

public final class TableItemViewHolder extends RecyclerView.ViewHolder {

    public TableItemRow row;

    public final TextView nameView;
    public final TextView priceView;
    public final TextView quantityView;
    public final TextView amountView;
    /**
     * Same view as the inherited itemView, kept here as its own field as well.
     */
    public final View itemView;

    public TableItemViewHolder(View v) {
        super(v);
        this.itemView = v;
        nameView = itemView.findViewById(R.id.name);
        priceView = itemView.findViewById(R.id.price);
        quantityView = itemView.findViewById(R.id.quantity);
        amountView = itemView.findViewById(R.id.amount);
    }

}
