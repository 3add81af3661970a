/*
 * Holds the row views that ProductListAdapter binds, looked up once by id when the holder is
 * created. The price, icon, thumbnail and both stock-marker fields are null when the inflated
 * layout lacks that id, and the adapter checks each of them before use. item is replaced on every
 * bind.
 */
package app.product;

import androidx.recyclerview.widget.RecyclerView;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import si.a1.blagajna.R;

public final class ProductViewHolder extends RecyclerView.ViewHolder {
    public final View itemView;
    public ProductStock item;
    public final TextView nameView;
    public final TextView priceView;
    public final ImageView iconView;
    public final ImageView thumbnailView;
    public final View lowStockView;
    public final View noStockView;

    public ProductViewHolder(View itemView) {
        super(itemView);
        this.itemView = itemView;
        this.nameView = (TextView) itemView.findViewById(R.id.name);
        this.priceView = (TextView) itemView.findViewById(R.id.price_with_tax);
        this.iconView = (ImageView) itemView.findViewById(R.id.icon);
        this.thumbnailView = (ImageView) itemView.findViewById(R.id.thumbnail);
        this.lowStockView = itemView.findViewById(R.id.lowStock);
        this.noStockView = itemView.findViewById(R.id.noStock);
    }
}
