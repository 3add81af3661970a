/*
 * Holds a list of SSLCertificate objects that ksoap2 can serialize, with one list entry per child
 * element. Every child gets the name "SSLCertificate" and a namespace different from the other
 * list types here. Loading appends to the current contents rather than replacing them, so calling
 * loadFromSoap twice doubles the entries.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapPrimitive;

public class ArrayOfSSLCertificate extends Vector<SSLCertificate> implements KvmSerializable {

	private transient Object __source;

	/**
	 * @see org.ksoap2.serialization.KvmSerializable#getProperty(int)
	 */
    public Object getProperty(int index) {
    	// An index outside the list throws ArrayIndexOutOfBoundsException from Vector.get. A null
    	// entry becomes SoapPrimitive.NullNilElement, so it is still written as an element.
    	if (this.get(index) != null) 
    		return this.get(index);
    	return SoapPrimitive.NullNilElement;
    }

	/**
	 * @see org.ksoap2.serialization.KvmSerializable#getPropertyCount()
	 */
    public int getPropertyCount() {
        return this.size();
    }

	/**
	 * @see org.ksoap2.serialization.KvmSerializable#getPropertyInfo(int, java.util.Hashtable,
	 *      org.ksoap2.serialization.PropertyInfo)
	 */
    public void getPropertyInfo(int index,Hashtable hashtable, PropertyInfo propertyInfo) {
    	// All entries share this description, so the index plays no part.
    	propertyInfo.name = "SSLCertificate";
        propertyInfo.type = SSLCertificate.class;
        propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
    }

	/**
	 * Get Original XML source object.
	 * @return source object
	 */
	public Object getSourceObject() {
		return __source;
	}

    public void loadFromSoap(Object obj, ExtendedSoapSerializationEnvelope env) {

		if (obj == null) {
			return;
		}

		__source = obj;
		// A non-SoapObject argument throws ClassCastException after __source is set.
		org.ksoap2.serialization.SoapObject soapObject = (org.ksoap2.serialization.SoapObject) obj;
		int size = soapObject.getPropertyCount();
 
		for (int i = 0; i < size; i++) {
			Object child = soapObject.getProperty(i);
			// Children that are null or not AttributeContainer are left out, so the number added
			// can be below size.
			if (child != null 
				&& child instanceof org.ksoap2.serialization.AttributeContainer) {
					// Each child is converted through the envelope to SSLCertificate and appended
					// in its source order.
					this.add((SSLCertificate) env.get( (org.ksoap2.serialization.AttributeContainer) soapObject.getProperty(i),  eu.ralsaren.webservice.valu.SSLCertificate.class,false));
			}
		}
	}

	/**
	 * @see org.ksoap2.serialization.KvmSerializable#setProperty(int, java.lang.Object)
	 */
    public void setProperty(int i, Object obj) {
    }
}
