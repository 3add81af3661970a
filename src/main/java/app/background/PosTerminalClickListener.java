/*
 * Handles the terminal screen's two buttons. Code 0 saves the settings and triggers a sync to test
 * the connection. Any other code saves the settings and opens the IP selection dialog, targeted at
 * the fragment with request code 100 and the tag that PosConfigFragment.onPositive checks.
 */
package app.background;

import android.view.View;

import app.util.PosTerminalHelper;

public final class PosTerminalClickListener implements View.OnClickListener {

    public final int           action;
    public final PosConfigFragment owner;

    public PosTerminalClickListener(PosConfigFragment owner, int action) {
        this.action = action;
        this.owner  = owner;
    }

    @Override
    public void onClick(View v) {
        switch (action) {

            case 0: {
                owner.saveSettings();
                PosTerminalHelper.triggerSync();
            } break;

            default: {
                PosConfigFragment fragment = owner;
                fragment.saveSettings();

                SelectIpDialogFragment dialog = new SelectIpDialogFragment();
                dialog.setTargetFragment(fragment, 100);
                dialog.show(fragment.getParentFragmentManager(), "tag_SelectIpDialogFragment");
            } break;
        }
    }
}
