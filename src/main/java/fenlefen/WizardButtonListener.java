/*
 * Click handler for the certificate step's buttons, chosen by an action code. Code 0 opens
 * HELP_TEXT through CommandBuilder.openUrl with the fragment's activity, and does nothing when
 * that text is empty. Any other code asks the host to exit: a FenleFenActivity shows its exit
 * dialog, and any other activity is finished.
 */
package fenlefen;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import eu.ralsaren.pantheonra.view.fenleFen.FenleFenActivity;

import app.printer.CommandBuilder;

public final class WizardButtonListener implements View.OnClickListener {
    public final CertificateStepFragment fragment;
    public final int action;

    public WizardButtonListener(CertificateStepFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0:
                if (!CertificateStepFragment.HELP_TEXT.isEmpty()) {
                    CommandBuilder builder = CertificateStepFragment.commandBuilder;
                    FragmentActivity activity = fragment.getActivity();
                    final String helpText = CertificateStepFragment.HELP_TEXT;
                    builder.getClass();
                    CommandBuilder.openUrl(helpText, activity);
                }
                break;
            // Covers action 1 and any other non-zero code.
            default:
                Activity lifecycleActivity = fragment.getActivity();
                if (lifecycleActivity instanceof FenleFenActivity) {
                    ((FenleFenActivity) lifecycleActivity).showExitDialog();
                } else {
                    lifecycleActivity.finish();
                }
        }
    }
}
