/*
 * Holds a list of Item objects that ksoap2 can write and read, with each list entry mapped to one
 * child element. Every child is named "Item" in the same namespace, whatever its index.
 * loadFromSoap appends the converted children to the list, so it adds to any entries that are
 * already there.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapPrimitive;

public class ArrayOfItem extends Vector<Item> implements KvmSerializable {

	private transient Object __source;

	/**
	 * @see org.ksoap2.serialization.KvmSerializable#getProperty(int)
	 */
    public Object getProperty(int index) {
    	// Vector.get throws ArrayIndexOutOfBoundsException for an index outside 0 to size()-1. A
    	// null entry is written as SoapPrimitive.NullNilElement rather than being omitted.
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
    	// The index is ignored because every entry shares one name and type.
    	propertyInfo.name = "Item";
        propertyInfo.type = Item.class;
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
		// Throws ClassCastException if obj is not a SoapObject, by which point __source has
		// already been replaced.
		org.ksoap2.serialization.SoapObject soapObject = (org.ksoap2.serialization.SoapObject) obj;
		int size = soapObject.getPropertyCount();
 
		for (int i = 0; i < size; i++) {
			Object child = soapObject.getProperty(i);
			// Null children and children that are not AttributeContainer are skipped, so the list
			// may grow by fewer entries than size.
			if (child != null 
				&& child instanceof org.ksoap2.serialization.AttributeContainer) {
					// The envelope turns each child into an Item, and entries are appended in
					// source order.
					this.add((Item) env.get( (org.ksoap2.serialization.AttributeContainer) soapObject.getProperty(i),  eu.ralsaren.webservice.valu.Item.class,false));
			}
		}
	}

	/**
	 * @see org.ksoap2.serialization.KvmSerializable#setProperty(int, java.lang.Object)
	 */
    public void setProperty(int i, Object obj) {
    }
}
