/*
 * Builds the SOAP transport for the service URL: a plain HTTP transport for non-https schemes,
 * otherwise an HTTPS transport whose TLS context is assembled from the keystore and password given
 * at construction. For HTTPS, createTransport copies each private key entry, with its reordered
 * chain, into a fresh in-memory store. It adds every certificate it meets as a trust entry and
 * passes that store to the trust manager factory, while the key manager factory reads the original
 * keystore. Any checked failure is logged and yields null, so callers must handle a null
 * transport.
 */
package eu.ralsaren.webservice.moneta;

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
import javax.net.ssl.TrustManagerFactory;

import org.ksoap2.transport.HttpsServiceConnectionSE;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.Transport;

import transport.HttpTransport;
import transport.HttpsTransport;

public class MonetaService extends PublicSoap12 {
    public static boolean DEBUG = false;
    private static final String LOG = "MonetaService";
    /**
     * Source store, read afresh on every createTransport call; it supplies the client keys and the
     * certificates copied into the trust store.
     */
    private KeyStore mKeystore;
    /**
     * Used both to recover each private key from mKeystore and to initialise the key manager
     * factory, so every key entry must share this one password.
     */
    private String mPassword;

    public MonetaService(KeyStore certStore, String password) {
        this.mKeystore = certStore;
        this.mPassword = password;
    }

    /**
     * Arrange the certificates in chain of trust
     *
     * @return sorted chain
     */
    private Certificate[] sortCertificates(Certificate[] chain) {
        // Reorders the given array in place and returns that same array, so the caller's chain is
        // changed too. Each certificate is moved ahead of its issuer, and passes repeat until one
        // makes no swap. For example, [A issued by B, B issued by C, C self-signed] stays as it
        // is, and [C, B, A] ends as [A, B, C]. Every entry must be an X509Certificate, or the cast
        // throws.
        if (chain == null)
            return null;
        int j;
        X509Certificate temp;
        X509Certificate subject, issuer;
        boolean swapped = true;
        while (swapped == true) {
            swapped = false;
            for (int i = 0; i < chain.length; i++) {
                subject = (X509Certificate) chain[i];
                for (j = i + 1; j < chain.length; j++) {
                    issuer = (X509Certificate) chain[j];
                    // Here chain[j] was issued by chain[i], so chain[j] takes slot i, ahead of its
                    // issuer; the break moves on to the next i, and the outer loop makes another
                    // pass.
                    if (issuer.getIssuerDN().equals(subject.getSubjectDN())) {
                        temp = issuer;
                        chain[j] = subject;
                        chain[i] = temp;
                        swapped = true;
                        break;
                    }
                }
            }
        }
        return chain;
    }

