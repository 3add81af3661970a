/*
 * Holds the reply to a transaction-list request for ksoap2: an error code, an error text and a
 * nested ArrayOfTransactions. The envelope reads the three elements by index through getProperty
 * and getPropertyInfo, so both methods must use the same index order. Incoming XML is read only by
 * the SoapObject constructor.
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

public class TransactionListWs extends AttributeContainer 
	implements KvmSerializable, Serializable
{
	public Integer ErrorCode = 0;
	public String ErrorDescription;
	/**
	 * Starts as an empty list, so a reply with no List element still leaves a list object here.
	 */
	public ArrayOfTransactions List = new ArrayOfTransactions();

	public Object getProperty(int propertyIndex) 
	{
		// unset optional elements are skipped when serializing
		if(propertyIndex==0)
		{
			return ErrorCode;
		}
		if(propertyIndex==1)
		{
			return ErrorDescription != null ? ErrorDescription : SoapPrimitive.NullSkip;
		}
		if(propertyIndex==2)
		{
			return List != null ? List : SoapPrimitive.NullSkip;
		}
		
		// Indexes outside 0 to 2 give null.
		return null;
	}

	public int getPropertyCount() {
		return 3;
	}

	/**
	 * Sets the element name, ksoap2 type and namespace for each index. Index 2 is declared as a
	 * vector type. An index outside 0 to 2 leaves info untouched.
	 */
	@SuppressWarnings("rawtypes") public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) 
	{
		if(propertyIndex==0)
		{
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "ErrorCode";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if(propertyIndex==1)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ErrorDescription";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if(propertyIndex==2)
		{
			info.type = PropertyInfo.VECTOR_CLASS;
			info.name = "List";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
	}

	/**
	 * Does nothing, so values the envelope passes in by index are dropped.
	 */
	public void setProperty(int arg0, Object arg1) {
	}

	 public TransactionListWs() { 
	 } 

	 /**
	  * A missing element keeps its default, for example ErrorCode stays 0. A null soapObject gives
	  * the same state as the no-argument constructor. Any other type throws ClassCastException at
	  * the cast.
	  */
	 public TransactionListWs(Object soapObject, ExtendedSoapSerializationEnvelope envelope) 
	 { 	
		super();
 
 		if(soapObject != null)
 		{
	 	SoapObject soap = (SoapObject)soapObject;
	 	
	 	if (soap.hasProperty("ErrorCode"))
        {
            Object obj = soap.getProperty("ErrorCode");
            // Only an exact SoapPrimitive, not a subclass, is converted from its text. An Integer
            // is taken as is, and any other value leaves ErrorCode at 0.
            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
                SoapPrimitive j =(SoapPrimitive) obj;
	            if(j.toString() != null)
	                this.ErrorCode = SoapPropertyHelper.toInteger(j);
                
            	}
            	else if (obj!= null && obj instanceof Integer){
	                this.ErrorCode = (Integer) obj;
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
	 	
	 	if (soap.hasProperty("List"))
        {
            Object obj = soap.getProperty("List");
            // Replaces the initial empty list whenever the element exists. The raw value and the
            // envelope go to ArrayOfTransactions to parse.
            List = new ArrayOfTransactions(obj, envelope);
        }
	 	
 		}
	 } 

		 }
