/*
 * Copies transaction details and login data between their web-service objects and JSONObject,
 * using one fixed key for each field, and defines numeric transaction status codes. toJson for
 * transactions writes every key, keeping nulls as JSONObject.NULL, which suits fromJson, since
 * fromJson reads every key with getString or getInt and throws JSONException when one is missing.
 */
package eu.ralsaren.webservice.moneta;

import app.util.FormatUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class MonetaUtil {
    /**
     * Status codes are not contiguous: 4, 5, 10 and 12 have no constant.
     */
    public final static int
            STATUS_InProgess = 1,
            STATUS_WaitingForApproval = 2,
            STATUS_Completed = 3,
            STATUS_Problematic = 6,
            STATUS_Cancelled = 7,
            STATUS_Expired = 8,
            STATUS_ExpiredFailed = 9,
            STATUS_Created = 11,
            STATUS_Failed = 13,
            STATUS_Reversed = 14,
            STATUS_Confirmed = 15;


    /**
     * Builds a new object and fills it key by key, so a missing key throws partway through and no
     * object is returned.
     */
    public static TransactionDetailsWs fromJson(JSONObject jTran) throws JSONException {
        TransactionDetailsWs trans = new TransactionDetailsWs();

        trans.TransactionId = jTran.getString("TransactionId");
        trans.Status = jTran.getInt("Status");
        trans.ReferenceId = jTran.getString("ReferenceId");
        trans.ExtReferenceId = jTran.getString("ExtReferenceId");
        trans.Amount = jTran.getString("Amount");
        trans.ErrorDescription = jTran.getString("ErrorDescription");
        trans.ErrorCode = jTran.getInt("ErrorCode");
        // LastAccess travels as a string and is converted by FormatUtils, the counterpart of
        // formatJsonDateTime in toJson.
        trans.LastAccess = FormatUtils.parseJsonDateTime(jTran.getString("LastAccess"));
        trans.VCN = jTran.getString("VCN");
        trans.MPCode = jTran.getString("MPCode");
        trans.CardType = jTran.getString("CardType");
        trans.SerialNumber = jTran.getInt("SerialNumber");
        trans.IssuerName = jTran.getString("IssuerName");
        trans.AcquirerName = jTran.getString("AcquirerName");
        trans.TID = jTran.getInt("TID");
        trans.TaxNumber = jTran.getString("TaxNumber");
        trans.LoyaltyMemberId = jTran.getString("LoyaltyMemberId");
        return trans;
    }

    /**
     * Helper method to put a value into a json object, storing null values as JSONObject.NULL
     *
     * @throws JSONException
     */
    private static <E> void putJson(JSONObject jObject, String propName, E prop) throws JSONException {
        // org.json's put with a null value removes the key, so null is swapped for JSONObject.NULL
        // to keep the key present in the output.
        jObject.put(propName, null == prop ? JSONObject.NULL : prop);
    }

    public static JSONObject toJson(TransactionDetailsWs trans) throws JSONException {
        JSONObject jTrans = new JSONObject();
        putJson(jTrans, "TransactionId", trans.TransactionId);
        putJson(jTrans, "Status", trans.Status);
        putJson(jTrans, "ReferenceId", trans.ReferenceId);
        putJson(jTrans, "ExtReferenceId", trans.ExtReferenceId);
        putJson(jTrans, "Amount", trans.Amount);
        putJson(jTrans, "ErrorDescription", trans.ErrorDescription);
        putJson(jTrans, "ErrorCode", trans.ErrorCode);
        putJson(jTrans, "LastAccess", FormatUtils.formatJsonDateTime(trans.LastAccess));
        putJson(jTrans, "VCN", trans.VCN);
        putJson(jTrans, "MPCode", trans.MPCode);
        putJson(jTrans, "CardType", trans.CardType);
        putJson(jTrans, "SerialNumber", trans.SerialNumber);
        putJson(jTrans, "IssuerName", trans.IssuerName);
        putJson(jTrans, "AcquirerName", trans.AcquirerName);
        putJson(jTrans, "TID", trans.TID);
        putJson(jTrans, "TaxNumber", trans.TaxNumber);
        putJson(jTrans, "LoyaltyMemberId", trans.LoyaltyMemberId);
        return jTrans;
    }

    public static JSONObject toJson(LogInWs oLogInWs) throws JSONException {
        JSONObject jLogInWs = new JSONObject();
        // Plain put is used here, so a null Name, CustomName or Mid leaves its key out, and the
        // matching fromJson then throws on that key.
        jLogInWs.put("Name", oLogInWs.Name);
        jLogInWs.put("CustomName", oLogInWs.CustomName);
        jLogInWs.put("Pid", oLogInWs.Pid);
        jLogInWs.put("Mid", oLogInWs.Mid);
        return jLogInWs;
    }

    /**
     * Fills the object passed in and returns that same object; if a key is missing, fields
     * assigned before it, in the order Name, CustomName, Pid, Mid, keep their new values.
     */
    public static LogInWs fromJson(JSONObject jLogInWs, LogInWs oLogInWs) throws JSONException {
        oLogInWs.Name = jLogInWs.getString("Name");
        oLogInWs.CustomName = jLogInWs.getString("CustomName");
        oLogInWs.Pid = jLogInWs.getInt("Pid");
        oLogInWs.Mid = jLogInWs.getString("Mid");
        return oLogInWs;
    }
}
