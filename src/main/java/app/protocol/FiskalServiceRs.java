/*
 * Sends invoices and tax-rate queries as JSON over HTTPS to endpoints read from ConfigStore, and
 * checks the keystore that holds the client certificate. loadTaxRates and sendInvoice first check
 * the network, then call executeRequest, which rebuilds httpClient on every call before running
 * the request synchronously. Unless the "fiscal_lpfr" setting is on, that client authenticates
 * with the PKCS12 keystore from settings; with the setting on, it sends no client certificate. A
 * null from executeRequest means a failed HTTP status, and callers turn it into an IOException.
 * The settings field must be set before any of these methods run.
 */
package app.protocol;

import app.holder.ErrorReporter;

import eu.ralsaren.pantheonra.monitor.Log;

import app.util.AppUtils;

import app.holder.DelayedAction;

import java.io.FileInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import okhttp3.Call;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

import si.a1.blagajna.R;

import app.solver.JwtBuilder;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.bill.layout.PrintHelper;
import app.home.callbacks.PasswordResetTask;
import prirazo.CrashReporter;
import app.graphics.ColorUtils;

import app.crypto.BusinessPremisesResponse;
import app.crypto.ChangeRequest;
import app.device2.InvoiceRequest2;
import app.device2.InvoiceResponse;
import app.crypto.InvoiceReference;
import app.crypto.MessageHeader;
import app.crypto.SoapClientException;
import app.crypto.FiscalException;
import app.crypto.FiscalApi;
import app.crypto.FiscalBase;

import app.device2.CodeResponse;
import app.device2.ResponseWrapper;

public final class FiskalServiceRs implements FiscalApi {
   /**
    * Supplies the keystore stream, its password, the certificate check and the connect timeout in
    * seconds (getVersion); it is dereferenced without a null check.
    */
   public FiscalBase settings;
   /**
    * Replaced by executeRequest on every request, so any client set from outside is discarded
    * before it is used.
    */
   public OkHttpClient httpClient;

   @Override
   public boolean isKeystoreAvailable() {
      // Opening the keystore is the whole test: a null stream or a RuntimeException gives false,
      // while a failed close still gives true.
      try {
         FileInputStream isStream = this.settings.openKeystore();
         if (isStream != null) {
            try {
               isStream.close();
            } catch (IOException ignored) {
            }
            return true;
         }
      } catch (RuntimeException e) {
      }

      return false;
   }

   @Override
   public boolean isTestMode() {
      return false;
   }

   @Override
   public void loadTaxRates() throws FiscalException {
      Log.log(3, "FiskalServiceRS", "invoke InvoiceRequest");
      if (!AppUtils.isNetworkOnline()) {
         throw new SoapClientException(R.string.error_soap_internet);
      } else {
         // GET carries the PAC value as a header, and the tax-rate JSON comes back in the body.
         Request request = new Request.Builder()
            .url(ConfigStore.getString("fiscal_tax_url_rs"))
            .addHeader("PAC", ConfigStore.getString("fiscal_pac_rs"))
            .get()
            .build();

         try {
            String responseText = this.executeRequest(request);
            if (responseText == null) {
               throw new IOException("Connection not successful");
            }
            JwtBuilder builder = new JwtBuilder();
            // Dates in the response are parsed as local date-times without a zone, e.g.
            // 2020-01-31T14:05:00.
            builder.datePattern = "yyyy-MM-dd'T'HH:mm:ss";
            // A 400 reply body is also parsed here, because executeRequest returns the body for
            // 400 as well as for 2xx.
            builder.create().fromJson(DiffHelper.parse(responseText).getAsJsonObject(), TaxRatesResponse.class).save();
         } catch (IOException e) {
            e.printStackTrace();
            // Wraps the IOException, including the one for a failed status, with its message as
            // the format argument.
            throw new FiscalException(R.string.error_fiskal_invoke_arg, e, new Object[]{e.getMessage()});
         }
      }
   }

