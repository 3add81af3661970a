/*
 * Carries the four values of a payment status reply: two integer codes and two strings.
 * loadFromSoap fills them from a parsed SoapObject by passing each child element to loadProperty,
 * and the same object can be written out again through the indexed KvmSerializable methods. Index
 * order is iResultCode, iTransactionStatus, sCustomerMSISDN, sResultDescription; getProperty,
 * getPropertyInfo and getPropertyCount must keep it in step, so a new field needs a branch in each
 * of them, a higher count, and a name check in loadProperty.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetPaymentStatusResponse extends org.ksoap2.serialization.AttributeContainer
    implements KvmSerializable
{
    /**
     * Holds the container last passed to loadFromSoap, exposed by getOriginalXmlSource; null
     * before any load.
     */
    private transient Object originalSource;
    
    
	public Integer iResultCode;
	public Integer iTransactionStatus;
	public String sCustomerMSISDN;
	public String sResultDescription;
	
	public GetPaymentStatusResponse() {
		super();
	  }
	
	public Object getOriginalXmlSource() { return originalSource; }
	
	public Object getProperty(int propertyIndex)
	{
	    if (propertyIndex == 0) {
	    // NullSkip marks an unset field so the serializer omits its element; an index of 4 or more
	    // returns null.
	    return iResultCode == null ? SoapPrimitive.NullSkip : iResultCode;
	    }
	    if (propertyIndex == 1) {
	        return iTransactionStatus == null ? SoapPrimitive.NullSkip : iTransactionStatus;
	    }
	    if (propertyIndex == 2) {
	        return sCustomerMSISDN == null ? SoapPrimitive.NullSkip : sCustomerMSISDN;
	    }
	    if (propertyIndex == 3) {
	        return sResultDescription == null ? SoapPrimitive.NullSkip : sResultDescription;
	    }
	    return null;
	  }

	 /**
	  * Integer fields are typed INTEGER_CLASS and text fields STRING_CLASS, all in one namespace;
	  * an index outside 0..3 leaves info as passed in.
	  */
	 public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo info) {
		  if (propertyIndex == 0) {
	      info.type = PropertyInfo.INTEGER_CLASS;
	      info.name = "iResultCode";
	      info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		  }
		  if (propertyIndex == 1) {
	      info.type = PropertyInfo.INTEGER_CLASS;
	      info.name = "iTransactionStatus";
	      info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		  }
		  if (propertyIndex == 2) {
              info.type = PropertyInfo.STRING_CLASS;
              info.name = "sCustomerMSISDN";
              info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		  }
		  if (propertyIndex == 3) {
              info.type = PropertyInfo.STRING_CLASS;
              info.name = "sResultDescription";
              info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
              }
	  }
	
	public int getPropertyCount()
	{
		// Must equal the number of index branches above; with 5, index 4 would reach getProperty's
		// final null.
		return 4;
	}

	public void loadFromSoap(Object paramObject, ExtendedSoapSerializationEnvelope _envelope)
	{
        if (paramObject == null)
            return;
        // Throws ClassCastException for anything that is not an AttributeContainer; a container
        // that is not a SoapObject is remembered but sets no field.
        org.ksoap2.serialization.AttributeContainer inObj = (org.ksoap2.serialization.AttributeContainer)paramObject;
        originalSource = inObj;
        if (inObj instanceof SoapObject) {
            SoapObject soapObject = (SoapObject)inObj;
            int size = soapObject.getPropertyCount();
            for (int i=0;i< size;i++) {
                PropertyInfo info = soapObject.getPropertyInfo(i);
                loadProperty(info, soapObject, _envelope);
            }
        } 
	}

	public void setProperty(int index, Object value)
	{
	}
	/**
	 * Names are compared case-sensitively, and a null info.name throws NullPointerException. A
	 * matched name returns true even when the value is null or of another type, leaving the field
	 * at its previous value, so loading a second reply whose iResultCode child has a null value
	 * keeps the first reply's code.
	 */
	public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope _envelope) {
        // handled properties return true
        Object value = info.getValue();
        if (info.name.equals("iResultCode")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        // The primitive's text goes through SoapPropertyHelper.toInteger; a value
                        // that already arrived as an Integer is taken directly below.
                        iResultCode = SoapPropertyHelper.toInteger(primitive);    	
                        
                    }
                }
                else if (value instanceof Integer){
                    iResultCode = (Integer)value;
                }
            }
            return true;
        }
        if (info.name.equals("iTransactionStatus")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        iTransactionStatus = SoapPropertyHelper.toInteger(primitive);    	
                        
                    }
                }
                else if (value instanceof Integer){
                    iTransactionStatus = (Integer)value;
                }
            }
            return true;
        }
        if (info.name.equals("sCustomerMSISDN")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        // String fields take the primitive's text unchanged.
                        sCustomerMSISDN = primitive.toString();    	
                    }
                }
                else if (value instanceof String){
                    sCustomerMSISDN = (String)value;
                }
            }
            return true;
        }
        if (info.name.equals("sResultDescription")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        sResultDescription = primitive.toString();    	
                    }
                }
                else if (value instanceof String){
                    sResultDescription = (String)value;
                }
            }
            return true;
        }

	// Any other element name is reported as unhandled; loadFromSoap ignores that result.
	return false;
	}

	
}
