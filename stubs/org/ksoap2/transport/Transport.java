// Stand-in for the ksoap2 SOAP library (not served by the registries): sends a SOAP envelope to
// an address and parses the answer into the same envelope.
package org.ksoap2.transport;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.ksoap2.SoapEnvelope;
import org.kxml2.io.KXmlParser;
import org.kxml2.io.KXmlSerializer;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public abstract class Transport {
    protected String url;
    protected int timeout = 20000;
    /** When set, the request and response texts are kept in requestDump and responseDump. */
    public boolean debug;
    public String requestDump;
    public String responseDump;

    public Transport(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /** Sends the envelope's body, fills its bodyIn and returns the response headers. */
    public abstract List call(String soapAction, SoapEnvelope envelope, List headers)
            throws IOException, XmlPullParserException;

    public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
        call(soapAction, envelope, null);
    }

    public abstract ServiceConnection getServiceConnection() throws IOException;

    protected byte[] createRequestData(SoapEnvelope envelope, String encoding) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        XmlSerializer writer = new KXmlSerializer();
        writer.setOutput(bytes, encoding);
        writer.startDocument(encoding, null);
        envelope.write(writer);
        writer.endDocument();
        writer.flush();
        return bytes.toByteArray();
    }

    protected void parseResponse(SoapEnvelope envelope, InputStream stream) throws IOException, XmlPullParserException {
        XmlPullParser parser = new KXmlParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(stream, null);
        envelope.parse(parser);
    }
}
