/*
 * A ksoap2-serializable message context with three fields. Indexes 0, 1 and 2 map to lRequestId,
 * sSenderId and sSenderPass. getPropertyCount, getProperty and getPropertyInfo together describe
 * those fields for serialization. loadFromSoap walks a received SoapObject and hands each property
 * to loadProperty, which matches it by name.
 */
package eu.ralsaren.webservice.tswallet;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class wsMessageContext extends AttributeContainer implements KvmSerializable
{
	public Long lRequestId;
	public String sSenderId;
	public String sSenderPass;

	/**
	 * Set by loadFromSoap and transient, so it is not carried by Java serialization.
	 */
	private transient Object source;

	/**
	 * Returns null until loadFromSoap has received a non-null object.
	 */
	public Object getOriginalXmlSource()
	{
		return source;
	}

	/**
	 * A null field returns the ksoap2 NullSkip marker rather than null, so the element is left
	 * out. Indexes outside 0 to 2 return null.
	 */
	public Object getProperty(int index)
	{
		if(index == 0)
			if(lRequestId != null)
				return lRequestId;
			else
				return SoapPrimitive.NullSkip;

		if(index == 1)
			if(sSenderId != null)
				return sSenderId;
			else
				return SoapPrimitive.NullSkip;

		if(index == 2)
			if(sSenderPass != null)
				return sSenderPass;
			else
				return SoapPrimitive.NullSkip;

		return null;
	}

	@Override
	public int getPropertyCount()
	{
		return 3;
	}

	@Override
	public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info)
	{
		if (index == 0)
		{
			info.type = PropertyInfo.LONG_CLASS;
			info.name = "lRequestId";
			info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
		}

		if (index == 1)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sSenderId";
			info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
		}

		if (index == 2)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sSenderPass";
			info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
		}
	}

	public void loadFromSoap(Object obj,ExtendedSoapSerializationEnvelope envelope)
	{
		// A null input returns early and leaves source and all fields unchanged. A non-SoapObject
		// is still stored as source, but none of its values are read.
		if(obj == null) {return;}
		
		AttributeContainer tObj = (AttributeContainer)obj;
		source =  tObj;

		if(tObj instanceof SoapObject)
		{
			SoapObject elem = (SoapObject)tObj;
			int cnt = elem.getPropertyCount();

			for(int i=0;i<cnt;i++)
			{
				PropertyInfo pinfo=elem.getPropertyInfo(i);

				loadProperty(pinfo,elem,envelope);
			}
		}
	}

	/**
	 * Returns true for the three known names even when the value is null, which leaves the field
	 * unchanged, and false for any other name. The exact-class check means SoapPrimitive
	 * subclasses fall through to the instanceof branches. A primitive is read through toString:
	 * "42" gives 42L, but non-numeric text makes Long.valueOf throw NumberFormatException.
	 */
	public boolean loadProperty(PropertyInfo pinfo,SoapObject elem,ExtendedSoapSerializationEnvelope envelope)
	{
		Object rsub = null;
		rsub = pinfo.getValue();

		if(pinfo.name.equals("lRequestId"))
		{
			if(rsub != null){
				if(rsub.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j =(SoapPrimitive)rsub;
					if(j.toString() != null)
						lRequestId = Long.valueOf(j.toString());
				}
				else if (rsub instanceof Long)
				{
					lRequestId = (Long)rsub;
				}
			}
			return true;
		}

		if(pinfo.name.equals("sSenderId"))
		{
			if(rsub != null){
				if(rsub.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j =(SoapPrimitive)rsub;
					if(j.toString() != null)
						sSenderId = j.toString();
				}
				else if (rsub instanceof String)
				{
					sSenderId = (String)rsub;
				}
			}
			return true;
		}

		if(pinfo.name.equals("sSenderPass"))
		{
			if(rsub != null){
				if(rsub.getClass().equals(SoapPrimitive.class))
				{
					SoapPrimitive j =(SoapPrimitive)rsub;
					if(j.toString() != null)
						sSenderPass = j.toString();
				}
				else if (rsub instanceof String)
				{
					sSenderPass = (String)rsub;
				}
			}
			return true;
		}

		return false;
	}

	@Override
	public void setProperty(int index, Object obj)
	{

	}
}