   @Override
   public PasswordResetTask sendInvoice(MessageHeader messageHeader) throws FiscalException {
      Log.log(3, "FiskalServiceRS", "invoke InvoiceRequest");
      if (!AppUtils.isNetworkOnline()) {
         throw new SoapClientException(R.string.error_soap_internet);
      } else {
         PrintHelper pHelper = null;

         try {
            // The request builder declares none of these, so they are named here to keep the catches below valid
            if (false) {
               throw (UnrecoverableKeyException) null;
            }
            if (false) {
               throw (SignatureException) null;
            }
            if (false) {
               throw (KeyStoreException) null;
            }
            if (false) {
               throw (InvalidKeyException) null;
            }
            pHelper = InvoiceRequests.buildInvoiceRequest(messageHeader);
         } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
         } catch (SignatureException e) {
            e.printStackTrace();
         } catch (KeyStoreException e) {
            e.printStackTrace();
         } catch (InvalidKeyException e) {
            e.printStackTrace();
         }

         // Stays null when submitInvoice fails with an IOException, so callers get null for
         // network or status failures, while a FiscalException propagates.
         PasswordResetTask pResult = null;

         try {
            pResult = this.submitInvoice(pHelper);
         } catch (IOException e) {
            e.printStackTrace();
         }

         return pResult;
      }
   }

   @Override
   public CodeResponse requestCode(ResponseWrapper tData) {
      return null;
   }

   @Override
   public InvoiceResponse resendChange(ChangeRequest changeRequest) {
      return null;
   }

   @Override
   public CodeResponse verifyCode(ResponseWrapper tData) {
      return null;
   }

   @Override
   public BusinessPremisesResponse registerBusinessPremises(ChangeRequest changeRequest) {
      return null;
   }

   @Override
   public InvoiceResponse fetchCodeResult(ResponseWrapper mParams) {
      return null;
   }

   @Override
   public boolean checkPassword(String psw) {
      try {
         // Any exception from loadCertificate, of any type, counts as a wrong password.
         this.settings.loadCertificate(psw);
         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   @Override
   public boolean echoWithResult() {
      return false;
   }

   @Override
   public void echo() {
   }

   @Override
   public String computeSecurityCode(String pgCardId, Date payTime, InvoiceReference invoiceRef, double priceSum) {
      return null;
   }

   @Override
   public InvoiceResponse sendInvoiceRequest(InvoiceRequest2 request) {
      return null;
   }

   @Override
   public InvoiceResponse sendChange(ChangeRequest changeRequest) {
      return null;
   }

   /**
    * The keystore supplies the client certificate for mutual TLS, and the platform default trust
    * store, chosen by init with null, validates the server.
    */
   public void configureSsl(KeyStore ks, String keystorePsw, int tout)
      throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
      OkHttpClient.Builder builder = new OkHttpClient.Builder();
      builder.connectTimeout(tout, TimeUnit.SECONDS);
      KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance("X509");
      // A null password is passed on as a null char array, not an empty one.
      keyManagerFactory.init(ks, keystorePsw == null ? null : keystorePsw.toCharArray());
      SSLContext sslContext = SSLContext.getInstance("TLS");
      KeyManager[] keyManagers = keyManagerFactory.getKeyManagers();
      TrustManagerFactory contextTrustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      contextTrustFactory.init((KeyStore)null);
      sslContext.init(keyManagers, contextTrustFactory.getTrustManagers(), new SecureRandom());
      SSLSocketFactory socketFactory = sslContext.getSocketFactory();
      // A second default trust manager is built because OkHttp needs the X509TrustManager that
      // matches the socket factory, and both use the same default store.
      TrustManagerFactory clientTrustFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      clientTrustFactory.init((KeyStore)null);
      builder.sslSocketFactory(socketFactory, (X509TrustManager)clientTrustFactory.getTrustManagers()[0]);
      // Limits the connection to HTTP/1.1, so HTTP/2 is never negotiated.
      builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
      this.httpClient = builder.build();
   }

   /**
    * Params.first must be an okhttp Request and Params.second a String, since both are cast
    * without checks.
    */
   public PasswordResetTask submitInvoice(PrintHelper Params) throws IOException, FiscalException {
      String rString = this.executeRequest((Request) Params.first);
      if (rString == null) {
         throw new IOException("Connection not successful");
      }

      PasswordResetTask tData;
      JwtBuilder builder = new JwtBuilder();
      builder.datePattern = "yyyy-MM-dd'T'HH:mm:ss";
      // Parses the reply as ColorUtils: a null result yields a task carrying the second value and
      // the raw reply text, and any other result triggers DelayedAction and returns null.
      if (builder.create().fromJson(DiffHelper.parse(rString).getAsJsonObject(), ColorUtils.class) == null) {
         String rNumber = (String)Params.second;
         tData = new PasswordResetTask();
         tData.userName = rNumber;
         // Keeps the full response text, so the caller can read what the server sent back.
         tData.password = rString;
         return tData;
      }

      DelayedAction.trigger();
      return null;
   }

   /**
    * Each call loads the keystore again and builds a new client, so changes to the keystore or
    * settings apply on the next request.
    */
   public String executeRequest(Request request) throws IOException, FiscalException {
      Date fTaxDate = FiscalConfig.croatiaDeadline;
      // When the setting is absent it defaults to false, which selects the certificate-based
      // branch.
      if (!ConfigStore.getBooleanOrDefault("fiscal_lpfr", false)) {
         KeyStore ks = null;

         // try-with-resources closes the stream even if loading fails.
         try (FileInputStream isStream = this.settings.openKeystore()) {
            String keystorePsw = this.settings.getKeystorePassword();
            ks = KeyStore.getInstance("PKCS12");
            ks.load(isStream, keystorePsw == null ? null : keystorePsw.toCharArray());
         } catch (Exception e) {
            // Any failure while loading, such as a missing file or a wrong password, becomes a
            // keystore-open FiscalException.
            throw new FiscalException(R.string.error_keystore_open, e, new Object[]{e.getMessage()});
         }

         try {
            // getVersion is used as the connect timeout in seconds, e.g. 30 gives a 30-second
            // connect limit.
            this.configureSsl(ks, this.settings.getKeystorePassword(), this.settings.getVersion());
         } catch (UnrecoverableKeyException
            | NoSuchAlgorithmException
            | KeyStoreException
            | KeyManagementException e) {
            GeneralSecurityException ex = e;
            // Security setup failures are sent to CrashReporter before they are wrapped, unlike
            // keystore-open failures.
            CrashReporter.reportException(ex);
            throw new FiscalException(R.string.error_fiskal_invoke_arg, ex, new Object[]{ex.getMessage()});
         }
      } else {
         int tout = this.settings.getVersion();
         OkHttpClient.Builder builder = new OkHttpClient.Builder();
         builder.connectTimeout(tout, TimeUnit.SECONDS);
         builder.protocols(Collections.singletonList(Protocol.HTTP_1_1));
         this.httpClient = builder.build();
      }

      Call call = this.httpClient.newCall(request);
      Response response = call.execute();
      // A 400 is treated like success so its error body reaches the caller, while other statuses
      // such as 500 return null.
      if (response.isSuccessful() || response.code() == 400) {
         Headers responseHeaders = response.headers();

         for (int i = 0; i < responseHeaders.size(); i++) {
            Log.log(3, "FiskalServiceRS", responseHeaders.name(i) + ": " + responseHeaders.value(i));
         }

         // string() reads the whole body and closes the response.
         String rString = response.body().string();
         Log.log(3, "FiskalServiceRS", rString);
         return rString;
      } else {
         Log.log(3, "FiskalServiceRS", String.valueOf(response.code()));
         Log.log(3, "FiskalServiceRS", response.message());
         ErrorReporter.reportMessage("Connection not successful");
         // Closed here because the body is never read on this path.
         response.close();
         return null;
      }
   }

   static {
      // Builds a default XML DocumentBuilder once when the class loads, and ignores any failure.
      try {
         DocumentBuilderFactory.newInstance().newDocumentBuilder();
      } catch (Exception e) {
      }
   }
}
