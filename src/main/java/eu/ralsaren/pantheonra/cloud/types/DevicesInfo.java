/*
 * Reads a licence summary from JSON: licence count, tax id, error and message fields, and one
 * DeviceLicenseInfo per element of the devices array.
 */
package eu.ralsaren.pantheonra.cloud.types;

import app.syratra.CursorUtils;
import app.holder.ErrorReporter;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class DevicesInfo {

    public String taxId;
    public int license_count;
    public String error;
    public String message;

    public ArrayList<DeviceLicenseInfo> devices;

    public DevicesInfo(JSONObject data) {
        license_count = CursorUtils.getInt(license_count, "license_count", data, true);
        taxId = CursorUtils.getString(taxId, "taxId", data, true);
        error = CursorUtils.getString(error, "error", data, true);
        message = CursorUtils.getString(message, "message", data, true);

        // A missing or malformed devices array is reported through ErrorReporter instead of
        // thrown; devices then stays null, or keeps the entries added before the bad element.
        try {
            JSONArray jarray = data.getJSONArray("devices");
            devices = new ArrayList<>();
            for (int i = 0; i < jarray.length(); i++) {
                devices.add(new DeviceLicenseInfo(jarray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_json_invalid);
        }


    }

    /**
     * Leaves every field at its default, including a null devices list.
     */
    public DevicesInfo() {
    }
}
