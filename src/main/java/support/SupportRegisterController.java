/*
 * Receives the outcome of saving a support user from the event bus on the main thread and updates
 * a registration screen. Each handler is a sticky subscriber that first removes the sticky event
 * so it is not delivered again, then hides the progress indicator. A returned user with an
 * alternate name fills the username field and shows a toast, and one with an id finishes the
 * activity. An ApiErrorEvent is logged and its message shown.
 */
package support;

import android.view.View;

import app.document.scan.ActionClickListener;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.cloud.types.UsersiteUser;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.support.SupportRegisterActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

public final class SupportRegisterController {

    public final void showProgress(final boolean b) {
        ViewUtil.setViewVisibility(this.progressView, R.id.progress, b ? View.VISIBLE : View.GONE);
        this.progressView.findViewById(R.id.progress).setOnClickListener(new ActionClickListener(1));
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final UsersiteUser user) {
        EventBus.getDefault().removeStickyEvent(UsersiteUser.class);
        showProgress(false);
        String alternateUsername = user.alternate_user_name;
        // The alternate name is checked before user_id, so a response carrying both is handled as
        // a name conflict and the activity stays open.
        if (alternateUsername != null) {
            ViewUtil.setViewText(this.progressView, R.id.username, alternateUsername);
            ViewUtil.showShortToastText("This username is not available, but simmilar username is available: " + user.alternate_user_name);
        } else if (user.user_id != null) {
            ViewUtil.showShortToastText("Usersite user successfully saved.");
            this.activity.finish();
        } else {
            // Reached when the response has neither an alternate name nor a user id.
            ViewUtil.showShortToastText("There was an unknown problem communicating with the server.");
        }
    }

    @Subscribe(sticky = true, threadMode = ThreadMode.MAIN)
    public void onEventMainThread(final ApiErrorEvent error) {
        EventBus.getDefault().removeStickyEvent(ApiErrorEvent.class);
        showProgress(false);
        Log.debugWithException("SupportRegisterController", "Error linking user", error.error);
        ViewUtil.showShortToastText(" " + error.error.getLocalizedMessage());
    }

    /**
     * Both fields must be assigned before any event arrives, because the handlers use them without
     * null checks.
     */
    public View progressView;
    public SupportRegisterActivity activity;
}
