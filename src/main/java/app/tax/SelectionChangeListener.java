package app.tax;

import android.content.Context;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import eu.ralsaren.pantheonra.entity.PaymentType;

import java.util.ArrayList;
import java.util.HashSet;

import app.orders.ConfigurableListAdapter;
import app.payment.ui.PaymentTypeListener;
import app.payment.ui.PaymentTypeViewHolder;

import si.a1.blagajna.R;

/**
 * One listener type serves two uses, chosen by mode. data and target are cast to the types each
 * mode expects, so a mismatch fails with ClassCastException on the first change.
 */
public final class SelectionChangeListener implements CompoundButton.OnCheckedChangeListener {

    // 0 keeps a single CheckBox of a group checked, otherwise toggles a payment type selection
    public final int mode;
    public final Object data;
    public final Object target;

    public SelectionChangeListener(int mode, Object data, Object target) {
        this.mode = mode;
        this.data = data;
        this.target = target;
    }

    @Override
    public final void onCheckedChanged(CompoundButton compoundButton, boolean selected) {
        switch (mode) {
            case 0:
                ArrayList<CheckBox> checkBoxObjectList = (ArrayList<CheckBox>) data;
                CheckBox cb = (CheckBox) target;
                // Only checking a box clears the others; unchecking can leave the group with
                // nothing checked. The setChecked(false) calls re-enter this listener with
                // selected false, which does nothing, so there is no loop.
                if (selected) {
                    for (CheckBox aCheckBox : checkBoxObjectList) {
                        if (aCheckBox != cb) aCheckBox.setChecked(false);
                    }
                }

                break;
            default:
                ConfigurableListAdapter adapterType = (ConfigurableListAdapter) data;
                PaymentTypeViewHolder holder = (PaymentTypeViewHolder) target;
                PaymentTypeListener listener = (PaymentTypeListener) adapterType.extra;
                // -1 means the holder is not bound to an adapter item; nothing is changed then.
                int position = holder.getAdapterPosition();
                View view = holder.nameContainer;

                if (position == -1) {
                    // The item has no valid position
                    break;
                }

                // Retrieve the PaymentType if the item is valid
                PaymentType pt = adapterType.getPaymentType(position);
                if (pt != null) {

                    // Handle selection/deselection
                    if (selected) {
                        ((HashSet<Long>) adapterType.selectionState).add(pt.id);
                        listener.onPaymentTypeChecked(pt, holder.checkBox);
                        if (view != null) {
                            // Get the context from the view
                            Context context = view.getContext();
                            // Get the color from the context's resources
                            int color = context.getColor(R.color.telekom_blue);
                            // Set the background color
                            view.setBackgroundColor(color);
                        }
                    } else {
                        ((HashSet<Long>) adapterType.selectionState).remove(pt.id);
                        listener.onPaymentTypeSelected(pt);
                        if (view != null) {
                            // Get the context from the view
                            Context context = view.getContext();
                            // Get the color from the context's resources
                            int color = context.getColor(R.color.telekom_light_blue);
                            // Set the background color
                            view.setBackgroundColor(color);
                        }
                    }

                }

                break;
        }
    }
}
