// Stand-in for the ksoap2 SOAP library (not served by the registries): the SOAP envelope, written
// and parsed with kxml2. Headers are kept as kdom elements; the body is handled by subclasses.
package org.ksoap2;

import java.io.IOException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Differs from ksoap2 in the body: parseBody keeps only the first body element, where ksoap2 keeps
 * the whole body as one kdom Node, and writeBody writes bodyOut only when it is an Element and
 * never writes the encodingStyle attribute, which ksoap2 adds when it is set.
 */
public class SoapEnvelope {
    public static final int VER10 = 100;
    public static final int VER11 = 110;
    public static final int VER12 = 120;
    public static final String ENV2003 = "http://www.w3.org/2003/05/soap-envelope";
    public static final String ENC2003 = "http://www.w3.org/2003/05/soap-encoding";
    public static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String ENC = "http://schemas.xmlsoap.org/soap/encoding/";
    public static final String XSD = "http://www.w3.org/2001/XMLSchema";
    public static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";
    public static final String XSD1999 = "http://www.w3.org/1999/XMLSchema";
    public static final String XSI1999 = "http://www.w3.org/1999/XMLSchema-instance";

    public Object bodyIn;
    public Object bodyOut;
    public Element[] headerIn;
    public Element[] headerOut;
    public String encodingStyle;
    public int version;
    public String env;
    public String enc;
    public String xsi;
    public String xsd;

    public SoapEnvelope(int version) {
        this.version = version;
        if (version == VER10) {
            xsi = XSI1999;
            xsd = XSD1999;
        } else {
            xsi = XSI;
            xsd = XSD;
        }
        if (version < VER12) {
            enc = ENC;
            env = ENV;
        } else {
            enc = ENC2003;
            env = ENV2003;
        }
    }

    public void setOutputSoapObject(Object soapObject) {
        bodyOut = soapObject;
    }

    public void parse(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, env, "Envelope");
        encodingStyle = parser.getAttributeValue(env, "encodingStyle");
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getNamespace().equals(env)
                && parser.getName().equals("Header")) {
            parseHeader(parser);
        }
        parser.require(XmlPullParser.START_TAG, env, "Body");
        encodingStyle = parser.getAttributeValue(env, "encodingStyle");
        parseBody(parser);
        parser.require(XmlPullParser.END_TAG, env, "Body");
        parser.nextTag();
        parser.require(XmlPullParser.END_TAG, env, "Envelope");
    }

    public void parseHeader(XmlPullParser parser) throws IOException, XmlPullParserException {
        Element header = readElement(parser);
        int count = 0;
        for (int i = 0; i < header.getChildCount(); i++) {
            if (header.getType(i) == Node.ELEMENT) {
                count++;
            }
        }
        headerIn = new Element[count];
        count = 0;
        for (int i = 0; i < header.getChildCount(); i++) {
            if (header.getType(i) == Node.ELEMENT) {
                headerIn[count++] = header.getElement(i);
            }
        }
    }

    /** Keeps the first element of the body as a kdom element; parser ends on the Body end tag. */
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getNamespace().equals(env)
                && parser.getName().equals("Fault")) {
            // A SOAP 1.2 fault is read into SoapFault here; ksoap2 uses its SoapFault12 class for
            // that version.
            SoapFault fault = new SoapFault(version);
            fault.parse(parser);
            bodyIn = fault;
            parser.nextTag();
        } else {
            while (parser.getEventType() == XmlPullParser.START_TAG) {
                Element element = readElement(parser);
                if (bodyIn == null) {
                    bodyIn = element;
                }
            }
        }
    }

    /** Reads the element the parser stands on into kdom and leaves the parser on the next tag. */
    static Element readElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        Element element = new Element();
        element.setNamespace(parser.getNamespace());
        element.setName(parser.getName());
        element.parse(parser);
        int type = parser.getEventType();
        if (type != XmlPullParser.START_TAG && type != XmlPullParser.END_TAG) {
            parser.nextTag();
        }
        return element;
    }

    public void write(XmlSerializer writer) throws IOException {
        writer.setPrefix("i", xsi);
        writer.setPrefix("d", xsd);
        writer.setPrefix("c", enc);
        writer.setPrefix("v", env);
        writer.startTag(env, "Envelope");
        writer.startTag(env, "Header");
        writeHeader(writer);
        writer.endTag(env, "Header");
        writer.startTag(env, "Body");
        writeBody(writer);
        writer.endTag(env, "Body");
        writer.endTag(env, "Envelope");
    }

    public void writeHeader(XmlSerializer writer) throws IOException {
        if (headerOut != null) {
            for (Element element : headerOut) {
                element.write(writer);
            }
        }
    }

    public void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut instanceof Element) {
            ((Element) bodyOut).write(writer);
        }
    }
}
