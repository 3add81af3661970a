/*
 * Runs one device registration call off the UI thread and applies its outcome to
 * MeFiscalDetailFragment. The lifecycle goes onPreExecute, then doInBackground, then
 * onPostExecute. A progress dialog under the tag "registration_progress" is shown first and is
 * found and dismissed afterwards by that same tag. The EnuRegisterResult passed to execute is
 * filled in place and handed back, and it carries either an error or a response. On success, the
 * fragment's device gets the returned code, its active state and a pending flag, and is then
 * redrawn and saved.
 */
package app.lanbevel.ui;

import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.asynctask.AsyncTask;
import app.core.AppException;
import app.device2.CodeResponse;
import app.device2.ResponseWrapper;
import app.device2.TaxpayerInfo;
import app.dialog.ProgressDialogFragment;
import app.fiscal2.FiscalManager;
import app.util.ViewUtil;
import si.a1.blagajna.R;

public final class EnuRegisterTask extends AsyncTask<EnuRegisterResult, Void, EnuRegisterResult> {
    public final boolean deactivate;
    public final MeFiscalDetailFragment owner;

    public EnuRegisterTask(final MeFiscalDetailFragment owner, final FragmentActivity activity, final boolean deactivate) {
        super(activity, null);
        this.owner = owner;
        this.deactivate = deactivate;
    }

    @Override
    public final EnuRegisterResult doInBackground(final EnuRegisterResult... results) {
        // Only the first argument is read, so execute must be given at least one result whose
        // request is already set.
        final EnuRegisterResult result = results[0];
        try {
            final ResponseWrapper request = result.request;
            result.response = new FiscalManager().invokeMontenegroReceipt(request);
            return result;
        } catch (AppException e) {
            result.error = e;
            e.printStackTrace();
            return result;
        }
    }

    @Override
    public final void onPostExecute(EnuRegisterResult result) {
        final MeFiscalDetailFragment owner = this.owner;
        final View view = owner.getView();
        // When the fragment no longer has a view, nothing is dismissed or updated.
        if (view == null) {
            return;
        }
        FragmentManager fragmentManager = owner.getParentFragmentManager();
        DialogFragment dialog = (DialogFragment) fragmentManager.findFragmentByTag("registration_progress");
        if (dialog != null) {
            // dismissAllowingStateLoss lets the dismissal go through even if the fragment state
            // has already been saved.
            dialog.dismissAllowingStateLoss();
        }
        Throwable error = result.error;
        if (error != null) {
            ViewUtil.showShortToastMessage(error.getMessage());
            return;
        }
        CodeResponse response = result.response;
        if (response == null) {
            ViewUtil.showShortToastResource(R.string.error_enu_register);
            return;
        }
        // A non-null items array counts as a rejection, and only the first item's name is shown. A
        // response with a null items array counts as success.
        TaxpayerInfo[] errors = (TaxpayerInfo[]) response.items;
        if (errors != null) {
            ViewUtil.showLongToastText(owner.getString(R.string.error_enu_register) + ": " + response.getFirstItem().name);
        } else {
            ViewUtil.setViewTextIfPresent(view, R.id.textEnuCode, response.code);
            owner.device.enu_code = response.code; // bindDevice below shows the device's code, and saveDevice reads it back
            // The active state follows result.deactivated, which the caller sets. The task's own
            // deactivate field only picks the progress label.
            if (!result.deactivated) {
                owner.device.is_active = true;
            } else {
                owner.device.is_active = false;
            }
            owner.device.has_pending_requests = true;
            owner.bindDevice(owner.getView(), owner.device);
            owner.saveDevice(owner.device);
            // Rebuilds the options menu so that it reflects the device's new active and pending
            // state.
            getActivity().invalidateOptionsMenu();
        }
    }

    @Override
    public final void onPreExecute() {
        // The same flag that sets the active state chooses the progress text: the deactivate label
        // when it is true, the register label otherwise.
        int n = deactivate ? R.string.label_deactivate_enu_device : R.string.label_register_enu_device;
        final MeFiscalDetailFragment owner = this.owner;
        ProgressDialogFragment.newInstance(null, owner.getString(n), false).show(owner.getParentFragmentManager(), "registration_progress");
    }
}
