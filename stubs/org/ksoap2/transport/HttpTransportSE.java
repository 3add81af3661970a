// Stand-in for the ksoap2 SOAP library (not served by the registries): SOAP over HTTP POST with
// java.net. SOAP 1.1 sends the action as the SOAPAction header, SOAP 1.2 in the content type.
// An HTTP error status with an XML body (a SOAP fault) is parsed like any answer.
package org.ksoap2.transport;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.ksoap2.HeaderProperty;
import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Sends each SOAP call as a POST through a fresh connection and parses the answer into the
 * envelope; unlike ksoap2-android, which asks for gzip answers and unpacks a gzip-encoded
 * response, this stub sends no Accept-Encoding header and reads the body as it comes.
 */
public class HttpTransportSE extends Transport {
    public HttpTransportSE(String url) {
        this(url, 20000);
    }

    public HttpTransportSE(String url, int timeout) {
        super(url, timeout);
    }

    @Override
    public List call(String soapAction, SoapEnvelope envelope, List headers) throws IOException, XmlPullParserException {
        if (soapAction == null) {
            soapAction = "\"\"";
        }
        byte[] request = createRequestData(envelope, "UTF-8");
        requestDump = debug ? new String(request, StandardCharsets.UTF_8) : null;
        responseDump = null;
        ServiceConnection connection = getServiceConnection();
        // The agent here is the fixed value ksoap2, where ksoap2-android sends its own longer
        // agent string.
        connection.setRequestProperty("User-Agent", "ksoap2");
        if (envelope.version == SoapEnvelope.VER12) {
            connection.setRequestProperty("Content-Type", "application/soap+xml;charset=utf-8;action=\"" + soapAction + "\"");
        } else {
            connection.setRequestProperty("SOAPAction", soapAction);
            connection.setRequestProperty("Content-Type", "text/xml;charset=utf-8");
        }
        if (headers != null) {
            for (Object header : headers) {
                HeaderProperty property = (HeaderProperty) header;
                connection.setRequestProperty(property.getKey(), property.getValue());
            }
        }
        connection.setRequestMethod("POST");
        sendData(request, connection, envelope);

        int status = connection.getResponseCode();
        List responseHeaders = connection.getResponseProperties();
        InputStream stream = status >= 400 ? connection.getErrorStream() : connection.openInputStream();
        String contentType = null;
        for (Object header : responseHeaders) {
            HeaderProperty property = (HeaderProperty) header;
            if ("Content-Type".equalsIgnoreCase(property.getKey())) {
                contentType = property.getValue();
            }
        }
        if (stream == null || (status >= 400 && (contentType == null || !contentType.contains("xml")))) {
            connection.disconnect();
            throw new IOException("HTTP request failed, HTTP status: " + status);
        }
        try {
            if (debug) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                stream.transferTo(bytes);
                responseDump = bytes.toString("UTF-8");
                stream = new ByteArrayInputStream(bytes.toByteArray());
            }
            parseResponse(envelope, stream, responseHeaders);
        } finally {
            stream.close();
            connection.disconnect();
        }
        return responseHeaders;
    }

    /** Writes the request body; a subclass may send it otherwise (e.g. as a multipart message). */
    protected void sendData(byte[] request, ServiceConnection connection, SoapEnvelope envelope) throws IOException {
        connection.setRequestProperty("Content-Length", String.valueOf(request.length));
        connection.setFixedLengthStreamingMode(request.length);
        OutputStream stream = connection.openOutputStream();
        stream.write(request);
        stream.close();
    }

    /** Parses the answer; a subclass may first take it apart (e.g. a multipart message). */
    protected void parseResponse(SoapEnvelope envelope, InputStream stream, List responseHeaders)
            throws IOException, XmlPullParserException {
        parseResponse(envelope, stream);
    }

    @Override
    public ServiceConnection getServiceConnection() throws IOException {
        return new ServiceConnectionSE(url, timeout);
    }
}
