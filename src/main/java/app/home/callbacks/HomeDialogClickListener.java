/*
 * Turns a click on a HomeActivity dialog button into one action on that activity, chosen by the
 * mode given at construction. The button index is ignored, so every button of a dialog that shares
 * one instance does the same thing. The default branch sets RESULT_OK before finish() so the
 * caller receives that result.
 */
package app.home.callbacks;

import android.app.Activity;
import android.content.DialogInterface;

import eu.ralsaren.pantheonra.view.register.CashDepositActivity;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

/**
 * Shared click listener for HomeActivity dialogs.
 * mode=0: launch CashDepositActivity
 * mode=1: openMainScreen()
 * mode=2: runSyraTra()
 * other:  setResult(RESULT_OK) and finish()
 */
public final class HomeDialogClickListener implements DialogInterface.OnClickListener {
    public final int mode;
    public final HomeActivity activity;

    public HomeDialogClickListener(HomeActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        switch (mode) {
            case 0: CashDepositActivity.launch(activity); break;
            case 1: activity.openMainScreen(); break;
            case 2: activity.runSyraTra(); break;
            default: activity.setResult(Activity.RESULT_OK); activity.finish(); break;
        }
    }
}
