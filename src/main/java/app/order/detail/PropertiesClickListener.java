/*
 * Routes taps in OrderPropertiesFragment by the action number given at construction: 0 closes the
 * dialog, 1 opens partner selection, and 2 or any other value opens a date picker.
 */
package app.order.detail;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.dialog.DatePickerDialogFragment;
import app.navigation.ActionCallbacks;
import app.navigation.FragmentListener;

import eu.ralsaren.pantheonra.view.partner.PartnerActivity;

public final class PropertiesClickListener implements View.OnClickListener {

    public final OrderPropertiesFragment fragment;
    public final int action;

    public PropertiesClickListener(OrderPropertiesFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                OrderPropertiesFragment fragment = this.fragment;

                FragmentActivity activity = fragment.getActivity();
                // The host is told first, through whichever of ActionCallbacks and
                // FragmentListener it implements, and only then is the dialog dismissed; a host
                // with neither is simply dismissed.
                if (activity instanceof ActionCallbacks) {
                    ((ActionCallbacks) activity).onDismiss();
                }
                if (activity instanceof FragmentListener) {
                    ((FragmentListener) activity).onFragmentSelected(fragment);
                }
                fragment.dismiss();
                break;
            case 1:
                fragment = this.fragment;
                // The fragment's own launcher is used, so the picked partner comes back to the
                // callback registered in its constructor.
                PartnerActivity.launchRegister(fragment.partnerPicker, fragment.requireContext());
                break;
            case 2:
                fragment = this.fragment;
                // Both date pickers start from order_uts and receive the static
                // OrderPropertiesFragment.current; only the fragment tag differs.
                DatePickerDialogFragment datePicker = DatePickerDialogFragment.newInstance(fragment.order.order_uts, OrderPropertiesFragment.current);
                datePicker.show(fragment.getParentFragmentManager(), "datePicker_dateTo");
                break;
            default:
                fragment = this.fragment;
                datePicker = DatePickerDialogFragment.newInstance(fragment.order.order_uts, OrderPropertiesFragment.current);
                datePicker.show(fragment.getParentFragmentManager(), "datePicker_dateFrom");
                break;
        }
    }
}
