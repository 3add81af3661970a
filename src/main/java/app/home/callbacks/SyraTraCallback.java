package app.home.callbacks;

import androidx.fragment.app.DialogFragment;

import app.asynctask.ErrorCallback;
import app.asynctask.ResultCallback;
import app.dialog.ProgressDialogFragment;
import app.fiscal2.PrintOptions;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.journal.JournalOpenActivity;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import si.a1.blagajna.R;

/**
 * Montenegro day-transition callback: closes the progress dialog and handles result or error.
 */
public final class SyraTraCallback implements ErrorCallback, ResultCallback {

    public final HomeActivity activity;

    public SyraTraCallback(HomeActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(Object result) {
        // The result must be a PrintOptions.
        PrintOptions options = (PrintOptions) result;
        DialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_progress");
        if (progress != null) {
            try {
                // dismissAllowingStateLoss allows a result that arrives after state was saved. A
                // failed dismiss is ignored so the result is still handled.
                progress.dismissAllowingStateLoss();
            } catch (Exception e) {
                // dismissal failures are ignored
            }
        }

        // No UI work once the activity is finishing or destroyed.
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // When fiscalized, any settings message is shown as an extra toast before the closed
            // toast, sync and journal. Otherwise a settings message shows as an error, and with
            // neither the main screen opens.
            if (options.fiscalized) {
                if (options.settings != null) {
                    ViewUtil.showShortToastMessage(options.settings.getLocalizedMessage());
                }
                ViewUtil.showShortToast(R.string.toast_register_closed);
                activity.startSync(false);
                JournalOpenActivity.start(activity);
            } else if (options.settings != null) {
                HomeActivity.showSyraTraError(activity, options.settings.getLocalizedMessage());
            } else {
                activity.openMainScreen();
            }
        }
    }

    @Override
    public void onError(Exception e) {
        DialogFragment progress = (ProgressDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag_progress");
        if (progress != null) {
            try {
                progress.dismissAllowingStateLoss();
            } catch (Exception dismissError) {
                // dismissal failures are ignored
            }
        }
        Log.debugWithException("Home", "ME day transition failed", e);
        // Unlike onResult, the error is shown without checking whether the activity is finishing.
        HomeActivity.showSyraTraError(activity, activity.getString(R.string.error_me_day_transition_failed));
    }
}
