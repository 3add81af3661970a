/*
 * Configures and tests a Bluetooth scale. While resumed the fragment binds to ScaleService, and
 * onPause unbinds and clears the service listener; as a ScaleCallback it gets frames and status
 * codes back and exposes its Handler through getHandler. Discovery checks for an adapter, asks to
 * turn Bluetooth on when it is off, then opens DeviceListActivity, and ScaleDeviceResultHandler
 * handles both results. A test sends a small value to the service; a frame marks success, a status
 * other than connected marks the scale as not connected, and a ScaleRetryRunnable closes the
 * connecting dialog after 5 seconds whatever happens.
 */
package app.background;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;

import java.io.IOException;
import java.util.Date;

import si.a1.blagajna.R;

import app.navigation.HeaderHelpFragment;
import app.print.ScaleCallback;
import app.print.BluetoothConnection;
import app.print.ScaleConnection;
import app.print.ScaleFrame;
import app.bill.ServiceConnectionHandler;
import app.util.AppUtils;
import app.util.ViewUtil;
import app.config.FiscalConfig;
import app.config.ConfigStore;
import app.enums.LabelModel;
import app.fiscal2.MoneyAmount;
import app.product.SpinnerSelectionListener;
import app.dialog.ProgressDialogFragment;

public class ScaleConfigFragment extends HeaderHelpFragment implements ScaleCallback {
    /**
     * Uses the looper of the thread that constructs the fragment; it carries the 5-second dialog
     * timeouts and is returned by getHandler.
     */
    public final Handler handler = new Handler();
    /**
     * Guards unbindService in onPause, so unbind is attempted only while a binding is recorded,
     * and is cleared afterwards.
     */
    public boolean bound = false;
    /**
     * Result launchers must be registered before the fragment is created, which these field
     * initializers guarantee; codes 0 and 1 pick the enable-Bluetooth and device-list handling in
     * ScaleDeviceResultHandler.
     */
    public final ActivityResultLauncher enableBluetoothLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ScaleDeviceResultHandler(this, 0));
    public final ActivityResultLauncher deviceListLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ScaleDeviceResultHandler(this, 1));
    /**
     * Not assigned in this class; it is filled in from outside once the service connection
     * delivers the service.
     */
    public ScaleService scaleService;
    public final ServiceConnectionHandler serviceConnection = new ServiceConnectionHandler(this, 1);

    @Override
    public final View onCreateView( LayoutInflater inflater,  ViewGroup container,
             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_config_scale_detail, container, false);
        // The spinner lists LabelModel values and preselects the model whose code is stored under
        // scale_model.
        ViewUtil.populateEnumSpinner(view, R.id.scale_model, getActivity(), LabelModel.class, (LabelModel) LabelModel.BY_CODE.get(ConfigStore.getString("scale_model")));
        ((Button) view.findViewById(R.id.button_detect_printer)).setOnClickListener(new ScaleButtonClickListener(this, 0));
        ((Button) view.findViewById(R.id.button_test_scale)).setOnClickListener(new ScaleButtonClickListener(this, 1));
        ((Spinner) view.findViewById(R.id.scale_model)).setOnItemSelectedListener(new SpinnerSelectionListener(this, 5));
        return view;
    }

    @Override
    public final void onPause() {
        super.onPause();
        // Order matters: close the dialog and save the model while the view exists, then unbind
        // and clear the listener so the service stops calling back into a paused fragment.
        hideSearchingDialog(getView());
        saveScaleModel();
        if (this.bound) {
            getActivity().unbindService(this.serviceConnection);
            this.bound = false;
        }
        ScaleService scaleService = this.scaleService;
        if (scaleService != null) {
            scaleService.listener = null;
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        Intent intent = new Intent(getActivity(), ScaleService.class);
        // Flag 1 is Context.BIND_AUTO_CREATE, so the service is created if it is not already
        // running.
        getActivity().bindService(intent, this.serviceConnection, 1);
    }

    /**
     * Re-enables the detect button and closes the "connecting" dialog if it exists;
     * dismissAllowingStateLoss lets this also run from onPause after state may have been saved.
     */
    public final void hideSearchingDialog(View view) {
        if (view != null) {
            ViewUtil.setViewEnabled(view, R.id.button_detect_printer, true);
        }
        DialogFragment dialog = null;
        if (getFragmentManager() != null) {
            dialog = (DialogFragment) getFragmentManager().findFragmentByTag("connecting");
        }
        if (dialog != null) {
            dialog.dismissAllowingStateLoss();
        }
    }

    @Override
    public final Handler getHandler() {
        return this.handler;
    }

    @Override
    public final void onFrame(ScaleFrame scaleFrame) {
        // Any frame from the scale counts as a passed test and as a live connection.
        showTestStatus(true);
        showScaleStatus(true);
        hideSearchingDialog(getView());
    }

    @Override
    public final void onStatus(int status) {
        String statusName;
        hideSearchingDialog(getView());
        // The status name is used only in the log line below; codes 1 to 9 are mapped.
        switch (status) {
            case 1:
                statusName = "CONNECTED";
                break;
            case 2:
                statusName = "DISCONNECTED";
                break;
            case 3:
                statusName = "INVALID_BLUETOOTH_ADDRESS";
                break;
            case 4:
                statusName = "NO_BLUETOOTH_ADAPTER";
                break;
            case 5:
                statusName = "BLUETOOTH_NOT_ENABLED";
                break;
            case 6:
                statusName = "DEVICE_NOT_PAIRED";
                break;
            case 7:
                statusName = "SOCKET_CONNECTION_FAILED";
                break;
            case 8:
                statusName = "ERROR_OPENING_STREAM";
                break;
            case 9:
                statusName = "ERRORS_IN_STREAM";
                break;
            default:
                throw null;
        }
        Log.log(3, "ConfigScaleFragment", "statusChange - status: ".concat(statusName));
        if (getView() != null) {
            // Only CONNECTED (1) goes on into a scale test; every other mapped code marks the
            // scale as not connected.
            if (1 != status) {
                showScaleStatus(false);
                return;
            }
            startScaleDetection(getView());
        }
    }

    /**
     * The view argument is only tested for null; the status text and later checks use the
     * fragment's own view.
     */
    public static void startDeviceDiscovery(ScaleConfigFragment scaleConfigFragment, View view) {
        if (view != null) {
            View fragmentView = scaleConfigFragment.getView();
            if (fragmentView != null) {
                TextView textView = (TextView) fragmentView.findViewById(R.id.scale_status);
                textView.setTextColor(scaleConfigFragment.getActivity().getColor(R.color.red));
                textView.setText(R.string.label_searching_for_scale);
                textView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_offline, 0, 0, 0);
            }
            if (scaleConfigFragment.getView() != null) {
                BluetoothAdapter bluetoothAdapter = AppUtils.getBluetoothAdapter(PantheonRAApplication.instance);
                Settings.Secure.getString(PantheonRAApplication.instance.getContentResolver(), "bluetooth_address");
                // With no adapter the device cannot use Bluetooth, so the user gets a toast and
                // the status turns to not connected.
                if (bluetoothAdapter == null) {
                    Log.log(3, "ConfigScaleFragment", "Bluetooth not supported");
                    ViewUtil.showShortToastResource(R.string.error_bt_not_supported);
                    scaleConfigFragment.showScaleStatus(false);
                    return;
                } else if (!bluetoothAdapter.isEnabled()) {
                    Log.log(3, "ConfigScaleFragment", "Trying to enable Bluetooth");
                    scaleConfigFragment.enableBluetoothLauncher.launch(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
                    return;
                } else if (scaleConfigFragment.getView() != null) {
                    scaleConfigFragment.deviceListLauncher.launch(new Intent(scaleConfigFragment.getActivity(), DeviceListActivity.class));
                    return;
                } else {
                    return;
                }
            } else {
                return;
            }
        }
    }

    public final void saveScaleModel() {
        View view = getView();
        if (view != null) {
            LabelModel labelModel = (LabelModel) ViewUtil.getViewSelectedEnum(view, R.id.scale_model, LabelModel.class);
            Date date = FiscalConfig.croatiaDeadline;
            // If no model is selected, null is stored under scale_model.
            ConfigStore.setString("scale_model", labelModel == null ? null : labelModel.getCode(), true);
        }
    }

    public final void showScaleStatus(boolean connected) {
        View view = getView();
        if (view != null) {
            int colorId = R.color.red;
            TextView textView = (TextView) view.findViewById(R.id.scale_status);
            if (connected) {
                colorId = R.color.green;
            }
            textView.setTextColor(getActivity().getColor(colorId));
            String deviceName = null;
            if (connected) {
                // The device name is found through service, connection, link and device, each
                // checked for null; if any step is null the label gets a null name.
                ScaleConnection scaleConnection = this.scaleService.scale;
                if (scaleConnection != null) {
                    BluetoothConnection bluetoothConnection = scaleConnection.link;
                    if (bluetoothConnection != null) {
                        BluetoothDevice device = bluetoothConnection.device;
                        if (device != null) {
                            // Reading the name can throw SecurityException when BLUETOOTH_CONNECT
                            // is missing; the name then stays null and the status still shows as
                            // found.
                            try {
                                deviceName = device.getName();
                            } catch (SecurityException e) {
                                android.util.Log.w(BluetoothConnection.class.getSimpleName(), "Missing Bluetooth permission while reading device name", e);
                            }
                        }
                    }
                }
                textView.setText(getString(R.string.label_scale_found_prefix, deviceName));
            } else {
                textView.setText(R.string.label_scale_not_connected);
            }
            textView.setCompoundDrawablesWithIntrinsicBounds(connected ? android.R.drawable.presence_online : android.R.drawable.presence_offline, 0, 0, 0);
        }
    }

    public final void showTestStatus(boolean successful) {
        View view = getView();
        if (view != null) {
            TextView textView = (TextView) view.findViewById(R.id.test_scale_status);
            textView.setTextColor(getActivity().getColor(successful ? R.color.green : R.color.red));
            textView.setText(successful ? R.string.label_scale_successful : R.string.label_scale_unsuccessful_prefix);
            textView.setCompoundDrawablesWithIntrinsicBounds(successful ? android.R.drawable.presence_online : android.R.drawable.presence_offline, 0, 0, 0);
        }
    }

    public final void startScaleDetection(View view) {
        if (view != null) {
            ViewUtil.setViewEnabled(view, R.id.button_detect_printer, false);
            // The dialog is shown before the address check, so a missing address shows it and
            // hides it at once.
            ProgressDialogFragment.newInstance(null, getString(R.string.title_searching_for_device), false).show(getParentFragmentManager(), "connecting");
            Date date = FiscalConfig.croatiaDeadline;
            // No stored scale address means the test fails at once without contacting the service.
            if (TextUtils.isEmpty(ConfigStore.getString("scale_address"))) {
                showTestStatus(false);
                hideSearchingDialog(view);
                return;
            }
            try {
                // Sends 0.01 as a probe; success arrives later through onFrame, while the delayed
                // runnable only closes the dialog after 5 seconds and does not mark failure.
                this.scaleService.setWeight(new MoneyAmount(0.01d));
                this.handler.postDelayed(new ScaleRetryRunnable(this, 1), 5000);
            } catch (IOException e) {
                // A send error marks the test failed and closes the dialog straight away instead
                // of waiting 5 seconds.
                showTestStatus(false);
                hideSearchingDialog(view);
                Log.debugWithException("ConfigScaleFragment", "error sending price", e);
            }
        }
    }
}
