/*
 * Holds one string value for a ksoap2 SOAP exchange and translates it in both directions. For
 * writing, ksoap2 walks index 0 up to getPropertyCount, taking the element name and namespace from
 * getPropertyInfo and the value from getProperty. For reading, loadFromSoap keeps the parsed node
 * in source and hands each child to loadProperty, which matches it by element name.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetTokenDataRequest extends AttributeContainer implements KvmSerializable
{
	
	public String sTransactionReference;
	
	/**
	 * Transient, so Java serialization skips it; stays null until loadFromSoap receives a non-null
	 * argument.
	 */
	private transient Object source;
	public Object getOriginalXmlSource()
	{
		return source;
	}
	
	@Override
	public Object getProperty(int index) 
	{
		// A null field yields SoapPrimitive.NullSkip instead of null, so ksoap2 leaves the element
		// out rather than writing it empty; any index other than 0 yields null.
		if(index==0)
		{
			if(sTransactionReference!=null)
				return sTransactionReference;
			else
				return SoapPrimitive.NullSkip;
		}
		
		
		return null;
	}

	@Override
	public int getPropertyCount() 
	{

		return 1;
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
			info.name = "sTransactionReference";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		
	}

	public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope se)
	{
		if (soapObject != null)
		{
			// The cast throws ClassCastException for anything that is not an AttributeContainer,
			// before any child is read.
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

	/**
	 * Returns true whenever the name matches, even when the value is null or of another type and
	 * the field stays unchanged; false means the name is not one this class knows.
	 */
	public boolean loadProperty(PropertyInfo pi, SoapObject solidSoap, ExtendedSoapSerializationEnvelope se)
	{
		Object value = pi.getValue();
		if(pi.name.equals("sTransactionReference"))
		{
			if(value!=null)
			{
				// An exact class test, so a subclass of SoapPrimitive skips this branch and, not
				// being a String, is ignored.
				if(value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive=(SoapPrimitive)value;
					if(primitive.toString()!=null)
						sTransactionReference = primitive.toString();
				}
				else if (value instanceof String)
				{
					sTransactionReference = (String)value;
				}
			}
			return true;
		}
		return false;
	}

}
