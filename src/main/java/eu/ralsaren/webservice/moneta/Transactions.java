/*
 * Describes one transaction, with ids, an amount, a last-access time, an error code with its text,
 * and a status, as nine ksoap2 properties. getProperty and getPropertyInfo map each index from 0
 * to 8 to one element and must stay in step. The SoapObject constructor fills the fields from a
 * parsed reply and converts text to Integer or Date where needed. setProperty ignores its input,
 * so that constructor is the only path that reads data in.
 */
package eu.ralsaren.webservice.moneta;

import eu.ralsaren.webservice.valu.Helper;

import util.SoapPropertyHelper;

import java.io.Serializable;
import java.util.Date;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Transactions extends AttributeContainer 
	implements KvmSerializable, Serializable
{
	public String TransactionId;
	public String TokenId;
	public String ReferenceId;
	public String ExtReferenceId;
	/**
	 * Amount is kept as text both when read and when written; it is never converted to a number
	 * here.
	 */
	public String Amount;
	/**
	 * Parsed from the reply text by Helper.ConvertFromWebService when the element arrives as a
	 * primitive.
	 */
	public Date LastAccess;
	public Integer ErrorCode = 0;
	public String ErrorDescription;
	public Integer Status = 0;

	/**
	 * Optional strings at indexes 1 to 4 and 7 become NullSkip when null. TransactionId,
	 * LastAccess, ErrorCode and Status are returned as they are.
	 */
	public Object getProperty(int propertyIndex) 
	{
		// unset optional elements are skipped when serializing
		if(propertyIndex==0)
		{
			return TransactionId;
		}
		if(propertyIndex==1)
		{
			return TokenId != null ? TokenId : SoapPrimitive.NullSkip;
		}
		if(propertyIndex==2)
		{
			return ReferenceId != null ? ReferenceId : SoapPrimitive.NullSkip;
		}
		if(propertyIndex==3)
		{
			return ExtReferenceId != null ? ExtReferenceId : SoapPrimitive.NullSkip;
		}
		if(propertyIndex==4)
		{
			return Amount != null ? Amount : SoapPrimitive.NullSkip;
		}
		if(propertyIndex==5)
		{
			// The Date object itself is returned, and it is not replaced by NullSkip when null.
			return LastAccess;
		}
		if(propertyIndex==6)
		{
			return ErrorCode;
		}
		if(propertyIndex==7)
		{
			return ErrorDescription != null ? ErrorDescription : SoapPrimitive.NullSkip;
		}
		if(propertyIndex==8)
		{
			return Status;
		}
		
		// Indexes outside 0 to 8 give null.
		return null;
	}

	/**
	 * Must match the highest index handled plus one: 8 + 1 = 9.
	 */
	public int getPropertyCount() {
		return 9;
	}

	/**
	 * Types, names and namespace per index. An index outside 0 to 8 leaves info unchanged.
	 */
	@SuppressWarnings("rawtypes") public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) 
	{
		if(propertyIndex==0)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "TransactionId";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if(propertyIndex==1)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "TokenId";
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
			info.name = "Amount";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if(propertyIndex==5)
		{
			// Declared as a string type, while getProperty hands over the Date held in LastAccess.
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "LastAccess";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if(propertyIndex==6)
		{
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "ErrorCode";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if(propertyIndex==7)
		{
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "ErrorDescription";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
		if(propertyIndex==8)
		{
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "Status";
			info.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
		}
	}

	/**
	 * Ignores its arguments, so fields set by index are lost.
	 */
	public void setProperty(int arg0, Object arg1) {
	}

	 public Transactions() { 
	 } 

	 /**
	  * Absent elements keep their defaults: null strings and Date, and 0 for ErrorCode and Status.
	  * A null soapObject returns an empty object. A non-SoapObject argument throws
	  * ClassCastException.
	  */
	 public Transactions(Object soapObject, ExtendedSoapSerializationEnvelope envelope) 
	 { 	
		super();
 
	 	if(soapObject != null)
	 	{
		 	SoapObject soap = (SoapObject)soapObject;
		 	
		 	if (soap.hasProperty("TransactionId"))
	        {
	            Object obj = soap.getProperty("TransactionId");
	            // The getClass().equals test matches only SoapPrimitive itself. A subclass falls
	            // through to the String check and, failing that, leaves the field null.
	            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive j =(SoapPrimitive) obj;
		            // A primitive with no text is skipped, keeping the field's current value.
		            if(j.toString() != null)
		                this.TransactionId = j.toString();
	            	}
	            	else if (obj!= null && obj instanceof String){
		                this.TransactionId = (String) obj;
	            	}
	        }
		 	
		 	if (soap.hasProperty("TokenId"))
	        {
	            Object obj = soap.getProperty("TokenId");
	            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive j =(SoapPrimitive) obj;
		            if(j.toString() != null)
		                this.TokenId = j.toString();
	            	}
	            	else if (obj!= null && obj instanceof String){
		                this.TokenId = (String) obj;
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
		 	
		 	if (soap.hasProperty("Amount"))
	        {
	            Object obj = soap.getProperty("Amount");
	            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive j =(SoapPrimitive) obj;
		            if(j.toString() != null)
		                this.Amount = j.toString();
	            	}
	            	else if (obj!= null && obj instanceof String){
		                this.Amount = (String) obj;
	            	}
	        }
		 	
		 	if (soap.hasProperty("LastAccess"))
	        {
	            Object obj = soap.getProperty("LastAccess");
	            // The text goes to Helper.ConvertFromWebService, and the Date it returns is stored
	            // as is.
	            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive j =(SoapPrimitive) obj;
		            if(j.toString() != null)
		                this.LastAccess = Helper.ConvertFromWebService(j.toString());
	            	}
	            	else if (obj!= null && obj instanceof Date){
		                // A value already parsed to Date is stored directly. Any other type leaves
		                // LastAccess null.
		                this.LastAccess = (Date) obj;
	            	}
	        }
		 	
		 	if (soap.hasProperty("ErrorCode"))
	        {
	            Object obj = soap.getProperty("ErrorCode");
	            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive j =(SoapPrimitive) obj;
		            // A primitive is turned into an Integer by SoapPropertyHelper.toInteger. A
		            // value that is already an Integer is cast, and any other type keeps ErrorCode
		            // at 0.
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
		 	
		 	// Same handling as ErrorCode. For example, a Status element that is neither a
		 	// SoapPrimitive nor an Integer leaves Status at 0.
		 	if (soap.hasProperty("Status"))
	        {
	            Object obj = soap.getProperty("Status");
	            if (obj != null && obj.getClass().equals(SoapPrimitive.class)){
	                SoapPrimitive j =(SoapPrimitive) obj;
		            if(j.toString() != null)
		                this.Status = SoapPropertyHelper.toInteger(j);
	            	}
	            	else if (obj!= null && obj instanceof Integer){
		                this.Status = (Integer) obj;
	            	}
	        }
	 	}

	} 
}
