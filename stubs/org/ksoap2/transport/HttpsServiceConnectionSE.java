// Stand-in for the ksoap2 SOAP library (not served by the registries): a ServiceConnection over
// javax.net.ssl.HttpsURLConnection, whose socket factory the caller may set (client certificate,
// own trust store).
package org.ksoap2.transport;

import java.io.IOException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

public class HttpsServiceConnectionSE extends ServiceConnectionSE {
    public HttpsServiceConnectionSE(String host, int port, String file, int timeout) throws IOException {
        super("https://" + host + ":" + port + file, timeout);
    }

    public void setSSLSocketFactory(SSLSocketFactory factory) {
        ((HttpsURLConnection) connection).setSSLSocketFactory(factory);
    }
}
