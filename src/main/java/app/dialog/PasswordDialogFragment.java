/*
 * Shows a password entry dialog whose title, taken from the arguments, also becomes the field's
 * hint, and opens the soft keyboard while building its view. OK and Cancel go through
 * PasswordButtonListener. That listener reports to the YesNoDialogListener found in onAttach when
 * there is one, then closes the dialog through dismissAndHideKeyboard.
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
import android.widget.Button;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.uicomponents.ListenerEditText;

import app.holder.TypedHolder;

import si.a1.blagajna.R;

/** Shows a password dialog view. */
public class PasswordDialogFragment extends DialogFragment {
    /** The yes/no dialog listener from the target fragment or the activity. */
    public YesNoDialogListener listener;

    /** The edit text for the password. */
    public ListenerEditText passwordField;

    /**
     * Hides the soft keyboard when possible and dismisses the dialog.
     */
    public static void dismissAndHideKeyboard(PasswordDialogFragment dialog) {
        // The keyboard can only be hidden through the field's window token. Hiding is skipped when
        // the activity or field is missing or the field is not attached, but the dialog is
        // dismissed in every case.
        if (dialog.getActivity() != null && dialog.passwordField != null) {
            InputMethodManager imm = (InputMethodManager) dialog.getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && dialog.passwordField.getWindowToken() != null) {
                imm.hideSoftInputFromWindow(dialog.passwordField.getWindowToken(), 0);
            }
            dialog.dismiss();
        } else {
            dialog.dismiss();
        }
    }

    @Override
    public final void onAttach(Activity activity) {
        super.onAttach(activity);
        if (getTargetFragment() instanceof YesNoDialogListener) {
            listener = (YesNoDialogListener) getTargetFragment();
        } else if (activity instanceof YesNoDialogListener) {
            listener = (YesNoDialogListener) activity;
        } else {
            // A missing listener is allowed here; button clicks then only close the dialog.
            listener = null;
        }
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        // Arguments must be set before the dialog is shown, since title and password are both read
        // from them.
        String title = getArguments().getString("title");
        getDialog().setTitle(title);
        View view = inflater.inflate(R.layout.fragment_password_dialog, container);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        passwordField = view.findViewById(R.id.password);
        if (title != null) {
            passwordField.setHint(title);
        }

        // The preset password and the cursor at its end are applied only on first creation, so a
        // recreated dialog keeps what the field restored from its own saved state.
        if (savedInstanceState == null) {
            passwordField.setText(getArguments().getString("password"));
            passwordField.setSelection(passwordField.getText().length());
        }

        InputMethodManager manager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_FORCED opens the keyboard as soon as the view is built; dismissAndHideKeyboard is
        // what closes it again.
        manager.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);

        final Button buttonOk = view.findViewById(R.id.buttonOk);
        buttonOk.setOnClickListener(new PasswordButtonListener(this, 0));

        final Button buttonCancel = view.findViewById(R.id.buttonCancel);
        buttonCancel.setOnClickListener(new PasswordButtonListener(this, 1));

        passwordField.setOnEditorActionListener(new EditorActionListener(this, 1));
        passwordField.setKeyImeChangeListener(new TypedHolder(this, 5));

        return view;
    }
}
