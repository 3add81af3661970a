/*
 * Validates certificate chains by delegating to the platform's default X509 trust manager and
 * turning its checked CertificateException into an unchecked IllegalArgumentException that keeps
 * the original as its cause. The delegate is looked up once per instance when the field
 * initialises, so construction itself fails with IllegalStateException if no such manager exists.
 */
package app.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustAllManager implements X509TrustManager {
   private final X509TrustManager platform = platformTrustManager();

   /**
    * Initialising with a null KeyStore loads the platform's default trust anchors; the first
    * X509TrustManager among the returned managers is used.
    */
   private static X509TrustManager platformTrustManager() {
      try {
         TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
         factory.init((KeyStore)null);
         for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
               return (X509TrustManager)manager;
            }
         }
      } catch (GeneralSecurityException e) {
         throw new IllegalStateException("Default trust manager unavailable", e);
      }
      throw new IllegalStateException("Default trust manager unavailable");
   }

   /**
    * Rethrown as unchecked because this signature declares no checked exception; the cause keeps
    * the platform's reason.
    */
   @Override
   public final void checkClientTrusted(X509Certificate[] chain, String authType) {
      try {
         this.platform.checkClientTrusted(chain, authType);
      } catch (CertificateException e) {
         throw new IllegalArgumentException("Client certificate chain not trusted", e);
      }
   }

   @Override
   public final void checkServerTrusted(X509Certificate[] chain, String authType) {
      try {
         this.platform.checkServerTrusted(chain, authType);
      } catch (CertificateException e) {
         throw new IllegalArgumentException("Server certificate chain not trusted", e);
      }
   }

   /**
    * Reports the platform manager's trusted issuers unchanged.
    */
   @Override
   public final X509Certificate[] getAcceptedIssuers() {
      return this.platform.getAcceptedIssuers();
   }
}
