/*
 * Wraps the single terminal id sent in a terminal profile request, exposed to ksoap2 as one
 * indexed property and readable back from a parsed SoapObject through loadFromSoap and
 * loadProperty.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetTerminalProfileRequest extends org.ksoap2.serialization.AttributeContainer
    implements KvmSerializable
{
    private transient Object originalSource;
    
    
	public Integer iTId;
	
	public GetTerminalProfileRequest() {
		super();
	  }
	
	public Object getOriginalXmlSource() { return originalSource; }
	
	public Object getProperty(int propertyIndex)
	{
	    if (propertyIndex == 0) {
	        // An unset iTId becomes SoapPrimitive.NullSkip so no element is written; any index but
	        // 0 returns null.
	        return iTId == null ? SoapPrimitive.NullSkip : iTId;
	    }
	    return null;
	  }

	
	
	public int getPropertyCount()
	{
		// Must stay 1 to match the single index handled in getProperty and getPropertyInfo.
		return 1;
	}

	public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo info)
	{
		if (propertyIndex == 0) {
	      info.type = PropertyInfo.INTEGER_CLASS;
	      info.name = "iTId";
	      info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	    }
		
	  }
	
	public void loadFromSoap(Object paramObject, ExtendedSoapSerializationEnvelope _envelope)
	{
        if (paramObject == null)
            return;
        org.ksoap2.serialization.AttributeContainer inObj = (org.ksoap2.serialization.AttributeContainer)paramObject;
        originalSource = inObj;
        // Only a SoapObject has its children read; another AttributeContainer is still stored as
        // originalSource, and a non-container fails the cast above.
        if (inObj instanceof SoapObject) {
            SoapObject soapObject = (SoapObject)inObj;
            int size = soapObject.getPropertyCount();
            for (int i=0;i< size;i++) {
                PropertyInfo info = soapObject.getPropertyInfo(i);
                // Children are visited in document order; if iTId appears twice, the last usable
                // value wins.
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
        // Case-sensitive match; a matched child with a null or unrecognised value type leaves iTId
        // as it was yet still returns true, and every other name returns false.
        if (info.name.equals("iTId")) {
            if (value!= null) {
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
        
	return false;
	}

	
}
