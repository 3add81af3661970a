/*
 * Holds named integer status codes and maps a StartPaymentResponse to and from a JSONObject using
 * the same seven keys. fromJson needs all seven keys present and convertible. toJson writes all
 * seven keys, including any that hold null.
 */
package eu.ralsaren.webservice.tswallet;

import org.json.JSONException;
import org.json.JSONObject;

public class TsWalletUtil {

    public final static int STATUS_TokenReady = 0;
    public final static int STATUS_SuccessfulTransaction = 1;
    public final static int STATUS_Created = 2;
    public final static int STATUS_TokenTimeoutNoConfirmation = 3;
    public final static int STATUS_UnsuccessfulUserLimitsReached = 32;
    public final static int STATUS_UnsuccessfulWrongPin = 33;
    public final static int STATUS_TokenUserNoConfirmation = 51;
    public final static int STATUS_CanceledByCustomer = 52;

    /**
     * Each get* call throws JSONException if its key is missing or cannot be converted. Any one
     * bad field fails the whole parse, and no partial object is returned.
     */
    public static StartPaymentResponse fromJson(JSONObject jsonData)
    throws JSONException{
        StartPaymentResponse startPaymentResponse = new StartPaymentResponse();
        startPaymentResponse.lTransactionId = jsonData.getLong("lTransactionId");
        startPaymentResponse.sTransactionReference = jsonData.getString("sTransactionReference");
        startPaymentResponse.sToken = jsonData.getString("sToken");
        startPaymentResponse.iTokenValidity = jsonData.getInt("iTokenValidity");
        startPaymentResponse.iResultCode = jsonData.getInt("iResultCode");
        startPaymentResponse.sResultDescription = jsonData.getString("sResultDescription");
        startPaymentResponse.sRedirecturl = jsonData.getString("sRedirecturl");
        return startPaymentResponse;
    }

    /**
     * org.json's put removes the key when given a Java null. Swapping in JSONObject.NULL keeps the
     * key in the output with a JSON null value.
     */
    private static <E> void putJson( JSONObject jsonObject, String key, E value)
    throws JSONException {
        jsonObject.put( key, value == null ? JSONObject.NULL : value );
    }


    /**
     * Numeric fields are boxed on their way into putJson. Null string fields come out as JSON null
     * rather than as missing keys.
     */
    public static JSONObject toJson(StartPaymentResponse startPaymentResponse)
    throws JSONException{
        JSONObject result = new JSONObject();
        putJson(result,"lTransactionId", startPaymentResponse.lTransactionId);
        putJson(result,"sTransactionReference", startPaymentResponse.sTransactionReference);
        putJson(result,"sToken", startPaymentResponse.sToken);
        putJson(result,"iTokenValidity", startPaymentResponse.iTokenValidity);
        putJson(result,"iResultCode", startPaymentResponse.iResultCode);
        putJson(result,"sResultDescription", startPaymentResponse.sResultDescription);
        putJson(result,"sRedirecturl", startPaymentResponse.sRedirecturl);
        return result;

    }
}
