/*
 * Converts a three-field SOAP message to and from ksoap2 objects: a result code, a transaction
 * status and a result description. Index 0 is iResultCode, 1 is iTransactionStatus and 2 is
 * sResultDescription in getProperty, getPropertyInfo and getPropertyCount, so these must change
 * together. loadFromSoap sends each child property of an incoming SoapObject to loadProperty,
 * which picks the field by element name and converts the value.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class AuthorizePaymentResponse extends AttributeContainer implements KvmSerializable {
    
	/**
	 * Records the object last passed to loadFromSoap, and is excluded from Java serialization.
	 */
	private transient Object __source;
	
    public Integer iResultCode;
    public Integer iTransactionStatus;
    public String sResultDescription;
    
	public Object getOriginalXmlSource() {
		return __source;
	}

    public AuthorizePaymentResponse () {
    }

    public Object getProperty(int index) {
        if (index == 0) {
        	if (iResultCode != null) {
        		return iResultCode;
        	} else {
        		// Unset fields return SoapPrimitive.NullSkip so they are not written.
        		return SoapPrimitive.NullSkip;
        	}
        }
        if (index == 1) {
        	if (iTransactionStatus != null) {
        		return iTransactionStatus;
        	} else {
        		return SoapPrimitive.NullSkip;
        	}
        }
        if (index == 2) {
        	if (sResultDescription != null) 
        		return sResultDescription;
        	else
        		return SoapPrimitive.NullSkip;
        }
        // Indexes other than 0, 1 and 2 return null.
        return null;
    }

    public int getPropertyCount()
    {
        return 3;
    }

    /**
     * Fills the caller's PropertyInfo. The two integer fields are typed INTEGER_CLASS and the
     * description STRING_CLASS, and an unknown index changes nothing.
     */
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if (index == 0) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iResultCode";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 1) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iTransactionStatus";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 2) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sResultDescription";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

    /**
     * A null argument is ignored. A non-AttributeContainer argument throws ClassCastException.
     */
    public void loadFromSoap(Object obj, ExtendedSoapSerializationEnvelope env) {
        if (obj  == null)
            return;
        AttributeContainer soapObject = (AttributeContainer)obj;
        __source = soapObject;
        // If the container is not a SoapObject, only the source is kept and the fields retain
        // their earlier values.
        if (soapObject instanceof SoapObject) {
            SoapObject soapObject2 = (SoapObject)soapObject;
            int i = 0;
            // Children are read in order, so if a name repeats, its last value wins.
            for (int len = soapObject2.getPropertyCount(); i < len; i++) {
            	PropertyInfo property = soapObject2.getPropertyInfo(i);
                loadProperty(property, soapObject2, env);
            }

        }
    }

    /**
     * Returns true for the three known names, even when nothing was assigned, and false otherwise.
     * A null or unhandled value leaves the field as it was, so reusing an instance keeps old
     * values.
     */
    public boolean loadProperty(PropertyInfo prop, SoapObject source, ExtendedSoapSerializationEnvelope env) {
        Object propValue = prop.getValue();
        if (prop.name.equals("iResultCode")) {
        	if (propValue != null) {
        		if (propValue.getClass().equals(SoapPrimitive.class)) {
        			SoapPrimitive j =(SoapPrimitive) propValue;
        			if(j.toString() != null) {
        				// Text is parsed by SoapPropertyHelper.parseInteger, and an Integer value
        				// is used as it is in the branch below.
        				iResultCode =  SoapPropertyHelper.parseInteger(j);
        			}
        		} else if(propValue instanceof Integer){
        			iResultCode = (Integer)propValue;
        		}
        	}
        	return true;
        }
        if (prop.name.equals("iTransactionStatus")) {
        	if (propValue != null) {
        		if (propValue.getClass().equals(SoapPrimitive.class)) {
        			SoapPrimitive j =(SoapPrimitive) propValue;
        			if(j.toString() != null) {
        				// The same conversion applies to the status as to the result code.
        				iTransactionStatus =  SoapPropertyHelper.parseInteger(j);
        			}
        		} else if(propValue instanceof Integer){
        			iTransactionStatus = (Integer)propValue;
        		}
        	}
        	return true;
        }
        if (prop.name.equals("sResultDescription")) {
        	if (propValue != null) {
        		if (propValue.getClass().equals(SoapPrimitive.class)) {
        			SoapPrimitive j =(SoapPrimitive) propValue;
        			if(j.toString() != null) {
        				// The description is stored as the primitive's text, unchanged.
        				sResultDescription = j.toString();
        			}
        		} else if(propValue instanceof String) {
        			sResultDescription = (String)propValue;
        		}
        	}
        	return true;
        }
        return false;
    }

    public void setProperty(int i, Object obj) {
    }

}
