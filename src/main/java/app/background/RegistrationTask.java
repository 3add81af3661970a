/*
 * Runs the registration check off the UI thread behind a progress dialog and hands the outcome to
 * a ProductSearchTask. onPreExecute shows the dialog under the tag registration_work.
 * doInBackground calls AppHelpers.h() and returns null on success or an error message otherwise.
 * onPostExecute dismisses the dialog, reloads the configuration on success, sets the owner's mode
 * and searchText, and calls its onResult.
 */
package app.background;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.DialogFragment;

import app.asynctask.AsyncTask;
import app.config.ConfigStore;
import app.core.AppException;
import app.core.Site;
import app.dialog.ProgressDialogFragment;
import app.sync.ApiException;
import app.util.ViewUtil;

import org.json.JSONException;
import org.json.JSONObject;

import prirazo.CrashReporter;

import si.a1.blagajna.R;

public final class RegistrationTask extends AsyncTask {
    public final ProductSearchTask owner;
    public final RegistrationDetailFragment fragment;

    public RegistrationTask(ProductSearchTask owner, FragmentActivity lifecycleActivity) {
        super(lifecycleActivity, "registration_work");
        this.owner = owner;
        // The fragment is taken from owner.categoryId, so owner must hold a
        // RegistrationDetailFragment there before construction.
        this.fragment = (RegistrationDetailFragment) owner.categoryId;
    }

    @Override
    public final Object doInBackground(Object[] args) {
        // The site prefix is read before and after the check so that a site change during it can
        // be detected.
        String originalPrefix = Site.getSitePrefix();
        String error;

        try {
            com.bumptech.glide.AppHelpers.h();
            error = null;
        } catch (ApiException e) {
            CrashReporter.reportException(e);
            // The exception message is the default. An error_message field in the response body
            // replaces it, and the default stays if reading that field fails. Exceptions other
            // than ApiException and AppException are not caught here.
            error = e.getMessage();
            JSONObject responseBody = e.responseBody;
            if (responseBody != null && responseBody.has("error_message")) {
                try {
                    error = responseBody.getString("error_message");
                } catch (JSONException ignored) {
                }
            }
        } catch (AppException e) {
            CrashReporter.reportException(e);
            error = e.getMessage();
        }

        String newPrefix = Site.getSitePrefix();
        if (!newPrefix.equals(originalPrefix)) {
            // site is changed during registration check !!!
            CrashReporter.reportException(new RuntimeException("Site prefix se razlikuje prije i poslije provjere registracije"));
            // A changed prefix is reported and the process then exits with status 9, so the return
            // below is not reached in that case.
            System.exit(9);
        }
        return error;
    }

    @Override
    public final void onPostExecute(Object result) {
        String error = (String) result;
        RegistrationDetailFragment f = this.fragment;
        // The dialog is found by the same tag used in onPreExecute; dismissAllowingStateLoss does
        // not throw when the state has already been saved.
        DialogFragment existing = (DialogFragment) f.getParentFragmentManager().findFragmentByTag("registration_work");
        if (existing != null) {
            existing.dismissAllowingStateLoss();
        }
        if (error == null) {
            // A null result means success: ConfigStore is reloaded and device info refilled. A
            // non-null result is shown as a long toast.
            ConfigStore.loaded = false;
            ConfigStore.load();
            f.fillDeviceInfo(null);
        } else {
            ViewUtil.showLongToastText(error);
        }
        ProductSearchTask task = this.owner;
        if (error == null) {
            // Mode 2 with a null searchText tells onResult the check succeeded; mode 3 carries the
            // error text.
            task.mode = 2;
            task.searchText = null;
        } else {
            task.mode = 3;
            task.searchText = error;
        }
        task.onResult();
    }

    @Override
    public final void onPreExecute() {
        Fragment fragment = this.fragment;
        ProgressDialogFragment.newInstance(null, fragment.getString(R.string.label_check_registration), false).show(fragment.getParentFragmentManager(), "registration_work");
    }
}
