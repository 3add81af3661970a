package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.util.Hashtable;

import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Index order differs from field declaration order. The four Integer fields come first (0
 * iMerchantId, 1 iPosId, 2 iResultCode, 3 iStatus), then the eight String fields alphabetically (4
 * sMerchantAddress through 11 sStatusDescription). getProperty and getPropertyInfo must keep this
 * mapping identical, and getPropertyCount must stay at 12.
 */
public class GetTerminalProfileResponse extends org.ksoap2.serialization.AttributeContainer
    implements KvmSerializable
{
    private transient Object originalSource;
    
    
	public String sMerchantAddress;
	public String sMerchantCity;
	public String sMerchantName;
	public String sPosAddress;
	public String sPosCity;
	public String sPosName;
	public String sResultDescription;
	public String sStatusDescription;
	/**
	 * Declared after the strings, but written first, at index 0.
	 */
	public Integer iMerchantId;	
	public Integer iPosId;
	public Integer iResultCode;
	public Integer iStatus;
	
	public GetTerminalProfileResponse() {
		super();
	  }
	
	public Object getOriginalXmlSource() { return originalSource; }
	
	public Object getProperty(int propertyIndex)
	{
	    if (propertyIndex == 0) {
	    // An unset field is reported as NullSkip rather than null, so it can be left out when
	    // written.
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
	        // Index 4 is the first String property. Shifting any index here requires the same
	        // shift in getPropertyInfo.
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
	    // Indexes outside 0..11 return null.
	    return null;
	  }

	 public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
		  // Each branch is an independent if, so an index outside 0..11 leaves info as the caller
		  // passed it.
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
		// Twelve: four Integer and eight String properties.
		return 12;
	}

	public void loadFromSoap(Object paramObject, ExtendedSoapSerializationEnvelope _envelope)
	{
        if (paramObject == null)
            return;
        org.ksoap2.serialization.AttributeContainer inObj = (org.ksoap2.serialization.AttributeContainer)paramObject;
        // Kept before the instanceof check, so a non-SoapObject input is stored while every field
        // keeps its previous value.
        originalSource = inObj;
        if (inObj instanceof SoapObject) {
            SoapObject soapObject = (SoapObject)inObj;
            int size = soapObject.getPropertyCount();
            // Properties are matched by the names the incoming message carries, not by index, so
            // element order in the response does not matter. Absent elements leave fields at their
            // previous values, which matters if an instance is reused.
            for (int i0=0;i0< size;i0++) {
                PropertyInfo info = soapObject.getPropertyInfo(i0);
                loadProperty(info, soapObject, _envelope);
            }
        } 
	}

	public void setProperty(int arg0, Object arg1)
	{
	}
	public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope _envelope) {
        // handled properties return true
        Object obj = info.getValue();
        // Each name check returns on a match, so at most one field is touched per property. Names
        // not listed fall through to false.
        if (info.name.equals("iMerchantId")) {
            if (obj!= null) {
                if (obj.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null){
                        // Integer fields go through SoapPropertyHelper.toInteger, while the String
                        // fields below take the primitive's text directly.
                        iMerchantId = SoapPropertyHelper.toInteger(j);    	
                        
                    }
                }
                else if (obj instanceof Integer){
                    iMerchantId = (Integer)obj;
                }
            }
            // Returns true even when the value was null and nothing was assigned.
            return true;
        }
        if (info.name.equals("iPosId")) {
            if (obj!= null) {
                if (obj.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null){
                        iPosId = SoapPropertyHelper.toInteger(j);    	
                        
                    }
                }
                else if (obj instanceof Integer){
                    iPosId = (Integer)obj;
                }
            }
            return true;
        }
        if (info.name.equals("iResultCode")) {
            if (obj!= null) {
                if (obj.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null){
                        iResultCode = SoapPropertyHelper.toInteger(j);    	
                        
                    }
                    
                }
                else if (obj instanceof Integer){
                    iResultCode = (Integer)obj;
                }
            }
            return true;
        }
        if (info.name.equals("iStatus")) {
            if (obj!= null) {
                if (obj.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null){
                        iStatus = SoapPropertyHelper.toInteger(j);    	
                        
                    }
                }
                else if (obj instanceof Integer){
                    iStatus = (Integer)obj;
                }
            }
            return true;
        }
        if (info.name.equals("sMerchantAddress")) {
            if (obj!= null) {
                if (obj.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null){
                        // The text is stored as it is, without trimming or parsing.
                        sMerchantAddress = j.toString();    	
                    }
                }
                else if (obj instanceof String){
                    sMerchantAddress = (String)obj;
                }
            }
            return true;
        }
        if (info.name.equals("sMerchantCity")) {
            if (obj!= null) {
                if (obj.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null){
                        sMerchantCity = j.toString();    	
                    }
                }
                else if (obj instanceof String){
                    sMerchantCity = (String)obj;
                }
            }
            return true;
        }
        if (info.name.equals("sMerchantName")) {
            if (obj!= null) {
                if (obj.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null){
                        sMerchantName = j.toString();    	
                    }
                }
                else if (obj instanceof String){
                    sMerchantName = (String)obj;
                }
            }
            return true;
        }
        if (info.name.equals("sPosAddress")) {
            if (obj!= null) {
                if (obj.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null){
                        sPosAddress = j.toString();    	
                    }
                }
                else if (obj instanceof String){
                    sPosAddress = (String)obj;
                }
            }
            return true;
        }
        if (info.name.equals("sPosCity")) {
            if (obj!= null) {
                if (obj.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null){
                        sPosCity = j.toString();    	
                    }
                }
                else if (obj instanceof String){
                    sPosCity = (String)obj;
                }
            }
            return true;
        }
        if (info.name.equals("sPosName")) {
            if (obj!= null) {
                if (obj.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null){
                        sPosName = j.toString();    	
                    }
                }
                else if (obj instanceof String){
                    sPosName = (String)obj;
                }
            }
            return true;
        }
        if (info.name.equals("sResultDescription")) {
            if (obj!= null) {
                if (obj.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null){
                        sResultDescription = j.toString();    	
                    }
                }
                else if (obj instanceof String){
                    sResultDescription = (String)obj;
                }
            }
            return true;
        }
        if (info.name.equals("sStatusDescription")) {
            if (obj!= null) {
                if (obj.getClass().equals(SoapPrimitive.class)){					
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString()!=null){
                        sStatusDescription = j.toString();    	
                    }
                }
                else if (obj instanceof String){
                    sStatusDescription = (String)obj;
                }
            }
            return true;
        }

	// Returns false only for unrecognised names, and loadFromSoap does not act on it.
	return false;
	}

	
}
