/*
 * Handles clicks on the fiscal detail screen, with one listener class serving several buttons
 * through a mode number. Modes 0 and 1 each call the owner's registerDevice, with false and true
 * respectively; every other mode opens a date picker.
 */
package app.lanbevel.ui;

import android.view.View;

import java.util.Date;

import app.dialog.DatePickerDialogFragment;

public final class ActionClickListener implements View.OnClickListener {
    public final MeFiscalDetailFragment owner;
    public final int mode;

    public ActionClickListener(final MeFiscalDetailFragment owner, final int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(final View view) {
        final MeFiscalDetailFragment _this = this.owner;
        switch (this.mode) {
            case 0: {
                MeFiscalDetailFragment.registerDevice(_this, false);
                return;
            }
            case 1: {
                MeFiscalDetailFragment.registerDevice(_this, true);
                return;
            }
            // The picker never allows a date after now. While manual input is off, the earliest
            // date is also now, so only the current day can be picked. This uses the flag that
            // RegisterToggleListener keeps on the owner.
            default: {
                final DatePickerDialogFragment dialog = DatePickerDialogFragment.newInstance(null, _this);
                dialog.setMaxDate(new Date());
                if (!_this.manualInputEnabled) {
                    dialog.setMinDate(new Date());
                }
                dialog.show(_this.getParentFragmentManager(), "tag_date_picker_dialog");
            }
        }
    }
}
