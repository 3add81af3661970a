/*
 * Converts a six-field SOAP message to and from ksoap2 objects: an amount, two integers, iTId and
 * iToken, and three strings, sCustomerMSISDN, sPIN and sTransactionReference. For writing,
 * getPropertyCount returns 6, and getPropertyInfo and getProperty use the same index order, 0
 * through 5. Adding, removing or reordering a field therefore means editing all three methods and
 * the count together. For reading, loadFromSoap passes each child of an incoming SoapObject to
 * loadProperty, which matches by element name, so input order does not matter. Null fields are
 * left out when writing, and null values are ignored when reading.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class AuthorizePaymentRequest extends AttributeContainer implements KvmSerializable {
    
	/**
	 * Set by loadFromSoap to the object it received. It is transient, so Java serialization drops
	 * it.
	 */
	private transient Object __source;
	
    /**
     * Written as BigDecimal text, for example an amount of 7.5 with scale 2 goes out as "7.50".
     * This matches the STRING_CLASS type declared for index 0.
     */
    public BigDecimal dAmount;
    public Integer iTId;
    public Integer iToken;
    public String sCustomerMSISDN;
    public String sPIN;
    public String sTransactionReference;
    
	public Object getOriginalXmlSource() {
		return __source;
	}

    public AuthorizePaymentRequest () {
    }

    public Object getProperty(int index) {
        if (index == 0) {
        	if (dAmount != null) {
        		return dAmount.toString();
        	} else {
        		// SoapPrimitive.NullSkip makes the serializer omit the element for an unset field.
        		// The same rule applies to every index below.
        		return SoapPrimitive.NullSkip;
        	}
        }
        if (index == 1) {
        	if (iTId != null) {
        		return iTId;
        	} else {
        		return SoapPrimitive.NullSkip;
        	}
        }
        if (index == 2) {
        	if (iToken != null) {
        		return iToken;
        	} else {
        		return SoapPrimitive.NullSkip;
        	}
        }
        // The three string fields are returned as they are, with no trimming or checking.
        if (index == 3) {
        	if (sCustomerMSISDN != null) 
        		return sCustomerMSISDN;
        	else
        		return SoapPrimitive.NullSkip;
        }
        if (index == 4) {
        	if (sPIN != null) 
        		return sPIN;
        	else
        		return SoapPrimitive.NullSkip;
        }
        if (index == 5) {
        	if (sTransactionReference != null) 
        		return sTransactionReference;
        	else
        		return SoapPrimitive.NullSkip;
        }
        // Any index outside 0 to 5 yields null.
        return null;
    }

    public int getPropertyCount()
    {
        return 6;
    }

    /**
     * Writes the name, type and namespace for one index into the caller's PropertyInfo. The
     * properties table is not used, and an unknown index leaves info unchanged.
     */
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if (index == 0) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dAmount";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 1) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iTId";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 2) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iToken";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 3) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sCustomerMSISDN";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 4) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sPIN";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 5) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sTransactionReference";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

    /**
     * A null argument returns with nothing changed. A non-AttributeContainer argument throws
     * ClassCastException before __source is set.
     */
    public void loadFromSoap(Object obj, ExtendedSoapSerializationEnvelope env) {
        if (obj  == null)
            return;
        AttributeContainer soapObject = (AttributeContainer)obj;
        __source = soapObject;
        // An AttributeContainer that is not a SoapObject is stored as the source, but no fields
        // are filled.
        if (soapObject instanceof SoapObject) {
            SoapObject soapObject2 = (SoapObject)soapObject;
            int i = 0;
            // Each child is processed in document order, so a repeated element name leaves the
            // last value in the field.
            for (int len = soapObject2.getPropertyCount(); i < len; i++) {
            	PropertyInfo property = soapObject2.getPropertyInfo(i);
                loadProperty(property, soapObject2, env);
            }

        }
    }

    /**
     * Returns true for any of the six known names, even when the value was null or of an unhandled
     * type and the field was left unchanged. Returns false for any other name, and a field is only
     * overwritten when a usable value arrives.
     */
    public boolean loadProperty(PropertyInfo prop, SoapObject source, ExtendedSoapSerializationEnvelope env) {
        Object propValue = prop.getValue();
        if (prop.name.equals("dAmount")) {
        	if (propValue != null) {
        		// This is an exact class test, so a SoapPrimitive subclass fails both this branch
        		// and the instanceof check below, and its value is ignored.
        		if (propValue.getClass().equals(SoapPrimitive.class)) {
        			SoapPrimitive j =(SoapPrimitive) propValue;
        			if(j.toString() != null){
        				// new BigDecimal throws NumberFormatException on text that is not a
        				// decimal number, for example "7,50".
        				dAmount = new BigDecimal(j.toString());
        			}
        		} else if(propValue instanceof BigDecimal){
        			dAmount = (BigDecimal)propValue;
        		}
        	}
        	return true;
        }
        if (prop.name.equals("iTId")) {
        	if (propValue != null) {
        		if (propValue.getClass().equals(SoapPrimitive.class)) {
        			SoapPrimitive j =(SoapPrimitive) propValue;
        			if(j.toString() != null) {
        				// Text is converted by SoapPropertyHelper.parseInteger, and a value that
        				// is already an Integer is taken in the branch below.
        				iTId =  SoapPropertyHelper.parseInteger(j);
        			}
        		} else if(propValue instanceof Integer){
        			iTId = (Integer)propValue;
        		}
        	}
        	return true;
        }
        if (prop.name.equals("iToken")) {
        	if (propValue != null) {
        		if (propValue.getClass().equals(SoapPrimitive.class)) {
        			SoapPrimitive j =(SoapPrimitive) propValue;
        			if(j.toString() != null) {
        				iToken =  SoapPropertyHelper.parseInteger(j);
        			}
        		} else if(propValue instanceof Integer){
        			iToken = (Integer)propValue;
        		}
        	}
        	return true;
        }
        if (prop.name.equals("sCustomerMSISDN")) {
        	if (propValue != null) {
        		if (propValue.getClass().equals(SoapPrimitive.class)) {
        			SoapPrimitive j =(SoapPrimitive) propValue;
        			if(j.toString() != null) {
        				// For the string fields, the SoapPrimitive's text is stored directly.
        				sCustomerMSISDN = j.toString();
        			}
        		} else if(propValue instanceof String) {
        			sCustomerMSISDN = (String)propValue;
        		}
        	}
        	return true;
        }
        if (prop.name.equals("sPIN")) {
        	if (propValue != null) {
        		if (propValue.getClass().equals(SoapPrimitive.class)) {
        			SoapPrimitive j =(SoapPrimitive) propValue;
        			if(j.toString() != null) {
        				sPIN = j.toString();
        			}
        		} else if(propValue instanceof String) {
        			sPIN = (String)propValue;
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
        // False signals that the name matched none of the six fields.
        return false;
    }

    public void setProperty(int i, Object obj) {
    }

}
