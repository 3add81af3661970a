/*
 * Converts a StartPaymentResponse to and from an org.json object under seven fixed keys, one per
 * response field, and defines integer status code constants.
 */
package eu.ralsaren.webservice.valu;

import org.json.JSONException;
import org.json.JSONObject;

public class ValuUtil {
    public static final int STATUS_TokenReady= 0;
    public static final int STATUS_SuccessfulTransaction= 1;
    public static final int STATUS_Created= 2;
    public static final int STATUS_TokenTimeoutNoConfirmation= 3;
    public static final int STATUS_UnsuccessfulUserLimitsReached= 32;
    public static final int STATUS_UnsuccessfulWrongPin= 33;
    public static final int STATUS_TokenUserNoConfirmation= 51;
    public static final int STATUS_CanceledByCustomer= 52;

    /**
     * Every key is required: getLong, getInt and getString throw JSONException when a key is
     * missing or its value cannot be converted, so a partial object yields no result.
     */
    public static StartPaymentResponse fromJson(JSONObject json) throws JSONException{
        StartPaymentResponse result = new StartPaymentResponse();
        result.lTransactionId = json.getLong("lTransactionId");
        result.sTransactionReference = json.getString("sTransactionReference");
        result.sToken = json.getString("sToken");
        result.iTokenValidity = json.getInt("iTokenValidity");
        result.iResultCode = json.getInt("iResultCode");
        result.sResultDescription = json.getString("sResultDescription");
        result.sRedirecturl = json.getString("sRedirecturl");
        
        return result;
    }
    
    /**
     * In org.json, putting a null value removes the key, so null is written as JSONObject.NULL to
     * keep every key present in the output.
     */
    private static <E> void putJson(JSONObject json, String tag, E obj) throws JSONException{
        json.put(tag, (obj == null) ? JSONObject.NULL : obj);
    }
    
    /**
     * Writes the same seven keys that fromJson reads, each through putJson, so the output always
     * carries all of them.
     */
    public static JSONObject toJson(StartPaymentResponse response) throws JSONException{
        JSONObject json = new JSONObject();
        putJson(json,"lTransactionId",response.lTransactionId);
        putJson(json,"sTransactionReference",response.sTransactionReference);
        putJson(json,"sToken",response.sToken);
        putJson(json,"iTokenValidity",response.iTokenValidity);
        putJson(json,"iResultCode",response.iResultCode);
        putJson(json,"sResultDescription",response.sResultDescription);
        putJson(json,"sRedirecturl",response.sRedirecturl);
        return json;
    }
}
