/*
 * Holds four optional filter values (two dates, an integer and a long) for a SOAP request and
 * converts them in both directions through ksoap2. For writing, getProperty turns each date into
 * text through Helper.getDateTimeFormat and replaces nulls with NullSkip, while getPropertyInfo
 * names each index in the same 0–3 order that getPropertyCount bounds. For reading, loadFromSoap
 * keeps the parsed node in source and passes each child to loadProperty. loadProperty matches each
 * child by element name and parses dates with Helper.ConvertFromWebService, the integer with
 * SoapPropertyHelper and the long with Long.valueOf. Absent elements leave their fields unchanged.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetTransactionsDataRequest extends AttributeContainer implements KvmSerializable
{
	public Date dtDateFrom;
	public Date dtDateUntil;
	public Integer iTId;
	public Long lLastTransactionId;
	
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
			// Dates are sent as formatted text rather than as Date objects, which is why
			// getPropertyInfo declares them as STRING_CLASS; a null date becomes NullSkip, so the
			// element is omitted.
			if(dtDateFrom!=null)
				return Helper.getDateTimeFormat().format(dtDateFrom);
			else
				return SoapPrimitive.NullSkip;
		}
		else if(index==1)
		{
			if(dtDateUntil!=null)
				return Helper.getDateTimeFormat().format(dtDateUntil);
			else
				return SoapPrimitive.NullSkip;
		}
		else if(index==2)
		{
			if(iTId!=null)
				return iTId;
			else
				return SoapPrimitive.NullSkip;
		}
		else if(index==3)
		{
			if(lLastTransactionId!=null)
				return lLastTransactionId;
			else
				return SoapPrimitive.NullSkip;
		}
		
		
		// Indexes outside 0–3 fall through to null.
		return null;
	}

	@Override
	public int getPropertyCount() 
	{

		// Must match the four index branches in getProperty and getPropertyInfo; changing one
		// without the others misaligns names and values.
		return 4;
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
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "dtDateFrom";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(index==1)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "dtDateUntil";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(index==2)
		{
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iTId";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if(index==3)
		{
			// Declared LONG_CLASS, and getProperty returns the boxed Long directly, unlike the
			// dates, which travel as text.
			info.type = PropertyInfo.LONG_CLASS;
			info.name = "lLastTransactionId";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		
	}

	public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope se)
	{
		if (soapObject != null)
		{
			// A non-AttributeContainer argument throws ClassCastException here, before any field
			// is touched.
			source = (AttributeContainer)soapObject;
			
			if (soapObject instanceof SoapObject)
			{
				SoapObject soap = (SoapObject)soapObject;
				int count = soap.getPropertyCount();
				for(int i=0; i<count; i++)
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
		if(pi.name.equals("dtDateFrom"))
		{
			if(value!=null)
			{
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						dtDateFrom = Helper.ConvertFromWebService(primitive.toString()) ;
				}
				else if (value instanceof Date)
				{
					dtDateFrom = (Date)value;
				}
			}
			return true;
		}
		if(pi.name.equals("dtDateUntil"))
		{
			if(value!=null)
			{
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						dtDateUntil = Helper.ConvertFromWebService(primitive.toString()) ;
				}
				else if (value instanceof Date)
				{
					dtDateUntil = (Date)value;
				}
			}
			return true;
		}
		if(pi.name.equals("iTId"))
		{
			if(value!=null)
			{
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						iTId = SoapPropertyHelper.toInteger(primitive) ;
				}
				else if (value instanceof Integer)
				{
					iTId = (Integer)value;
				}
			}
			return true;
		}
		if(pi.name.equals("lLastTransactionId"))
		{
			if(value!=null)
			{
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						lLastTransactionId = Long.valueOf(primitive.toString()) ;
				}
				else if (value instanceof Long)
				{
					lLastTransactionId = (Long)value;
				}
			}
			return true;
		}
		// Any name not listed above returns false, which loadFromSoap ignores.
		return false;
	}

}
