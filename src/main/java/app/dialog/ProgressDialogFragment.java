package app.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.WindowManager;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.monitor.Log;

/** Shows an indeterminate progress dialog. */
public class ProgressDialogFragment extends DialogFragment {
    /** The views progress dialog. */
    public ProgressDialog progressDialog;

    /**
     * Creates a new ProgressDialogFragment instance.
     *
     * @param title The optional title string.
     * @param msg The optional message string.
     * @param cancelable Indicates whether the dialog will be cancelable.
     */
    public static ProgressDialogFragment newInstance(String title, String msg, boolean cancelable) {
        ProgressDialogFragment fragment = new ProgressDialogFragment();
        // Stored twice: on the fragment, and in the arguments that onCreateDialog applies to the
        // ProgressDialog itself.
        fragment.setCancelable(cancelable);
        Bundle args = new Bundle();

        if (title != null) {
            args.putString("title", title);
        }
        if (msg != null) {
            args.putString("msg", msg);
        }
        args.putBoolean("cancelable", cancelable);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final Dialog onCreateDialog(Bundle savedInstanceState) {
        // Rebuilt on every dialog creation; the field holds the latest one.
        progressDialog = new ProgressDialog(getActivity());
        if (getArguments().containsKey("title")) {
            progressDialog.setTitle(getArguments().getString("title"));
        }
        if (getArguments().containsKey("msg")) {
            progressDialog.setMessage(getArguments().getString("msg"));
        }
        progressDialog.setCancelable(getArguments().getBoolean("cancelable"));
        progressDialog.setIndeterminate(true);
        return progressDialog;
    }

    @Override
    public final void onStart() {
        final Activity activity = getActivity();
        // When the host is gone or finishing, the dialog is dismissed right after start. State loss
        // is allowed because the state may already be saved, and a failure there is only logged.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            try {
                super.onStart();
            } catch (WindowManager.BadTokenException e) {
                Log.warnWithException("SimpleProgressBarDialog", "Progress dialog show skipped", e);
            }
            try {
                dismissAllowingStateLoss();
            } catch (Exception e) {
                Log.warnWithException("SimpleProgressBarDialog", "Progress dialog dismiss skipped", e);
            }
        } else {
            try {
                // Showing fails with BadTokenException when the window token is no longer valid.
                // The dialog is then dismissed, and both failures are only logged.
                super.onStart();
            } catch (WindowManager.BadTokenException e) {
                Log.warnWithException("SimpleProgressBarDialog", "Progress dialog show skipped", e);
                try {
                    dismissAllowingStateLoss();
                } catch (Exception de) {
                    Log.warnWithException("SimpleProgressBarDialog", "Progress dialog dismiss skipped", de);
                }
            }
        }
    }
}
