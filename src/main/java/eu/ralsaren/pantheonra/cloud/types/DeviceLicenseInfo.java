/*
 * Holds one device's licence entry read from a JSON object: its uid, description, password,
 * enabled and activated flags and number.
 */
package eu.ralsaren.pantheonra.cloud.types;

import app.syratra.CursorUtils;

import org.json.JSONObject;

public class DeviceLicenseInfo {

    public String device_uid;

    public String description;
    public String password;
    public boolean is_enabled;
    public boolean is_activated;
    public int device_number;

    /**
     * Each field's current value, still the Java default here (null, false or 0), is passed to
     * CursorUtils together with its key.
     */
    public DeviceLicenseInfo(JSONObject data) {
        device_uid = CursorUtils.getString(device_uid, "device_uid", data, true);
        description = CursorUtils.getString(description, "description", data, true);
        password = CursorUtils.getString(password, "password", data, true);
        is_enabled = CursorUtils.getBoolean(is_enabled, "is_enabled", data);
        is_activated = CursorUtils.getBoolean(is_activated, "is_activated", data);
        device_number = CursorUtils.getInt(device_number, "device_number", data, true);
    }

    @Override
    public String toString() {
        // For example "Till 1, activated: Y, enabled: N".
        return description + ", activated: " + (is_activated ? "Y" : "N") + ", enabled: " + (is_enabled ? "Y" : "N");
    }

    public DeviceLicenseInfo() {
    }
}
