/*
 * Builds one OkHttp client with mutual TLS from a key store and a trust store, then signs request
 * JSON, posts it and turns the signed reply into an ObvimexResponse. Each send method serialises
 * its request through RequestFactory, signs it with PrinterSession using the shared keyStore and
 * keyPassword, and pairs the signed request with the unsigned JSON in a PrintHelper before handing
 * the request to submit. submit gets the raw body from executeRequest, reads the reply payload
 * with the same key store and unwraps its envelope. testMode is fixed in the constructor and picks
 * between the two service hosts.
 */
package obvimex;

import app.holder.ErrorReporter;
import app.bill.layout.PrintHelper;
import app.print.PrinterSession;
import app.protocol.DiffHelper;
import app.solver.JwtBuilder;

import eu.ralsaren.obvimex.si.entity.BusinessPremiseRequest;
import eu.ralsaren.obvimex.si.entity.ObvimexResponse;
import eu.ralsaren.obvimex.si.entity.InvoiceRequest;
import eu.ralsaren.obvimex.si.entity.SalesBookInvoiceRequest;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import app.json.JsonMapper;
import com.google.gson.JsonObject;


/**
 * Sends signed obvimex JSON to the tax authority over mutual TLS. The key store supplies the
 * client certificate and the trust store decides which server certificates are accepted.
 */
public final class ObvimexClient {
    
    /**
     * Unlocks the client key during TLS setup and is passed to each PrinterSession that signs a
     * request or reads a reply; when null, the key manager is initialised with a null password.
     */
    public final String keyPassword;
    /**
     * Supplies the TLS client certificate and the signing key, and its first alias decides
     * testMode.
     */
    public final KeyStore keyStore;
    /**
     * Built once in the constructor and reused for every call, so its TLS setup and connect
     * timeout apply to all requests.
     */
    public final OkHttpClient httpClient;
    public final boolean testMode;

    /**
     * The timeout is in seconds and is set only as the connect timeout, so read and write timeouts
     * keep OkHttp's defaults. An empty key store makes the alias lookup throw
     * NoSuchElementException.
     */
    public ObvimexClient(KeyStore keyStore, String keyPassword, KeyStore truststore, int timeout) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(timeout, TimeUnit.SECONDS);

        this.keyPassword = keyPassword;
        this.keyStore = keyStore;

        KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
        keyManagerFactory.init(keyStore, keyPassword == null ? null : keyPassword.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();

        // Only server certificates that chain to entries in truststore are accepted; a null
        // truststore makes the factory use the JVM's default trust store.
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(truststore);
        TrustManager[] trustManagers = tmf.getTrustManagers();
        sslContext.init(keyManagers, trustManagers, new SecureRandom());
        SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

        // OkHttp's sslSocketFactory overload takes an X509TrustManager alongside the factory, so a
        // second factory is built from the same truststore and its first manager is taken; the
        // cast assumes that first manager is an X509TrustManager.
        TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trustManagerFactory.init(truststore);
        X509TrustManager x509TrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];

        builder.sslSocketFactory(sslSocketFactory, x509TrustManager);

        // Certificates whose alias starts with "testno " are test certificates
        String firstKeyAlias = keyStore.aliases().nextElement();
        // Only the first alias the enumeration returns is checked, and only the all-lowercase and
        // all-uppercase spellings of the prefix match, so a first alias such as "Testno x" counts
        // the same as one with no prefix.
        testMode = !(firstKeyAlias.startsWith("testno ") || firstKeyAlias.startsWith("TESTNO "));

