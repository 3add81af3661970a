/*
 * Handles the two buttons of the scale settings screen: action 0 starts Bluetooth device
 * discovery, and every other action saves the selected scale model and starts a scale test. On API
 * levels above R both paths first check BLUETOOTH_CONNECT; without it they only request the
 * Bluetooth permissions and return, so the user has to tap again once permission is granted.
 */
package app.background;

import android.os.Build;
import android.view.View;

import app.util.AppUtils;

public final class ScaleButtonClickListener implements View.OnClickListener {
    public final int action;
    public final ScaleConfigFragment fragment;

    public ScaleButtonClickListener(ScaleConfigFragment q, int i) {
        this.action = i;
        this.fragment = q;
    }

    @Override
    public final void onClick(View view) {
        int i = this.action;
        ScaleConfigFragment scaleConfigFragment = this.fragment;
        switch (i) {
            case 0:
                // Above R means API 31 or newer, where BLUETOOTH_CONNECT is a runtime permission;
                // on older versions discovery starts without the check.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    if (AppUtils.hasPermission("android.permission.BLUETOOTH_CONNECT")) {
                        ScaleConfigFragment.startDeviceDiscovery(scaleConfigFragment, scaleConfigFragment.getView());
                        return;
                    } else {
                        AppUtils.requestBluetoothPermissions(scaleConfigFragment.getActivity());
                        return;
                    }
                }
                ScaleConfigFragment.startDeviceDiscovery(scaleConfigFragment, scaleConfigFragment.getView());
                return;
            default:
                // The model is saved before the permission check, so it is stored even when the
                // test itself is blocked.
                scaleConfigFragment.saveScaleModel();
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                    if (AppUtils.hasPermission("android.permission.BLUETOOTH_CONNECT")) {
                        scaleConfigFragment.startScaleDetection(scaleConfigFragment.getView());
                        return;
                    } else {
                        AppUtils.requestBluetoothPermissions(scaleConfigFragment.getActivity());
                        return;
                    }
                }
                scaleConfigFragment.startScaleDetection(scaleConfigFragment.getView());
                return;
        }
    }
}