    @Override
    public Transport createTransport() {
        try {
            URI uri = new URI(url);

            if (!uri.getScheme().equalsIgnoreCase("https")) {
                return (new HttpTransport(url, timeOut));
            }
            /*keyStore initialization*/
            KeyStore certStore = null;
            try {
                char[] password = mPassword.toCharArray();
                List<Certificate> aliasCerts = new ArrayList();
                certStore = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with null gives an empty store; without a load call, the setKeyEntry and
                // setCertificateEntry calls below would throw KeyStoreException.
                certStore.load(null);

                for (Enumeration<String> e = mKeystore.aliases(); e.hasMoreElements(); ) {
                    String alias = e.nextElement();
                    Log.debug("alias", "trying alias : " + alias);
                    boolean isPrivKey = mKeystore.isKeyEntry(alias);
                    if (isPrivKey) {
                        // alias refers to a private key
                        Key privateKey = mKeystore.getKey(alias, password);
                        Log.debug("alias", "is private key : " + alias);
                        Certificate[] certificateChain = mKeystore.getCertificateChain(alias);
                        if (certificateChain != null) {
                            for (Certificate certificate : certificateChain) {
                                aliasCerts.add(certificate);
                                Log.debug("alias", "certificate chain : " + alias);
                                Log.debug("alias", "IssuerDN : " + ((X509Certificate) certificate).getIssuerDN().toString());
                                Log.debug("alias", "SubjectDN : " + ((X509Certificate) certificate).getSubjectDN().toString());
                            }
                        }
                        // The key is stored under the same alias with no password, and
                        // sortCertificates reorders certificateChain in place before it is stored.
                        certStore.setKeyEntry(alias, privateKey, null, sortCertificates(certificateChain));
                    } else if (mKeystore.isCertificateEntry(alias)) {
                        // alias refers to a certificate
                        aliasCerts.add(mKeystore.getCertificate(alias));
                        Log.debug("alias", "is certificate entry : " + alias);
                        Log.debug("alias", "IssuerDN : " + ((X509Certificate) aliasCerts.get(aliasCerts.size() - 1)).getIssuerDN().toString());
                        Log.debug("alias", "SubjectDN : " + ((X509Certificate) aliasCerts.get(aliasCerts.size() - 1)).getSubjectDN().toString());
                    } else {
                        // alias refers to something else
                        mKeystore.getEntry(alias, null);
                        Log.debug("alias", "is an unknown entry : " + alias);
                    }
                }

                for (int i = 0; i < aliasCerts.size(); i++) {
                    // Certificates are numbered in collection order, for example chain-0 to
                    // chain-2 for a three-certificate key chain. A name already taken by a copied
                    // key entry is skipped, and a certificate reached through two aliases is added
                    // twice under different names.
                    if (!certStore.containsAlias("chain-" + i))
                        certStore.setCertificateEntry("chain-" + i, aliasCerts.get(i));
                }

                /*Initialize SSLContext*/
                KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
                // Client keys come from the original mKeystore, not from certStore; certStore is
                // used only for trust decisions.
                keyManagerFactory.init(mKeystore, password);
                TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                trustManagerFactory.init(certStore);

                SSLContext ctx = SSLContext.getInstance("TLS");
                ctx.init(keyManagerFactory.getKeyManagers(), trustManagerFactory.getTrustManagers(), null);
                int port = uri.getPort() > 0 ? uri.getPort() : 443;
                // Only host, port and path go to the transport, so a query string in the URL is
                // dropped here.
                HttpsTransportSE httpsTransportSE = new HttpsTransport(uri.getHost(), port, uri.getPath(), timeOut);
                ((HttpsServiceConnectionSE) httpsTransportSE.getServiceConnection()).setSSLSocketFactory(ctx.getSocketFactory());
                return (httpsTransportSE);
            } catch (NoSuchAlgorithmException nsa) {
                Log.errorWithException(LOG, "Creating empty certStore or getting privateKey or entry or creating " +
                        "KeyManagerFactory or TrustManagerFactory", nsa);
            } catch (KeyStoreException e) {
                Log.errorWithException(LOG, "Keystore creation, manipulation or initialization of " +
                        "managers", e);
            } catch (IOException e) {
                Log.errorWithException(LOG, "Creating empty certStore or creating transport", e);
            } catch (UnrecoverableKeyException e) {
                Log.errorWithException(LOG, "Retrieving private key", e);
            } catch (UnrecoverableEntryException e) {
                Log.errorWithException(LOG, "Retrieving entry", e);
            } catch (KeyManagementException e) {
                Log.errorWithException(LOG, "Initializing SSLContext", e);
            } catch (CertificateException e) {
                Log.errorWithException(LOG, "Creating empty certStore", e);
            }
        } catch (URISyntaxException uriSyntaxException) {
            Log.errorWithException(LOG, "Parsing service url", uriSyntaxException);
        }
        // Reached after any logged exception, whether from URL parsing or from TLS setup.
        return null;
    }

    public void setListener(IServiceEvents callback) {
        // Sets the callback field inherited from PublicSoap12; it can be changed after
        // construction.
        this.callback = callback;
    }

    public MonetaService(KeyStore certStore, String password, IServiceEvents callback) {
        // Unlike the two-argument constructor, this one hands the callback to the superclass
        // constructor.
        super(callback);
        this.mKeystore = certStore;
        this.mPassword = password;
    }
}
