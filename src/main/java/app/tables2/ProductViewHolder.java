/*
 * Holds one cart line row. The four text views are looked up once here, and TableAdapter in
 * product mode writes name, price, quantity and amount into them and stores the line in product.
 */
package app.tables2;

import androidx.recyclerview.widget.RecyclerView;

import android.view.View;
import android.widget.TextView;

import app.cart.CartItemLine;

import si.a1.blagajna.R;

public final class ProductViewHolder extends RecyclerView.ViewHolder {

    /**
     * Read by the long-click listener to remove this exact line from the adapter's list.
     */
    public CartItemLine product;

    public final TextView nameView;
    public final TextView priceView;
    public final TextView quantityView;
    public final TextView amountView;
    public final View itemView;

    public ProductViewHolder(View v) {
        super(v);
        this.itemView = v;
        nameView = itemView.findViewById(R.id.name);
        priceView = itemView.findViewById(R.id.price);
        quantityView = itemView.findViewById(R.id.quantity);
        amountView = itemView.findViewById(R.id.amount);
    }

}
