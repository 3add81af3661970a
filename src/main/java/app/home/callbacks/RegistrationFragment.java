package app.home.callbacks;

import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.asynctask.UiTaskRunner;

import eu.ralsaren.pantheonra.cloud.types.ActivationInfo;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

/**
 * Retained fragment of the home screen that runs the device registration and keeps its step across
 * activity recreation. Steps: 0 idle, 1 working, 2 activation info received, 3 success, 4 failure.
 */
public class RegistrationFragment extends Fragment {
    /** The activity that shows the steps; null while it is paused. */
    public HomeActivity host;
    public final UiTaskRunner executor = UiTaskRunner.INSTANCE;
    public int state = 0;
    /** Raised for each request; only the result of the latest one counts. */
    public int requestId = 0;
    public ActivationInfo activationInfo;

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

    public static boolean isCurrentRequest(RegistrationFragment fragment, int requestId) {
        return fragment.isAdded() && fragment.getActivity() != null && requestId == fragment.requestId;
    }

    public final void updateState(int state) {
        this.state = state;
        if (host != null) {
            host.handleRegistrationStep(state);
        }
    }

    /** Registers this device under the tax id (or device identifier) and its password. */
    public final void registerDevice(String taxId, String password, String serialNo) {
        int request = ++requestId;
        updateState(1);
        executor.executeIo(new RegistrationRequest(this, taxId, password, serialNo, request, 0));
    }
}
