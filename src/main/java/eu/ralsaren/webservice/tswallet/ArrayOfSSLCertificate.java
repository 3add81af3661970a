/*
 * Holds a list of SSLCertificate values and exposes the list to ksoap2 as a SOAP array whose
 * properties are its elements. Each element is described as an SSLCertificate element in one
 * namespace, and null elements serialize as nil. loadFromSoap fills the list from a parsed
 * SoapObject by converting each structured child through the envelope and appending the results in
 * order.
 */
package eu.ralsaren.webservice.tswallet;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class ArrayOfSSLCertificate extends Vector<SSLCertificate> implements KvmSerializable {

    private transient Object source;

    @Override
    public Object getProperty(int index) {
        // A null element yields NullNilElement, which the envelope's writeProperty writes as a nil
        // or null attribute rather than as an element body.
        if (get(index) != null)
            return get(index);
        else
            return SoapPrimitive.NullNilElement;
    }

    @Override
    public int getPropertyCount() {
        return size();
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties,
                                PropertyInfo info) {
        // The index is ignored, since every element is described identically.
        info.type = SSLCertificate.class;
        info.name = "SSLCertificate";
        info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
    }

    @Override
    public void setProperty(int index, Object value) {
    }

    public Object getSourceObject() {
        return source;
    }

    public void loadFromSoap(Object source, ExtendedSoapSerializationEnvelope envelope) {
        if (source == null)
            return;

        this.source = source;

        SoapObject ob = (SoapObject) source;
        for (int i = 0, c = ob.getPropertyCount(); i < c; i++) {
            Object o = ob.getProperty(i);
            if (o == null)
                continue;

            // Null children and non-structured children are skipped. The list is not cleared
            // first, so the converted certificates are appended to whatever it already holds.
            if (o instanceof AttributeContainer) {
                SSLCertificate obj = (SSLCertificate) envelope.get(
                        (AttributeContainer) ob.getProperty(i), SSLCertificate.class, false);
                this.add(obj);
            }
        }
    }
}
