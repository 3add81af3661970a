/*
 * Holds the reply to a payment start: a result code and description, a token and its validity, a
 * transaction id, a redirect URL and a transaction reference. It exposes seven ksoap2 properties
 * indexed 0 to 6, and the getters, getPropertyInfo and the count of 7 must agree on that order.
 * loadFromSoap feeds each child of the parsed SoapObject to loadProperty, which matches it by
 * element name and converts text into Integer, Long or String fields.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class StartPaymentResponse extends AttributeContainer implements KvmSerializable
{	
	public Integer iResultCode;	
	
	public Integer iTokenValidity;
	
	/**
	 * This is the only 64-bit field: it is declared as LONG_CLASS and parsed with Long.valueOf.
	 */
	public Long lTransactionId;
	
	public String sRedirecturl;	
	
	public String sResultDescription;	
	
	public String sToken;	
	
	public String sTransactionReference;
	
	
	/**
	 * Holds the parsed object this reply was loaded from. It is transient and is null until
	 * loadFromSoap has run.
	 */
	private transient Object __source;
	
	public StartPaymentResponse()
	{			
	}
	
	public Object getOriginalXmlSource()
	{
		return __source;
	}
	
	public Object getProperty(int propertyIndex)
	{
		if(propertyIndex==0)
		{
			if(iResultCode!=null)
				return iResultCode;
			
			// A null field yields NullSkip, so the writer omits the element instead of emitting it
			// empty.
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==1)
		{
			if(iTokenValidity!=null)
				return iTokenValidity;
			
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==2)
		{
			if(lTransactionId!=null)
				return lTransactionId;
			
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==3)
		{
			if(sRedirecturl!=null)
				return sRedirecturl;
			
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==4)
		{
			if(sResultDescription!=null)
				return sResultDescription;
			
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==5)
		{
			if(sToken!=null)
				return sToken;
			
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==6)
		{
			if(sTransactionReference!=null)
				return sTransactionReference;
			
			return SoapPrimitive.NullSkip;
		}


		// Any index outside 0 to 6 yields null.
		return null;
	}

	
	
	@Override
	public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo propertyInfo)
	{
		if(propertyIndex==0)
		{
			// Element names and the shared namespace here must match the names tested in
			// loadProperty, or those values will not be read back.
			propertyInfo.type = PropertyInfo.INTEGER_CLASS;
			propertyInfo.name = "iResultCode";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(propertyIndex==1)
		{
			propertyInfo.type = PropertyInfo.INTEGER_CLASS;
			propertyInfo.name = "iTokenValidity";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}	
		if(propertyIndex==2)
		{
			propertyInfo.type = PropertyInfo.LONG_CLASS;
			propertyInfo.name="lTransactionId";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}	
		if(propertyIndex==3)
		{
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name="sRedirecturl";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}	
		if(propertyIndex==4)
		{
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name="sResultDescription";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}	
		if(propertyIndex==5)
		{
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name="sToken";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}	
		if(propertyIndex==6)
		{
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name="sTransactionReference";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}


	}
	
	
	public int getPropertyCount()
	{
		return 7;
	}

	public void setProperty(int index, Object value)
	{
	}

	
	
	public void loadFromSoap(Object soapObject,ExtendedSoapSerializationEnvelope __envelope)
	{
		if (soapObject != null)
		{
			// This cast throws ClassCastException unless the input is an AttributeContainer.
			__source = (AttributeContainer) soapObject;
			if (soapObject instanceof SoapObject)
			{
				SoapObject soap = (SoapObject) soapObject;
				int size = soap.getPropertyCount();
				for (int i = 0; i < size; i++)
				{
					loadProperty(soap.getPropertyInfo(i), soap,__envelope);
				}
			}
		}
	}
	
	public boolean loadProperty(PropertyInfo propertyInfo, SoapObject soapObject,ExtendedSoapSerializationEnvelope __envelope)
	{
		Object value = propertyInfo.getValue();
		// Each matched name returns true even when value is null, and the field then keeps
		// whatever it held before.
		if (propertyInfo.name.equals("iResultCode"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						// Text is converted through SoapPropertyHelper.toInteger.
						iResultCode = SoapPropertyHelper.toInteger(primitive);
					}
				}
				else if (value instanceof Integer)
				{
					iResultCode = (Integer) value;
				}
			}
			return true;
		}
		else if (propertyInfo.name.equals("iTokenValidity"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						iTokenValidity = SoapPropertyHelper.toInteger(primitive);
					}
				}
				else if (value instanceof Integer)
				{
					iTokenValidity = (Integer) value;
				}
			}
			return true;
		}
		else if (propertyInfo.name.equals("lTransactionId"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						// Long.valueOf parses decimal text, so "4711" becomes 4711L. Non-numeric
						// text, or a number above 9223372036854775807, throws
						// NumberFormatException out of the load.
						lTransactionId = Long.valueOf(primitive.toString());
					}
				}
				else if (value instanceof Long)
				{
					lTransactionId = (Long) value;
				}
			}
			return true;
		}
		else if (propertyInfo.name.equals("sRedirecturl"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						sRedirecturl = primitive.toString();
					}
				}
				else if (value instanceof String)
				{
					sRedirecturl = (String) value;
				}
			}
			return true;
		}
		else if (propertyInfo.name.equals("sResultDescription"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						sResultDescription = primitive.toString();
					}
				}
				else if (value instanceof String)
				{
					sResultDescription = (String) value;
				}
			}
			return true;
		}
		else if (propertyInfo.name.equals("sToken"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						sToken = primitive.toString();
					}
				}
				else if (value instanceof String)
				{
					sToken = (String) value;
				}
			}
			return true;
		}
		else if (propertyInfo.name.equals("sTransactionReference"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						sTransactionReference = primitive.toString();
					}
				}
				else if (value instanceof String)
				{
					sTransactionReference = (String) value;
				}
			}
			return true;
		}
		// An unknown name yields false, and loadFromSoap ignores it.
		return false;
	}
	
	
	
	    
}
