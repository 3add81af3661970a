/*
 * Lets ksoap2 read and write java.util.UUID values for elements of the xsd-namespace type guid,
 * converting between element text and UUID.
 */
package eu.ralsaren.webservice.tswallet;

import java.io.IOException;
import java.util.UUID;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalGuid implements Marshal {
        public Object readInstance(XmlPullParser parser, String namespace, String name,
                                                           PropertyInfo expected)
                        throws IOException, XmlPullParserException {

                // Reads the element text. Text not in UUID form makes UUID.fromString throw
                // IllegalArgumentException.
                return UUID.fromString(parser.nextText());
        }

        public void register(SoapSerializationEnvelope cm) {
                cm.addMapping(cm.xsd, "guid", UUID.class, this);

        }

        public void writeInstance(XmlSerializer writer, Object obj)
                        throws IOException {
                // Writes the hyphenated text from UUID.toString, which readInstance parses back.
                writer.text(obj.toString());
        }
}
