/*
 * Handles clicks on the warehouse filter controls and reloads the item list. Mode 0 reads the name
 * text and the selected category and passes them to loadItems. Any other mode clears the name,
 * selects the first spinner entry and reloads with no filter.
 */
package app.warehouse;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.view.warehouse.WarehouseActivity;

import si.a1.blagajna.R;

public final class WarehouseClickListener implements View.OnClickListener {

    public final WarehouseActivity activity;
    public final int               mode;

    public WarehouseClickListener (final WarehouseActivity activity, final int mode) {

        this.mode       = mode;
        this.activity   = activity;
    }

    @Override
    public void onClick (final View view) {

        final WarehouseActivity activity    = this.activity;

        switch (mode) {

            case 0 -> {

                final EditText              name        = activity.findViewById(R.id.filtered_by_ident_name);
                final Spinner               category    = activity.findViewById(R.id.filter_by_category);
                final String                nameString  = name.getText().toString();
                // The spinner's selected item is cast to ProductCategory and its id is read. The
                // spinner must therefore hold ProductCategory items and have one selected.
                final ProductCategory       selectedCategory    = (ProductCategory) category.getSelectedItem();

                activity.loadItems(nameString, selectedCategory.id);
            }
            default -> {

                final EditText  name = activity.findViewById(R.id.filtered_by_ident_name);
                final Spinner   category = activity.findViewById(R.id.filter_by_category);

                name.setText("");
                // Selects the first entry. Nothing here checks what that entry is.
                category.setSelection(0);

                activity.loadItems(null, null);
            }
        }
    }

}
