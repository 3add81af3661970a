package si.a1.blagajna.stub.cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the vendor cloud (the cashregister.example / pos-service.example servers), which can't be had:
 * a small HTTP server on 127.0.0.1 that keeps what the app sends in memory and answers from it. It keeps the
 * rows that sync uploads per table and hands them back, tells the server time, registers support leads,
 * devices and support tickets (and holds the registered site's configuration), answers a device's activation info, keeps cloud users, checks a VAT number against the companies it holds, keeps the backup the app
 * uploads and the fiscal certificate, offers one update file, changes user PINs and keeps the crash reports and the reports of unfiscalized invoices the app
 * sends. Its licence answer always refuses. It prints each request it receives to standard output.
 */
public final class CloudServer {
  private static HttpServer server;
  private static String url;

  /** table name to rows by their uid */
  static final Map<String, Map<String, JSONObject>> tables = new LinkedHashMap<>();
  /** tax number to the lead or device registration that named it */
  static final Map<String, JSONObject> companies = new LinkedHashMap<>();
  static final Map<String, String> supportTickets = new LinkedHashMap<>();
  static final Map<String, JSONObject> certificates = new LinkedHashMap<>();
  /** tax number to the devices registered for it */
  static final Map<String, JSONArray> devices = new LinkedHashMap<>();
  /** cloud users by their user_uid */
  static final Map<String, JSONObject> users = new LinkedHashMap<>();
  /** the reports of unfiscalized invoices that the app sends, in order */
  public static final java.util.List<JSONObject> fiscalReports = new java.util.concurrent.CopyOnWriteArrayList<>();
  /** crash reports (zipped logs) by their file name */
  public static final Map<String, byte[]> reports = new LinkedHashMap<>();
  static byte[] backup;
  static Date backupTime;
  static int updateVersion;
  static byte[] updateFile;

  private CloudServer() {}

  /** Starts the server once on a free port and returns its address, e.g. http://127.0.0.1:40123 */
  public static synchronized String start() throws IOException {
    if (server == null) {
      server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
      server.createContext("/", CloudServer::handle);
      server.start();
      url = "http://127.0.0.1:" + server.getAddress().getPort();
      publishUpdate(162, "PantheonRAPlay 162\n".getBytes(StandardCharsets.UTF_8));
    }
    return url;
  }

  /** Holds the basic configuration of the registered site (group BizComp), which the device's sync brings down. */
  public static synchronized void holdSite(String siteRef) {
    try {
      tables.computeIfAbsent("configuration", t -> new LinkedHashMap<>()).put("bizcomp-site_ref", new JSONObject().put("device_uid", "bizcomp-site_ref")
          .put("name", "site_ref").put("configuration_group", "BizComp").put("description", "Site").put("text_value", siteRef));
    } catch (JSONException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Holds a row of a synced table under its uid (the table's key), as the cloud keeps what a device's sync sent. */
  public static synchronized void hold(String table, String key, JSONObject row) throws JSONException {
    tables.computeIfAbsent(table, t -> new LinkedHashMap<>()).put(row.getString(key), row);
  }

  /** Offers the file as the newest version of the app. */
  public static synchronized void publishUpdate(int versionCode, byte[] content) throws IOException {
    ByteArrayOutputStream apk = new ByteArrayOutputStream();
    try (ZipOutputStream zip = new ZipOutputStream(apk)) {
      zip.putNextEntry(new ZipEntry("version.txt"));
      zip.write(content);
    }
    updateVersion = versionCode;
    updateFile = apk.toByteArray();
  }

  private static void handle(HttpExchange ex) throws IOException {
    String path = ex.getRequestURI().getPath().replaceAll("/+", "/");
    Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
    byte[] body = readAll(ex.getRequestBody());
    String method = ex.getRequestMethod();
    String text = new String(body, StandardCharsets.UTF_8); // its log: what it receives
    System.out.println("[cloud] " + method + " " + ex.getRequestURI() + (body.length == 0 ? "" : !text.startsWith("{") ? " (" + body.length + " bytes)" : " " + (text.length() > 300 ? text.substring(0, 300) + "..." : text)));
    try {
      synchronized (CloudServer.class) {
        route(ex, path.replaceFirst("^/api(/1\\.1)?/", "/"), method, query, body);
      }
    } catch (JSONException e) {
      sendBytes(ex, 400, "text/plain", ("Bad JSON: " + e.getMessage()).getBytes(StandardCharsets.UTF_8));
    }
  }

  private static void route(HttpExchange ex, String path, String method, Map<String, String> query, byte[] body)
      throws IOException, JSONException {
    if (path.startsWith("/license") || path.startsWith("/licence")) {
      send(ex, 403, new JSONObject().put("status", "error").put("license_valid", false).put("error_message", "Licence refused"));
    } else if (path.equals("/synchronize") && method.equals("POST")) {
      JSONObject upload = new JSONObject(new String(body, StandardCharsets.UTF_8));
      String key = upload.getString("key");
      JSONArray rows = upload.getJSONArray("rows");
      Map<String, JSONObject> table = tables.computeIfAbsent(upload.getString("table"), t -> new LinkedHashMap<>());
      for (int i = 0; i < rows.length(); i++) {
        JSONObject row = rows.getJSONObject(i);
        table.put(row.getString(key), row);
      }
      send(ex, 200, new JSONObject().put("status", "ok").put("stored", rows.length()));
    } else if (path.equals("/synchronize")) {
      Map<String, JSONObject> table = tables.get(query.get("table"));
      JSONArray rows = new JSONArray();
      if (table != null) {
        for (JSONObject row : table.values()) {
          rows.put(row);
        }
      }
      System.out.println("[cloud] -> " + rows.length() + " rows of " + query.get("table"));
      send(ex, 200, new JSONObject().put("status", "ok").put("rows", rows));
    } else if (path.equals("/info/server_time")) {
      String now = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US).format(new Date());
      send(ex, 200, new JSONObject().put("status", "ok").put("server_datetime", now));
    } else if (path.equals("/lead/postlead") || path.equals("/device/register")) {
      JSONObject lead = new JSONObject(new String(body, StandardCharsets.UTF_8));
      String taxNumber = lead.optString("tax_number", "");
      if (taxNumber.isEmpty()) {
        send(ex, 400, new JSONObject().put("status", "error").put("error_message", "Tax number is missing"));
        return;
      }
      if (!companies.containsKey(taxNumber) || path.equals("/lead/postlead")) {
        companies.put(taxNumber, lead);
      }
      JSONObject answer = new JSONObject().put("status", "ok").put("message", "registered");
      if (path.equals("/device/register")) {
        JSONArray list = devices.computeIfAbsent(taxNumber, t -> new JSONArray());
        String deviceUid = lead.optString("device_uid", "device-" + taxNumber + "-" + (list.length() + 1));
        String deviceCode = digest("SHA-256", deviceUid.getBytes(StandardCharsets.UTF_8)).substring(0, 16);
        list.put(new JSONObject().put("device_uid", deviceUid).put("description", lead.optString("description"))
            .put("password", deviceCode).put("is_enabled", true).put("is_activated", false).put("device_number", list.length() + 1));
        answer.put("device_uid", deviceUid).put("device_code", deviceCode).put("site_ref", taxNumber);
        holdSite(taxNumber); // the site the registration makes is named by the tax number
      }
      send(ex, 200, answer);
    } else if (path.equals("/registration/activation") || path.equals("/registration/devices")) {
      JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
      String taxNumber = request.optString("tax_number", "");
      JSONObject company = companies.get(taxNumber);
      if (company == null) {
        send(ex, 404, new JSONObject().put("status", "error").put("error_message", "Unknown tax number " + taxNumber));
        return;
      }
      JSONArray list = new JSONArray();
      JSONArray known = devices.getOrDefault(taxNumber, new JSONArray());
      for (int i = 0; i < known.length(); i++) {
        JSONObject device = known.getJSONObject(i);
        list.put(new JSONObject().put("identifier", device.getString("device_uid"))
            .put("password", device.getString("password")).put("description", device.optString("description")));
      }
      send(ex, 200, new JSONObject().put("tax_id", taxNumber).put("serial_no", request.optString("serial_no"))
          .put("password", company.optString("password")).put("devices", list));
    } else if (path.equals("/user/create") || path.equals("/user/update")) {
      JSONObject user = new JSONObject(new String(body, StandardCharsets.UTF_8));
      if (path.equals("/user/update") && !users.containsKey(user.optString("user_uid"))) {
        send(ex, 404, new JSONObject().put("status", "error").put("error_message", "Unknown user"));
        return;
      }
      if (!user.has("user_id")) {
        user.put("user_id", users.size() + 1);
      }
      if (user.optString("user_name", "").isEmpty()) {
        user.put("user_name", user.optString("email", "user" + user.get("user_id")));
      }
      users.put(user.optString("user_uid"), user);
      send(ex, 200, user);
    } else if (path.equals("/user/reset_password")) {
      JSONObject reset = new JSONObject(new String(body, StandardCharsets.UTF_8));
      JSONObject found = null;
      for (JSONObject user : users.values()) {
        if (user.optString("user_name").equals(reset.optString("user_name"))) {
          found = user;
        }
      }
      if (found == null) {
        send(ex, 404, new JSONObject().put("status", "error").put("error_message", "Unknown user"));
      } else {
        found.put("password", reset.optString("password"));
        send(ex, 200, new JSONObject().put("status", "ok"));
      }
    } else if (path.equals("/certificate/download")) {
      if (certificates.isEmpty()) {
        send(ex, 200, new JSONObject().put("status", "ok"));
      } else {
        send(ex, 200, certificates.values().iterator().next());
      }
    } else if (path.equals("/device/list")) {
      String taxNumber = query.getOrDefault("tax_number", "");
      // no licence is ever granted, so no device counts against one
      send(ex, 200, new JSONObject().put("taxId", taxNumber).put("license_count", 0)
          .put("devices", devices.getOrDefault(taxNumber, new JSONArray())));
    } else if (path.equals("/company/vat_check")) {
      JSONObject company = companies.get(query.get("vat"));
      JSONObject answer = new JSONObject().put("status", "ok").put("found", company != null);
      if (company != null) { // what the company's lead or registration gave, its seat's address included
        for (String field : new String[] {"company", "country", "vat_prefix", "street", "house_no", "post_code", "post"}) {
          answer.put(field, company.optString(field));
        }
      }
      send(ex, 200, answer);
    } else if (path.equals("/support/getsupportid")) {
      String supportId = String.valueOf(1000 + supportTickets.size() + 1);
      supportTickets.put(supportId, query.getOrDefault("description", ""));
      send(ex, 200, new JSONObject().put("message", "ok").put("supportId", supportId));
    } else if (path.equals("/support/getsessionid")) {
      String supportId = query.get("supportUserId");
      if (supportTickets.containsKey(supportId)) {
        send(ex, 200, new JSONObject().put("message", "ok").put("sessionId", "session-" + supportId));
      } else {
        send(ex, 200, new JSONObject().put("message", "unknown"));
      }
    } else if (path.equals("/user/change_pin")) {
      JSONObject change = new JSONObject(new String(body, StandardCharsets.UTF_8));
      String pin = change.optString("pin", "");
      if (pin.length() < 4) {
        send(ex, 400, new JSONObject().put("status", "error").put("error_message", "PIN must have at least 4 digits"));
      } else {
        // the stored form the program checks a PIN against: sha1$SALT$hex(SHA-1(SALT + PIN))
        String salt = Long.toHexString(System.nanoTime());
        send(ex, 200, new JSONObject().put("status", "ok")
            .put("message", "sha1$" + salt + "$" + digest("SHA-1", (salt + pin).getBytes(StandardCharsets.UTF_8))));
      }
    } else if (path.equals("/certificate/upload")) {
      JSONObject certificate = new JSONObject(new String(body, StandardCharsets.UTF_8));
      certificates.put(certificate.getString("name"), certificate);
      send(ex, 200, new JSONObject().put("status", "ok"));
    } else if (path.equals("/backup/upload") && method.equals("POST")) {
      backup = body;
      backupTime = new Date();
      send(ex, 200, new JSONObject().put("status", "ok").put("size", body.length));
    } else if (path.equals("/backup/status")) {
      String when = backupTime == null ? "" : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(backupTime);
      send(ex, 200, new JSONObject().put("is_ready", backup != null).put("backup_uts", when)
          .put("message", backup != null ? "Procedura oporavka je spremna." : "Ne postoji backup"));
    } else if (path.equals("/backup/download")) {
      if (backup == null) {
        send(ex, 404, new JSONObject().put("status", "error").put("error_message", "Ne postoji backup"));
      } else {
        // the restore package the cloud prepares from the uploaded database: the upload as its database.zip
        ByteArrayOutputStream restore = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(restore)) {
          zip.putNextEntry(new ZipEntry("database.zip"));
          zip.write(backup);
        }
        sendBytes(ex, 200, "application/zip", restore.toByteArray());
      }
    } else if (path.equals("/error_report/fiscal_report") && method.equals("POST")) {
      fiscalReports.add(new JSONObject(new String(body, StandardCharsets.UTF_8)));
      send(ex, 200, new JSONObject().put("status", "ok"));
    } else if (path.equals("/monitor/upload") && method.equals("POST")) {
      reports.put(query.get("name"), body);
      send(ex, 200, new JSONObject().put("status", "ok").put("size", body.length));
    } else if (path.equals("/version")) {
      send(ex, 200, new JSONObject().put("version_code", updateVersion).put("version_name", String.valueOf(updateVersion))
          .put("digest", digest("MD5", updateFile)));
    } else if (path.equals("/dl/PantheonRAPlay_" + updateVersion + ".apk")) {
      sendBytes(ex, 200, "application/vnd.android.package-archive", updateFile);
    } else {
      send(ex, 404, new JSONObject().put("status", "error").put("error_message", "No route " + path));
    }
  }

  private static String digest(String algorithm, byte[] data) {
    try {
      StringBuilder hex = new StringBuilder();
      for (byte b : MessageDigest.getInstance(algorithm).digest(data)) {
        hex.append(String.format("%02x", b));
      }
      return hex.toString();
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
  }

  private static Map<String, String> parseQuery(String raw) {
    Map<String, String> query = new LinkedHashMap<>();
    if (raw != null) {
      for (String pair : raw.split("&")) {
        int eq = pair.indexOf('=');
        String name = eq < 0 ? pair : pair.substring(0, eq);
        String value = eq < 0 ? "" : pair.substring(eq + 1);
        query.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
      }
    }
    return query;
  }

  private static byte[] readAll(InputStream in) throws IOException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    byte[] buffer = new byte[8192];
    int n;
    while ((n = in.read(buffer)) > 0) {
      out.write(buffer, 0, n);
    }
    return out.toByteArray();
  }

  private static void send(HttpExchange ex, int code, JSONObject json) throws IOException, JSONException {
    if (code >= 400 && json.has("error_message") && !json.has("message")) {
      json.put("message", json.get("error_message")); // an error's reason, also where the program's API errors read it
    }
    sendBytes(ex, code, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
  }

  private static void sendBytes(HttpExchange ex, int code, String type, byte[] data) throws IOException {
    ex.getResponseHeaders().set("Content-Type", type);
    ex.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
    try (OutputStream out = ex.getResponseBody()) {
      out.write(data);
    }
  }
}
