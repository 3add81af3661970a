/*
 * Carries an amount, two integer codes and a transaction reference as a four-property
 * ksoap2-serializable request. getProperty, getPropertyInfo and getPropertyCount use the fixed
 * index order 0 to 3 and must change together. loadFromSoap passes each child of a parsed
 * SoapObject to loadProperty, which matches it by element name and converts text primitives into
 * the typed fields.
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

public class StornoPaymentRequest extends AttributeContainer implements KvmSerializable
{	
	public BigDecimal dAmount;
	public Integer iCurrency;
	public Integer iTId;
	public String sTransactionReference;

	
	/**
	 * Holds the object read by loadFromSoap. It is transient and is null for an object that was
	 * built locally.
	 */
	private transient Object __source;
	
	public StornoPaymentRequest()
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
			// The amount is sent as BigDecimal.toString text to match the STRING_CLASS type
			// declared for index 0; 5.00, for example, goes out as "5.00".
			if(dAmount!=null)
				return dAmount.toString();
			
			// A null field returns NullSkip, so the element is left out of the written request.
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==1)
		{
			if(iCurrency!=null)
				return iCurrency;
			
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==2)
		{
			if(iTId!=null)
				return iTId;
			
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==3)
		{
			if(sTransactionReference!=null)
				return sTransactionReference;
			
			return SoapPrimitive.NullSkip;
		}


		// Any index outside 0 to 3 yields null.
		return null;
	}

	
	
	@Override
	public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo propertyInfo)
	{
		if(propertyIndex==0)
		{
			// Names set here must equal the strings tested in loadProperty, or those values will
			// not be loaded.
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name = "dAmount";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(propertyIndex==1)
		{
			propertyInfo.type = PropertyInfo.INTEGER_CLASS;
			propertyInfo.name = "iCurrency";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}	
		if(propertyIndex==2)
		{
			propertyInfo.type = PropertyInfo.INTEGER_CLASS;
			propertyInfo.name="iTId";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}	
		if(propertyIndex==3)
		{
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name="sTransactionReference";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}

	}
	
	
	public int getPropertyCount()
	{
		return 4;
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
		// Each matched name returns true even if nothing was stored; a null value leaves the field
		// unchanged.
		if (propertyInfo.name.equals("dAmount"))
		{
			if (value != null)
			{
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						// Text that is not a plain decimal throws NumberFormatException, which is
						// not caught and aborts the whole load.
						dAmount = new BigDecimal(primitive.toString());
					}
				}
				else if (value instanceof BigDecimal)
				{
					dAmount = (BigDecimal) value;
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
						// SoapPropertyHelper.toInteger performs the text-to-Integer conversion.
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
		// An unrecognised name returns false, and loadFromSoap discards that result.
		return false;
	}
	
	
	
	    
}
