/*
 * Turns clicks in LicenseCheckActivity into background work on the activity's retained
 * workerFragment, or into a message dialog. Both background modes follow one pattern. If the
 * fragment's state is already 1, the listener is only re-notified. Otherwise requestToken is
 * incremented, state is set to 1 and the listener is told before the LicenseCloudTask goes to the
 * executor's I/O side.
 */
package app.home.callbacks;

import android.view.View;

import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.dialog.MessageDialogFragment;

import eu.ralsaren.pantheonra.view.startup.LicenseCheckActivity;

import java.util.Date;

import si.a1.blagajna.R;

/**
 * Shared click listener for LicenseCheckActivity views.
 * mode=0: start LicenseCloudTask mode 2
 * mode=1: start LicenseCloudTask mode 1
 * other:  show license info dialog
 */
public final class LicenseCheckClickListener implements View.OnClickListener {
    public final int mode;
    public final LicenseCheckActivity activity;

    public LicenseCheckClickListener(LicenseCheckActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        switch (mode) {
            case 0: {
                RetainedStateFragment cloudFrag = activity.workerFragment;
                // State 1 is set before each task is started, so a second click while it is set
                // starts no parallel task.
                if (cloudFrag.state == 1) { cloudFrag.notifyListener(); }
                else {
                    // The incremented token is this request's id.
                    // RetainedStateFragment.isCurrentRequest compares against it, so a task
                    // holding 3 no longer matches once a later click has raised the token to 4.
                    int currentToken = ++cloudFrag.requestToken;
                    cloudFrag.state = 1;
                    cloudFrag.notifyListener();
                    cloudFrag.executor.executeIo(new LicenseCloudTask(cloudFrag, currentToken, 2));
                }
                break;
            }
            case 1: {
                RetainedStateFragment trialFrag = activity.workerFragment;
                if (trialFrag.state == 1) { trialFrag.notifyListener(); }
                else {
                    int currentToken = ++trialFrag.requestToken;
                    trialFrag.state = 1;
                    trialFrag.notifyListener();
                    trialFrag.executor.executeIo(new LicenseCloudTask(trialFrag, currentToken, 1));
                }
                break;
            }
            default:
                // License info dialog with company_name, company_oib and license_serial_number
                Date licenseDate = FiscalConfig.croatiaDeadline;
                String companyName = ConfigStore.getString("company_name");
                String companyOib = ConfigStore.getString("company_oib");
                String telCode = ConfigStore.getString("license_serial_number");
                // The three config values fill the format arguments of license_info_msg in this
                // order.
                Object[] fmtArgs = new Object[]{companyName, companyOib, telCode};
                MessageDialogFragment
                        .newInstance(activity.getString(R.string.license_info_title),
                                activity.getString(R.string.license_info_msg, fmtArgs))
                        .show(activity.getSupportFragmentManager(), "license_info");
                break;
        }
    }
}
