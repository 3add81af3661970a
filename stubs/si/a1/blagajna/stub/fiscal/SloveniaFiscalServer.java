/*
 * Answers the fiscal service's echo, invoice and business premise calls over HTTPS on 127.0.0.1.
 * It checks only that each token is signed with the client certificate's key and names that
 * certificate's serial. Unlike the financial administration's service, it checks none of the
 * invoice or premise fields, so any validly signed payload gets a new unique invoice identifier or
 * an empty confirmation.
 */
package si.a1.blagajna.stub.fiscal;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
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
 * and echo service), which can't be had: a small HTTPS server on 127.0.0.1 with its own fixed certificate
 * (the program's trust store asset holds it). It asks the cash register for its client certificate (mutual TLS),
 * checks that each request's JWS token ({"token": header.payload.signature}, RS256) is signed with that
 * certificate's key and names its serial, and answers with a JWS token signed with its own key: a new
 * unique invoice identifier for an invoice, an empty confirmation for a business premise, or an Error
 * for a bad signature. The echo service answers its text back unsigned.
 */
public final class SloveniaFiscalServer {
  private static final String PASSWORD = "changeit";
  /**
   * The server's key and certificate (CN=127.0.0.1, valid to 2046), made once with the JDK's keytool; the
   * trust store asset src/main/assets/new_combined_durs_test.p12 holds its certificate.
   */
  private static final String[] KEY_STORE = {
    "MIIKVAIBAzCCCf4GCSqGSIb3DQEHAaCCCe8EggnrMIIJ5zCCBa4GCSqGSIb3DQEHAaCCBZ8EggWbMIIFlzCCBZMGCyqGSIb3DQEM",
    "CgECoIIFQDCCBTwwZgYJKoZIhvcNAQUNMFkwOAYJKoZIhvcNAQUMMCsEFGd8rGlaMxDqmLgXXZitncotZR/6AgInEAIBIDAMBggq",
    "hkiG9w0CCQUAMB0GCWCGSAFlAwQBKgQQOHdzpFsZZQ3mxDnqWM+EnwSCBNCi8tWgEzDhN8q21zbupm32yBnMTJtGE3eTrqQ9lcjm",
    "7K/VJLwoL4nLpvjrZr3cL5fFEXZqqubJjT5pkqYO18B79CXnTwt+jy77YR4Mix2FQW43uEk6S7/da7GwNW3RHMolFjeJCiKltSxg",
    "g0ApqAN7Rt3rh1MGnEul8z+znB3uQO5eal7amFamWgWD4Q1TwlkxnotknA9SBf4mVBJzfcE4j+Do8qKs6QgT6c/6XcBeOerTWbTm",
    "gqYphaYJ9V7KIyuQvzUDW28t/fhOZq0QJgJNAQ3oAiNBW8cFAR/ERy9xLzSevYZGZQajRt9/GOB+Y6goW31m/V6Mx5nZ9+lavyKQ",
    "tMj7PWMSSI1vYUHVj3w0Y1iPXsEJIpf7sH1wHAk3glIhAwMdqO/35+AgB8PFLwor63Ya9eZ8f3yln/N+r4j6amuSkEzsijE6K0X2",
    "U3XFU+bQoOqVtEkr849c9NmZPETpbktuaLBGe4ocUWx2oraajaGyba4Jal/ZceqggtixAm6UIS+h3inJyMcjMUl91ZS0XAvEMma7",
    "bbLwZP0RZ+LWi1w5z6FRU6E7jk8gFX/uqdwo9O4w1u0rg4LYKbZs1U6hvjmiUa63woSb6gHiaUE0um9w3aymQktSKudt1SSu3g0r",
    "yRDU+Q3Z7GJvyooeqkmpCmgULq/7TVS+PmSMNp4N8hSz3w2OkJyTfRCLC43SCTQlU1cyxLCUcMwUDZv+0UO9Rx7utDie8KwVpL36",
    "EJLdBfxc8lITI5TQpJ1OB6hfAf2ribiIaAozZeBFMXr8JE1aM9cjluQjt9DLHze2U1tAuaDbzS3+OTWQA5DuVKyD0+fZ1/XGaSfw",
    "UMh/WQiUjwLqxFnsCBd001nZUlXAh7eOE0Z4Ot4UYwuQe5j2j5CMXu5ipRzIbH0Oeuor5NRyDs4Fk94+xW9tHWGJWfWKCyziRdrF",
    "zCNfbPsEAlmH0tESFNmUuE/bomw87167aWKfOay7aNOrjv73TkBtayb48V3oSv2FOoWjLSqznzvHKVOK4nUsNXPHxMQey5vB4HYQ",
    "eo+qeahYGN5ngJoD0nrdlvvgDJkFNgeYuZ6NoKpJyzJJF+va7sNgpqlmNnxzvOSIzXDN5DslewW94RF/IIrwBfqAj9Fdj5MkA6kG",
    "SZhnWyPAX1zKO+MaxW91cmuW64q1H5ecdTNsNf48TuscCMq3ua80FGj6JsUMpzp6B+VwdSXQWGN5MWb/c4m90zBWsJ/Mh2j2fGzJ",
    "vZg/iWYVZKp1TqUNyVRBVjhjfLyjHyfqnSyH6DaXArTGvXn3b7DUNB2IIqaqN2CDKZ0JYVOcVLa4AQOiJG0ZG6eLq6ssEDiQM27r",
    "3+PMpKJTbppQpXzLhIsPpCgk3tFJolIdVHnpwXmz/8OGg6ScjS2pifJoqfLkD71XyxSE/4P9WsQshQ16XqYiWtfw2qBoV486V905",
    "TqiwB5MptBMdHp5lpxwPypL9zzY2dw9QMdCnVcoR1HAdxhrMu60qj1ydWazsPgxP0h3kKBA+JKKHGnH17pFPOo+b+dw2qUqwcV3S",
    "TuESRVceKYQIqsBnEMEnVcRfrTTYt5wfjnUa6bS6BE6YDlJlKvFdaR2s6r0Nyx6bem1Zk6s34m90LlknADKLVl6RUcEhHi5/CG5J",
    "/zFAMBsGCSqGSIb3DQEJFDEOHgwAcwBlAHIAdgBlAHIwIQYJKoZIhvcNAQkVMRQEElRpbWUgMTc5NzQ4MjUwNzU4MTCCBDEGCSqG",
    "SIb3DQEHBqCCBCIwggQeAgEAMIIEFwYJKoZIhvcNAQcBMGYGCSqGSIb3DQEFDTBZMDgGCSqGSIb3DQEFDDArBBQiLI0J7Dw5+u7e",
    "exHVZZ+7ZGLK/QICJxACASAwDAYIKoZIhvcNAgkFADAdBglghkgBZQMEASoEEN2WVXkb3uymFBzQSxBzEKeAggOgW93fnjn3edmO",
    "PY8agQvI0e6itybT6lIywY/aDEJ9trKfRs4Jx5jCFdTJNd17pHEb5uV3desfZxDnjKvsEwp3Z3BkOI3lM7ArYg2F8mi62FS+Rzo9",
    "uEWuHvN0Ca7afFHiAsAeiA+CVj+L0jlEByw7DvjGZM5s0akK+Gj5LMfzSF448LzwS+H5Elf/Y3ICWmOGF17Hsi6xsRBAps7j+K4u",
    "GeCpuXgH01SScL0clYeR/apB50Ha0J+oGsIQIq5mpbFjkcotmoviwOptVeresOSqTg1eoDkiJjuYYhQFHs8+NVtVXZvjXdIojM5K",
    "PG98vwXFq7FQB3kawGKF5lurLPUwK5kJZqKyRbY5o/TTaDoT5A7/PWgC/I2m/6PP2O1/IfTytpqmYWtAH9LqJk9rkCU/rdYUj2Yw",
    "5/oNR6hpcCH5QUCAqvmXHDD6xSWRwkscr6/8LqR55SSqG+yFYNccPoJndRCQyZ7dpgkYwClM1rvHKsXYH5lEkTiKs2RRi+w9PRbH",
    "CtAUIicl9Sd62Al0ZLE1YsBfgBpwJ9E61whajKQutqWWNEBNikMr/3DMCAU2P25KWgUq+7Sbk1s385K/zl8XDrT7RVIpv0xqotTJ",
    "hyeoBThjcRTvXjUX8S2gLE13+WW//192Nx5H4l74lgQvd5C/x4FBWOoOvvrcnHpw26ttqM2rz6EsH9qDnOWAcBs0GuTkichh3ZP+",
    "u2ZjRg5AgTMOBYRCcVxqQAm2jrgPjWBxQ+J7wJwUrmRfat++SHp2DTWGVTTebjV9yXouvWSmiQ53mWH9zn2X8MBCK6zDpe+kQas2",
    "zSMGFl/CJV82hl6ZTl6Ed9Ir4cDcgb1inaRihG2tJ6OZ0Yno1Zs94/+MEhJX4lf5RXNCJRdTFP5OiXgmq+iK/KssEHVY/PaS+JGK",
    "kns+ghBNQfMYUae79hTZ5i8z9P/S9D3DiEwaul2cvG4Vo+ylqPYxTupo2BjCQomeUJ5M3uBYjlPF7g6+60rf6xs8NMqvYnvCNreK",
    "bKpIrikMzsS0If59KPd5FYeo3I4pt281Qau/FRSsSyFNrq7SiR+7E6sivkqxT5Dx3sC203l+5c6/xgrj9ds9ZBMIudr5D85CncCj",
    "5fobvptCfmADDmtDLK8Qr9UZjBnfEq4Xep1vfDU04UOPsn7+DKMctmDU9qTn/353Eq+wSRSmrUbQfkRIYCJ7oJbJ2THwmkw2ZP0I",
    "hapSdDsBcMzDJb9bvwXzZIKC1jBNMDEwDQYJYIZIAWUDBAIBBQAEIPYeNJ6HuokIQ3WZhxCZKM/Hl6cRFs71FToGACc8+j6hBBTD",
    "Nmth/apdV68KVs/o5H1l2gKRAAICJxA="
  };
  private static HttpsServer server;
  private static String url;
  private static PrivateKey serverKey;
  private static X509Certificate serverCertificate;

  /** UniqueInvoiceID to the invoice request payload it was given for */
  public static final Map<String, String> invoices = new LinkedHashMap<>();

  /** the payload of the last signed answer, for the log */
  private static String lastAnswer;

  private SloveniaFiscalServer() {}

  /** Starts the server once on a free port and returns its address, e.g. https://127.0.0.1:40123 */
  public static synchronized String start() throws IOException {
    if (server == null) {
      try {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(new ByteArrayInputStream(Base64.getDecoder().decode(String.join("", KEY_STORE))), PASSWORD.toCharArray());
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
            // Unlike the financial administration's service, which requires a client certificate
            // in the handshake, this stub only asks for one. A connection without one is still let
            // in, and its non-echo requests then get HTTP 400 from handle, because
            // getPeerCertificates throws.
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
    System.out.println("[fiscal-si] " + path + " -> " + status + (path.endsWith("/echo") || status != 200 ? " " + answer : " " + lastAnswer));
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
      // Every failed check gives this one error, whether the signature is wrong, the header has no
      // serial or the serial differs from the certificate's. An invoice or premise whose content
      // the real service would refuse is never refused here.
      response.put("Error", new JSONObject().put("ErrorCode", "S002").put("ErrorMessage", "Invalid signature"));
    } else if (!premise) {
      String id = UUID.randomUUID().toString();
      invoices.put(id, request.toString());
      response.put("UniqueInvoiceID", id);
    }
    lastAnswer = response.toString();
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
    /**
     * The empty checks let in any client certificate, self-made ones included, where the financial
     * administration's service takes only certificates it has issued. Here the signature and
     * serial check in answer is the only tie between a request and its certificate.
     */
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
