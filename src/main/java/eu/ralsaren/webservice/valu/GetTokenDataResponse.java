package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * The ten indices 0 to 9 must keep the same order across getProperty, getPropertyInfo and
 * getPropertyCount. Each name must match the element name in the service's reply.
 */
public class GetTokenDataResponse extends AttributeContainer implements KvmSerializable
{
	
	public BigDecimal dTotalAmount;
	public Integer iAuthorize;
	public Integer iCurrency;
	public Integer iResultCode;
	public Integer iTokenValidity;
	public String sMerchantName;
	public String sResultDescription;
	public String sToken;
	public String sUrlFailed;
	public String sUrlSuccess;
	
	private transient Object source;
	public Object getOriginalXmlSource()
	{
		return source;
	}
	
	@Override
	public Object getProperty(int index) 
	{
		if(index==0)
		{
			// The amount travels as text, which is why index 0 is typed STRING_CLASS.
			// BigDecimal.toString keeps the scale, so 12.50 goes out as "12.50", while a negative
			// scale gives exponent form such as "1E+3".
			if(dTotalAmount!=null)
				return dTotalAmount.toString();
			else
				return SoapPrimitive.NullSkip;
		}
		else if(index==1)
		{
			if(iAuthorize!=null)
				return iAuthorize;
			else
				return SoapPrimitive.NullSkip;
		}
		else if(index==2)
		{
			if(iCurrency!=null)
				return iCurrency;
			else
				return SoapPrimitive.NullSkip;
		}
		else if(index==3)
		{
			if(iResultCode!=null)
				return iResultCode;
			else
				return SoapPrimitive.NullSkip;
		}
		else if(index==4)
		{
			if(iTokenValidity!=null)
				return iTokenValidity;
			else
				return SoapPrimitive.NullSkip;
		}
		else if(index==5)
		{
			if(sMerchantName!=null)
				return sMerchantName;
			else
				return SoapPrimitive.NullSkip;
		}
		else if(index==6)
		{
			if(sResultDescription!=null)
				return sResultDescription;
			else
				return SoapPrimitive.NullSkip;
		}
		else if(index==7)
		{
			if(sToken!=null)
				return sToken;
			else
				return SoapPrimitive.NullSkip;
		}
		else if(index==8)
		{
			if(sUrlFailed!=null)
				return sUrlFailed;
			else
				return SoapPrimitive.NullSkip;
		}
		else if(index==9)
		{
			if(sUrlSuccess!=null)
				return sUrlSuccess;
			else
				return SoapPrimitive.NullSkip;
		}
		
		// Indices outside 0 to 9 return null.
		return null;
	}

	@Override
	public int getPropertyCount() 
	{

		return 10;
	}

