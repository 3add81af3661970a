// Stand-in for the ksoap2 SOAP library (not served by the registries): byte arrays as xsd
// base64Binary text.
package org.ksoap2.serialization;

import java.io.IOException;

import org.kobjects.base64.Base64;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * ksoap2 registers base64 under the SOAP 1.1 encoding namespace whatever the version; this uses
 * envelope.enc.
 */
public class MarshalBase64 implements Marshal {
    @Override
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException {
        return Base64.decode(parser.nextText());
    }

    @Override
    public void writeInstance(XmlSerializer writer, Object instance) throws IOException {
        writer.text(Base64.encode((byte[]) instance));
    }

    @Override
    public void register(SoapSerializationEnvelope envelope) {
        envelope.addMapping(envelope.xsd, "base64Binary", byte[].class, this);
        envelope.addMapping(envelope.enc, "base64", byte[].class, this);
    }
}
