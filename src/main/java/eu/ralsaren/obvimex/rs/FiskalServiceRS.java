/*
 * Sends invoices and status queries over HTTP and turns the JSON replies into result objects. Each
 * public call first checks that an active network exists. It then gets a request from
 * RequestFactory and passes it to executeRequestToString. That method rebuilds the shared
 * OkHttpClient from the FiskalParams given at construction before every send. A configuration flag
 * chooses between a client-certificate SSL context built from a PKCS12 keystore and a plain
 * client, and the reply body is logged and parsed with Gson.
 */
package eu.ralsaren.obvimex.rs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import eu.ralsaren.obvimex.hr.Fiskal;
import eu.ralsaren.obvimex.hr.FiskalCallError;
import eu.ralsaren.obvimex.hr.FiskalError;
import eu.ralsaren.obvimex.hr.FiskalParams;
import eu.ralsaren.obvimex.hr.IFiskalService;
import eu.ralsaren.obvimex.me.FiskalME;
import eu.ralsaren.obvimex.si.KeyStoreLoader;
import eu.ralsaren.obvimex.si.RequestWrapper;
import eu.ralsaren.obvimex.si.SSLContextCreator;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.config.Config;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.Monitor;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.internal.Util;

import si.a1.blagajna.R;

public class FiskalServiceRS implements IFiskalService {
    private static final String LOG = "FiskalServiceRS";
    /**
     * Source of the keystore stream, password and timeout; these are read again on every send, not
     * cached.
     */
    private FiskalParams fiskalParams;

    private static final DocumentBuilder DOCUMENT_BUILDER;
    /**
     * Replaced by initClient before each request, so a client is never reused between calls.
     */
    private OkHttpClient client;

    static {
        DocumentBuilder db = null;
        try {
            db = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        } catch (Exception e) {
        }
        DOCUMENT_BUILDER = db;
    }

    public FiskalServiceRS(FiskalParams fp) {
        this.fiskalParams = fp;
    }

