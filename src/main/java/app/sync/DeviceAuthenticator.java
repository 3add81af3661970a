package app.sync;

import androidx.annotation.Nullable;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

/**
 * Answers the server's authentication challenge with the device's credentials, once.
 */
public final class DeviceAuthenticator implements Authenticator {

  @Nullable
  @Override
  public Request authenticate(@Nullable Route route, Response response) {
    // The credentials were already sent with the request, so a second challenge means they are refused.
    if (response.request().header("Authorization") != null) {
      return null;
    }
    return response.request().newBuilder()
        .header("Authorization", Credentials.basic(
            com.bumptech.glide.QueryHelpers.W("device_uid"), com.bumptech.glide.QueryHelpers.W("device_code")))
        .build();
  }
}
