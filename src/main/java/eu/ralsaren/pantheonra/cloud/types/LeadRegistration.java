/*
 * Carries a lead's tax number, contact, company, country, phone and email, and converts it to and
 * from JSON with the same snake_case keys in both directions, so getJson output can be fed back to
 * loadJson.
 */
package eu.ralsaren.pantheonra.cloud.types;

import app.core.AppException;
import app.syratra.CursorUtils;
import app.holder.ErrorReporter;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class LeadRegistration {

    public String taxNumber;
    public String contactName;
    public String company;
    public String country;
    public String telephone;
    public String email;

    public JSONObject getJson() {
        JSONObject lead = new JSONObject();
        try {
            // Null fields are written as JSONObject.NULL, so every key is present in the output
            // even when its value is empty.
            lead.put("tax_number", taxNumber != null ? taxNumber : JSONObject.NULL);
            lead.put("contact_name", contactName != null ? contactName : JSONObject.NULL);
            lead.put("company", company != null ? company : JSONObject.NULL);
            lead.put("country", country != null ? country : JSONObject.NULL);
            lead.put("telephone", telephone != null ? telephone : JSONObject.NULL);
            lead.put("email", email != null ? email : JSONObject.NULL);
            return lead;
        } catch (JSONException e) {
            // Returns null after reporting, so callers must handle a missing object.
            ErrorReporter.report(e, R.string.error_cloud_json_encode);
            return null;
        }
    }

    public void loadJson(JSONObject json) throws AppException {
        try {
            taxNumber = CursorUtils.getString(taxNumber, "tax_number", json, false);
            contactName = CursorUtils.getString(contactName, "contact_name", json, false);
            company = CursorUtils.getString(company, "company", json, false);
            country = CursorUtils.getString(country, "country", json, false);
            telephone = CursorUtils.getString(telephone, "telephone", json, false);
            email = CursorUtils.getString(email, "email", json, false);
        } catch (AppException e) {
            // The failure is rethrown with a decode message resource, the original exception as
            // cause and its message as the format argument.
            throw new AppException(R.string.error_cloud_json_decode_arg, e, new Object[]{e.getMessage()});
        }
    }
}
