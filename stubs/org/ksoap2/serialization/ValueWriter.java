// Stand-in for the ksoap2 SOAP library (not served by the registries): a value that writes
// itself into the XML as an element's inner content.
package org.ksoap2.serialization;

import java.io.IOException;

import org.xmlpull.v1.XmlSerializer;

public interface ValueWriter {
    void write(XmlSerializer writer) throws IOException;
}
