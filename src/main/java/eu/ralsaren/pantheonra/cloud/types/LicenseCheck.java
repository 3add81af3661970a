/*
 * Parses a licence check reply into expiry date, error text, validity flag, licence type and
 * module list, and writes it back to JSON with toJson. equals and hashCode use the same five
 * fields, so checks can be compared value by value.
 */
package eu.ralsaren.pantheonra.cloud.types;

import licensing.LicenseType;

import app.core.AppException;
import app.syratra.CursorUtils;
import app.util.FormatUtils;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class LicenseCheck {

    private static final String LOG = "LicenseCheck";

    public Date expiration_date;

    public String error_message;

    public boolean license_valid;

    public LicenseType license_type;

    public List<String> modules;

    public LicenseCheck() {
    }

    /**
     * SneakyThrows lets the checked AppException thrown below leave this constructor without a
     * throws clause.
     */
    @SneakyThrows
    public LicenseCheck(JSONObject d) {
        expiration_date = CursorUtils.getDate(expiration_date, "expiration_date", d, true);
        error_message = CursorUtils.getString(error_message, "error_message", d, true);
        license_valid = CursorUtils.getBoolean(license_valid, "license_valid", d);

        // A missing or null license_type, a key not found in LicenseType.byKey, or a JSONException
        // all leave type null before validation.
        LicenseType type = null;
        try {
            if (d.has("license_type")) {
                if (!d.isNull("license_type")) {
                    String ltkey = d.getString("license_type");
                    type = (LicenseType) LicenseType.byKey.get(ltkey);
                }
            }
        } catch (JSONException ignored) {
        }

        type = CursorUtils.validateField("license_type", type, true);
        license_type = type;

        // Processing modules
        if (d.has("modules")) {
            List<String> modules = null;
            try {
                // optJSONArray returns null when the value is not an array, so modules reaches
                // validateField as null; an absent key instead yields an empty list in the else
                // branch.
                JSONArray ja = d.optJSONArray("modules");
                if (ja != null) {
                    modules = new ArrayList<>();
                    for (int i = 0; i < ja.length(); i++) {
                        // Each element is cast to String, so the array must hold only strings; for
                        // example ["pos","kds"] gives a two-item list.
                        modules.add((String) ja.get(i));
                    }
                }
            } catch (JSONException e) {
                throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{"modules"});
            }

            modules = CursorUtils.validateField("modules", modules, true);
            this.modules = modules;
        } else {
            this.modules = new ArrayList<>();
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        LicenseCheck that = (LicenseCheck) o;

        if (license_valid != that.license_valid) return false;
        if (expiration_date != null ? !expiration_date.equals(that.expiration_date) : that.expiration_date != null)
            return false;
        if (error_message != null ? !error_message.equals(that.error_message) : that.error_message != null)
            return false;
        // Licence types are compared by reference, not with equals.
        if(license_type != that.license_type) return false;
        if (modules != null) {
            return modules.equals(that.modules);
        }
        return that.modules == null;
    }

    /**
     * Combines the same fields as equals with the usual multiply-by-31 chaining, so equal objects
     * get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = expiration_date != null ? expiration_date.hashCode() : 0;
        result = 31 * result + (license_valid ? 1 : 0);
        result = 31 * result + (error_message != null ? error_message.hashCode() : 0);
        result = 31 * result + (license_type != null ? license_type.hashCode() : 0);
        result = 31 * result + (modules != null ? modules.hashCode() : 0);
        return result;
    }

    /**
     * A JSONException is only logged, so the returned object may be partly filled; license_type is
     * omitted when null, while a null error_message is written as JSON null.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("expiration_date", FormatUtils.formatJsonDateTime(expiration_date));
            json.put("error_message", error_message != null ? error_message : JSONObject.NULL);
            json.put("license_valid", license_valid);
            if(license_type != null)
            {
                json.put("license_type", license_type.key);
            }
            json.put("modules", modules);
        } catch (JSONException e) {
            Log.errorWithException(LOG, "error parsing license check", e);
        }
        return json;
    }
}
