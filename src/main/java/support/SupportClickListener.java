/*
 * Handles clicks on the support screen. Action 0 resets the activity's session, and any other
 * action starts the remote support flow. That flow requires a non-empty reason field, then checks
 * whether a particular remote support app is installed. If the app is missing, the user is shown
 * an install prompt; otherwise the license agreement dialog is shown. Each dialog is shown under
 * its own fragment tag.
 */
package support;

import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.view.View;

import app.dialog.YesNoDialogFragment;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.view.support.SupportActivity;

import si.a1.blagajna.R;

public final class SupportClickListener implements View.OnClickListener {

    @Override
    public final void onClick(final View view) {
        switch (this.action) {
            case 0: {
                this.activity.resetSession();
                break;
            }
            default:
                if (!TextUtils.isEmpty(ViewUtil.getActivityText(this.activity, R.id.et_support_reason))) {
                    PackageManager manager = PantheonRAApplication.instance.getPackageManager();
                    try {
                        // getPackageInfo throws NameNotFoundException when the package is not
                        // installed. That exception is the only signal checked, and the break
                        // inside the catch skips the license dialog.
                        manager.getPackageInfo("com.islonline.isllight.mobile.android", PackageManager.GET_ACTIVITIES);
                    } catch (PackageManager.NameNotFoundException ignored) {
                        YesNoDialogFragment.newInstance(this.activity.getString(R.string.label_remote_support_isl_not_found_title), this.activity.getString(R.string.label_remote_support_isl_not_found_message)).
                                show(this.activity.getSupportFragmentManager(), "tag_install_app");
                        break;
                    }

                    YesNoDialogFragment.newInstance(this.activity.getString(R.string.label_remote_support_dialog_title), this.activity.getString(R.string.label_remote_support_license_agreement)).
                            show(this.activity.getSupportFragmentManager(), "tag_license_agree");
                } else ViewUtil.showShortToastText(this.activity.getString(R.string.toast_remote_support_description_warning));
                break;
        }
    }

    public SupportClickListener(final SupportActivity activity, final int action) {
        this.action = action;
        this.activity = activity;
    }

    public final SupportActivity activity;
    public final int action;
}
