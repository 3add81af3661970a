/*
 * Handles clicks on the two controls of the user step. FenleFenUserFragment wires kind 0 to its
 * help link and kind 1 to its close button. Kind 0 opens the fragment's help page through
 * CommandBuilder.openUrl, but only when the address is non-empty. Any other kind closes the
 * screen.
 */
package app.eltavan;

import android.app.Activity;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.printer.CommandBuilder;

import eu.ralsaren.pantheonra.view.fenleFen.FenleFenActivity;

public final class FenleFenClickListener implements View.OnClickListener {
    public final int kind;
    public final FenleFenUserFragment fragment;

    public FenleFenClickListener(FenleFenUserFragment fragment, int kind) {
        this.kind = kind;
        this.fragment = fragment;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0: {
                // Help link
                String url = FenleFenUserFragment.HELP_URL;
                if (!url.isEmpty()) {
                    CommandBuilder logger = FenleFenUserFragment.logger;
                    FragmentActivity activity = fragment.getActivity();
                    logger.getClass();
                    CommandBuilder.openUrl(url, activity);
                }
                break;
            }
            default: {
                // Close button
                Activity activity = fragment.getActivity();
                // The exit dialog takes over only when the host is a FenleFenActivity; any other
                // host activity is finished at once, with no confirmation.
                if (activity instanceof FenleFenActivity) {
                    ((FenleFenActivity) activity).showExitDialog();
                } else {
                    activity.finish();
                }
                break;
            }
        }
    }
}
