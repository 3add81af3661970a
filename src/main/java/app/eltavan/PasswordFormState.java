/*
 * Holds the views, host activity and user that FenleFenUserFragment sets in onCreateView, and
 * checks the two password fields against each other. validatePasswords reads both fields by id
 * from the shared view, so view and activity must be set before any call. It returns whether the
 * passwords may be accepted and, as a side effect, sets or clears error messages on the fields.
 */
package app.eltavan;

import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import app.util.FormatUtils;
import app.util.ViewUtil;

import si.a1.blagajna.R;

public final class PasswordFormState {
    public View view;
    public Object passwordField;
    public View password2Field;
    public FragmentActivity activity;
    public Object user;

    public boolean validatePasswords() {
        String password = ViewUtil.getViewText(view, R.id.password);
        String confirmation = ViewUtil.getViewText(view, R.id.password2);
        int status;
        // When FormatUtils.isBlank reports the first password blank, status 4 is chosen before the
        // confirmation is compared, and the required message lands on the first field.
        if (FormatUtils.isBlank(password)) {
            status = 4;
        } else {
            // Example: "abc" and "abd" give status 3, an error on the confirmation field and an
            // emptied confirmation, so the user has to retype it.
            if (!password.equals(confirmation)) {
                status = 3;
            } else {
                status = 1;
            }
        }
        if (status == 2) {
            String msg = activity.getResources().getString(R.string.toast_password_required);
            EditText editText = (EditText) this.passwordField;
            editText.setError(msg);
            return false;
        } else if (status == 3) {
            String msg = activity.getResources().getString(R.string.toast_passwords_do_not_match);
            EditText editText = (EditText) this.password2Field;
            editText.setError(msg);
            EditText confirmationText = (EditText) this.password2Field;
            String empty = "";
            confirmationText.setText(empty);
            return false;
        } else {
            EditText editText = (EditText) this.passwordField;
            if (status == 4) {
                String msg = activity.getResources().getString(R.string.toast_passwords_is_required);
                editText.setError(msg);
                return false;
            } else {
                // On success both errors are cleared, so messages left by an earlier failed check
                // disappear.
                editText.setError(null);
                EditText confirmationText = (EditText) this.password2Field;
                confirmationText.setError(null);
                return true;
            }
        }
    }
}
