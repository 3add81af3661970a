/*
 * Keeps license request state across configuration changes, since setRetainInstance preserves
 * state, requestToken and listener. Every state change is pushed to the listener. onDestroy
 * cancels all work on the shared UiTaskRunner.INSTANCE.
 */
package app.home.callbacks;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.asynctask.UiTaskRunner;

public class RetainedStateFragment extends Fragment {
    public Object listener = null;
    public String tag;
    public int state = 0;
    public final UiTaskRunner executor;
    public int requestToken = 0;

    public RetainedStateFragment() {
        this.executor = UiTaskRunner.INSTANCE;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRetainInstance(true);
    }

    @Override
    public void onDestroy() {
        executor.cancelAll();
        super.onDestroy();
    }

    public static boolean isCurrentRequest(RetainedStateFragment task, int requestId) {
        // A result counts only while the fragment is attached to an activity and its id equals the
        // latest requestToken.
        return task.isAdded() && task.getActivity() != null && requestId == task.requestToken;
    }

    public static void setState(RetainedStateFragment task, int newState) {
        task.state = newState;
        task.notifyListener();
    }

    public final void notifyListener() {
        if (listener != null) {
            ((StateListener) listener).onStateChanged(state);
        }
    }

}
