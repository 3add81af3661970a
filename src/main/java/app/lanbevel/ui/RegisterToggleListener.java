/*
 * Keeps the fragment's manual input flag in step with a checkbox. The same change enables or
 * disables a status text and hides or shows the registration layout.
 */
package app.lanbevel.ui;

import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.util.ViewUtil;
import si.a1.blagajna.R;

public final class RegisterToggleListener implements CompoundButton.OnCheckedChangeListener {
    public final TextView statusText;
    public final MeFiscalDetailFragment owner;
    public final View layout;

    public RegisterToggleListener(final MeFiscalDetailFragment owner, final TextView statusText, final View layout) {
        this.owner = owner;
        this.statusText = statusText;
        this.layout = layout;
    }

    @Override
    public final void onCheckedChanged(final CompoundButton compoundButton, final boolean checked) {
        final MeFiscalDetailFragment owner = this.owner;
        // ActionClickListener reads this flag to decide whether the date picker may go back before
        // the current date.
        owner.manualInputEnabled = checked;
        this.statusText.setEnabled(checked);
        // The registration layout is visible only while the box is unchecked.
        ViewUtil.setViewVisible(this.layout, R.id.register_enu_layout, !checked);
    }
}
