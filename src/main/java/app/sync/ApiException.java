/*
 * Exception for failed API calls that keeps the parsed response JSON and, when set, a mapped
 * ServerResponse; create takes the message from the JSON's non-null "message" field, else from the
 * given default, else from a localized generic error string.
 */
package app.sync;

import app.core.AppException;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.types.ServerResponse;

import org.json.JSONObject;

import si.a1.blagajna.R;

public final class ApiException extends AppException {

  public final JSONObject responseBody;
  /**
   * Not final, because sendPinChange assigns it after create; otherwise it stays null.
   */
  public ServerResponse serverResponse;

  public ApiException(String message, JSONObject responseBody) {
    super(message);
    this.responseBody = responseBody;
  }

  public static ApiException create(String defaultMessage, JSONObject responseBody){
    String message = "";

    try {
      if (responseBody != null && responseBody.has("message")
          && !responseBody.isNull("message")) {
        message = responseBody.getString("message");
      } else {
        if (defaultMessage != null) {
          message = defaultMessage;
        } else {
          message = com.bumptech.glide.AppHelpers.T(PantheonRAApplication.instance).getResources()
              .getString(R.string.error_cloud_api_error);
        }
      }
    } catch (Exception ex) {
      if (defaultMessage != null) {
        message = defaultMessage;
      } else {
        message = com.bumptech.glide.AppHelpers.T(PantheonRAApplication.instance).getResources()
            .getString(R.string.error_cloud_api_error);
      }
    }
    return new ApiException(message,responseBody);
  }
}