    @Override
    public boolean hasCertificate() {
        try {
            // A RuntimeException while opening the stream is treated the same as having no
            // certificate.
            return fiskalParams.getKeyStoreInputStream() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    @Override
    public boolean isValidPassword(String password) {
        try {
            // Any failure to load the certificate with this password, including a wrong password,
            // yields false after the trace is printed.
            return fiskalParams.getCertificate(password) != null;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public String generateZKI(String oibZastitnikaRacuna, Date jir, Fiskal.BrojRacuna brojRacuna, double ukupanIznosRacuna)
            throws FiskalError {
        return null;
    }

    @Override
    public boolean invokeEcho(String echoRequestMessage) throws FiskalError {
        return false;
    }

    @Override
    public Fiskal.PoslovniProstorOdgovor invoke(Fiskal.PoslovniProstorZahtjev zahtjev) throws FiskalError {
        return null;
    }

    @Override
    public Fiskal.RacunOdgovor invoke(Fiskal.RacunZahtjev racunZahtjev) throws FiskalError {
        return null;
    }

    @Override
    public Fiskal.RacunOdgovor invoke(Fiskal.PromijeniNacPlacZahtjev zahtjev) throws FiskalError {
        return null;
    }

    @Override
    public Fiskal.RacunOdgovor invoke(Fiskal.PromijeniPodatkeRacunaZahtjev zahtjev) throws FiskalError {
        return null;
    }

    @Override
    public FiskalME.InvoiceResponse invoke(FiskalME.InvoiceRequest zahtjev) throws FiskalError {
        return null;
    }

    @Override
    public Invoice.InvoiceResultWrapper invoke(Invoice.InvoiceRequest req) throws FiskalError {
        Log.d(LOG, "invoke InvoiceRequest");

        // Checked before the request is built, so no keystore or signing work is done without a
        // network.
        checkNetworkAvailable();

        RequestWrapper request = null;
        try {
            // The key and signature exceptions from building the signed request all map to the
            // same message resource, with the exception text as its format argument.
            request = RequestFactory.getInvoiceRequest(req);
        } catch (UnrecoverableKeyException e) {
            throw new FiskalError(R.string.error_fiskal_invoke, e, e.getMessage());
        } catch (SignatureException e) {
            throw new FiskalError(R.string.error_fiskal_invoke, e, e.getMessage());
        } catch (KeyStoreException e) {
            throw new FiskalError(R.string.error_fiskal_invoke, e, e.getMessage());
        } catch (InvalidKeyException e) {
            throw new FiskalError(R.string.error_fiskal_invoke, e, e.getMessage());
        }

        Invoice.InvoiceResultWrapper response = null;
        try {
            // An IOException, including a non-success HTTP status other than 400, is printed here
            // and the method returns null instead of throwing.
            response = executeRequest(request);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }

    @Override
    public Status.StatusResponse invokeStatus() throws FiskalError {
        Log.d(LOG, "invoke InvoiceRequest");

        checkNetworkAvailable();

        // The status request has no signing step, so there are no key exceptions to map.
        RequestWrapper request = RequestFactory.getStatusRequest();

        Status.StatusResponse response = null;
        try {
            response = executeStatusRequest(request.request);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }


    private Invoice.InvoiceResultWrapper executeRequest(RequestWrapper request) throws IOException, FiskalError {
        String str = executeRequestToString(request.request);

        // The pattern parses timestamps with no zone or fractional seconds; a new Gson is built on
        // each call.
        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        JsonParser parser = new JsonParser();
        // getAsJsonObject throws if the body is JSON but not an object, such as an array; a 400
        // error body goes through this same parse.
        JsonObject jsonObject = parser.parse(str).getAsJsonObject();

        Invoice.InvoiceResult result = gson.fromJson(jsonObject, Invoice.InvoiceResult.class);
        // The wrapper keeps the raw request and the raw response text next to the parsed result,
        // so callers can keep the exact exchanged text.
        return new Invoice.InvoiceResultWrapper(request.rawRequest, result, str);
    }

    private Status.StatusResponse executeStatusRequest(Request request) throws IOException, FiskalError {
        String str = executeRequestToString(request);

        Gson gson = new GsonBuilder()
                .setDateFormat("yyyy-MM-dd'T'HH:mm:ss")
                .create();

        JsonParser parser = new JsonParser();
        JsonObject jsonObject = parser.parse(str).getAsJsonObject();

        Status.StatusResponse result = gson.fromJson(jsonObject, Status.StatusResponse.class);
        return result;
    }

    private void initClient() throws FiskalError {
        // When the flag is false, a client-certificate client is built from the PKCS12 keystore;
        // when true, a client without a custom SSL context is used.
        if (!Config.getFiscalLpfrRS()){

            // parse keystore
            KeyStore privateKeystore;
            try {
                // The same password from fiskalParams opens the keystore and later unlocks its
                // private key.
                privateKeystore = KeyStoreLoader.loadKeystore(fiskalParams.getKeyStoreInputStream(), "PKCS12", fiskalParams.getPassword());
            } catch (Exception e) {
                throw new FiskalError(R.string.error_keystore_open, e, e.getMessage());
            }

            // create client
            try {
                // No separate certificate keystore or password is given; only the private keystore
                // is supplied.
                configureClient(privateKeystore, fiskalParams.getPassword(),
                        null, null,
                        fiskalParams.getTimeoutSeconds());
            } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException | KeyManagementException e) {
                // Reported to Monitor before conversion, so the failure is recorded even if the
                // caller handles the FiskalError quietly.
                Monitor.signal(e);
                throw new FiskalError(R.string.error_fiskal_invoke, e, e.getMessage());
            }

        }else{
            // Only the connect timeout is set here, so read and write use OkHttp's defaults.
            configureClientNoSSL(fiskalParams.getTimeoutSeconds());
        }

    }

    private void configureClientNoSSL(int timeoutSeconds) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS);
        // Restricting protocols to HTTP/1.1 stops OkHttp from negotiating HTTP/2.
        builder.protocols(Util.immutableList(Protocol.HTTP_1_1));
        client = builder.build();
    }

    private void configureClient(KeyStore privateKeyStore, String privateKeyStorePassword,
                                 KeyStore certificateKeyStore, String certificateKeyStorePassword,
                                 int timeoutSeconds) throws UnrecoverableKeyException, NoSuchAlgorithmException, KeyStoreException, KeyManagementException {

        OkHttpClient.Builder builder = new OkHttpClient.Builder();

        builder.connectTimeout(timeoutSeconds, TimeUnit.SECONDS);

        SSLContextCreator sslContextCreator = new SSLContextCreator(
                certificateKeyStore,
                privateKeyStore,
                certificateKeyStorePassword,
                privateKeyStorePassword);

        SSLContext context = sslContextCreator.createSSLContext();
        // OkHttp needs the trust manager that matches the socket factory; the first one is cast,
        // which throws ClassCastException if it is not an X509TrustManager.
        builder.sslSocketFactory(context.getSocketFactory(), (X509TrustManager) sslContextCreator.getTrustManagers()[0]);

        builder.protocols(Util.immutableList(Protocol.HTTP_1_1));

        client = builder.build();

    }

    private String executeRequestToString(Request request) throws IOException, FiskalError {
        // Rebuilt on each request, so changes to the keystore, password or timeout in fiskalParams
        // take effect on the next call.
        initClient();

        Response response = client.newCall(request).execute();
        // For example, a 500 reply is logged, closed and raised as IOException, while a 400 reply
        // falls through and its body is returned like a success.
        if (!response.isSuccessful()) {
            // a 400 response still carries a body to parse
            if (response.code() != 400) {
                Log.d(LOG, String.valueOf(response.code()));
                Log.d(LOG, response.message());
                // Closing releases the connection, because the body is not read on this path.
                response.close();
                throw new IOException("Connection not successful");
            }
        }

        Headers responseHeaders = response.headers();
        for (int i = 0; i < responseHeaders.size(); i++) {
            Log.d(LOG, responseHeaders.name(i) + ": " + responseHeaders.value(i));
        }

        // string() reads the whole body into memory and closes it; the body can only be read once.
        String str = response.body().string();
        Log.d(LOG, str);
        return str;
    }

    @Override
    public FiskalME.EnuReposnse registerEnu (FiskalME.EnuRequest enuRequest) throws FiskalError {
        return null;
    }

    @Override
    public FiskalME.CashDepositResponse registerCashDeposit (FiskalME.CashDepositRequest cashDepositRequest) throws FiskalError {
        return null;
    }

    private void checkNetworkAvailable() throws FiskalCallError {
        ConnectivityManager activeNetwork = (ConnectivityManager) PantheonRAApplication.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = activeNetwork.getActiveNetworkInfo();
        // Only checks that an active network exists, not that the server can be reached.
        if (networkInfo == null) {
            throw new FiskalCallError(R.string.error_soap_internet);
        }
    }
}
