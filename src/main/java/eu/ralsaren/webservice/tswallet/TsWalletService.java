/*
 * Builds the ksoap2 transport for the SOAP endpoint. A plain http url gets an HttpTransport. An
 * https url gets a TLS socket factory whose client keys come from the supplied keystore and whose
 * trust anchors are rebuilt from every certificate found in that keystore. The transport is
 * rebuilt from the inherited url and timeOut on each createTransport call. That call returns null
 * on any failure instead of throwing.
 */
package eu.ralsaren.webservice.tswallet;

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
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.ksoap2.transport.HttpsServiceConnectionSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.Transport;

import transport.HttpTransport;
import transport.HttpsTransport;

public class TsWalletService extends SOAPEndPoint
{
    /**
     * Source of both the client key entries and the certificates that become trust anchors; it is
     * only read, never modified.
     */
    private KeyStore mKeystore = null;
    /**
     * Used for two things: reading each private key, and unlocking mKeystore for the key manager
     * factory.
     */
    private String mPassword = null;

    public static boolean DEBUG;
    /**
     * Log tag for the error messages in createTransport.
     */
    private static final String LOG = "TsWalletService";

    /**
     * Sets the inherited callback field directly, so a listener can be attached after using the
     * constructor that takes none.
     */
    public void setListener(IServiceEvents listener){
        callback = listener;
    }

    /**
     * Leaves the listener unset through the implicit no-argument super constructor; setListener
     * can supply it later.
     */
    public TsWalletService(KeyStore keyStore, String password)
    {
        this.mKeystore = keyStore;
        mPassword = password;

    }

    public TsWalletService(KeyStore keyStore, String password, IServiceEvents listener){
        super(listener);
        this.mKeystore = keyStore;
        mPassword = password;
    }

    /**
     * Reorders the array in place so that each certificate comes before its issuer. For
     * example, [root, intermediate, leaf] becomes [leaf, intermediate, root]. Every element must
     * be an X509Certificate, or the cast throws ClassCastException.
     */
    private Certificate[] sortCertificates(Certificate[] certChain){
        if(certChain == null)
            return null;
        boolean sorted = true;
        // Each pass does at most one swap per position i and then moves on, so passes repeat until
        // one makes no swap. A self-signed root is never matched against itself, because j starts
        // at i + 1. An empty array finishes after one pass with no swaps.
        while(sorted){
            sorted = false;
            for(int i = 0; i < certChain.length; i++){
                final X509Certificate thisCert = (X509Certificate)certChain[i];
                for(int j = i + 1; j < certChain.length; j++){
                    final X509Certificate thatCert = (X509Certificate)certChain[j];
                    // Check X500Principal equality
                    if(thatCert.getIssuerDN().equals(thisCert.getSubjectDN())){
                        // Swap element i and j
                        certChain[i] = thatCert;
                        certChain[j] = thisCert;
                        // Set sorted
                        sorted = true;
                        break;
                    }
                }
            }
        }
        return certChain;
    }

