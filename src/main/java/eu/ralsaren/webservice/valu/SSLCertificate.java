/*
 * Holds a certificate's binary content and its file name as a value that ksoap2 can both write and
 * read. For writing, getPropertyCount, getPropertyInfo and getProperty describe and supply two
 * indexed properties. For reading, loadFromSoap walks a parsed SOAP object and passes each child
 * to loadProperty, which matches it by element name.
 */
package eu.ralsaren.webservice.valu;

import com.obrinia.exksoap2.mtom.MtomBinary;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class SSLCertificate extends AttributeContainer implements KvmSerializable
{
	public MtomBinary bSSLCertFileContent; 
	public String sSSLCertFileName;
	
	/**
	 * Keeps the object that loadFromSoap read from. It is transient, so Java serialization leaves
	 * it out, and it stays null until a load has run.
	 */
	private transient Object __source;
	
	public SSLCertificate()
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
			// A null field returns SoapPrimitive.NullSkip instead of null, and the ksoap2 envelope
			// writer then leaves that element out.
			if(bSSLCertFileContent!=null)
				return bSSLCertFileContent;
			
			return SoapPrimitive.NullSkip;
		}
		else if(propertyIndex==1)
		{
			if(sSSLCertFileName!=null)
				return sSSLCertFileName;
			
			return SoapPrimitive.NullSkip;
		}

		// Any index other than 0 or 1 yields null, so these indexes must stay in step with
		// getPropertyInfo and getPropertyCount.
		return null;
	}

	public void getPropertyInfo(int propertyIndex, Hashtable properties, PropertyInfo propertyInfo)
	{
		if(propertyIndex==0)
		{
			propertyInfo.type = MtomBinary.class;
			propertyInfo.name="bSSLCertFileContent";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
		}	
		if(propertyIndex==1)
		{
			propertyInfo.type = PropertyInfo.STRING_CLASS;
			propertyInfo.name = "sSSLCertFileName";	
			propertyInfo.namespace="http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
		}
	}
	
	public int getPropertyCount()
	{
		return 2;
	}

	public void setProperty(int index, Object value)
	{
	}

	
	
	public void loadFromSoap(Object soapObject,ExtendedSoapSerializationEnvelope __envelope)
	{
		if (soapObject != null)
		{
			// This cast throws ClassCastException unless the input is an AttributeContainer, and
			// it runs before the SoapObject check.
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
		// Both known names return true even when value is null, and then the field keeps its old
		// value. Unknown names return false, and loadFromSoap ignores that result.
		if (propertyInfo.name.equals("bSSLCertFileContent"))
		{
			if (value != null)
			{
				bSSLCertFileContent=Helper.getBinary(value, false);
			}
			return true;
		}
		else if (propertyInfo.name.equals("sSSLCertFileName"))
		{
			if (value != null)
			{
				// This is an exact class match, so a subclass of SoapPrimitive falls through to
				// the String test.
				if (value.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive primitive =(SoapPrimitive) value;
					if(primitive.toString()!=null)
					{
						sSSLCertFileName = primitive.toString();
					}
				}
				else if (value instanceof String)
				{
					sSSLCertFileName = (String) value;
				}
			}
			return true;
		}
		return false;
	}
	
	
	
		    
}
