/*
 * Turns request entities into JSON text keyed by their request type and builds POST requests for
 * them, letting a configured base replace the host of the fixed endpoint URLs; ObvimexClient signs
 * the JSON between these two steps.
 */
package obvimex;

import app.config.ConfigStore;
import app.solver.JwtBuilder;

import eu.ralsaren.obvimex.si.entity.BusinessPremiseRequest;
import eu.ralsaren.obvimex.si.entity.InvoiceRequest;
import eu.ralsaren.obvimex.si.entity.SalesBookInvoiceRequest;
import eu.ralsaren.pantheonra.monitor.Log;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import app.json.JsonMapper;
import com.google.gson.JsonObject;

/**
 * Static helpers that build the JSON bodies and POST requests for the obvimex endpoints.
 */
public abstract class RequestFactory {

    public static final MediaType JSON_MEDIA_TYPE = MediaType.parse("application/json; charset=utf-8");

    public static Request buildPostRequest(String url, String json) {
        // The setting fiscal_si_url, when given, replaces the service's scheme, host and port.
        String serviceUrl = ConfigStore.getString("fiscal_si_url");
        if (serviceUrl != null && !serviceUrl.isEmpty()) {
            // Everything from "/v1/" onward is appended to the configured value, so a value ending
            // in a slash yields two slashes before v1, and a URL without "/v1/" makes
            // substring(-1) throw.
            url = serviceUrl + url.substring(url.indexOf("/v1/"));
        }
        // In the shown code the body is always the signed token from ObvimexClient, labelled as
        // UTF-8 JSON.
        return new Request.Builder()
                .url(url)
                .post(RequestBody.create(JSON_MEDIA_TYPE, json))
                .build();
    }

    /**
     * Dates use a zone-free, seconds-precision pattern, and the result has the form
     * {"BusinessPremiseRequest":{...}}.
     */
    public static String toBusinessPremiseJson(BusinessPremiseRequest businessPremiseRequest) {
        JwtBuilder jwtBuilder = new JwtBuilder();
        jwtBuilder.datePattern = "yyyy-MM-dd'T'HH:mm:ss";
        JsonMapper j3objectMapper = jwtBuilder.create();

        JsonObject object = new JsonObject();
        object.add("BusinessPremiseRequest", j3objectMapper.toJsonTree(businessPremiseRequest));
        return object.toString();
    }

    public static String toInvoiceJson(InvoiceRequest invoiceRequest) {
        JwtBuilder jwtBuilder = new JwtBuilder();
        jwtBuilder.datePattern = "yyyy-MM-dd'T'HH:mm:ss";
        JsonMapper j3objectMapper = jwtBuilder.create();

        JsonObject object = new JsonObject();
        object.add("InvoiceRequest", j3objectMapper.toJsonTree(invoiceRequest));
        return object.toString();
    }

    /**
     * Uses the same InvoiceRequest key as toInvoiceJson, so both kinds go out under one envelope
     * name.
     */
    public static String toSalesBookInvoiceJson(SalesBookInvoiceRequest invoiceRequest) {
        JwtBuilder jwtBuilder = new JwtBuilder();
        jwtBuilder.datePattern = "yyyy-MM-dd'T'HH:mm:ss";
        JsonMapper j3objectMapper = jwtBuilder.create();

        JsonObject object = new JsonObject();
        object.add("InvoiceRequest", j3objectMapper.toJsonTree(invoiceRequest));
        return object.toString();
    }

    /**
     * Returns {"EchoRequest":"Web services online"}; if put throws, the error is logged and "{}"
     * is returned instead.
     */
    public static String echoJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("EchoRequest", "Web services online");
        } catch (JSONException e) {
            Log.d("RequestFactory", "Error creating echo json", e);
        }
        return json.toString();
    }
}
