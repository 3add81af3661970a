/*
 * Wraps a result code, a description and a nested collection of transaction records for ksoap2.
 * getProperty and getPropertyInfo share the 0–2 order bounded by getPropertyCount, and the
 * collection travels as its own object declared VECTOR_CLASS. For reading, loadFromSoap keeps the
 * parsed node and feeds each child to loadProperty. loadProperty converts the two scalar fields
 * itself but passes the collection node to the envelope to build an ArrayOfmTransactionData.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetTransactionsDataResponse extends AttributeContainer implements KvmSerializable
{
	
	public Integer iResultCode;
	public ArrayOfmTransactionData mTransactionData;
	public String sResultDescription;
	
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
			if(iResultCode!=null)
				return iResultCode;
			else
				return SoapPrimitive.NullSkip;
		}
		if(index==1)
		{
			// The nested object is returned as it is, so ksoap2 writes it through its own
			// KvmSerializable-style handling rather than as text.
			if(mTransactionData!=null)
				return mTransactionData;
			else
				return SoapPrimitive.NullSkip;
		}
		if(index==2)
		{
			if(sResultDescription!=null)
				return sResultDescription;
			else
				return SoapPrimitive.NullSkip;
		}

		// Indexes outside 0–2 fall through to null.
		return null;
	}

	@Override
	public int getPropertyCount() 
	{

		return 3;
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
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iResultCode";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(index==1)
		{
			info.type = PropertyInfo.VECTOR_CLASS;
			info.name = "mTransactionData";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(index==2)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sResultDescription";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		
	}

	public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope se)
	{
		if (soapObject != null)
		{
			// A non-AttributeContainer argument throws ClassCastException here.
			source = (AttributeContainer)soapObject;
			
			if (soapObject instanceof SoapObject)
			{
				SoapObject soap = (SoapObject)soapObject;
				int r = soap.getPropertyCount();
				for(int i=0; i<r; i++)
				{
					PropertyInfo pi = soap.getPropertyInfo(i);
					loadProperty(pi, soap, se);
				}
			}
		}
	}

	public boolean loadProperty(PropertyInfo pi, SoapObject solidSoap, ExtendedSoapSerializationEnvelope se)
	{
		Object value = pi.getValue();
		if(pi.name.equals("iResultCode"))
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
		if(pi.name.equals("mTransactionData"))
		{
			if(value!=null)
			{
				// Unlike the scalar branches, there is no SoapPrimitive or type check here: the
				// envelope's get does the conversion, and the cast throws ClassCastException if it
				// returns some other type.
				mTransactionData = (ArrayOfmTransactionData)se.get(value,ArrayOfmTransactionData.class, false);
			}
			return true;
		}
		if(pi.name.equals("sResultDescription"))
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
		// Any name not listed above returns false, so loadFromSoap skips that element.
		return false;
	}

}
