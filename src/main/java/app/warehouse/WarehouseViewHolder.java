/*
 * Wraps a warehouse list item view, adding nothing beyond the BaseViewHolder constructor.
 */
package app.warehouse;

import app.holder.BaseViewHolder;

import android.view.View;

public final class WarehouseViewHolder extends BaseViewHolder{

    public WarehouseViewHolder(final View warehouseListItem) {
        super(warehouseListItem);
    }

}
