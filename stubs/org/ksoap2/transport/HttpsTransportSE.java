// Stand-in for the ksoap2 SOAP library (not served by the registries): SOAP over HTTPS. The
// connection that getServiceConnection returns is the one the next call uses, so the caller can
// set its socket factory first.
package org.ksoap2.transport;

import java.io.IOException;

public class HttpsTransportSE extends HttpTransportSE {
    protected final String host;
    protected final int port;
    protected final String file;
    private HttpsServiceConnectionSE connection;

    public HttpsTransportSE(String host, int port, String file, int timeout) {
        super("https://" + host + ":" + port + file, timeout);
        this.host = host;
        this.port = port;
        this.file = file;
    }

    @Override
    public ServiceConnection getServiceConnection() throws IOException {
        if (connection == null) {
            connection = new HttpsServiceConnectionSE(host, port, file, timeout);
        }
        return connection;
    }

    @Override
    public java.util.List call(String soapAction, org.ksoap2.SoapEnvelope envelope, java.util.List headers)
            throws IOException, org.xmlpull.v1.XmlPullParserException {
        try {
            return super.call(soapAction, envelope, headers);
        } finally {
            connection = null;
        }
    }
}
