/*
 * Builds the SOAP transport for the inherited url and timeOut. Non-https schemes get a plain HTTP
 * transport. For https, the supplied keystore's private keys, read with the given password, become
 * client credentials. Every certificate found in key chains and certificate entries is copied into
 * a fresh in-memory keystore that serves as the trust store, and both feed a TLS socket factory
 * installed on an HTTPS transport. The keystore and password are stored at construction and read
 * again on each createTransport call. The listener can be given to a constructor or set later. Any
 * checked failure while building is logged and yields null.
 */
package eu.ralsaren.webservice.valu;

import android.annotation.SuppressLint;

import eu.ralsaren.pantheonra.monitor.Log;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.security.Key;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.ksoap2.transport.HttpsServiceConnectionSE;
import org.ksoap2.transport.Transport;

import transport.HttpTransport;
import transport.HttpsTransport;

public class ValuService extends SOAPEndPoint{

    /**
     * Source keystore, read on each createTransport call both for client keys and to collect
     * certificates; the shown code never writes to it.
     */
    private KeyStore mKeystore;
    private String mPassword;

    TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
        @SuppressLint("TrustAllX509TrustManager")
        @Override
        public void checkClientTrusted(X509Certificate[] arg0, String arg1) {
        }

        @SuppressLint("TrustAllX509TrustManager")
        @Override
        public void checkServerTrusted(X509Certificate[] arg0, String arg1) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    } };

    // Repeatedly swaps a certificate with a later one that it issued until no such pair is left
    private Certificate[] sortCertificates(Certificate[] certs) {
        // Null input is passed through; the array is reordered in place and the same instance
        // returned. Example: [root, intermediate, leaf] becomes [intermediate, root, leaf], then
        // [leaf, root, intermediate], then [leaf, intermediate, root], after which a full pass
        // makes no swap.
        if (certs == null) return null;
        boolean done = false;
        while (!done) {
            // A swap breaks off the inner loop and leaves the new occupant of position i unchecked
            // this pass, so done is cleared to force another full pass.
            done = true;
            for (int i = 0; i < certs.length; i++) {
                // The cast requires every element to be an X509Certificate.
                X509Certificate thisCert = (X509Certificate) certs[i];
                for (int j = i + 1; j < certs.length; j++) {
                    X509Certificate thatCert = (X509Certificate) certs[j];
                    if (thatCert.getIssuerDN().equals(thisCert.getSubjectDN())) {
                        certs[i] = thatCert;
                        certs[j] = thisCert;
                        done = false;
                        break;
                    }
                }

            }
        }
        return certs;
    }

    private static final String LOG = "ValuService";
    public static boolean DEBUG = false;

    /**
     * The password unlocks the keys, both when copying entries and for the key manager.
     */
    public ValuService(KeyStore eStore, String iPeriodPassword) {
        super();
        mKeystore = eStore;
        this.mPassword = iPeriodPassword;
    }

    /**
     * Assigns the inherited callback field directly, so the listener can be replaced after
     * construction with either constructor.
     */
    public void setListener(IServiceEvents callback) {
        this.callback = callback;
    }

    public ValuService(KeyStore eStore, String iPeriodPassword, final IServiceEvents callback) {
        super(callback);
        mKeystore = eStore;
        mPassword = iPeriodPassword;
    }

    @Override
    public Transport createTransport() {

        Transport transport = null;

        try {
            SSLContext ctx = null;

            // The parsed URI drives both the scheme check and the host, port and path passed to
            // the HTTPS transport.
            URI u = new URI(url);
            // Only the https scheme, in any letter case, gets TLS setup; otherwise the full url
            // string and timeout go straight to HttpTransport and the keystore is not read.
            if (!u.getScheme().equalsIgnoreCase("https"))
                return  new HttpTransport(url, this.timeOut);

            char[] keyPassword = mPassword.toCharArray();
            ArrayList<X509Certificate> certChain = new ArrayList<X509Certificate>();

            KeyStore privKeyStory = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) initialises an empty store; without it setKeyEntry and
            // setCertificateEntry would throw KeyStoreException. The copy lives only in memory and
            // is used solely as the trust store below.
            privKeyStory.load(null);

            // Each alias falls into one of three branches: key entries contribute a key plus its
            // chain, certificate entries a single certificate, and anything else is only logged.
            Enumeration<String> entries = mKeystore.aliases();
            while (entries.hasMoreElements()) {
                String alias = entries.nextElement();
                Log.debug("alias","trying alias : "+alias);

                if (mKeystore.isKeyEntry(alias)) {

                    // A wrong password throws UnrecoverableKeyException here, which ends the whole
                    // build with null.
                    Key key = mKeystore.getKey(alias, keyPassword);
                    Log.debug("alias","is private key : "+alias);

                    Certificate[] chain = mKeystore.getCertificateChain(alias);
                    // A key entry may have no chain; then nothing is collected for it.
                    if(chain!=null)
                        for (Certificate cert : chain) {
                            certChain.add((X509Certificate) cert);
                            Log.debug("alias","certificate chain : "+alias);
                            Log.debug("alias","IssuerDN : " + ((X509Certificate) cert).getIssuerDN().toString());
                            Log.debug("alias","SubjectDN : " + ((X509Certificate) cert).getSubjectDN().toString());
                        }
                    // The chain was added to certChain before sorting, so the later chain-N
                    // aliases keep the keystore's order. The copied key entry gets a null password
                    // and the leaf-first chain.
                    privKeyStory.setKeyEntry(alias, key, null, sortCertificates(chain));
                }else if(mKeystore.isCertificateEntry(alias)){
                    certChain.add((X509Certificate) mKeystore.getCertificate(alias));
                    Log.debug("alias","is certificate entry : "+alias);
                    Log.debug("alias","IssuerDN : " + certChain.get(certChain.size()-1).getIssuerDN().toString());
                    Log.debug("alias","SubjectDN : " + certChain.get(certChain.size()-1).getSubjectDN().toString());

                }else{
                    mKeystore.getEntry(alias,null);
                    Log.debug("alias","is an unknown entry : "+alias);
                }

            }

            // Every collected certificate, duplicates included, becomes a trusted entry named
            // chain-0, chain-1 and so on, in collection order. An index whose name already exists
            // as an alias, such as a copied key entry called chain-0, is skipped rather than
            // overwritten.
            for (int i = 0; i < certChain.size(); i++) {
                String certAlias = "chain-" + i;
                if (!privKeyStory.containsAlias(certAlias))
                    privKeyStory.setCertificateEntry(certAlias, certChain.get(i));
            }

            KeyManagerFactory kms = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // Client credentials come from the original keystore, not the copy, and are all read
            // with this single password.
            kms.init(mKeystore, keyPassword);

            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // Trust anchors for checking the server come from the rebuilt store, so they are
            // limited to certificates gathered from the source keystore.
            tmf.init(privKeyStory);

            ctx = SSLContext.getInstance("TLS");
            // A null SecureRandom lets the provider pick its default source of randomness.
            ctx.init(kms.getKeyManagers(), tmf.getTrustManagers(), null);

            SSLSocketFactory sslSocketFactory = ctx.getSocketFactory();

            int port = u.getPort() > 0 ? u.getPort() : 443;
            // The SSL socket factory is next installed on this transport's connection, which is
            // cast to HttpsServiceConnectionSE.
            transport =  new HttpsTransport(u.getHost(), port, u.getPath(), this.timeOut);

            ((HttpsServiceConnectionSE) transport.getServiceConnection()).setSSLSocketFactory(sslSocketFactory);

        } catch (NoSuchAlgorithmException e) {
            // This can come from getKey, either factory's getInstance, or SSLContext.getInstance.
            Log.errorWithException(LOG, "Creating empty certStore or getting privateKey or entry or creating KeyManagerFactory or TrustManagerFactory", e);
            return null;

        } catch (KeyStoreException e) {
            Log.errorWithException(LOG, "Keystore creation, manipulation or initialization of managers", e);
            return null;

        } catch (CertificateException e) {
            Log.errorWithException(LOG, "Creating empty certStore", e);
            return null;

        } catch (URISyntaxException e) {
            // Every failure returns null, so callers must handle a null transport.
            Log.errorWithException(LOG, "Parsing service url", e);
            return null;

        } catch (IOException e) {
            Log.errorWithException(LOG, "Creating empty certStore or creating transport", e);
            return null;

        } catch (UnrecoverableKeyException e) {
            Log.errorWithException(LOG, "Retrieving private key", e);
            return null;

        } catch (UnrecoverableEntryException e) {
            Log.errorWithException(LOG, "Retrieving entry", e);
            return null;

        } catch (KeyManagementException e) {
            Log.errorWithException(LOG, "Initializing SSLContext", e);
            return null;

        }

        // Reached only on the HTTPS path, after the socket factory has been installed.
        return transport;
    }
}
