/*
 * Maps one transaction record between Java fields and ksoap2 SOAP properties, in both directions.
 * For sending, the serializer asks getPropertyCount for 14 slots, then calls getPropertyInfo and
 * getProperty for each index, so all three methods must agree on the same index order. For
 * receiving, loadFromSoap walks the properties of an incoming SoapObject and hands each one to
 * loadProperty, which matches it by element name and converts the text to the field's type. A null
 * field is sent as nothing, and an element that is missing or carries no usable value leaves its
 * field as it was.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Hashtable;
import java.util.UUID;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

// Type
public class mTransactionData extends AttributeContainer implements KvmSerializable
{
	/**
	 * Holds the raw object passed to the last loadFromSoap call; it is transient, so Java
	 * serialization drops it.
	 */
	private transient Object source = null;

	 /**
	  * Returns null until loadFromSoap has been called with a non-null argument.
	  */
	 public Object getOriginalXmlSource() 
	{
		 return source;
	}


	// Members
	public BigDecimal  dAmount; public Date  dtTransactionCompletedTime; public Date  dtTransactionStartTime; public UUID  gExternalTransactionId; public Integer iAuthorize; 
	/**
	 * Every field is a boxed type so that null can mean the element is absent, both when sending
	 * and when receiving.
	 */
	public Integer iCurrency; public Integer iTransactionStatus; public Integer iTransactionType; public Long  lOriginalTransactionId; public Long  lTransactionId; public String sMSISDN; 
	public String sTransactionReference; public String sTransactionStatusDescription; public String sTransactionTypeDescription; 


	// Constructor, to set the initial values (if needed). 
	public mTransactionData ( ) {super();
	}


	/**
	 * Turns an index into a value. The amount and both times are converted to text here, while the
	 * UUID, numbers and strings are returned as they are. Any unset field yields the NullSkip
	 * marker, which ksoap2's serializer takes as a signal to leave the element out. An index
	 * outside 0 to 13 yields null.
	 */
	@Override
	public Object getProperty(int propertyIndex) 
	{
	 	if (propertyIndex == 0)
	 	{
	 		if (dAmount != null) {
			// BigDecimal keeps its scale in its text, so an amount of 12.50 goes out as "12.50"
			// rather than "12.5".
			return dAmount.toString();
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 1)
	 	{
	 		if (dtTransactionCompletedTime != null) {
			// Helper's format decides how the time is written; loading uses
			// Helper.ConvertFromWebService, so the two must match for a value to survive a round
			// trip.
			return Helper.getDateTimeFormat().format(dtTransactionCompletedTime);
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 2)
	 	{
	 		if (dtTransactionStartTime != null) {
			return Helper.getDateTimeFormat().format(dtTransactionStartTime);
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 3)
	 	{
	 		if (gExternalTransactionId != null) {
				return gExternalTransactionId;
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 4)
	 	{
	 		if (iAuthorize != null) {
	 			return iAuthorize;
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 5)
	 	{
	 		if (iCurrency != null) {
	 			return iCurrency;
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 6)
	 	{
	 		if (iTransactionStatus != null) {
	 			return iTransactionStatus;
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 7)
	 	{
	 		if (iTransactionType != null) {
	 			return iTransactionType;
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 8)
	 	{
	 		if (lOriginalTransactionId != null) {
	 			return lOriginalTransactionId;
			}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 9)
	 	{
	 		if (lTransactionId != null) {
	 			return lTransactionId;
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 10)
	 	{
	 		if (sMSISDN != null) {
			return sMSISDN;
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 11)
	 	{
	 		if (sTransactionReference != null) {
			return sTransactionReference;
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 12)
	 	{
	 		if (sTransactionStatusDescription != null) {
			return sTransactionStatusDescription;
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
	 	if (propertyIndex == 13)
	 	{
	 		if (sTransactionTypeDescription != null) {
				return sTransactionTypeDescription;
	 		}
	 		return SoapPrimitive.NullSkip;
	 	}
		// Reached only for an index that getPropertyCount does not cover.
		return null;
	}


	@Override
	public int getPropertyCount() 
	{
		// Must equal the number of index branches in getProperty and getPropertyInfo. Raising it
		// without adding a branch gives the serializer a null value and an unnamed property.
		return 14;
	}
	
	/**
	 * Fills in the type, element name and namespace for one index; the hashtable argument is not
	 * read. An index outside 0 to 13 leaves info untouched. The names set here must match the ones
	 * loadProperty compares against, or values sent out would not be read back in.
	 */
	@Override
	public void getPropertyInfo(int propertyIndex, Hashtable __table, PropertyInfo info) 
	{
	 	if (propertyIndex == 0)
	 	{
	 		// The amount, both times and the UUID are declared as STRING_CLASS, which matches the
	 		// text that getProperty produces for the first three.
	 		info.type = PropertyInfo.STRING_CLASS;
	 		info.name = "dAmount";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	 	}
	 	if (propertyIndex == 1)
	 	{
	 		info.type = PropertyInfo.STRING_CLASS;
	 		info.name = "dtTransactionCompletedTime";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	 	}
	 	if (propertyIndex == 2)
	 	{
	 		info.type = PropertyInfo.STRING_CLASS;
	 		info.name = "dtTransactionStartTime";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	 	}
	 	if (propertyIndex == 3)
	 	{
	 		info.type = PropertyInfo.STRING_CLASS;
	 		info.name = "gExternalTransactionId";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	 	}
	 	if (propertyIndex == 4)
	 	{
	 		info.type = PropertyInfo.INTEGER_CLASS;
	 		info.name = "iAuthorize";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	 	}
	 	if (propertyIndex == 5)
	 	{
	 		info.type = PropertyInfo.INTEGER_CLASS;
	 		info.name = "iCurrency";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	 	}
	 	if (propertyIndex == 6)
	 	{
	 		info.type = PropertyInfo.INTEGER_CLASS;
	 		info.name = "iTransactionStatus";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	 	}
	 	if (propertyIndex == 7)
	 	{
	 		info.type = PropertyInfo.INTEGER_CLASS;
	 		info.name = "iTransactionType";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	 	}
	 	if (propertyIndex == 8)
	 	{
	 		info.type = PropertyInfo.LONG_CLASS;
	 		info.name = "lOriginalTransactionId";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	 	}
	 	if (propertyIndex == 9)
	 	{
	 		info.type = PropertyInfo.LONG_CLASS;
	 		info.name = "lTransactionId";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	 	}
	 	if (propertyIndex == 10)
	 	{
	 		info.type = PropertyInfo.STRING_CLASS;
	 		info.name = "sMSISDN";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	 	}
	 	if (propertyIndex == 11)
	 	{
	 		info.type = PropertyInfo.STRING_CLASS;
	 		info.name = "sTransactionReference";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	 	}
	 	if (propertyIndex == 12)
	 	{
	 		info.type = PropertyInfo.STRING_CLASS;
	 		info.name = "sTransactionStatusDescription";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	 	}
	 	if (propertyIndex == 13)
	 	{
	 		info.type = PropertyInfo.STRING_CLASS;
	 		info.name = "sTransactionTypeDescription";
	 		info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
	 	}
	}
	
	
	/**
	 * Incoming values are applied through loadFromSoap rather than through this method, so a call
	 * here changes nothing.
	 */
	@Override
	public void setProperty(int arg0, Object arg1) {
		// nothing to do here
	}
	
	/**
	 * Returns without effect for null. Any other argument that is not an AttributeContainer throws
	 * ClassCastException at the cast. The argument is kept as source even when it is not a
	 * SoapObject, and in that case no field is read.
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
			// Properties are applied in the order they appear, so if the same element name occurs
			// twice the later value wins. Unknown names are skipped, because this loop ignores
			// loadProperty's false result.
			for (int i=0; i<length; i++) 
			{
				PropertyInfo info = soap.getPropertyInfo(i);
				loadProperty(info, soap, __envelope);
			}
		}
	}
 
	/**
	 * Compares only the element name, not its namespace. It returns true for any of the 14 known
	 * names even if no value was assigned, and false otherwise. For each name, a value whose class
	 * is exactly SoapPrimitive is parsed from its text, and a value already of the field's Java
	 * type is stored directly. Anything else, including null, leaves the field unchanged.
	 */
	public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope __envelope)
	{
	    Object obj = info.getValue();
		if (info.name.equals("dAmount")) {
			if (obj!= null) {
				// getClass().equals requires the exact class, so a subclass of SoapPrimitive skips
				// parsing and falls through to the instanceof test below.
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						// The text must be a plain decimal such as "12.50". Anything else makes
						// the BigDecimal constructor throw NumberFormatException, which propagates
						// out of loadFromSoap.
						dAmount = new BigDecimal(j.toString());
					}
				}
				else if (obj instanceof BigDecimal){
					dAmount = (BigDecimal)obj;
				}
			}
			return true;
		}
		if (info.name.equals("dtTransactionCompletedTime")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						// Parsing of the time text is left to Helper.ConvertFromWebService.
						dtTransactionCompletedTime = Helper.ConvertFromWebService(j.toString());
					}
				}
				else if (obj instanceof Date){
					dtTransactionCompletedTime = (Date)obj;
				}
			}
			return true;
		}
		if (info.name.equals("dtTransactionStartTime")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						dtTransactionStartTime = Helper.ConvertFromWebService(j.toString());
					}
				}
				else if (obj instanceof Date){
					dtTransactionStartTime = (Date)obj;
				}
			}
			return true;
		}
		if (info.name.equals("gExternalTransactionId")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						// UUID.fromString throws IllegalArgumentException when the text is not in
						// the five-group hyphenated form.
						gExternalTransactionId = UUID.fromString(j.toString());
					}
				}
				else if (obj instanceof UUID){
					gExternalTransactionId = (UUID)obj;
				}
			}
			return true;
		}
		if (info.name.equals("iAuthorize")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						// The four integer fields are converted by SoapPropertyHelper.toInteger,
						// while the two long fields parse their text directly with Long.valueOf.
						iAuthorize =  SoapPropertyHelper.toInteger(j);
					}
				}
				else if (obj instanceof Integer){
					iAuthorize = (Integer)obj;
				}
			}
			return true;
		}
		if (info.name.equals("iCurrency")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						iCurrency = SoapPropertyHelper.toInteger(j);
					}
				}
				else if (obj instanceof Integer){
					iCurrency = (Integer)obj;
				}
			}
			return true;
		}
		if (info.name.equals("iTransactionStatus")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						iTransactionStatus = SoapPropertyHelper.toInteger(j);
					}
				}
				else if (obj instanceof Integer){
					iTransactionStatus = (Integer)obj;
				}
			}
			return true;
		}
		if (info.name.equals("iTransactionType")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						iTransactionType = SoapPropertyHelper.toInteger(j);
					}
				}
				else if (obj instanceof Integer){
					iTransactionType = (Integer)obj;
				}
			}
			return true;
		}
		if (info.name.equals("lOriginalTransactionId")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						// Long.valueOf accepts an optional sign and decimal digits, so "-42" gives
						// -42. A fraction, or a value beyond the long range, throws
						// NumberFormatException.
						lOriginalTransactionId = Long.valueOf( j.toString());
					}
				}
				else if (obj instanceof Long){
					lOriginalTransactionId = (Long)obj;
				}
			}
			return true;
		}
		if (info.name.equals("lTransactionId")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						lTransactionId = Long.valueOf(j.toString());
					}
				}
				else if (obj instanceof Long){
					lTransactionId = (Long)obj;
				}
			}
			return true;
		}
		if (info.name.equals("sMSISDN")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						// Text fields take the primitive's text as it is, with no trimming.
						sMSISDN = j.toString();
					}
				}
				else if (obj instanceof String){
					sMSISDN = (String)obj;
				}
			}
			return true;
		}
		if (info.name.equals("sTransactionReference")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						sTransactionReference = j.toString();
					}
				}
				else if (obj instanceof String){
					sTransactionReference = (String)obj;
				}
			}
			return true;
		}
		if (info.name.equals("sTransactionStatusDescription")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						sTransactionStatusDescription = j.toString();
					}
				}
				else if (obj instanceof String){
					sTransactionStatusDescription = (String)obj;
				}
			}
			return true;
		}
		if (info.name.equals("sTransactionTypeDescription")) {
			if (obj!= null) {
				if (obj.getClass().equals(SoapPrimitive.class)){
					SoapPrimitive j =(SoapPrimitive) obj;
					if(j.toString() != null) {
						sTransactionTypeDescription = j.toString();
					}
				}
				else if (obj instanceof String){
					sTransactionTypeDescription = (String)obj;
				}
			}
			return true;
		}
		// Returned for any element name not listed above.
		return false;
		
	}
	
}
