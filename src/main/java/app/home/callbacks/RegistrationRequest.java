package app.home.callbacks;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.core.AppException;
import app.receiver.DispatchTask;
import app.sync.ApiClient;

import eu.ralsaren.pantheonra.cloud.types.ActivationInfo;
import eu.ralsaren.pantheonra.cloud.types.DeviceInfo;
import eu.ralsaren.pantheonra.monitor.Log;

/**
 * A registration step run on the IO executor. Kind 0 registers the device under (taxId, password,
 * serialNo) and reports an error text or null (DispatchTask 9); kind 1 asks the vendor cloud for the
 * activation info of (serialNo, taxId, user) and reports it (DispatchTask 11).
 */
public final class RegistrationRequest implements Runnable {
    public final RegistrationFragment owner;
    public final String first;
    public final String second;
    public final String third;
    public final int requestId;
    public final int kind;

    public RegistrationRequest(RegistrationFragment owner, String first, String second, String third, int requestId, int kind) {
        this.owner = owner;
        this.first = first;
        this.second = second;
        this.third = third;
        this.requestId = requestId;
        this.kind = kind;
    }

    @Override
    public void run() {
        if (kind == 0) {
            String error = null;
            try {
                com.bumptech.glide.AppHelpers.registerDevice(first, second, false, false, third);
            } catch (AppException e) {
                Log.errorWithException("RegistrationFragment", "error registering device", e);
                error = e.getMessage();
            }
            owner.executor.postToMain(new DispatchTask(9, this, error));
            return;
        }
        JSONObject request = new JSONObject();
        try {
            request.put("serial_no", first).put("tax_number", second).put("user", third);
        } catch (JSONException ignored) {
        }
        owner.executor.postToMain(new DispatchTask(11, this, fetchActivation("registration/activation", request, first, second)));
    }

    /**
     * Posts the request to the vendor cloud and reads the activation info: tax id, serial, password
     * and the devices to choose from. A failure is carried in the info's error text.
     */
    public static ActivationInfo fetchActivation(String method, JSONObject request, String serialNo, String taxId) {
        ActivationInfo info = new ActivationInfo();
        info.serialNo = serialNo;
        info.taxId = taxId;
        try {
            JSONObject json = new ApiClient(method, true).postJson(request, false, false);
            if (json == null) {
                throw new JSONException("empty response");
            }
            info.taxId = json.optString("tax_id", taxId);
            info.serialNo = json.optString("serial_no", serialNo);
            info.password = json.isNull("password") ? null : json.optString("password");
            JSONArray devices = json.optJSONArray("devices");
            for (int i = 0; devices != null && i < devices.length(); i++) {
                JSONObject item = devices.getJSONObject(i);
                DeviceInfo device = new DeviceInfo();
                device.identifier = item.optString("identifier");
                device.password = item.optString("password");
                device.description = item.optString("description", device.identifier);
                info.devices.add(device);
            }
        } catch (AppException | JSONException e) {
            Log.errorWithException("RegistrationFragment", "error reading activation info", e);
            info.error = e.getMessage();
        }
        return info;
    }
}
