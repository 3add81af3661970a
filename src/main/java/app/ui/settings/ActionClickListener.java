/*
 * Handles clicks on a user-detail screen, with behaviour fixed by the mode given at construction.
 * Mode 0 treats the clicked view as a Switch and shows or hides the fragment's child-users
 * container. Any other mode opens a note dialog titled "New PIN".
 */
package app.ui.settings;

import android.view.View;
import android.widget.Switch;

import app.dialog.NoteDialogFragment;

public final class ActionClickListener implements View.OnClickListener {

    public final int mode;
    public final UserDetailFragment fragment;

    public ActionClickListener(UserDetailFragment fragment, int mode) {
        this.mode = mode;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View v) {
        switch (this.mode) {
            case 0:
                if (((Switch) v).isChecked()) {
                    this.fragment.childUsersContainer.setVisibility(View.VISIBLE);
                } else {
                    this.fragment.childUsersContainer.setVisibility(View.GONE);
                }
                break;
            default:
                NoteDialogFragment dialog = NoteDialogFragment.newInstance("New PIN", null, false);
                // The target fragment and request code 1010 tell the dialog where to deliver its
                // result and under which code.
                dialog.setTargetFragment(fragment, 1010);
                dialog.show(fragment.getParentFragmentManager(), "tag_pin_input_prompt");
                break;
        }
    }
}
