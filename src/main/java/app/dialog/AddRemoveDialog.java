/*
 * Shows a quantity editor dialog whose OK, Cancel, Add and Deduct buttons are each wired to a
 * QuantityClickListener carrying codes 0 to 3. The host that receives results is resolved when the
 * fragment attaches, with the target fragment taking priority over the activity. The listeners
 * read the entered value back through quantityField and the view. The soft keyboard is forced open
 * when the view is built and hidden again by hideKeyboardAndDismiss, which every button path that
 * closes the dialog uses.
 */
package app.dialog;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.fiscal2.MoneyAmount;

import app.util.ViewUtil;

import app.checks.Checks;

import si.a1.blagajna.R;

public class AddRemoveDialog extends DialogFragment {
    public EditText quantityField;
    public YesNoDialogListener listener;

    /**
     * Hides the keyboard only when an activity, the field and its window token all exist, but
     * dismisses the dialog in every branch, so it can be called after the view is gone.
     */
    public static void hideKeyboardAndDismiss(final AddRemoveDialog obj) {
        if (obj.getActivity() != null && obj.quantityField != null) {
            final InputMethodManager inputMethodManager = (InputMethodManager)obj.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null && obj.quantityField.getWindowToken() != null) {
                inputMethodManager.hideSoftInputFromWindow(obj.quantityField.getWindowToken(), 0);
            }
            obj.dismiss();
        }
        else {
            obj.dismiss();
        }
    }

    @Override
    public final void onAttach(final Activity activity) {
        super.onAttach(activity);
        // If neither host implements the listener interface, failWithMessage is called and
        // listener is left unset; the click handlers check it for null before calling it.
        if (this.getTargetFragment() instanceof YesNoDialogListener) {
            this.listener = (YesNoDialogListener)this.getTargetFragment();
        }
        else if (activity instanceof YesNoDialogListener) {
            this.listener = (YesNoDialogListener)activity;
        }
        else {
            Checks.failWithMessage(activity, " must implement IDialogYesNoListenerCompat");
        }
    }

    @Override
    public final View onCreateView(final LayoutInflater layoutInflater, final ViewGroup viewGroup, final Bundle savedInstanceState) {
        // The arguments bundle must be set and must hold a title and a quantity string, which is
        // passed to MoneyAmount.
        final String title = this.getArguments().getString("title");
        final View inflate = layoutInflater.inflate(R.layout.fragment_add_remove_dialog_fragment, viewGroup);
        // It must be requested before the dialog's content is set.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        ViewUtil.setViewText(inflate, R.id.title, title);
        final EditText quantityField = (EditText)inflate.findViewById(R.id.edit_quantity);
        this.quantityField = quantityField;
        // The quantity is filled in only on first creation, so a recreated dialog does not
        // overwrite the text the field restored; the cursor is then placed after the last
        // character.
        if (savedInstanceState == null) {
            ViewUtil.setDecimalText(inflate, R.id.edit_quantity, new MoneyAmount(this.getArguments().getString("quantity")));
            quantityField.setSelection(this.quantityField.getText().length());
        }
        ((InputMethodManager)this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
        inflate.findViewById(R.id.buttonOk).setOnClickListener(new QuantityClickListener(this, 0));
        inflate.findViewById(R.id.buttonCancel).setOnClickListener(new QuantityClickListener(this, 1));
        inflate.findViewById(R.id.buttonAdd).setOnClickListener(new QuantityClickListener(this, 2));
        inflate.findViewById(R.id.buttonDeduct).setOnClickListener(new QuantityClickListener(this, 3));
        return inflate;
    }
}
