/*
 * Produces TLS client sockets whose enabled protocols and cipher suites are narrowed before any
 * caller receives them. The constructor builds one delegate factory from an SSLContext, and every
 * createSocket overload asks that delegate for a socket and passes it through configureTls, which
 * keeps only TLSv1.2 and TLSv1.3 and drops suites whose names mark them anonymous or unencrypted.
 * The cipher-suite getters report the delegate's lists unchanged, not the filtered ones.
 */
package app.crypto;

import android.text.TextUtils;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public final class TlsSocketFactory extends SSLSocketFactory {
   public final SSLSocketFactory delegate;

   public TlsSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
      SSLContext context = SSLContext.getInstance("TLS");
      // null trust managers select the platform defaults, which validate the server chain
      context.init(null, null, new SecureRandom());
      this.delegate = context.getSocketFactory();
   }

   // Enables the supported TLSv1.2/TLSv1.3 protocols and the supported suites that authenticate and encrypt.
   public static void configureTls(Socket socket) {
      // Plain sockets and null pass through untouched, so only SSLSocket instances get narrowed.
      if (socket != null && socket instanceof SSLSocket) {
         SSLSocket sslSocket = (SSLSocket)socket;
         String[] protocols = sslSocket.getSupportedProtocols();
         Log.log(3, "TLSSocketFactory", "Supported protocols: " + TextUtils.join(",", protocols));
         // The filter keeps the supported order; if neither version is supported, the list passed
         // here is empty.
         sslSocket.setEnabledProtocols(modernProtocols(protocols));
         sslSocket.setEnabledCipherSuites(authenticatedSuites(sslSocket.getSupportedCipherSuites()));
      }

   }

   /**
    * Keeps names exactly equal to "TLSv1.2" or "TLSv1.3", e.g. supported {TLSv1, TLSv1.1, TLSv1.2,
    * TLSv1.3} yields {TLSv1.2, TLSv1.3}.
    */
   private static String[] modernProtocols(String[] supported) {
      List<String> kept = new ArrayList<String>();
      for (String name : supported) {
         if ("TLSv1.2".equals(name) || "TLSv1.3".equals(name)) {
            kept.add(name);
         }
      }
      return kept.toArray(new String[0]);
   }

   /**
    * Drops any suite whose name contains "_anon_" or "_NULL_" as a case-sensitive substring and
    * keeps the rest in supported order, e.g. TLS_DH_anon_WITH_AES_128_CBC_SHA is dropped while
    * TLS_ECDHE_RSA_WITH_AES_128_GCM_SHA256 is kept.
    */
   private static String[] authenticatedSuites(String[] supported) {
      List<String> kept = new ArrayList<String>();
      for (String name : supported) {
         if (!name.contains("_anon_") && !name.contains("_NULL_")) {
            kept.add(name);
         }
      }
      return kept.toArray(new String[0]);
   }

   /**
    * Layers TLS over an already connected socket for the given host; with autoClose set, closing
    * the TLS socket also closes the underlying one.
    */
   @Override
   public final Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
      Socket created = this.delegate.createSocket(socket, host, port, autoClose);
      configureTls(created);
      return created;
   }

   /**
    * Returns the delegate's defaults, which may include suites that configureTls removes from
    * every created socket.
    */
   @Override
   public final String[] getDefaultCipherSuites() {
      return this.delegate.getDefaultCipherSuites();
   }

   @Override
   public final String[] getSupportedCipherSuites() {
      return this.delegate.getSupportedCipherSuites();
   }

   @Override
   public final Socket createSocket(String host, int port) throws IOException {
      Socket created = this.delegate.createSocket(host, port);
      configureTls(created);
      return created;
   }

   @Override
   public final Socket createSocket(String host, int port, InetAddress localAddress, int localPort) throws IOException {
      Socket created = this.delegate.createSocket(host, port, localAddress, localPort);
      configureTls(created);
      return created;
   }

   @Override
   public final Socket createSocket(InetAddress address, int port) throws IOException {
      Socket created = this.delegate.createSocket(address, port);
      configureTls(created);
      return created;
   }

   @Override
   public final Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
      Socket created = this.delegate.createSocket(address, port, localAddress, localPort);
      configureTls(created);
      return created;
   }
}
