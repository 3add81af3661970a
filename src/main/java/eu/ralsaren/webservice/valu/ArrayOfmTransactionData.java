/*
 * Holds a list of mTransactionData objects that ksoap2 can write and read, with one child element
 * per list entry. All children carry the name "mTransactionData" in one namespace, independent of
 * position. loadFromSoap converts each usable child through the envelope and appends it, keeping
 * whatever the list held before.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapPrimitive;

public class ArrayOfmTransactionData extends Vector<mTransactionData> implements KvmSerializable {

	private transient Object __source;

	/**
	 * @see org.ksoap2.serialization.KvmSerializable#getProperty(int)
	 */
    public Object getProperty(int index) {
    	// Vector.get throws ArrayIndexOutOfBoundsException when the index is not in 0 to size()-1.
    	// A null entry returns SoapPrimitive.NullNilElement so it still appears in the output.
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
    	// The index is unused, since each entry is described identically.
    	propertyInfo.name = "mTransactionData";
        propertyInfo.type = mTransactionData.class;
        propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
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
		// If obj is not a SoapObject, this cast throws ClassCastException, with __source already
		// overwritten.
		org.ksoap2.serialization.SoapObject soapObject = (org.ksoap2.serialization.SoapObject) obj;
		int size = soapObject.getPropertyCount();
 
		for (int i = 0; i < size; i++) {
			Object child = soapObject.getProperty(i);
			// Null or non-AttributeContainer children are skipped, so fewer than size entries may
			// be appended.
			if (child != null 
				&& child instanceof org.ksoap2.serialization.AttributeContainer) {
					// The envelope result is cast to mTransactionData and appended, keeping the
					// order of the source children.
					this.add((mTransactionData) env.get( (org.ksoap2.serialization.AttributeContainer) soapObject.getProperty(i),  eu.ralsaren.webservice.valu.mTransactionData.class,false));
			}
		}
	}

	/**
	 * @see org.ksoap2.serialization.KvmSerializable#setProperty(int, java.lang.Object)
	 */
    public void setProperty(int i, Object obj) {
    }
}
