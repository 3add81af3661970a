/*
 * Handles clicks for two controls of a MonetaConfigFragment, chosen by the action code. Action 0
 * opens the owner's certPicker, limited to PKCS#12 and generic binary types. Any other action asks
 * for a PIN.
 */
package app.background;

import android.view.View;

import app.dialog.NoteDialogFragment;
import app.util.AppUtils;

public final class ActionClickListener2 implements View.OnClickListener {
    public final int action;
    public final MonetaConfigFragment owner;

    public ActionClickListener2(MonetaConfigFragment owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        switch (action) {
            case 0: {
                AppUtils.openDocumentPicker(owner.certPicker, "application/x-pkcs12", "application/pkcs12", "application/octet-stream");
                break;
            }
            // Every action other than 0 falls into this branch, so a new action code shows the PIN
            // prompt unless it gets its own case.
            default: {
                final NoteDialogFragment d = NoteDialogFragment.newInstance("PIN", null, false);
                // Request code 103 tells the owner which dialog is reporting back.
                d.setTargetFragment(owner, 103);
                d.show(owner.getParentFragmentManager(), "tag_pin");
                break;
            }
        }
    }
}
