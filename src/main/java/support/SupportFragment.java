/*
 * Fragment that keeps support-screen state: the attached activity, the last result, flags and
 * progress. setProgress stores the progress and forwards it to the activity when one is attached.
 * Destroying the fragment calls cancelAll on the shared UiTaskRunner.
 */
package support;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.asynctask.UiTaskRunner;
import app.home.callbacks.PasswordResetTask;

import eu.ralsaren.pantheonra.view.support.SupportActivity;

public class SupportFragment extends Fragment {

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A retained fragment survives activity recreation on configuration changes, so its fields
        // outlive the activity instance.
        setRetainInstance(true);
    }

    @Override
    public final void onDestroy() {
        this.presenter.cancelAll();
        super.onDestroy();
    }

    public final void setProgress(final int progress) {
        this.progress = progress;
        // activity starts as null, so the progress value is still kept in the field when no
        // activity is attached.
        if (this.activity != null)
            activity.showState(progress);
    }

    public SupportActivity activity;
    public PasswordResetTask result;
    public final UiTaskRunner presenter;
    public int flags;
    public int progress;

    public SupportFragment() {
        this.activity = null;
        this.flags = 0;
        this.progress = 0;
        this.presenter = UiTaskRunner.INSTANCE;
    }
}
