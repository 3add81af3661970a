/*
 * Carries the twelve values of a terminal profile reply: four integer ids and codes and eight
 * strings for merchant and point-of-sale details plus result and status texts. loadFromSoap reads
 * them from a parsed SoapObject by handing each child element to loadProperty, which picks the
 * field by element name, while getProperty, getPropertyInfo and getPropertyCount expose the same
 * fields to ksoap2 by index for writing. Index order puts the four Integer fields first (0 to 3)
 * and the strings after (4 to 11), which is not the order the fields are declared in; all three
 * indexed methods must follow it.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetTerminalProfileResponse extends org.ksoap2.serialization.AttributeContainer
    implements KvmSerializable
{
    /**
     * Remembers the container given to loadFromSoap for getOriginalXmlSource; transient, so Java
     * serialization drops it, and null until a load.
     */
    private transient Object originalSource;
    
    
	/**
	 * Declaration order here has no effect on the output; the index numbers in getProperty and
	 * getPropertyInfo decide the element order, so reordering these lines changes nothing, but
	 * renumbering those branches does.
	 */
	public String sMerchantAddress;
	public String sMerchantCity;
	public String sMerchantName;
	public String sPosAddress;
	public String sPosCity;
	public String sPosName;
	public String sResultDescription;
	public String sStatusDescription;
	/**
	 * Being Integer rather than int, each id can stay null when the reply lacks the element, which
	 * getProperty turns into NullSkip.
	 */
	public Integer iMerchantId;	
	public Integer iPosId;
	public Integer iResultCode;
	public Integer iStatus;
	
	public GetTerminalProfileResponse() {
		super();
	  }
	
	/**
	 * Returns the object last passed to loadFromSoap, so callers can still reach elements this
	 * class does not map.
	 */
	public Object getOriginalXmlSource() { return originalSource; }
	
	public Object getProperty(int propertyIndex)
	{
	    if (propertyIndex == 0) {
	    // Each unset field becomes SoapPrimitive.NullSkip so its element is left out; for example
	    // index 3 returns iStatus, or NullSkip if it was never loaded.
	    return iMerchantId == null ? SoapPrimitive.NullSkip : iMerchantId;
	    }
	    if (propertyIndex == 1) {
	        return iPosId == null ? SoapPrimitive.NullSkip : iPosId;
	    }
	    if (propertyIndex == 2) {
	        return iResultCode == null ? SoapPrimitive.NullSkip : iResultCode;
	    }
	    if (propertyIndex == 3) {
	        return iStatus == null ? SoapPrimitive.NullSkip : iStatus;
	    }
	    if (propertyIndex == 4) {
	        return sMerchantAddress == null ? SoapPrimitive.NullSkip : sMerchantAddress;
	    }
	    if (propertyIndex == 5) {
	        return sMerchantCity == null ? SoapPrimitive.NullSkip : sMerchantCity;
	    }
	    if (propertyIndex == 6) {
	        return sMerchantName == null ? SoapPrimitive.NullSkip : sMerchantName;
	    }
	    if (propertyIndex == 7) {
	        return sPosAddress == null ? SoapPrimitive.NullSkip : sPosAddress;
	    }
	    if (propertyIndex == 8) {
	        return sPosCity == null ? SoapPrimitive.NullSkip : sPosCity;
	    }
	    if (propertyIndex == 9) {
	        return sPosName == null ? SoapPrimitive.NullSkip : sPosName;
	    }
	    if (propertyIndex == 10) {
	        return sResultDescription == null ? SoapPrimitive.NullSkip : sResultDescription;
	    }
	    if (propertyIndex == 11) {
	        return sStatusDescription == null ? SoapPrimitive.NullSkip : sStatusDescription;
	    }
	    // Reached for indexes below 0 or above 11.
	    return null;
	  }

	 /**
	  * Fills info with the type, name and namespace for an index; for example index 7 gives
	  * STRING_CLASS named sPosAddress. Indexes 0 to 3 are INTEGER_CLASS, 4 to 11 STRING_CLASS, and
	  * any other index leaves info untouched.
	  */
	 public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo info) {
		  if (propertyIndex == 0) {
	      info.type = PropertyInfo.INTEGER_CLASS;
	      info.name = "iMerchantId";
	      info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		  }
		  if (propertyIndex == 1) {
	      info.type = PropertyInfo.INTEGER_CLASS;
	      info.name = "iPosId";
	      info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		  }
		  if (propertyIndex == 2) {
	      info.type = PropertyInfo.INTEGER_CLASS;
	      info.name = "iResultCode";
	      info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		  }
		  if (propertyIndex == 3) {
	      info.type = PropertyInfo.INTEGER_CLASS;
	      info.name = "iStatus";
	      info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		  }
		  if (propertyIndex == 4) {
              info.type = PropertyInfo.STRING_CLASS;
              info.name = "sMerchantAddress";
              info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	      }
		  if (propertyIndex == 5) {
              info.type = PropertyInfo.STRING_CLASS;
              info.name = "sMerchantCity";
              info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		  }
		  if (propertyIndex == 6) {
              info.type = PropertyInfo.STRING_CLASS;
              info.name = "sMerchantName";
              info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		  }
		  if (propertyIndex == 7) {
              info.type = PropertyInfo.STRING_CLASS;
              info.name = "sPosAddress";
              info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	      }
		  if (propertyIndex == 8) {
              info.type = PropertyInfo.STRING_CLASS;
              info.name = "sPosCity";
              info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		  }
		  if (propertyIndex == 9) {
              info.type = PropertyInfo.STRING_CLASS;
              info.name = "sPosName";
              info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		  }
		  if (propertyIndex == 10) {
              info.type = PropertyInfo.STRING_CLASS;
              info.name = "sResultDescription";
              info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
              }
		  if (propertyIndex == 11) {
              info.type = PropertyInfo.STRING_CLASS;
              info.name = "sStatusDescription";
              info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	      }
	  }
	
	public int getPropertyCount()
	{
		// Must equal the twelve index branches; the serializer reads indexes 0 through 11, and a
		// larger count would send index 12 to getProperty's null return.
		return 12;
	}

	public void loadFromSoap(Object paramObject, ExtendedSoapSerializationEnvelope _envelope)
	{
        if (paramObject == null)
            return;
        // Anything other than an AttributeContainer throws ClassCastException here; the source is
        // stored before the SoapObject test, so another container type is kept yet loads nothing.
        org.ksoap2.serialization.AttributeContainer inObj = (org.ksoap2.serialization.AttributeContainer)paramObject;
        originalSource = inObj;
        if (inObj instanceof SoapObject) {
            SoapObject soapObject = (SoapObject)inObj;
            int size = soapObject.getPropertyCount();
            for (int i=0;i< size;i++) {
                PropertyInfo info = soapObject.getPropertyInfo(i);
                // Children are handled in document order and the loadProperty result is dropped.
                // For a reply with children iPosId as a SoapPrimitive, sPosCity as a String and
                // one unknown element, iPosId is converted, sPosCity is assigned and the unknown
                // element is skipped; a repeated name lets the last usable value win.
                loadProperty(info, soapObject, _envelope);
            }
        } 
	}

	public void setProperty(int index, Object value)
	{
	}
	/**
	 * Chooses the field by exact, case-sensitive comparison of info.name, so a null name throws
	 * NullPointerException. A matched name returns true whatever happens to the value: a null
	 * value or a type other than SoapPrimitive or the field's own type leaves the field holding
	 * what it had before, so reusing one instance across replies can carry over stale values.
	 */
	public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope _envelope) {
        // handled properties return true
        Object value = info.getValue();
        if (info.name.equals("iMerchantId")) {
            if (value!= null) {
                // Only the exact SoapPrimitive class takes this branch; a subclass is neither
                // converted nor matched by the Integer check, so it is ignored.
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        // Integer fields are built from the primitive's text by
                        // SoapPropertyHelper.toInteger, while a value that already came as an
                        // Integer is assigned as it is below.
                        iMerchantId = SoapPropertyHelper.toInteger(primitive);    	
                        
                    }
                }
                else if (value instanceof Integer){
                    iMerchantId = (Integer)value;
                }
            }
            return true;
        }
        if (info.name.equals("iPosId")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        iPosId = SoapPropertyHelper.toInteger(primitive);    	
                        
                    }
                }
                else if (value instanceof Integer){
                    iPosId = (Integer)value;
                }
            }
            return true;
        }
        if (info.name.equals("iResultCode")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        iResultCode = SoapPropertyHelper.toInteger(primitive);    	
                        
                    }
                    
                }
                else if (value instanceof Integer){
                    iResultCode = (Integer)value;
                }
            }
            return true;
        }
        // iStatus is handled exactly like the other three integer fields, with no range check on
        // the value it receives.
        if (info.name.equals("iStatus")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        iStatus = SoapPropertyHelper.toInteger(primitive);    	
                        
                    }
                }
                else if (value instanceof Integer){
                    iStatus = (Integer)value;
                }
            }
            return true;
        }
        // From here on the fields are strings: a SoapPrimitive gives its text unchanged and a
        // String value is assigned directly.
        if (info.name.equals("sMerchantAddress")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        sMerchantAddress = primitive.toString();    	
                    }
                }
                else if (value instanceof String){
                    sMerchantAddress = (String)value;
                }
            }
            return true;
        }
        if (info.name.equals("sMerchantCity")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        sMerchantCity = primitive.toString();    	
                    }
                }
                else if (value instanceof String){
                    sMerchantCity = (String)value;
                }
            }
            return true;
        }
        if (info.name.equals("sMerchantName")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        sMerchantName = primitive.toString();    	
                    }
                }
                else if (value instanceof String){
                    sMerchantName = (String)value;
                }
            }
            return true;
        }
        if (info.name.equals("sPosAddress")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        sPosAddress = primitive.toString();    	
                    }
                }
                else if (value instanceof String){
                    sPosAddress = (String)value;
                }
            }
            return true;
        }
        // No validation happens here, so any text the element carries, including an empty one, is
        // stored as it is.
        if (info.name.equals("sPosCity")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        sPosCity = primitive.toString();    	
                    }
                }
                else if (value instanceof String){
                    sPosCity = (String)value;
                }
            }
            return true;
        }
        if (info.name.equals("sPosName")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        sPosName = primitive.toString();    	
                    }
                }
                else if (value instanceof String){
                    sPosName = (String)value;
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
        if (info.name.equals("sStatusDescription")) {
            if (value!= null) {
                if (value.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive primitive =(SoapPrimitive) value;
                    if(primitive.toString()!=null){
                        sStatusDescription = primitive.toString();    	
                    }
                }
                else if (value instanceof String){
                    sStatusDescription = (String)value;
                }
            }
            return true;
        }

	// Names matching none of the twelve end here; loadFromSoap ignores this result, so unknown
	// elements are dropped silently.
	return false;
	}

	
}
