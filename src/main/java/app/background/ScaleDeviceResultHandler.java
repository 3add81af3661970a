/*
 * Receives the results of the two activities that ScaleConfigFragment launches: action 0 handles
 * the request to turn Bluetooth on, and any other action handles the device picked in
 * DeviceListActivity. For a picked device it stores the address under scale_address, queues a
 * ScaleConnectionTask with code 3 on the service's executor, shows the connecting dialog and
 * schedules its dismissal after 5 seconds. Results other than RESULT_OK change nothing.
 */
package app.background;

import android.app.Activity;
import androidx.activity.result.ActivityResult;
import android.content.Intent;
import android.view.View;

import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;

import java.util.Date;

import si.a1.blagajna.R;

import app.dialog.ProgressDialogFragment;
import app.core.ScaleConnectionTask;
import app.config.FiscalConfig;
import app.config.ConfigStore;
import app.util.ViewUtil;
import androidx.activity.result.ActivityResultCallback;

public final class ScaleDeviceResultHandler implements ActivityResultCallback {
    public final int action;
    public final ScaleConfigFragment fragment;

    public ScaleDeviceResultHandler(ScaleConfigFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public final void onActivityResult(Object obj) {
        int action = this.action;
        ScaleConfigFragment scaleConfigFragment = this.fragment;
        // Both launchers use the StartActivityForResult contract, whose callbacks receive an
        // ActivityResult.
        ActivityResult activityResult = (ActivityResult) obj;
        switch (action) {
            case 0:
                // Once Bluetooth is on, the flow goes straight to the
                // device list, but only if the view still exists.
                if (activityResult.getResultCode() == Activity.RESULT_OK && scaleConfigFragment.getView() != null) {
                    scaleConfigFragment.deviceListLauncher.launch(new Intent(scaleConfigFragment.getActivity(), DeviceListActivity.class));
                }
                return;
            default:
                // A cancelled picker returns another result code and leaves the stored address
                // unchanged.
                if (activityResult.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = activityResult.getData();
                    View view = scaleConfigFragment.getView();
                    if (view != null) {
                        // The detect button stays disabled until hideSearchingDialog re-enables
                        // it, so discovery cannot start twice while connecting.
                        ViewUtil.setViewEnabled(view, R.id.button_detect_printer, false);
                        ProgressDialogFragment newInstance = ProgressDialogFragment.newInstance(null, scaleConfigFragment.getString(R.string.title_searching_for_device), false);
                        newInstance.show(scaleConfigFragment.getParentFragmentManager(), "connecting");
                        // The picker returns the chosen address in the device_address extra; it is
                        // stored before the connection task is queued.
                        String string = intent.getExtras().getString("device_address");
                        Date date = FiscalConfig.croatiaDeadline;
                        ConfigStore.setString("scale_address", string, true);
                        ScaleService scaleService = scaleConfigFragment.scaleService;
                        // The connection runs on the service's executor rather than on this
                        // callback's thread.
                        scaleService.executor.execute(new ScaleConnectionTask(scaleService, 3));
                        // The 5-second runnable only closes the dialog; the outcome shows through
                        // onFrame or onStatus.
                        scaleConfigFragment.handler.postDelayed(new ScaleRetryRunnable(scaleConfigFragment, 0), 5000L);
                    }
                }
                return;
        }
    }
}
