/*
 * Does SOAP over HTTPS with the same steps as HttpTransport. call first adds the session's
 * WS-Addressing headers through HttpTransport.addSession, then runs the inherited ksoap2 call.
 * Requests are written, and responses are read, as MTOM multipart messages.
 */
package transport;

import app.holder2.SessionHolder;
import com.obrinia.exksoap2.mtom.MtomMessages;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpsTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.xmlpull.v1.XmlPullParserException;

/** SOAP over HTTPS, with the session headers and MTOM messages of HttpTransport. */
public class HttpsTransport extends HttpsTransportSE {
    public HttpsTransport(String host, int port, String file, int timeout) {
        super(host, port, file, timeout);
    }

    public List call(String soapAction, SoapEnvelope envelope, List headers, SessionHolder session)
            throws IOException, XmlPullParserException {
        // The headers must be in the envelope before call serializes it; headers added afterwards
        // would not be sent.
        HttpTransport.addSession(envelope, session);
        return call(soapAction, envelope, headers);
    }

    @Override
    protected void sendData(byte[] request, ServiceConnection connection, SoapEnvelope envelope) throws IOException {
        MtomMessages.writeMultipartRequest(request, connection, envelope);
    }

    @Override
    protected void parseResponse(SoapEnvelope envelope, InputStream stream, List responseHeaders)
            throws IOException, XmlPullParserException {
        // parseAttachments splits off the multipart attachments, and the inherited parser reads
        // the SOAP envelope from the stream it returns.
        parseResponse(envelope, MtomMessages.parseAttachments(envelope, stream, responseHeaders));
    }
}
