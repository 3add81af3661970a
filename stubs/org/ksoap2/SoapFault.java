// Stand-in for the ksoap2 SOAP library (not served by the registries): a SOAP fault read from a
// response body (SOAP 1.1 faultcode/faultstring/detail or SOAP 1.2 Code/Reason/Detail).
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Reads SOAP 1.1 and 1.2 fault children and ignores others, where ksoap2's SoapFault takes only
 * the 1.1 ones and throws on any other tag; toString here leaves out the detail that ksoap2
 * appends.
 */
public class SoapFault extends IOException {
    public String faultcode;
    public String faultstring;
    public String faultactor;
    public Element detail;
    public int version;

    public SoapFault(int version) {
        this.version = version;
    }

    /** Reads the Fault element; the parser ends on its end tag. */
    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "Fault");
        parser.nextTag();
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            String name = parser.getName();
            if (name.equals("detail") || name.equals("Detail")) {
                detail = SoapEnvelope.readElement(parser);
                continue;
            } else if (name.equals("Code") || name.equals("Reason")) {
                while (parser.nextTag() == XmlPullParser.START_TAG) {
                    String inner = parser.getName();
                    String text = parser.nextText();
                    if (inner.equals("Value") && faultcode == null) {
                        faultcode = text;
                    } else if (inner.equals("Text")) {
                        faultstring = text;
                    }
                }
            } else {
                String text = parser.nextText();
                if (name.equals("faultcode")) {
                    faultcode = text;
                } else if (name.equals("faultstring")) {
                    faultstring = text;
                } else if (name.equals("faultactor") || name.equals("Role")) {
                    faultactor = text;
                }
            }
            parser.require(XmlPullParser.END_TAG, null, name);
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, "Fault");
    }

    @Override
    public String getMessage() {
        return faultstring;
    }

    @Override
    public String toString() {
        return "SoapFault - faultcode: '" + faultcode + "' faultstring: '" + faultstring + "' faultactor: '" + faultactor + "'";
    }
}