	@Override
	public void setProperty(int index, Object value) 
	{

		
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) 
	{
		if(index==0)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "dTotalAmount";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(index==1)
		{
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iAuthorize";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(index==2)
		{
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iCurrency";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(index==3)
		{
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iResultCode";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(index==4)
		{
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iTokenValidity";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(index==5)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sMerchantName";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(index==6)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sResultDescription";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(index==7)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sToken";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(index==8)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sUrlFailed";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(index==9)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sUrlSuccess";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		
	}

	public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope se)
	{
		if (soapObject != null)
		{
			// Any non-null input must be an AttributeContainer, or this cast throws
			// ClassCastException. Only a SoapObject has its child elements read, so any other
			// container leaves every field unset.
			source = (AttributeContainer)soapObject;
			
			if (soapObject instanceof SoapObject)
			{
				SoapObject soap = (SoapObject)soapObject;
				int r = soap.getPropertyCount();
				// Elements are applied in document order, so a repeated element overwrites the
				// earlier value. An element missing from the reply leaves its field at its
				// previous value.
				for(int i=0; i<r; i++)
				{
					PropertyInfo pi = soap.getPropertyInfo(i);
					loadProperty(pi, soap, se);
				}
			}
		}
	}

	/**
	 * Returns true for any recognised name, even when the value is null or of an unhandled type
	 * and the field stays unchanged. False means the element is unknown. Only the exact
	 * SoapPrimitive class takes the text-parsing branch.
	 */
	public boolean loadProperty(PropertyInfo pi, SoapObject solidSoap, ExtendedSoapSerializationEnvelope se)
	{
		Object j = pi.getValue();
		if(pi.name.equals("dTotalAmount"))
		{
			if(j!=null)
			{
				if(j.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j2=(SoapPrimitive)j;
					if(j2.toString()!=null)
						dTotalAmount = new BigDecimal(j2.toString());
				}
				else if (j instanceof BigDecimal)
				{
					dTotalAmount = (BigDecimal)j;
				}
			}
			return true;
		}
		if(pi.name.equals("iAuthorize"))
		{
			if(j!=null)
			{
				if(j.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j2=(SoapPrimitive)j;
					if(j2.toString()!=null)
						iAuthorize = SoapPropertyHelper.toInteger(j2);
				}
				else if (j instanceof Integer)
				{
					iAuthorize = (Integer)j;
				}
			}
			return true;
		}
		if(pi.name.equals("iCurrency"))
		{
			if(j!=null)
			{
				if(j.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j2=(SoapPrimitive)j;
					if(j2.toString()!=null)
						iCurrency = SoapPropertyHelper.toInteger(j2);
				}
				else if (j instanceof Integer)
				{
					iCurrency = (Integer)j;
				}
			}
			return true;
		}
		if(pi.name.equals("iResultCode"))
		{
			if(j!=null)
			{
				if(j.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j2=(SoapPrimitive)j;
					if(j2.toString()!=null)
						iResultCode = SoapPropertyHelper.toInteger(j2);
				}
				else if (j instanceof Integer)
				{
					iResultCode = (Integer)j;
				}
			}
			return true;
		}
		if(pi.name.equals("iTokenValidity"))
		{
			if(j!=null)
			{
				if(j.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j2=(SoapPrimitive)j;
					if(j2.toString()!=null)
						iTokenValidity = SoapPropertyHelper.toInteger(j2);
				}
				else if (j instanceof Integer)
				{
					iTokenValidity = (Integer)j;
				}
			}
			return true;
		}
		if(pi.name.equals("sMerchantName"))
		{
			if(j!=null)
			{
				if(j.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j2=(SoapPrimitive)j;
					if(j2.toString()!=null)
						sMerchantName = j2.toString();
				}
				else if (j instanceof String)
				{
					sMerchantName = (String)j;
				}
			}
			return true;
		}
		if(pi.name.equals("sResultDescription"))
		{
			if(j!=null)
			{
				if(j.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j2=(SoapPrimitive)j;
					if(j2.toString()!=null)
						sResultDescription = j2.toString();
				}
				else if (j instanceof String)
				{
					sResultDescription = (String)j;
				}
			}
			return true;
		}
		if(pi.name.equals("sToken"))
		{
			if(j!=null)
			{
				if(j.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j2=(SoapPrimitive)j;
					if(j2.toString()!=null)
						sToken = j2.toString();
				}
				else if (j instanceof String)
				{
					sToken = (String)j;
				}
			}
			return true;
		}
		if(pi.name.equals("sUrlFailed"))
		{
			if(j!=null)
			{
				if(j.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j2=(SoapPrimitive)j;
					if(j2.toString()!=null)
						sUrlFailed = j2.toString();
				}
				else if (j instanceof String)
				{
					sUrlFailed = (String)j;
				}
			}
			return true;
		}
		if(pi.name.equals("sUrlSuccess"))
		{
			if(j!=null)
			{
				if(j.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j2=(SoapPrimitive)j;
					if(j2.toString()!=null)
						sUrlSuccess = j2.toString();
				}
				else if (j instanceof String)
				{
					sUrlSuccess = (String)j;
				}
			}
			return true;
		}
		return false;
	}

}
