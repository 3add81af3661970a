/*
 * Click listener whose action is fixed by the kind chosen at construction. It reads the owner
 * fragment's activity when the click happens rather than when it is built, so one listener class
 * can serve several buttons of a UsersFragment.
 */
package app.fiscal3;

import android.app.Activity;
import android.view.View;

import app.printer.CommandBuilder;

import eu.ralsaren.pantheonra.view.fenleFen.FenleFenActivity;

/**
 * Kind 0 opens UsersFragment.helpText. Any other kind leaves the screen through the wizard's exit
 * dialog, or by finishing the activity.
 */
public final class ClickHandler implements View.OnClickListener {
    public final int kind;
    public final UsersFragment owner;

    public ClickHandler(UsersFragment owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                String url = UsersFragment.helpText;
                // An empty help text makes the click do nothing; only non-empty text is handed to
                // openUrl along with the owner's activity.
                if (!url.isEmpty()) {
                    CommandBuilder.openUrl(url, this.owner.getActivity());
                }
                return;
            default:
                Activity activity = this.owner.getActivity();
                if (activity instanceof FenleFenActivity) {
                    ((FenleFenActivity) activity).showExitDialog();
                } else {
                    activity.finish();
                }
                return;
        }
    }
}
