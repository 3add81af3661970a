/*
 * Wraps an ApiClient built for one cloud method, posts a JSON body and wraps any failure in a
 * CloudException; static helpers report network state.
 */
package eu.ralsaren.pantheonra.cloud;

import app.sync.ApiClient;
import app.util.AppUtils;

import eu.ralsaren.pantheonra.CloudException;

import org.json.JSONObject;

/**
 * One JSON request to a method of the vendor cloud, failing with CloudException.
 */
public class CloudRequest {
    private final ApiClient client;

    public CloudRequest(String method, boolean newVersion) {
        client = new ApiClient(method, newVersion);
    }

    public static boolean isOnline() {
        return AppUtils.isNetworkOnline();
    }

    public static boolean isAvailable() {
        // Availability is network connectivity only; the cloud itself is not contacted.
        return isOnline();
    }

    public JSONObject send(JSONObject body) throws CloudException {
        try {
            return client.postJson(body, true, false);
        } catch (Exception e) {
            // Every exception, runtime ones included, is wrapped, and the CloudException takes the
            // cause's message as its own.
            throw new CloudException(e);
        }
    }
}
