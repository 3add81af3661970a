/*
 * Converts a three-field SOAP message, an amount, a currency number and a transaction reference,
 * to and from ksoap2 objects. For writing, getPropertyCount, getPropertyInfo and getProperty
 * describe the fields by one shared index, 0 to 2, so a field added or moved must change in all
 * three. For reading, loadFromSoap walks the child properties of an incoming SoapObject and hands
 * each one to loadProperty, which matches it by element name and converts its value. Null fields
 * are marked to be left out on output, and unknown element names are ignored on input.
 */
package eu.ralsaren.webservice.tswallet;

import util.SoapPropertyHelper;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class StornoPaymentRequest extends AttributeContainer implements KvmSerializable {
    
	/**
	 * Set by loadFromSoap to the object it was given. Being transient, it is not kept by Java
	 * serialization.
	 */
	private transient Object __source;
	
    /**
     * Written as its toString text, for example 12.50 goes out as "12.50", which is why
     * getPropertyInfo declares index 0 a string.
     */
    public BigDecimal dAmount;
    public Integer iCurrency;
    public String sTransactionReference;
    
	public Object getOriginalXmlSource() {
		return __source;
	}

    public StornoPaymentRequest () {
    }

    public Object getProperty(int index) {
        if (index == 0) {
        	if (dAmount != null) {
        		return dAmount.toString();
        	} else {
        		// A null field returns SoapPrimitive.NullSkip so the element is omitted rather
        		// than written empty.
        		return SoapPrimitive.NullSkip;
        	}
        }
        if (index == 1) {
        	if (iCurrency != null) {
        		return iCurrency;
        	} else {
        		return SoapPrimitive.NullSkip;
        	}
        }
        if (index == 2) {
        	if (sTransactionReference != null) 
        		return sTransactionReference;
        	else
        		return SoapPrimitive.NullSkip;
        }
        // Any index other than 0, 1 or 2 yields null.
        return null;
    }

    public int getPropertyCount()
    {
        return 3;
    }

    /**
     * Fills the caller's PropertyInfo in place. The properties table is not used, and an index
     * outside 0 to 2 leaves info unchanged.
     */
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if (index == 0) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dAmount";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 1) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iCurrency";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 2) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sTransactionReference";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

    /**
     * A null argument returns with nothing changed. An argument that is not an AttributeContainer
     * throws ClassCastException before the source is stored.
     */
    public void loadFromSoap(Object obj, ExtendedSoapSerializationEnvelope env) {
        if (obj  == null)
            return;
        AttributeContainer soapObject = (AttributeContainer)obj;
        __source = soapObject;
        // Any other AttributeContainer is recorded as the source, but no fields are loaded.
        if (soapObject instanceof SoapObject) {
            SoapObject soapObject2 = (SoapObject)soapObject;
            int i = 0;
            // Children are loaded in document order, so if an element name occurs twice, the field
            // ends up with the last value.
            for (int len = soapObject2.getPropertyCount(); i < len; i++) {
            	PropertyInfo property = soapObject2.getPropertyInfo(i);
                loadProperty(property, soapObject2, env);
            }

        }
    }

    /**
     * Returns true when the name is one of the three fields, even if the value was null or of an
     * unhandled type and nothing was set. Returns false for any other name.
     */
    public boolean loadProperty(PropertyInfo prop, SoapObject source, ExtendedSoapSerializationEnvelope env) {
        Object propValue = prop.getValue();
        if (prop.name.equals("dAmount")) {
        	if (propValue != null) {
        		// The exact-class test means a SoapPrimitive subclass fails this branch and also
        		// the instanceof check below, so its value is ignored.
        		if (propValue.getClass().equals(SoapPrimitive.class)) {
        			SoapPrimitive j =(SoapPrimitive) propValue;
        			if(j.toString() != null){
        				// new BigDecimal throws NumberFormatException for text that is not a plain
        				// decimal number, for example "12,50".
        				dAmount = new BigDecimal(j.toString());
        			}
        		} else if(propValue instanceof BigDecimal){
        			dAmount = (BigDecimal)propValue;
        		}
        	}
        	return true;
        }
        if (prop.name.equals("iCurrency")) {
        	if (propValue != null) {
        		if (propValue.getClass().equals(SoapPrimitive.class)) {
        			SoapPrimitive j =(SoapPrimitive) propValue;
        			if(j.toString() != null) {
        				iCurrency =  SoapPropertyHelper.parseInteger(j);
        			}
        		} else if(propValue instanceof Integer){
        			iCurrency = (Integer)propValue;
        		}
        	}
        	return true;
        }
        if (prop.name.equals("sTransactionReference")) {
        	if (propValue != null) {
        		if (propValue.getClass().equals(SoapPrimitive.class)) {
        			SoapPrimitive j =(SoapPrimitive) propValue;
        			if(j.toString() != null) {
        				sTransactionReference = j.toString();
        			}
        		} else if(propValue instanceof String) {
        			sTransactionReference = (String)propValue;
        		}
        	}
        	return true;
        }
        return false;
    }

    public void setProperty(int i, Object obj) {
    }

}
