/*
 * Opens the adapter's quantity dialog for the item given at construction whenever its view is
 * clicked.
 */
package app.inventory.ui;

import app.document.scan.RecordListAdapter;

import android.view.View;

import eu.ralsaren.pantheonra.entity.InventoryItem;

public final class InventoryItemClickListener implements View.OnClickListener {

  public final int action;
  public final InventoryItem item;
  public final RecordListAdapter adapter;

  public InventoryItemClickListener(RecordListAdapter adapter, InventoryItem item, int action) {
    this.action = action;
    this.adapter = adapter;
    this.item = item;
  }

  @Override
  public void onClick(View view) {
    // Every action value, listed or not, reaches the same call.
    switch (action) {
      case 1:
      case 0:
      default:
        adapter.showQuantityDialog(item);
    }
  }
}