    /**
     * Returns null on every caught failure, so callers must check for null before using the
     * transport.
     */
    @Override
    public Transport createTransport()
    {
        try
        {
            URI uri = null;


            uri = new URI(url);

            // The scheme is compared case-insensitively, so HTTPS also takes the TLS branch.
            if (!uri.getScheme().equalsIgnoreCase("https"))
            {
                String baseURL = url;
                return new HttpTransport (baseURL, timeOut);
            }
            else
            {
                try
                {
                    char[] password = this.mPassword.toCharArray();
                    List<X509Certificate> certs = new ArrayList<X509Certificate>();
                    // A fresh, empty store of the platform default type. load(null) initialises
                    // it; without that call, setKeyEntry and setCertificateEntry throw
                    // KeyStoreException.
                    KeyStore certStore = KeyStore.getInstance(KeyStore.getDefaultType());
                    certStore.load(null);

                    // Copies each key entry into certStore with its chain ordered leaf first.
                    // Every chain certificate and every trusted-certificate entry is also
                    // collected into certs for the trust store.
                    Enumeration<String> keystoreAliases = mKeystore.aliases();
                    while(keystoreAliases.hasMoreElements())
                    {
                        String alias = keystoreAliases.nextElement();
                        Log.debug("alias", "trying alias : " + alias);

                        if(mKeystore.isKeyEntry(alias))
                        {
                            // Reads the key with mPassword, the same password the key manager
                            // below is given.
                            Key privKey = mKeystore.getKey(alias, password);
                            Log.debug("alias", "is private key : " + alias);

                            Certificate[] certChain = mKeystore.getCertificateChain(alias);

                            if(certChain != null) {
                                for (Certificate cert : certChain) {
                                    certs.add((X509Certificate)cert);
                                    Log.debug("alias", "certificate chain : " + alias);
                                    Log.debug("alias", "IssuerDN : " + ((X509Certificate) cert).getIssuerDN().toString());
                                    Log.debug("alias", "SubjectDN : " + ((X509Certificate) cert).getSubjectDN().toString());
                                }
                            }
                            // setKeyEntry expects the chain to start with the key's own
                            // certificate, which sortCertificates provides. The copy is stored
                            // with a null password.
                            certStore.setKeyEntry(alias, privKey, null, sortCertificates(certChain));
                        }
                        else if (mKeystore.isCertificateEntry(alias))
                        {
                            certs.add((X509Certificate)mKeystore.getCertificate(alias));
                            Log.debug("alias", "is certificate entry : " + alias);
                            Log.debug("alias", "IssuerDN : " + certs.get(certs.size()-1).getIssuerDN().toString());
                            Log.debug("alias", "SubjectDN : " + certs.get(certs.size()-1).getSubjectDN().toString());
                        }
                        else
                        {
                            // The returned entry is discarded. The call can still throw
                            // UnrecoverableEntryException, which the catch below handles.
                            mKeystore.getEntry(alias, null);
                            Log.debug("alias", "is an unknown entry : " + alias);
                        }
                    }

                    // Each collected certificate not already in certStore is added as a trusted
                    // entry named certN. Take certs [A, B, C] where A is the leaf of a copied key
                    // entry. A is skipped, B goes in as cert1 and C as cert2. If cert1 were taken,
                    // B would become cert2 and index would move on to 3. A duplicate certificate
                    // is found by getCertificateAlias and not added twice.
                    int index = 0;
                    for (X509Certificate cert : certs)
                    {
                        if (certStore.getCertificateAlias(cert) == null)
                        {
                            String certAlias = "cert" + index;
                            while (certStore.containsAlias(certAlias))
                            {
                                certAlias = "cert" + (++index);
                            }
                            certStore.setCertificateEntry(certAlias, cert);
                        }
                        index++;
                    }

                    KeyManagerFactory managerFactory = KeyManagerFactory.getInstance
                            (KeyManagerFactory.getDefaultAlgorithm());
                    // Client authentication uses the original keystore, not certStore, with the
                    // same password used to read the keys above.
                    managerFactory.init(mKeystore, password);
                    TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // Trust anchors come only from certStore, so the server's chain is checked
                    // against certificates taken from mKeystore rather than against the platform's
                    // default trust store.
                    trustManagerFactory.init(certStore);
                    SSLContext sslContext = SSLContext.getInstance("TLS");

                    // A null SecureRandom makes the context use its default source of randomness.
                    sslContext.init(managerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);

                    // getPort() returns -1 when the url has no explicit port, so the standard
                    // https port is used.
                    int port = (uri.getPort() > 0)?uri.getPort():443;
                    // Only host, port and path are passed on; any query string or fragment in the
                    // url is dropped.
                    HttpsTransportSE hst = new HttpsTransport(uri.getHost(), port, uri.getPath(), timeOut);

                    ((HttpsServiceConnectionSE) hst.getServiceConnection()).setSSLSocketFactory(sslContext.getSocketFactory());



                    return hst;
                }
                catch (NoSuchAlgorithmException e)
                {
                    Log.errorWithException(LOG, "Creating empty certStore or getting privateKey or entry or creating " +
                            "KeyManagerFactory or TrustManagerFactory", e);
                    return null;
                }
                catch (KeyStoreException e)
                {
                    Log.errorWithException(LOG, "Keystore creation, manipulation or initialization of managers", e);
                    return null;
                }
                catch (IOException e)
                {
                    Log.errorWithException(LOG, "Creating empty certStore or creating transport", e);
                    return null;
                }
                catch (UnrecoverableKeyException e)
                {
                    Log.errorWithException(LOG, "Retrieving private key", e);
                    return null;
                }
                catch (UnrecoverableEntryException e)
                {
                    Log.errorWithException(LOG, "Retrieving entry", e);
                    return null;
                }
                catch (KeyManagementException e)
                {
                    Log.errorWithException(LOG, "Initializing SSLContext", e);
                    return null;
                }
                catch (CertificateException e)
                {
                    Log.errorWithException(LOG, "Creating empty certStore", e);
                    return null;
                }
            }
        }
        catch (URISyntaxException e)
        {
            // A malformed url is logged and also yields null.
            Log.errorWithException(LOG, "Parsing service url", e);
            return null;
        }
    }
}
