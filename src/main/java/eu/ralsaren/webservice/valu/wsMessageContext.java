/*
 * Maps a request context, made of a request id and two sender strings, to and from ksoap2 SOAP
 * properties. For sending, getPropertyCount, getPropertyInfo and getProperty describe the three
 * slots in the same index order. For receiving, loadFromSoap feeds each incoming property to
 * loadProperty, which matches it by element name.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

// Type
public class wsMessageContext extends AttributeContainer implements KvmSerializable
{
	/**
	 * Keeps the raw object from the last loadFromSoap call; it is transient, so Java serialization
	 * leaves it out.
	 */
	private transient Object source = null;

	 public Object getOriginalXmlSource() 
	{
		 return source;
	}


	// Members
	public Long  lRequestId; public String sSenderId; public String sSenderPass; 


	// Constructor, to set the initial values (if needed). 
	public wsMessageContext ( ) {super();
	}


	/**
	 * Index 0 is the request id, 1 the sender id and 2 the sender pass. An unset field gives the
	 * NullSkip marker so the element is left out, and any other index gives null.
	 */
	@Override
	public Object getProperty(int propertyIndex) 
	{
	 	if (propertyIndex == 0)
	 	{
	 		if (lRequestId != null) {
			return lRequestId;
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 1)
	 	{
	 		if (sSenderId != null) {
			return sSenderId;
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 2)
	 	{
	 		if (sSenderPass != null) {
			return sSenderPass;
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
		return null;
	}


	@Override
	public int getPropertyCount() 
	{
		// Must stay equal to the number of branches in getProperty and getPropertyInfo.
		return 3;
	}
	
	/**
	 * The names set here are the ones loadProperty matches on. The namespace is used only when
	 * sending, because loading ignores it. An index outside 0 to 2 leaves info untouched.
	 */
	@Override
	public void getPropertyInfo(int propertyIndex, Hashtable __table, PropertyInfo info) 
	{
	 	if (propertyIndex == 0)
	 	{
	 		info.type = PropertyInfo.LONG_CLASS;
	 		info.name = "lRequestId";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
	 	}
	 	if (propertyIndex == 1)
	 	{
	 		info.type = PropertyInfo.STRING_CLASS;
	 		info.name = "sSenderId";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
	 	}
	 	if (propertyIndex == 2)
	 	{
	 		info.type = PropertyInfo.STRING_CLASS;
	 		info.name = "sSenderPass";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
	 	}
	}
	
	
	@Override
	public void setProperty(int arg0, Object arg1) {
		// nothing to do here
	}
	
	/**
	 * Null is ignored, and an argument that is not an AttributeContainer throws
	 * ClassCastException. Only a SoapObject has its properties read, and a later duplicate name
	 * overwrites an earlier one.
	 */
	public void loadFromSoap(Object paramSoap, ExtendedSoapSerializationEnvelope __envelope) 
	{
		if (paramSoap == null)
			return;
		AttributeContainer soapObject = (AttributeContainer)paramSoap;
		source = soapObject;
		
		if (soapObject instanceof SoapObject)
		{
			SoapObject soap = (SoapObject)soapObject;
			int length = soap.getPropertyCount();
			for (int i=0; i<length; i++) 
			{
				PropertyInfo info = soap.getPropertyInfo(i);
				loadProperty(info, soap, __envelope);
			}
		}
	}
 
	public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope __envelope)
	{
	    Object obj = info.getValue();
		if (info.name.equals("lRequestId")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						// Text that is not a whole number within the long range throws
						// NumberFormatException out of loadFromSoap.
						lRequestId = Long.valueOf(j.toString());
					}
				}
				else if (obj instanceof Long){
					lRequestId = (Long)obj;
				}
			}
			return true;
		}
		if (info.name.equals("sSenderId")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						sSenderId = j.toString();
					}
				}
				else if (obj instanceof String){
					sSenderId = (String)obj;
				}
			}
			return true;
		}
		if (info.name.equals("sSenderPass")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						sSenderPass = j.toString();
					}
				}
				else if (obj instanceof String){
					sSenderPass = (String)obj;
				}
			}
			return true;
		}
		// An unknown element name returns false and leaves every field unchanged.
		return false;
		
	}
	
}
