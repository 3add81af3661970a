/*
 * Builds and sends HTTP requests to the configured server API through OkHttp, then turns the
 * replies into JSON, raw bytes, a saved download or a mapped server response. The request builders
 * add timezone, language and version headers, optional Basic credentials, an optional signature
 * for POST bodies, and then the instance's extra headers. execute sends a request, follows 301,
 * 302 and 307 replies by hand, and stores the last response, status code and message on the
 * instance. The typed helpers read those fields afterwards and throw ApiException for any status
 * outside 2xx. addAuthHeaders also installs an authenticator on the shared client builder, so a
 * request must be built before execute creates the client.
 */
package app.sync;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.config.Constants;
import app.core.AppException;
import app.syratra.CursorUtils;
import app.fiscal3.CloudUtil;
import app.holder.ErrorReporter;
import app.json.JsonMapper;
import app.text.StringUtils;
import app.util.AppUtils;
import app.util.FormatUtils;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.types.PinChange;
import eu.ralsaren.pantheonra.cloud.types.ServerResponse;
import eu.ralsaren.pantheonra.monitor.Log;

import android.net.Uri;
import android.provider.Settings;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import javax.crypto.Cipher;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public final class ApiClient {
  private static final String TIMEZONE_HEADER = "Europe/Zagreb";
  private static final String APP_VERSION = String.valueOf(161);
  private static final String MEDIA_TYPE_JSON = "application/json";
  private static final String MEDIA_TYPE_ZIP = "application/x-zip-compressed";
  private static final String MEDIA_TYPE_IMAGE = "image/*";
  private static final String HEADER_LOCATION = "Location";
  private static final String HEADER_AUTHORIZATION = "Authorization";
  /**
   * Header carrying the Base64 signature, added only when buildPostRequest produced one.
   */
  private static final String HEADER_POSKOK_SIGNATURE = "X-Poskok-Signature";
  private static final String BASE_URL = "synchronize";
  private static final String DEFAULT_ALGORITM = "RSA";

  /**
   * Read by execute to choose timeouts; any value other than REGISTRATION gets the default
   * timeouts.
   */
  private static final int TIMEOUT_MODE_DEFAULT = 0, TIMEOUT_MODE_REGISTRATION = 1;

  /**
   * Extra headers that every builder appends after the fixed ones; null until setSecret creates
   * the map, and keys and values are cast to String when used.
   */
  public HashMap headers;
  public final HashMap queryParams = new HashMap();
  public final String baseUrl;
  /**
   * Shared across calls: addAuthHeaders sets an authenticator on it and execute sets proxy and
   * timeouts, so these settings stay for later calls on this instance.
   */
  public final OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder();

  public Response response;
  /**
   * Status of the last response; the helpers check it after execute returns, so it is only
   * meaningful right after a call that got a response.
   */
  public int responseCode, timeoutMode = TIMEOUT_MODE_DEFAULT;
  public String responseMessage;

  public ApiClient() {
    this(BASE_URL, true);
  }

  /**
   * Example: method "devices" with newVersion true gives serverUrl() + "/api/1.1/devices", and
   * with false gives serverUrl() + "/api/devices".
   */
  public ApiClient(String method, boolean newVersion) {
    baseUrl = newVersion
        ? Constants.serverUrl() + "/api/1.1/" + method
        : Constants.serverUrl() + "/api/" + method;
  }

  /**
   * Decodes the bytes as UTF-8 and parses one JSON object; null input, an encoding failure or
   * invalid JSON all yield null, and the failures are reported first.
   */
  @Nullable
  public static JSONObject parseJson(byte[] jsonBytes) {
    if (jsonBytes != null) {
      try {
        return new JSONObject(new String(jsonBytes, "UTF-8"));
      } catch (UnsupportedEncodingException ex) {
        ErrorReporter.reportError(ex, R.string.error_cloud_json_decode);
      } catch (JSONException ex) {
        ErrorReporter.reportError(ex, R.string.error_cloud_json_invalid);
      }
    }

    return null;
  }

  /**
   * Putting the same name twice keeps only the last value.
   */
  public void addQueryParam(String param, String value) {
    queryParams.put(param, value);
  }

  /**
   * Returns the body of the first response that is not a followed redirect, whatever its status,
   * and the caller must close it; returns null for a null request, when offline, or after a
   * reported transport failure.
   */
  @Nullable
  public ResponseBody execute(Request request) {
    if (request == null) {
      return null;
    }
    if (AppUtils.isNetworkOnline()) {
      // invoke using proxy
      String proxyUrl = Settings.Secure.getString(
          PantheonRAApplication.instance.getContentResolver(), "http_proxy");
      if (!FormatUtils.isBlank(proxyUrl)) {
        String proxyHost = proxyUrl.split(":")[0];
        int proxyPort = Integer.parseInt(proxyUrl.split(":")[1]);
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, proxyPort));
        clientBuilder.proxy(proxy);
      }
      // Registration calls cap connect, write and read at 30 seconds each; other calls keep a 30
      // second connect limit but allow ten minutes for writing and reading.
      switch (timeoutMode) {
        case TIMEOUT_MODE_REGISTRATION:
          clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
          clientBuilder.writeTimeout(30, TimeUnit.SECONDS);
          clientBuilder.readTimeout(30, TimeUnit.SECONDS);
          break;
        default:
          clientBuilder.connectTimeout(30, TimeUnit.SECONDS);
          clientBuilder.writeTimeout(10, TimeUnit.MINUTES);
          clientBuilder.readTimeout(10, TimeUnit.MINUTES);
      }
      clientBuilder.followRedirects(true);
      // Each pass builds a new client from clientBuilder, so an authenticator set by
      // addAuthHeaders is included; the loop repeats only for a redirect that has a Location
      // header.
      do {
        try {
          response = clientBuilder.build().newCall(request).execute();
        } catch (IOException ex) {
          ErrorReporter.reportError(ex, R.string.error_cloud_comm_execute);
          return null;
        } catch (RejectedExecutionException ex) {
          ErrorReporter.reportError(ex, R.string.error_cloud_comm_execute);
          return null;
        } catch (InternalError ex) {
          ErrorReporter.reportError(ex, R.string.error_cloud_comm_execute);
          return null;
        }

        responseCode = response.code();
        responseMessage = response.message();
        ResponseBody body = response.body();

        // A 301, 302 or 307 with a Location header is followed by rebuilding the request for the
        // new URL, which keeps its method, headers and body; without Location the redirect
        // response itself is returned.
        if (responseCode == HttpURLConnection.HTTP_MOVED_PERM
            || responseCode == HttpURLConnection.HTTP_MOVED_TEMP
            || responseCode == 307) {
          String location = response.header(HEADER_LOCATION);
          if (location != null) {
            Request newRequest = request.newBuilder().url(location).build();
            // The old body is closed before retrying so its connection is released.
            body.close();
            request = newRequest;
            continue;
          }
        }

        return body;
      } while (true);
    } else {
      ErrorReporter.reportErrorMessage(R.string.error_soap_internet);
    }
    return null;
  }

  /**
   * Reads and closes the whole body before checking the status, so an error reply's "message"
   * field still becomes the exception text: status 404 with {"message":"Not found"} throws
   * ApiException("Not found"). A null body returns null with no status check.
   */
  @Nullable
  public JSONObject executeJson(Request request) {
    JSONObject json = null;
    ResponseBody body = null;

    try {
      body = execute(request);
      if (body == null) {
        return null;
      }
      byte[] bytes = body.bytes();
      if (bytes != null) {
        json = parseJson(bytes);
      }
    } catch (IOException ex) {
      throw new AppException(ex, R.string.error_cloud_comm_read);
    } finally {
      if (body != null) {
        body.close();
      }
    }

    // Accepted range is 200 to 299; a 2xx reply whose body is not valid JSON returns null after
    // parseJson reports it.
    if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= 300) {
      Log.error("ApiClient", "Api error: " + json);
      throw ApiException.create(responseMessage, json);
    }

    return json;
  }

  /**
   * Same flow as executeJson but returns raw bytes; an error body is not parsed, so the exception
   * text is the HTTP status message or the generic error string.
   */
  public byte[] executeBytes(Request request) throws AppException {
    byte[] bytes = null;
    ResponseBody body = null;
    try {
      body = execute(request);
      if (body == null) {
        return null;
      }
      bytes = body.bytes();
    } catch (IOException ex) {
      throw new AppException(ex, R.string.error_cloud_comm_read);
    } finally {
      if (body != null) {
        body.close();
      }
    }

    if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= 300) {
      throw ApiException.create(responseMessage, null);
    }

    return bytes;
  }

  public JSONObject fetchJson() {
    return executeJson(buildGetRequest(true));
  }

  /**
   * Streams the body into download storage, then reads the saved data back into a JSON "message"
   * field so that a non-2xx status throws ApiException carrying that content. If reading the saved
   * data or building the JSON fails, the error is reported and the method returns without checking
   * the status.
   */
  public void downloadStream() throws AppException {
    Request request = buildGetRequest(true);
    ResponseBody body = null;
    try {
      body = execute(request);
      if (body == null) {
        return;
      }
      AppUtils.saveDownloadData(body.byteStream());
    } catch (IOException ex) {
      throw new AppException(ex, R.string.error_cloud_comm_read);
    } finally {
      if (body != null) {
        body.close();
      }
    }

    JSONObject json = new JSONObject();
    try {
      json.put("message", CursorUtils.encodeField("message", AppUtils.openDownloadData()));
    } catch (IOException ex) {
      ErrorReporter.reportError(ex, R.string.error_cloud_comm_read);
      return;
    } catch (JSONException ex) {
      ErrorReporter.reportError(ex, R.string.error_cloud_json_invalid);
      return;
    }

    if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= 300) {
      throw ApiException.create(responseMessage, json);
    }
  }

  /**
   * Serializes the object to UTF-8 and posts it as application/json; signContent signs exactly
   * those bytes.
   */
  @Nullable
  public JSONObject postJson(JSONObject object, boolean includeAuth, boolean signContent) {
    byte[] bytes = null;

    try {
      String str = object.toString();
      bytes = str.getBytes("UTF-8");
    } catch (UnsupportedEncodingException ex) {
      ErrorReporter.reportError(ex, R.string.error_cloud_json_encode);
      return null;
    }

    return executeJson(buildPostRequest(bytes, includeAuth, signContent, MEDIA_TYPE_JSON));
  }

  /**
   * Posts the file as a zip body; the parsed reply is discarded, so errors reach the caller only
   * as thrown exceptions.
   */
  public void uploadZip(File file) {
    Request.Builder builder = new Request.Builder();
    builder.url(baseUrl);

    addAuthHeaders(builder);

    builder.addHeader("X-Poskok-Timezone", TIMEZONE_HEADER);
    builder.addHeader("Accept-Language", "hr-HR");
    builder.addHeader("X-Poskok-Version", APP_VERSION);

    if (this.headers != null) {
      Iterator it = this.headers.entrySet().iterator();
      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        builder.addHeader((String) entry.getKey(), (String) entry.getValue());
      }
    }

    RequestBody requestBody = null;
    if (file != null) {
      MediaType mt = MediaType.parse(MEDIA_TYPE_ZIP);
      requestBody = RequestBody.create(mt, file);
    }
    builder.post(requestBody);
    executeJson(builder.build());
  }

  public void uploadFiles(ArrayList files, String jsonData) {
    MultipartBody.Builder mBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("jsonData", jsonData);
    Iterator it = files.iterator();
    while (it.hasNext()) {
      File file = (File) it.next();
      String fileName = file.getName();
      String url = Uri.fromFile(file).getPath();
      String extension = MimeTypeMap.getFileExtensionFromUrl(url);
      String fileType = null;
      if (extension != null) {
        fileType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
      }

      if (fileType == null ) {
        fileType=MEDIA_TYPE_IMAGE;
       }
      MediaType mt = MediaType.parse(fileType);
      mBuilder.addFormDataPart("file", fileName, RequestBody.create(mt, file));
    }

    Request.Builder builder = new Request.Builder();
    builder.url(baseUrl);

    addAuthHeaders(builder);

    builder.addHeader("X-Poskok-Timezone", TIMEZONE_HEADER);
    builder.addHeader("Accept-Language", "hr-HR");
    builder.addHeader("X-Poskok-Version", APP_VERSION);

    if (this.headers != null) {
      Iterator headerIt = this.headers.entrySet().iterator();
      while (headerIt.hasNext()) {
        Map.Entry entry = (Map.Entry) headerIt.next();
        builder.addHeader((String) entry.getKey(), (String) entry.getValue());
      }
    }

    RequestBody requestBody = mBuilder.build();
    builder.post(requestBody);
    executeJson(builder.build());
  }

  /**
   * Posts the mapped, converted PIN change with credentials and a signature. A 2xx reply is
   * returned as a ServerResponse; otherwise the error body is mapped to ServerResponse and
   * attached to the thrown ApiException. An IOException while reading becomes ApiException with
   * the status message.
   */
  @Nullable
  public Object sendPinChange(@NonNull PinChange pinChange) {
    Object result;
    ResponseBody responseBody = null;
    JsonMapper mapper = new JsonMapper();
    String pinChangeString = mapper.toJson(pinChange);
    try {
      byte[] content = CloudUtil.toByteString(pinChangeString).toByteArray();
      Request request = buildPostRequest(content, true, true, MEDIA_TYPE_JSON);
      responseBody = execute(request);
      if (responseBody == null) {
        return null;
      }
      int respCode = responseCode;

      if (respCode < HttpURLConnection.HTTP_OK || respCode >= 300) {
        String message = responseMessage;
        ServerResponse response =
            (ServerResponse) mapper.fromJson(ServerResponse.class, responseBody.string());
        ApiException apiException = ApiException.create(message, null);
        apiException.serverResponse = response;
        throw apiException;
      }

      result = mapper.fromJson(ServerResponse.class, responseBody.string());
    } catch (IOException ex) {
      throw ApiException.create(responseMessage, null);
    } finally {
      if (responseBody != null) {
        responseBody.close();
      }
    }

    return result;
  }

  /**
   * Builds a GET for baseUrl plus a query string, with non-blank values URL-encoded as UTF-8: {q:
   * "a b", n: "5"} gives "?q=a+b&n=5", or the two pairs in the other order, since HashMap order is
   * not fixed. sign adds only Basic credentials; GET requests get no signature header.
   */
  @Nullable
  public Request buildGetRequest(boolean sign) {
    String paramString = "";
    if (!queryParams.isEmpty()) {
      Iterator it = queryParams.entrySet().iterator();
      paramString = "?";

      while (it.hasNext()) {
        Map.Entry entry = (Map.Entry) it.next();
        try {
          String param = FormatUtils.isBlank((String) entry.getValue()) ? (String) entry.getKey()
              + "=" : (String) entry.getKey()
              + "=" + URLEncoder.encode((String) entry.getValue(), "UTF-8");

          if (paramString.length() > 1) {
            paramString = StringUtils.concat(paramString, "&", param);
          } else {
            paramString = paramString.concat(param);
          }
        } catch (UnsupportedEncodingException e) {
          ErrorReporter.reportError(e, R.string.error_cloud_json_encode);
          return null;
        }
      }
    }

    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(baseUrl + paramString);
    requestBuilder.addHeader("X-Poskok-Timezone", TIMEZONE_HEADER);
    requestBuilder.addHeader("Accept-Language", "hr-HR");
    requestBuilder.addHeader("X-Poskok-Version", APP_VERSION);

    if (sign) {
      addAuthHeaders(requestBuilder);
    }

    // Extra headers go last and are appended, so a name already set above is sent twice rather
    // than replaced.
    if (this.headers != null) {
      Iterator headerIt = this.headers.entrySet().iterator();
      while (headerIt.hasNext()) {
        Map.Entry entry = (Map.Entry) headerIt.next();
        requestBuilder.addHeader((String) entry.getKey(), (String) entry.getValue());
      }
    }

    return requestBuilder.build();
  }

  /**
   * Builds a POST: credentials when addAuth is set, then the fixed headers, the signature header
   * when one was made, the extra headers, and the content typed by contentType.
   */
  @Nullable
  public Request buildPostRequest(byte[] content, boolean addAuth, boolean shouldSign,
      String contentType) {
    Request.Builder requestBuilder = new Request.Builder();
    requestBuilder.url(baseUrl);

    if (addAuth) {
      addAuthHeaders(requestBuilder);
    }

    String signature = null;
    // The signature is the SHA-256 digest of the content passed through an RSA cipher initialised
    // with the device private key, then Base64-encoded without line breaks.
    if (shouldSign) {
      try {
        long startTime = System.nanoTime();
        PrivateKey privateKey = com.bumptech.glide.QueryHelpers.getDevicePrivateKey();
        byte[] data = null;
        try {
          MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
          messageDigest.update(content);
          data = messageDigest.digest();
        } catch (NoSuchAlgorithmException e) {
          ErrorReporter.logError("Error initializing SHA-256 message digest", e);
        }
        Cipher cipher = Cipher.getInstance(DEFAULT_ALGORITM);
        cipher.init(Cipher.ENCRYPT_MODE, privateKey);
        byte[] encrypted = cipher.doFinal(data);
        signature = Base64.encodeToString(encrypted, Base64.NO_WRAP);
        long endTime = System.nanoTime();
        long signTime = (endTime - startTime) / 1000000;
        Log.log(3, "ApiClient",
            "Signed " + content.length + " bytes in " + signTime + "ms");
      } catch (AppException ex) {
        throw ex;
      } catch (Exception ex) {
        ErrorReporter.reportError(ex, R.string.error_cloud_sign);
        return null;
      }
    }

    requestBuilder.addHeader("X-Poskok-Timezone", TIMEZONE_HEADER);
    requestBuilder.addHeader("Accept-Language", "hr-HR");
    requestBuilder.addHeader("X-Poskok-Version", APP_VERSION);

    if (signature != null) {
      requestBuilder.addHeader(HEADER_POSKOK_SIGNATURE, signature);
    }

    if (this.headers != null) {
      Iterator headerIt = this.headers.entrySet().iterator();
      while (headerIt.hasNext()) {
        Map.Entry entry = (Map.Entry) headerIt.next();
        requestBuilder.addHeader((String) entry.getKey(), (String) entry.getValue());
      }
    }

    RequestBody requestBody = null;
    if (content != null) {
      MediaType mt = MediaType.parse(contentType);
      requestBody = RequestBody.create(mt, content);
    }
    requestBuilder.post(requestBody);
    return requestBuilder.build();
  }

  /**
   * Adds the Authorization header and the authenticator only when both the device_uid and
   * device_code lookups are non-null; otherwise the builder is left as it is.
   */
  public void addAuthHeaders(Request.Builder requestBuilder) {
    if (com.bumptech.glide.QueryHelpers.W("device_uid") != null
        && com.bumptech.glide.QueryHelpers.W("device_code") != null) {
      requestBuilder.addHeader(HEADER_AUTHORIZATION, Credentials.basic(
          com.bumptech.glide.QueryHelpers.W("device_uid"),
          com.bumptech.glide.QueryHelpers.W("device_code")));
      DeviceAuthenticator authenticator = new DeviceAuthenticator();
      clientBuilder.authenticator(authenticator);
    }
  }

  /**
   * Stores the secret under a fixed header name in the extra headers, creating the map on first
   * use; a later call replaces the value.
   */
  public void setSecret(String secret) {
    String SUN_JSSE = "X-PanthonRA-Secret";
    if (headers == null) {
      this.headers = new HashMap();
    }
    this.headers.put(SUN_JSSE, secret);
  }

}
