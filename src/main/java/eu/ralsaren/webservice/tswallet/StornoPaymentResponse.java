/*
 * Converts a two-field SOAP message, a result code and a result description, to and from ksoap2
 * objects. Index 0 is the code and index 1 the description in getProperty, getPropertyInfo and
 * getPropertyCount alike, so these three methods must stay in step. loadFromSoap feeds each child
 * property of an incoming SoapObject to loadProperty, which sets the matching field by element
 * name and skips names it does not know.
 */
package eu.ralsaren.webservice.tswallet;

import util.SoapPropertyHelper;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class StornoPaymentResponse extends AttributeContainer implements KvmSerializable {
    
	/**
	 * Holds the object last given to loadFromSoap, stored before any field is read.
	 */
	private transient Object __source;
	
    public Integer iResultCode;
    public String sResultDescription;
    
	public Object getOriginalXmlSource() {
		return __source;
	}

    public StornoPaymentResponse () {
    }

    public Object getProperty(int index) {
        if (index == 0) {
        	if (iResultCode != null) {
        		return iResultCode;
        	} else {
        		// Returning SoapPrimitive.NullSkip leaves an unset code out of the output.
        		return SoapPrimitive.NullSkip;
        	}
        }
        if (index == 1) {
        	if (sResultDescription != null) 
        		return sResultDescription;
        	else
        		return SoapPrimitive.NullSkip;
        }
        // Any index other than 0 or 1 yields null.
        return null;
    }

    public int getPropertyCount()
    {
        return 2;
    }

    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if (index == 0) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iResultCode";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 1) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sResultDescription";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

    public void loadFromSoap(Object obj, ExtendedSoapSerializationEnvelope env) {
        if (obj  == null)
            return;
        AttributeContainer soapObject = (AttributeContainer)obj;
        __source = soapObject;
        // If the container is not a SoapObject, only the source is recorded, and both fields keep
        // their earlier values.
        if (soapObject instanceof SoapObject) {
            SoapObject soapObject2 = (SoapObject)soapObject;
            int i = 0;
            for (int len = soapObject2.getPropertyCount(); i < len; i++) {
            	PropertyInfo property = soapObject2.getPropertyInfo(i);
                loadProperty(property, soapObject2, env);
            }

        }
    }

    /**
     * A field is overwritten only when a usable value arrives. Loading into a reused instance
     * therefore keeps old values for elements that are absent or null.
     */
    public boolean loadProperty(PropertyInfo prop, SoapObject source, ExtendedSoapSerializationEnvelope env) {
        Object propValue = prop.getValue();
        if (prop.name.equals("iResultCode")) {
        	if (propValue != null) {
        		if (propValue.getClass().equals(SoapPrimitive.class)) {
        			SoapPrimitive j =(SoapPrimitive) propValue;
        			if(j.toString() != null) {
        				// Text values are converted by SoapPropertyHelper.parseInteger, while
        				// values that are already Integer objects are taken as they are in the
        				// branch below.
        				iResultCode =  SoapPropertyHelper.parseInteger(j);
        			}
        		} else if(propValue instanceof Integer){
        			iResultCode = (Integer)propValue;
        		}
        	}
        	return true;
        }
        if (prop.name.equals("sResultDescription")) {
        	if (propValue != null) {
        		if (propValue.getClass().equals(SoapPrimitive.class)) {
        			SoapPrimitive j =(SoapPrimitive) propValue;
        			if(j.toString() != null) {
        				sResultDescription = j.toString();
        			}
        		} else if(propValue instanceof String) {
        			sResultDescription = (String)propValue;
        		}
        	}
        	return true;
        }
        // False tells the caller the element name matched neither field.
        return false;
    }

    public void setProperty(int i, Object obj) {
    }

}
