/*
 * Row holder for one inventory entry that caches its number, start date and finish date views. It
 * also keeps the owning adapter, so binding can reach the adapter's source activity for strings.
 */
package app.inventory.ui;

import app.holder.BaseViewHolder;

import android.view.View;
import android.widget.TextView;

import si.a1.blagajna.R;

public final class InventoryViewHolder extends BaseViewHolder {

  public final TextView numberView;
  public final TextView startDateView;
  public final TextView finishDateView;
  public final InventoryAdapter adapter;

  public InventoryViewHolder(InventoryAdapter adapter, View itemView) {
    super(itemView);
    this.adapter = adapter;
    numberView = itemView.findViewById(R.id.number);
    startDateView = itemView.findViewById(R.id.date_start);
    finishDateView = itemView.findViewById(R.id.date_finish);
  }

}
