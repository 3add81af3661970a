/*
 * Carries the data for starting a payment as a ksoap2-serializable request: a total, three integer
 * codes, an item list and three URLs. Its eight properties are indexed 0 to 7 in alphabetical
 * field order, and getProperty, getPropertyInfo and getPropertyCount must agree on both that order
 * and the count. Parsing runs the other way: loadFromSoap iterates the children of a SoapObject,
 * and loadProperty matches each one by element name and converts text primitives into the typed
 * fields.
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

public class StartPaymentRequest extends AttributeContainer implements KvmSerializable
{	
	public BigDecimal dTotalAmount;
	public Integer iAuthorize;
	public Integer iCurrency;
	public Integer iTId;
	public ArrayOfItem mItemData;
	public String sUrlFailed;
	public String sUrlStatusWebhook;
	public String sUrlSuccess;

	
	
	/**
	 * Holds the object last passed to loadFromSoap. It is transient and is null on an object that
	 * was built locally.
	 */
	private transient Object __source;
	
	public StartPaymentRequest()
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
			// The amount goes out as BigDecimal.toString text, which matches the STRING_CLASS type
			// declared for index 0. For example, 12.50 is written as "12.50" with its scale kept,
			// while a value built from "1E+3" is written in exponent form as "1E+3".
			if(dTotalAmount!=null)
				return dTotalAmount.toString();
			
			// A null field returns NullSkip, which the ksoap2 writer treats as an element to omit
			// rather than as an empty or nil element.
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==1)
		{
			if(iAuthorize!=null)
				return iAuthorize;
			
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==2)
		{
			if(iCurrency!=null)
				return iCurrency;
			
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==3)
		{
			if(iTId!=null)
				return iTId;
			
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==4)
		{
			// The ArrayOfItem object itself is returned, even though getPropertyInfo declares
			// VECTOR_CLASS for index 4.
			if(mItemData!=null)
				return mItemData;
			
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==5)
		{
			if(sUrlFailed!=null)
				return sUrlFailed;
			
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==6)
		{
			if(sUrlStatusWebhook!=null)
				return sUrlStatusWebhook;
			
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==7)
		{
			if(sUrlSuccess!=null)
				return sUrlSuccess;
			
			return SoapPrimitive.NullSkip;
		}



		// Any index outside 0 to 7 yields null.
		return null;
	}

	
	
	@Override
	public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo propertyInfo)
	{
		if(propertyIndex==0)
		{
			// Every property shares one data-contract namespace. A name changed here must also be
			// changed in the matching string in loadProperty, or incoming values for it will no
			// longer be recognised.
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name = "dTotalAmount";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(propertyIndex==1)
		{
			propertyInfo.type = PropertyInfo.INTEGER_CLASS;
			propertyInfo.name = "iAuthorize";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}	
		if(propertyIndex==2)
		{
			propertyInfo.type = PropertyInfo.INTEGER_CLASS;
			propertyInfo.name="iCurrency";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}	
		if(propertyIndex==3)
		{
			propertyInfo.type = PropertyInfo.INTEGER_CLASS;
			propertyInfo.name="iTId";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}	
		if(propertyIndex==4)
		{
			propertyInfo.type = PropertyInfo.VECTOR_CLASS;
			propertyInfo.name="mItemData";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}	
		if(propertyIndex==5)
		{
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name="sUrlFailed";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}	
		if(propertyIndex==6)
		{
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name="sUrlStatusWebhook";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}	
		if(propertyIndex==7)
		{
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name="sUrlSuccess";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}


	}
	
	
	public int getPropertyCount()
	{
		return 8;
	}

	public void setProperty(int index, Object value)
	{
	}

	
	
	public void loadFromSoap(Object soapObject,ExtendedSoapSerializationEnvelope __envelope)
	{
		if (soapObject != null)
		{
			// This cast throws ClassCastException for input that is not an AttributeContainer,
			// before the SoapObject check is reached.
			__source = (AttributeContainer) soapObject;
			if (soapObject instanceof SoapObject)
			{
				SoapObject soap = (SoapObject) soapObject;
				int size = soap.getPropertyCount();
				// Children are handled in document order, so if an element name repeats, the last
				// occurrence wins.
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
		// Each branch returns true once the name matches, whether or not a value was stored. A
		// null value leaves the field as it was, so loading into a reused object keeps its older
		// data.
		if (propertyInfo.name.equals("dTotalAmount"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						// new BigDecimal throws NumberFormatException on text that is not a plain
						// decimal, such as "12,50". Nothing here catches it, so it ends the whole
						// load.
						dTotalAmount = new BigDecimal(primitive.toString());
					}
				}
				else if (value instanceof BigDecimal)
				{
					dTotalAmount = (BigDecimal) value;
				}
			}
			return true;
		}
		else if (propertyInfo.name.equals("iAuthorize"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						// Turning the primitive into an Integer is left to
						// SoapPropertyHelper.toInteger.
						iAuthorize = SoapPropertyHelper.toInteger(primitive);
					}
				}
				else if (value instanceof Integer)
				{
					iAuthorize = (Integer) value;
				}
			}
			return true;
		}
		else if (propertyInfo.name.equals("iCurrency"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						iCurrency = SoapPropertyHelper.toInteger(primitive);
					}
				}
				else if (value instanceof Integer)
				{
					iCurrency = (Integer) value;
				}
			}
			return true;
		}
		else if (propertyInfo.name.equals("iTId"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						iTId = SoapPropertyHelper.toInteger(primitive);
					}
				}
				else if (value instanceof Integer)
				{
					iTId = (Integer) value;
				}
			}
			return true;
		}
		else if (propertyInfo.name.equals("mItemData"))
		{
			if (value != null)
			{
				// The nested list is decoded by the envelope's get method, with ArrayOfItem as the
				// target class.
				mItemData=(ArrayOfItem) __envelope.get(value, ArrayOfItem.class,false);
			}
			return true;
		}
		else if (propertyInfo.name.equals("sUrlFailed"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						sUrlFailed = primitive.toString();
					}
				}
				else if (value instanceof String)
				{
					sUrlFailed = (String) value;
				}
			}
			return true;
		}
		else if (propertyInfo.name.equals("sUrlStatusWebhook"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						sUrlStatusWebhook = primitive.toString();
					}
				}
				else if (value instanceof String)
				{
					sUrlStatusWebhook = (String) value;
				}
			}
			return true;
		}
		else if (propertyInfo.name.equals("sUrlSuccess"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						sUrlSuccess = primitive.toString();
					}
				}
				else if (value instanceof String)
				{
					sUrlSuccess = (String) value;
				}
			}
			return true;
		}
		// Unrecognised element names report false. loadFromSoap discards that result, so such
		// elements are skipped without notice.
		return false;
	}
	
	
	
	    
}
