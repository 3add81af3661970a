/*
 * Handles clicks on the inventory screen by action code. Codes 0 and 1 open a date picker for the
 * from and to date fields, and any other value reloads the inventories.
 */
package app.inventory.ui;

import app.dialog.DatePickerDialogFragment;

import android.view.View;

import eu.ralsaren.pantheonra.view.warehouse.inventory.InventoryActivity;

import si.a1.blagajna.R;

public final class InventoryClickListener implements View.OnClickListener {

  public final int action;
  public final InventoryActivity activity;

  public InventoryClickListener(InventoryActivity activity, int action) {
    this.action = action;
    this.activity = activity;
  }

  @Override
  public void onClick(View view) {
    switch (action) {
      case 1:
        // The activity's dateView is set to the target field before the picker opens, and the
        // picker starts from readDate for that same field.
        activity.dateView = activity.findViewById(R.id.to_date);
        DatePickerDialogFragment.newInstance(activity.readDate(R.id.to_date), null).show(activity.getSupportFragmentManager(), "DatePickerDialog");
        break;
      case 0:
        activity.dateView = activity.findViewById(R.id.from_date);
        DatePickerDialogFragment.newInstance(activity.readDate(R.id.from_date), null).show(activity.getSupportFragmentManager(), "DatePickerDialog");
        break;
      default:
        activity.reloadInventories();
    }
  }
}
