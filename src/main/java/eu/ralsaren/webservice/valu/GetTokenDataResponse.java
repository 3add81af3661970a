/*
 * Carries a ten-field SOAP result (an amount, four integers and five strings) between ksoap2 and
 * public Java fields. Writing goes by index: getProperty and getPropertyInfo must keep the same
 * 0–9 order, bounded by getPropertyCount, so adding or moving a field means changing all three
 * together. Reading goes by name: loadFromSoap walks the children of the parsed node in document
 * order, and loadProperty assigns each name it recognizes. Element order in the XML therefore does
 * not matter, a later duplicate overwrites an earlier one, and fields absent from the XML keep
 * their previous values.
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
	
	/**
	 * Transient, so Java serialization skips it; it holds whatever node was last passed to
	 * loadFromSoap.
	 */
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
			// The amount is written as BigDecimal.toString text, which can be in exponent form: a
			// value built from "1E+3" is sent as "1E+3", not "1000". Null becomes NullSkip, so the
			// element is omitted.
			if(dTotalAmount!=null)
				return dTotalAmount.toString();
			else
				return SoapPrimitive.NullSkip;
		}
		else if(index==1)
		{
			// Integers are returned as boxed Integer objects for ksoap2 to write; the same
			// null-to-NullSkip rule applies to every index below.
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
		
		// Indexes outside 0–9 fall through to null.
		return null;
	}

	@Override
	public int getPropertyCount() 
	{

		// Must equal the number of index branches in getProperty and getPropertyInfo.
		return 10;
	}

	/**
	 * Does nothing; incoming values are assigned by loadProperty instead.
	 */
	@Override
	public void setProperty(int index, Object value) 
	{

		
	}

	@Override
	public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) 
	{
		if(index==0)
		{
			// The amount is declared as a string type, matching the text that getProperty returns
			// for it.
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "dTotalAmount";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		// These are separate ifs, not else-ifs; each tests a distinct index, so at most one
		// applies, and an out-of-range index leaves info untouched.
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

	public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope envelope)
	{
		if (soapObject != null)
		{
			// Stored before the type check, so getOriginalXmlSource returns the node even when it
			// is not a SoapObject and no field gets loaded; a non-AttributeContainer throws
			// ClassCastException here.
			source = (AttributeContainer)soapObject;
			
			if (soapObject instanceof SoapObject)
			{
				SoapObject soap = (SoapObject)soapObject;
				int count = soap.getPropertyCount();
				for(int i=0; i<count; i++)
				{
					PropertyInfo info = soap.getPropertyInfo(i);
					// The boolean result is ignored, so unknown elements are skipped silently.
					loadProperty(info, soap, envelope);
				}
			}
		}
	}

	public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope)
	{
		// The value is read once; each branch below returns as soon as its name matches, so a call
		// sets at most one field.
		Object value = info.getValue();
		if(info.name.equals("dTotalAmount"))
		{
			if(value!=null)
			{
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						dTotalAmount = new BigDecimal(primitive.toString());
				}
				else if (value instanceof BigDecimal)
				{
					dTotalAmount = (BigDecimal)value;
				}
			}
			return true;
		}
		if(info.name.equals("iAuthorize"))
		{
			if(value!=null)
			{
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						iAuthorize = SoapPropertyHelper.toInteger(primitive);
				}
				else if (value instanceof Integer)
				{
					iAuthorize = (Integer)value;
				}
			}
			return true;
		}
		if(info.name.equals("iCurrency"))
		{
			if(value!=null)
			{
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						iCurrency = SoapPropertyHelper.toInteger(primitive);
				}
				else if (value instanceof Integer)
				{
					iCurrency = (Integer)value;
				}
			}
			return true;
		}
		if(info.name.equals("iResultCode"))
		{
			if(value!=null)
			{
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						iResultCode = SoapPropertyHelper.toInteger(primitive);
				}
				else if (value instanceof Integer)
				{
					iResultCode = (Integer)value;
				}
			}
			return true;
		}
		if(info.name.equals("iTokenValidity"))
		{
			if(value!=null)
			{
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						iTokenValidity = SoapPropertyHelper.toInteger(primitive);
				}
				else if (value instanceof Integer)
				{
					iTokenValidity = (Integer)value;
				}
			}
			return true;
		}
		if(info.name.equals("sMerchantName"))
		{
			if(value!=null)
			{
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						sMerchantName = primitive.toString();
				}
				else if (value instanceof String)
				{
					sMerchantName = (String)value;
				}
			}
			return true;
		}
		if(info.name.equals("sResultDescription"))
		{
			if(value!=null)
			{
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						sResultDescription = primitive.toString();
				}
				else if (value instanceof String)
				{
					sResultDescription = (String)value;
				}
			}
			return true;
		}
		if(info.name.equals("sToken"))
		{
			if(value!=null)
			{
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						sToken = primitive.toString();
				}
				else if (value instanceof String)
				{
					sToken = (String)value;
				}
			}
			return true;
		}
		if(info.name.equals("sUrlFailed"))
		{
			if(value!=null)
			{
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						sUrlFailed = primitive.toString();
				}
				else if (value instanceof String)
				{
					sUrlFailed = (String)value;
				}
			}
			return true;
		}
		if(info.name.equals("sUrlSuccess"))
		{
			if(value!=null)
			{
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						sUrlSuccess = primitive.toString();
				}
				else if (value instanceof String)
				{
					sUrlSuccess = (String)value;
				}
			}
			return true;
		}
		// Any name not listed above returns false.
		return false;
	}

}
