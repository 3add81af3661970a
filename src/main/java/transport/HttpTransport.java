package transport;

import app.holder2.SessionHolder;
import com.obrinia.exksoap2.mtom.MtomMessages;
import fiscal.rs.RsPrinterAdapter;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.transport.HttpTransportSE;
import org.ksoap2.transport.ServiceConnection;
import org.xmlpull.v1.XmlPullParserException;

/**
 * SOAP over HTTP for the web services: a call carries the WS-Addressing headers of its session,
 * and an MTOM envelope is sent and read as a multipart message.
 */
public class HttpTransport extends HttpTransportSE {
    public HttpTransport(String url, int timeout) {
        super(url, timeout);
    }

    public List call(String soapAction, SoapEnvelope envelope, List headers, SessionHolder session)
            throws IOException, XmlPullParserException {
        addSession(envelope, session);
        return call(soapAction, envelope, headers);
    }

    /** Adds the session's addressing headers to the envelope's headerOut. */
    static void addSession(SoapEnvelope envelope, SessionHolder session) {
        RsPrinterAdapter adapter = new RsPrinterAdapter(0, false);
        adapter.delegate = session;
        adapter.addWsAddressingHeaders(envelope);
    }

    @Override
    protected void sendData(byte[] request, ServiceConnection connection, SoapEnvelope envelope) throws IOException {
        MtomMessages.writeMultipartRequest(request, connection, envelope);
    }

    @Override
    protected void parseResponse(SoapEnvelope envelope, InputStream stream, List responseHeaders)
            throws IOException, XmlPullParserException {
        parseResponse(envelope, MtomMessages.parseAttachments(envelope, stream, responseHeaders));
    }
}
