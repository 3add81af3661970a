/*
 * Handles both buttons of the deactivation prompt: mode 0 (yes) submits a confirmed deactivation
 * and then shows a notice, and any other mode just dismisses the prompt.
 */
package app.config.companyunit;

import android.app.AlertDialog;
import android.content.DialogInterface;

import registry.DismissListener;

import si.a1.blagajna.R;

public final class DeactivateClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final CompanyUnitForm form;

    public DeactivateClickListener(final CompanyUnitForm form, int value) {
        this.mode = value;
        this.form = form;
    }

    @Override
    public final void onClick(final DialogInterface dialogInterface, final int n) {
        switch (mode) {
            case 0:
            {
                final CompanyUnitForm form = this.form;
                // The notice follows straight after submit returns, whether or not submit started
                // a request, since no result is checked here.
                form.submit(true, true);
                // The submit is followed by a notice dialog, built from the form's root view
                // context.
                final AlertDialog.Builder builder = new AlertDialog.Builder(form.rootView.getContext());
                builder.setMessage(R.string.prompt_for_deactivated_business);
                builder.setNegativeButton(R.string.dialog_ok, new DismissListener(2));
                builder.create().show();
                return;
            }
            default:
            {
                dialogInterface.dismiss();
                break;
            }
        }
    }
}
