/*
 * Holds a terminal id and a transaction reference for a payment status request and exposes them to
 * ksoap2 as two indexed properties for writing the SOAP body. The serializer reads
 * getPropertyCount, then asks getProperty and getPropertyInfo for each index, so all three must
 * agree on index 0 for iTId and 1 for sTransactionReference. loadFromSoap runs the other way,
 * handing each child of a parsed SoapObject to loadProperty, which matches by element name.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetPaymentStatusRequest extends org.ksoap2.serialization.AttributeContainer
    implements KvmSerializable
{
    /**
     * Set by loadFromSoap to the container it read and returned by getOriginalXmlSource; null
     * until a load, and transient keeps it out of Java serialization.
     */
    private transient Object originalSource;
    
    
	public Integer iTId;
	public String sTransactionReference;

	public GetPaymentStatusRequest() {
		super();
	  }
	
	public Object getOriginalXmlSource() { return originalSource; }
	
	public Object getProperty(int propertyIndex)
	{
	    if (propertyIndex == 0) {
	        // A null field yields SoapPrimitive.NullSkip instead of null so the element is left
	        // out of the output; indexes other than 0 and 1 return null.
	        return iTId == null ? SoapPrimitive.NullSkip : iTId;
	    }
	    if (propertyIndex == 1) {
	        return sTransactionReference == null ? SoapPrimitive.NullSkip : sTransactionReference;
	    }
	    return null;
	  }

	
	
	public int getPropertyCount()
	{
		return 2;
	}

	public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo info)
	{
		if (propertyIndex == 0) {
	      info.type = PropertyInfo.INTEGER_CLASS;
	      info.name = "iTId";
	      info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	    }
		if (propertyIndex == 1) {
          info.type = PropertyInfo.STRING_CLASS;
          info.name = "sTransactionReference";
          info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
	  }
	
	public void loadFromSoap(Object paramObject, ExtendedSoapSerializationEnvelope _envelope)
	{
        if (paramObject == null)
            return;
        // A non-AttributeContainer argument fails this cast; the source is stored before the
        // SoapObject check, so any other container is kept but fills no fields.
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

	public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope _envelope) {
        // handled properties return true
        Object value = info.getValue();
        if (info.name.equals("iTId")) {
            if (value!= null) {
                // Exact class match: a SoapPrimitive subclass, like any value that is neither
                // SoapPrimitive nor Integer, leaves iTId unchanged while the name still counts as
                // handled.
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        iTId = SoapPropertyHelper.toInteger(primitive);    	
                        
                    }
                }
                else if (value instanceof Integer){
                    iTId = (Integer)value;
                }
            }
            return true;
        }
        if (info.name.equals("sTransactionReference")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        sTransactionReference = primitive.toString();    	
                    }
                }
                else if (value instanceof String){
                    sTransactionReference = (String)value;
                }
            }
            return true;
        }
	return false;
	}

	
}