        this.httpClient = builder.build();
    }

    /**
     * Signs the business premise JSON with the key store and posts the token. The URL depends only
     * on testMode, which is fixed at construction. The key store errors of the signing come
     * through PrinterSession unchecked, and are declared here for the caller.
     */
    public final ObvimexResponse sendBusinessPremise(BusinessPremiseRequest request) throws IOException, UnrecoverableKeyException, KeyStoreException, SignatureException, InvalidKeyException {
        // The two branches differ only in the host and port of the URL; the signed token, not the
        // JSON, becomes the POST body, and RequestFactory may still replace the host from
        // configuration.
        String password = keyPassword;
        boolean testModeEnabled = testMode;
        PrintHelper pair;
        if (testModeEnabled) {
            String json = RequestFactory.toBusinessPremiseJson(request);
            String jsonToken = new PrinterSession(json, keyStore, password, 0).buildJwsToken();
            Log.log(3, "RequestFactory", jsonToken);
            Request signedRequest = RequestFactory.buildPostRequest("https://blagajne.fu.gov.si:9003/v1/cash_registers/invoices/register", jsonToken);
            pair = new PrintHelper(18, signedRequest, json);
        } else {
            String json = RequestFactory.toBusinessPremiseJson(request);
            String jsonToken = new PrinterSession(json, keyStore, password, 0).buildJwsToken();
            Log.log(3, "RequestFactory", jsonToken);
            Request signedRequest = RequestFactory.buildPostRequest("https://blagajne-test.fu.gov.si:9002/v1/cash_registers/invoices/register", jsonToken);
            pair = new PrintHelper(18, signedRequest, json);
        }

        // pair.first holds the signed Request and pair.second the unsigned JSON, so rawRequest
        // keeps the readable request rather than the token that was sent.
        ObvimexResponse obvimexResponse = submit((Request) pair.first);
        obvimexResponse.rawRequest = (String) pair.second;
        return obvimexResponse;
    }

    /**
     * Same flow as sendBusinessPremise, but the body comes from toInvoiceJson and is posted to the
     * invoices path instead of invoices/register.
     */
    public final ObvimexResponse sendInvoice(InvoiceRequest request) throws IOException, UnrecoverableKeyException, KeyStoreException, SignatureException, InvalidKeyException {
        String password = keyPassword;
        boolean testModeEnabled = testMode;
        PrintHelper pair;
        if (testModeEnabled) {
            String json = RequestFactory.toInvoiceJson(request);
            String jsonToken = new PrinterSession(json, keyStore, password, 0).buildJwsToken();
            Log.log(3, "RequestFactory", jsonToken);
            Request signedRequest = RequestFactory.buildPostRequest("https://blagajne.fu.gov.si:9003/v1/cash_registers/invoices", jsonToken);
            pair = new PrintHelper(18, signedRequest, json);
        } else {
            String json = RequestFactory.toInvoiceJson(request);
            String jsonToken = new PrinterSession(json, keyStore, password, 0).buildJwsToken();
            Log.log(3, "RequestFactory", jsonToken);
            Request signedRequest = RequestFactory.buildPostRequest("https://blagajne-test.fu.gov.si:9002/v1/cash_registers/invoices", jsonToken);
            pair = new PrintHelper(18, signedRequest, json);
        }

        ObvimexResponse obvimexResponse = submit((Request) pair.first);
        obvimexResponse.rawRequest = (String) pair.second;
        return obvimexResponse;
    }

    /**
     * Posts to the same invoices path as sendInvoice, and RequestFactory wraps the sales book data
     * under the same InvoiceRequest key, so the two differ only in the type that is serialised.
     */
    public final ObvimexResponse sendSalesBookInvoice(SalesBookInvoiceRequest request) throws IOException, UnrecoverableKeyException, KeyStoreException, SignatureException, InvalidKeyException {
        String password = keyPassword;
        boolean testModeEnabled = testMode;
        PrintHelper pair;
        if (testModeEnabled) {
            String json = RequestFactory.toSalesBookInvoiceJson(request);
            String jsonToken = new PrinterSession(json, keyStore, password, 0).buildJwsToken();
            Log.log(3, "RequestFactory", jsonToken);
            Request signedRequest = RequestFactory.buildPostRequest("https://blagajne.fu.gov.si:9003/v1/cash_registers/invoices", jsonToken);
            pair = new PrintHelper(18, signedRequest, json);
        } else {
            String json = RequestFactory.toSalesBookInvoiceJson(request);
            String jsonToken = new PrinterSession(json, keyStore, password, 0).buildJwsToken();
            Log.log(3, "RequestFactory", jsonToken);
            Request signedRequest = RequestFactory.buildPostRequest("https://blagajne-test.fu.gov.si:9002/v1/cash_registers/invoices", jsonToken);
            pair = new PrintHelper(18, signedRequest, json);
        }

        ObvimexResponse obvimexResponse = submit((Request) pair.first);
        obvimexResponse.rawRequest = (String) pair.second;
        return obvimexResponse;
    }

    /**
     * Reads the signed response body, takes its payload and maps it to ObvimexResponse.
     */
    public final ObvimexResponse submit(Request request) throws IOException {
        String rawBody = executeRequest(request);
        // This PrinterSession is built from the raw reply text with the same key store and
        // password used for signing, and its secondary field gives the payload string.
        PrinterSession jwt = new PrinterSession(keyStore, rawBody, keyPassword);

        // A fresh mapper with the same zone-free, seconds-precision date pattern that
        // RequestFactory uses for requests reads the reply's dates.
        JwtBuilder jwtBuilder = new JwtBuilder();
        jwtBuilder.datePattern = "yyyy-MM-dd'T'HH:mm:ss";
        JsonMapper j3objectMapper = jwtBuilder.create();

        String payload = (String) jwt.secondary;
        JsonObject b3object = DiffHelper.parse(payload).getAsJsonObject();

        // Unwrap the response envelope when present, otherwise map the whole object
        JsonObject payloadBody = b3object;
        JsonObject fields = b3object;
        // BusinessPremiseResponse is checked first, so a payload holding both keys maps only that
        // part, and the cast throws ClassCastException if the key holds something other than an
        // object. For example {"InvoiceResponse":{...}} maps the inner object, while a payload
        // with neither key is mapped whole.
        if (fields.has("BusinessPremiseResponse")) {
            payloadBody = (JsonObject) fields.get("BusinessPremiseResponse");
        } else if (fields.has("InvoiceResponse")) {
            payloadBody = (JsonObject) fields.get("InvoiceResponse");
        }

        ObvimexResponse obvimexResponse = j3objectMapper.fromJson(payloadBody, ObvimexResponse.class);
        // rawResponse keeps the whole decoded payload, envelope included, not just the part that
        // was mapped.
        obvimexResponse.rawResponse = payload;
        return obvimexResponse;
    }

    public final String executeRequest(Request request) throws IOException {
        Response response = httpClient.newCall(request).execute();
        // isSuccessful covers HTTP codes 200 to 299, so any other code, such as 400, takes the
        // else branch.
        if (response.isSuccessful()) {
            String receivedHeaders;

            Headers headers = response.headers();
            for (int i = 0; i < headers.size(); i++) {
                Log.log(3, "ObvimexClient", headers.name(i) + ": " + headers.value(i));
            }

            ResponseBody body = response.body();
            // string() reads the whole body into memory and closes it, which releases the
            // connection on this path.
            receivedHeaders = body.string();
            Log.log(3,"ObvimexClient", receivedHeaders);

            return receivedHeaders;
        } else {
            // On a non-2xx reply the code and message are logged, ErrorReporter is told, and the
            // response is closed before null is returned.
            Log.log(3,"ObvimexClient", String.valueOf(response.code()));
            Log.log(3,"ObvimexClient", response.message());
            ErrorReporter.report("Connection not successful");
            response.close();
            return null;
        }
    }
}
