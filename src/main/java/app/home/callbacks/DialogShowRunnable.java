/*
 * Shows a dialog when run. Built with an AlertDialog, it shows that dialog and ignores mode. Built
 * with a HomeActivity and a YesNoDialogFragment, it shows the fragment through the activity's
 * support fragment manager under the path_dialog tag.
 */
package app.home.callbacks;

import app.dialog.YesNoDialogFragment;

import eu.ralsaren.pantheonra.view.startup.HomeActivity;

/**
 * Shows the path dialog on the activity.
 */
public final class DialogShowRunnable implements Runnable {

    // both modes show the YesNoDialogFragment
    public final int mode;
    public final HomeActivity activity;
    public final YesNoDialogFragment dialog;
    /** Shown instead of dialog when the runnable is built around a plain AlertDialog. */
    public final android.app.AlertDialog alertDialog;

    public DialogShowRunnable(HomeActivity activity, YesNoDialogFragment dialog, int mode) {
        this.mode = mode;
        this.activity = activity;
        this.dialog = dialog;
        // Each constructor sets only one of the two dialog fields, and run checks alertDialog
        // first to pick which one to show.
        this.alertDialog = null;
    }

    public DialogShowRunnable(android.app.AlertDialog alertDialog, int mode) {
        this.mode = mode;
        this.activity = null;
        this.dialog = null;
        this.alertDialog = alertDialog;
    }

    @Override
    public void run() {
        if (alertDialog != null) {
            alertDialog.show();
            return;
        }
        switch (mode) {
            case 0:
                dialog.show(activity.getSupportFragmentManager(), "path_dialog");
                break;
            default:
                dialog.show(activity.getSupportFragmentManager(), "path_dialog");
                break;
        }
    }
}
