/*
 * Carries the status of one transaction as six ksoap2 properties: an id, a status code, two
 * reference strings and an error code with its text. Serialization goes through getProperty and
 * getPropertyInfo by index, and the two must list the same names in the same order. That order is
 * TransactionId, Status, ReferenceId, ExtReferenceId, ErrorDescription, ErrorCode, not the order
 * in which the fields are declared. Parsing happens only in the constructor that takes a
 * SoapObject, because setProperty ignores its input.
 */
package eu.ralsaren.webservice.moneta;

import util.SoapPropertyHelper;

import java.io.Serializable;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class TransactionStatusWs extends AttributeContainer 
	implements KvmSerializable, Serializable
{
	public String TransactionId;
	public String ReferenceId;
	public String ExtReferenceId;
	/**
	 * Status and ErrorCode start at 0, so a reply that lacks either element reads as 0 rather than
	 * null.
	 */
	public Integer Status = 0;
	public String ErrorDescription;
	public Integer ErrorCode = 0;

	/**
	 * The index picks the element, so reordering these branches changes the element order in the
	 * XML unless getPropertyInfo is changed to match.
	 */
	public Object getProperty(int propertyIndex) 
	{
		// unset optional elements are skipped when serializing
		if(propertyIndex==0)
		{
			// Not wrapped in NullSkip, so a null TransactionId is handed to the serializer as null
			// instead of being skipped.
			return TransactionId;
		}
		if(propertyIndex==1)
		{
			return Status;
		}
		if(propertyIndex==2)
		{
			// For example, if ReferenceId is null, index 2 yields NullSkip and no ReferenceId
			// element is produced.
			return ReferenceId != null ? ReferenceId : SoapPrimitive.NullSkip;
		}
		if(propertyIndex==3)
		{
			return ExtReferenceId != null ? ExtReferenceId : SoapPrimitive.NullSkip;
		}
		if(propertyIndex==4)
		{
			return ErrorDescription != null ? ErrorDescription : SoapPrimitive.NullSkip;
		}
		if(propertyIndex==5)
		{
			return ErrorCode;
		}
		
		// Indexes outside 0 to 5 give null, matching the count of 6 below.
		return null;
	}

	/**
	 * Must equal the number of indexes handled above. Raising it without adding a branch makes the
	 * extra index return null.
	 */
	public int getPropertyCount() {
		return 6;
	}

	/**
	 * Each index gets a name, type and the shared namespace. An unknown index leaves info as the
	 * caller passed it.
	 */
	@SuppressWarnings("rawtypes")
    public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) 
	{
		if(propertyIndex==0)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "TransactionId";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if(propertyIndex==1)
		{
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "Status";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if(propertyIndex==2)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ReferenceId";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if(propertyIndex==3)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ExtReferenceId";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if(propertyIndex==4)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ErrorDescription";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if(propertyIndex==5)
		{
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "ErrorCode";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
	}

	/**
	 * Ignored, so a generic ksoap2 reader that fills objects by index leaves every field at its
	 * default.
	 */
	public void setProperty(int arg0, Object arg1) {
	}

	 public TransactionStatusWs() { 
	 } 

	 /**
	  * Each element present in soapObject is copied into its field. Absent elements keep their
	  * defaults. A null argument leaves the object empty, and a non-SoapObject argument throws
	  * ClassCastException.
	  */
	 public TransactionStatusWs(Object soapObject, ExtendedSoapSerializationEnvelope envelope) 
	 { 	
		super();
 
 		if(soapObject != null)
 		{
	 	SoapObject soap = (SoapObject)soapObject;
	 	
	 	if (soap.hasProperty("TransactionId"))
        {
            Object obj = soap.getProperty("TransactionId");
            // Text from an exact SoapPrimitive is used. A String is used directly. Anything else,
            // including a subclass of SoapPrimitive, leaves TransactionId null.
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
	            // A primitive that carries no text leaves the field unchanged.
	            if(j.toString() != null)
	                this.TransactionId = j.toString();
                
            	}
            	else if (obj!= null && obj instanceof String){
	                this.TransactionId = (String) obj;
            	}
        }
	 	
	 	if (soap.hasProperty("Status"))
        {
            Object obj = soap.getProperty("Status");
            // The primitive's text is converted by SoapPropertyHelper.toInteger. An Integer is
            // taken as is, and any other type keeps Status at 0.
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
	            if(j.toString() != null)
	                this.Status = SoapPropertyHelper.toInteger(j);
                
            	}
            	else if (obj!= null && obj instanceof Integer){
	                this.Status = (Integer) obj;
            	}
        }
	 	
	 	if (soap.hasProperty("ReferenceId"))
        {
            Object obj = soap.getProperty("ReferenceId");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
	            if(j.toString() != null)
	                this.ReferenceId = j.toString();
                
            	}
            	else if (obj!= null && obj instanceof String){
	                this.ReferenceId = (String) obj;
            	}
        }
	 	
	 	if (soap.hasProperty("ExtReferenceId"))
        {
            Object obj = soap.getProperty("ExtReferenceId");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
	            if(j.toString() != null)
	                this.ExtReferenceId = j.toString();
                
            	}
            	else if (obj!= null && obj instanceof String){
	                this.ExtReferenceId = (String) obj;
            	}
        }
	 	
	 	if (soap.hasProperty("ErrorDescription"))
        {
            Object obj = soap.getProperty("ErrorDescription");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
	            if(j.toString() != null)
	                this.ErrorDescription = j.toString();
                
            	}
            	else if (obj!= null && obj instanceof String){
	                this.ErrorDescription = (String) obj;
            	}
        }
	 	
	 	// Read last, but reading order has no effect because each element fills its own field.
	 	if (soap.hasProperty("ErrorCode"))
        {
            Object obj = soap.getProperty("ErrorCode");
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
	            if(j.toString() != null)
	                this.ErrorCode = SoapPropertyHelper.toInteger(j);
                
            	}
            	else if (obj!= null && obj instanceof Integer){
	                this.ErrorCode = (Integer) obj;
            	}
        }
	 	
 		}
	 } 

		 }
