/*
 * Click handler for the two buttons of ValuConfigFragment. Kind 0 opens the document picker
 * limited to PKCS#12 and generic binary types through the fragment's launcher; any other kind
 * opens the terminal name dialog.
 */
package app.background;

import android.view.View;

import app.dialog.NoteDialogFragment;
import app.util.AppUtils;

public final class ValuButtonListener implements View.OnClickListener {

    public final int kind;

    public final ValuConfigFragment fragment;

    public ValuButtonListener(ValuConfigFragment fragment, int kind) {
        super();
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public void onClick(View v) {

        switch (kind) {
            case 0: {
                AppUtils.openDocumentPicker(fragment.filePickerLauncher, "application/x-pkcs12", "application/pkcs12", "application/octet-stream");
                break;
            }

            default: {

                NoteDialogFragment dialog = NoteDialogFragment.newInstance("Terminal name", null, false);
                // The tag set below is what ValuConfigFragment.onPositive matches to handle the
                // entered name.
                dialog.setTargetFragment(fragment, 103);
                dialog.show(fragment.getParentFragmentManager(), "tag_terminal_name");

                break;
            }
        }
    }
}
