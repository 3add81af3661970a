/*
 * Holds the seven text views of one inventory item row: number, name, unit, stock, quantity,
 * surplus and deficit. They are looked up by id once, when the holder is created, so binding code
 * can fill them without searching the view again.
 */
package app.inventory.ui;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

public final class InventoryItemViewHolder extends BaseViewHolder {

  public final TextView numberView;
  public final TextView nameView;
  public final TextView unitView;
  public final TextView stockView;
  public final TextView quantityView;
  public final TextView surplusView;
  public final TextView deficitView;

  public InventoryItemViewHolder(View view) {
    super(view);
    numberView = view.findViewById(R.id.itemNumber);
    nameView = view.findViewById(R.id.itemName);
    unitView = view.findViewById(R.id.itemUnit);
    stockView = view.findViewById(R.id.itemQuantityStock);
    quantityView = view.findViewById(R.id.itemQuantity);
    surplusView = view.findViewById(R.id.itemSurplus);
    deficitView = view.findViewById(R.id.itemDeficit);
  }

}
