package si.a1.blagajna.stub.fiscal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for Slovenia's fiscal service (the financial administration's JSON invoice, business premise
 * and echo service), which can't be had: a small HTTPS server on 127.0.0.1 with its own certificate, made
 * at start with the JDK's keytool. It asks the cash register for its client certificate (mutual TLS),
 * checks that each request's JWS token ({"token": header.payload.signature}, RS256) is signed with that
 * certificate's key and names its serial, and answers with a JWS token signed with its own key: a new
 * unique invoice identifier for an invoice, an empty confirmation for a business premise, or an Error
 * for a bad signature. The echo service answers its text back unsigned.
 */
public final class SloveniaFiscalServer {
  private static final String PASSWORD = "changeit";
  private static HttpsServer server;
  private static String url;
  private static PrivateKey serverKey;
  private static X509Certificate serverCertificate;

  /** UniqueInvoiceID to the invoice request payload it was given for */
  public static final Map<String, String> invoices = new LinkedHashMap<>();

  private SloveniaFiscalServer() {}

  /** Starts the server once on a free port and returns its address, e.g. https://127.0.0.1:40123 */
  public static synchronized String start() throws IOException {
    if (server == null) {
      try {
        File store = File.createTempFile("fiscal-si-server", ".p12");
        store.delete();
        store.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
            "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname",
            "CN=127.0.0.1, O=Fiscal service stand-in", "-ext", "san=ip:127.0.0.1", "-storetype", "PKCS12",
            "-keystore", store.getPath(), "-storepass", PASSWORD, "-keypass", PASSWORD).inheritIO().start();
        if (keytool.waitFor() != 0) {
          throw new IOException("keytool failed");
        }
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
          keyStore.load(in, PASSWORD.toCharArray());
        }
        serverKey = (PrivateKey) keyStore.getKey("server", PASSWORD.toCharArray());
        serverCertificate = (X509Certificate) keyStore.getCertificate("server");
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, PASSWORD.toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), new TrustManager[] {new AnyClientCertificate()}, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context) {
          @Override
          public void configure(HttpsParameters params) {
            SSLParameters parameters = context.getDefaultSSLParameters();
            parameters.setWantClientAuth(true);
            params.setSSLParameters(parameters);
          }
        });
        server.createContext("/", SloveniaFiscalServer::handle);
        server.start();
        url = "https://127.0.0.1:" + server.getAddress().getPort();
      } catch (IOException e) {
        throw e;
      } catch (Exception e) {
        throw new IOException(e);
      }
    }
    return url;
  }

  /** The certificate the server shows; the cash register's trust store must hold it. */
  public static X509Certificate certificate() {
    return serverCertificate;
  }

  private static void handle(HttpExchange exchange) throws IOException {
    String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    String path = exchange.getRequestURI().getPath();
    int status = 200;
    String answer;
    try {
      JSONObject request = new JSONObject(body);
      if (path.endsWith("/echo")) {
        answer = new JSONObject().put("EchoResponse", request.optString("EchoRequest")).toString();
      } else {
        Certificate[] client = ((HttpsExchange) exchange).getSSLSession().getPeerCertificates();
        answer = answer(path, request.getString("token"), (X509Certificate) client[0]);
      }
    } catch (Exception e) {
      status = 400;
      answer = "{\"error\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}";
    }
    byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
    exchange.sendResponseHeaders(status, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(bytes);
    }
  }

  static synchronized String answer(String path, String token, X509Certificate client) throws Exception {
    String[] parts = token.split("\\.");
    if (parts.length != 3) {
      throw new IllegalArgumentException("The token must have three parts");
    }
    Base64.Decoder decoder = Base64.getUrlDecoder();
    // the serial is read as text: a certificate serial may not fit a JSON number type
    Matcher serial = Pattern.compile("\"serial\"\\s*:\\s*\"?(\\d+)").matcher(new String(decoder.decode(parts[0]), StandardCharsets.UTF_8));
    String payloadText = new String(decoder.decode(parts[1]), StandardCharsets.UTF_8);
    JSONObject payload = new JSONObject(payloadText);
    Signature verifier = Signature.getInstance("SHA256withRSA");
    verifier.initVerify(client.getPublicKey());
    verifier.update((parts[0] + "." + parts[1]).getBytes(StandardCharsets.UTF_8));
    boolean signed = verifier.verify(decoder.decode(parts[2]))
        && serial.find() && client.getSerialNumber().equals(new BigInteger(serial.group(1)));

    boolean premise = path.endsWith("/register");
    String requestName = premise ? "BusinessPremiseRequest" : "InvoiceRequest";
    JSONObject request = payload.getJSONObject(requestName);
    JSONObject responseHeader = new JSONObject()
        .put("MessageID", UUID.randomUUID().toString())
        .put("DateTime", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US).format(new Date()));
    JSONObject response = new JSONObject().put("Header", responseHeader);
    if (!signed) {
      response.put("Error", new JSONObject().put("ErrorCode", "S002").put("ErrorMessage", "Invalid signature"));
    } else if (!premise) {
      String id = UUID.randomUUID().toString();
      invoices.put(id, request.toString());
      response.put("UniqueInvoiceID", id);
    }
    return sign(new JSONObject().put(premise ? "BusinessPremiseResponse" : "InvoiceResponse", response).toString());
  }

  private static String sign(String payload) throws Exception {
    Base64.Encoder encoder = Base64.getUrlEncoder().withoutPadding();
    JSONObject header = new JSONObject().put("alg", "RS256")
        .put("subject_name", serverCertificate.getSubjectX500Principal().getName())
        .put("issuer_name", serverCertificate.getIssuerX500Principal().getName())
        .put("serial", serverCertificate.getSerialNumber().toString());
    String input = encoder.encodeToString(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
        + encoder.encodeToString(payload.getBytes(StandardCharsets.UTF_8));
    Signature signer = Signature.getInstance("SHA256withRSA");
    signer.initSign(serverKey);
    signer.update(input.getBytes(StandardCharsets.UTF_8));
    return new JSONObject().put("token", input + "." + encoder.encodeToString(signer.sign())).toString();
  }

  /** Takes any client certificate: the request's signature is what is checked. */
  private static final class AnyClientCertificate implements X509TrustManager {
    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) {}

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) {}

    @Override
    public X509Certificate[] getAcceptedIssuers() {
      return new X509Certificate[0];
    }
  }
}
