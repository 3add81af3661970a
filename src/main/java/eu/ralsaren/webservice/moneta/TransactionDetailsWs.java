/*
 * Carries the details of one transaction as returned in a SOAP reply: ids and references, status,
 * an amount kept as text, an error code and description, a last-access time, card and issuer or
 * acquirer data, and further identifiers. The reply constructor looks up seventeen elements by
 * name in a ksoap2 SoapObject and converts each one to its field. getPropertyCount, getProperty
 * and getPropertyInfo then present the same seventeen fields by index 0 to 16 for serialization.
 * The three methods share one index order, and it must stay identical in all of them when a field
 * is added or moved.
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

/**
 * Implements KvmSerializable so ksoap2 can walk the seventeen fields by index; Serializable allows
 * standard Java object serialization.
 */
public class TransactionDetailsWs extends AttributeContainer implements KvmSerializable, Serializable {

    public String TransactionId;
    /**
     * Status, ErrorCode, SerialNumber and TID start at 0, so a reply lacking one of these elements
     * yields 0, not null; every String and Date field starts at null.
     */
    public Integer Status = 0;
    public String ReferenceId;
    public String ExtReferenceId;
    /**
     * Held exactly as the reply's text, with no parsing or rounding here, so a value such as 12.50
     * stays the string "12.50".
     */
    public String Amount;
    public String ErrorDescription;
    public Integer ErrorCode = 0;
    /**
     * The only Date field; it is filled either by converting text with
     * Helper.ConvertFromWebService or by taking a ready Date value.
     */
    public Date LastAccess;
    public String VCN;
    public String MPCode;
    public String CardType;
    public Integer SerialNumber = 0;
    public String IssuerName;
    public String AcquirerName;
    public Integer TID = 0;
    public String TaxNumber;
    public String LoyaltyMemberId;

    /**
     * Leaves all seventeen fields at their defaults, for callers that fill them directly.
     */
    public TransactionDetailsWs() {
    }

    /**
     * A null argument yields an object with only defaults; any other argument must be a
     * SoapObject, or the cast throws ClassCastException. Each element is looked up by name and
     * handled independently, so missing or extra elements in the reply do not disturb the other
     * fields.
     */
    public TransactionDetailsWs(Object paramObject, ExtendedSoapSerializationEnvelope envelope) {
        if (null!=paramObject) {
            SoapObject soapObject = (SoapObject)(AttributeContainer)paramObject;
            if (soapObject.hasProperty("TransactionId")) {
                Object obj = soapObject.getProperty("TransactionId");
                // Only a plain SoapPrimitive takes this branch, because the class must match
                // exactly; a String value is handled by the else branch and any other class leaves
                // TransactionId null.
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.TransactionId= j.toString();
                }
                else if ((null!=obj)&&(obj instanceof String)) {
                    this.TransactionId = (String)obj;
                }
            }
            if (soapObject.hasProperty("Status")) {
                Object obj = soapObject.getProperty("Status");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    // SoapPropertyHelper.toInteger turns the primitive into the Integer; this runs
                    // only when the primitive's text is non-null, otherwise Status keeps 0.
                    if(j.toString() != null)
                        this.Status= SoapPropertyHelper.toInteger(j);
                }
                else if ((null!=obj)&&(obj instanceof Integer)) {
                    this.Status = (Integer)obj;
                }
            }
            // ReferenceId and ExtReferenceId are read independently, and either one absent from
            // the reply simply stays null.
            if (soapObject.hasProperty("ReferenceId")) {
                Object obj = soapObject.getProperty("ReferenceId");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.ReferenceId= j.toString();
                }
                else if ((null!=obj)&&(obj instanceof String)) {
                    this.ReferenceId = (String)obj;
                }
            }
            if (soapObject.hasProperty("ExtReferenceId")) {
                Object obj = soapObject.getProperty("ExtReferenceId");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.ExtReferenceId= j.toString();
                }
                else if ((null!=obj)&&(obj instanceof String)) {
                    this.ExtReferenceId = (String)obj;
                }
            }
            if (soapObject.hasProperty("Amount")) {
                Object obj = soapObject.getProperty("Amount");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    // For example, an Amount primitive with text 12.50 sets Amount to "12.50"; a
                    // null text leaves it null.
                    if(j.toString() != null)
                        this.Amount= j.toString();
                }
                else if ((null!=obj)&&(obj instanceof String)) {
                    this.Amount = (String)obj;
                }
            }
            if (soapObject.hasProperty("ErrorDescription")) {
                Object obj = soapObject.getProperty("ErrorDescription");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.ErrorDescription= j.toString();
                }
                else if ((null!=obj)&&(obj instanceof String)) {
                    this.ErrorDescription = (String)obj;
                }
            }
            // ErrorCode is read after ErrorDescription, but since each element is found by name,
            // this order has no effect on the result.
            if (soapObject.hasProperty("ErrorCode")) {
                Object obj = soapObject.getProperty("ErrorCode");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.ErrorCode= SoapPropertyHelper.toInteger(j);
                }
                else if ((null!=obj)&&(obj instanceof Integer)) {
                    this.ErrorCode = (Integer)obj;
                }
            }
            if (soapObject.hasProperty("LastAccess")) {
                Object obj = soapObject.getProperty("LastAccess");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    // The text is handed to Helper.ConvertFromWebService, so the Date that comes
                    // out depends on that helper's format rules.
                    if(j.toString() != null)
                        this.LastAccess= Helper.ConvertFromWebService(j.toString());
                }
                else if ((null!=obj)&&(obj instanceof Date)) {
                    this.LastAccess = (Date)obj;
                }
            }
            // VCN, MPCode and CardType follow the plain string pattern, and the constructor makes
            // no format or length checks on them.
            if (soapObject.hasProperty("VCN")) {
                Object obj = soapObject.getProperty("VCN");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.VCN= j.toString();
                }
                else if ((null!=obj)&&(obj instanceof String)) {
                    this.VCN = (String)obj;
                }
            }
            if (soapObject.hasProperty("MPCode")) {
                Object obj = soapObject.getProperty("MPCode");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.MPCode= j.toString();
                }
                else if ((null!=obj)&&(obj instanceof String)) {
                    this.MPCode = (String)obj;
                }
            }
            if (soapObject.hasProperty("CardType")) {
                Object obj = soapObject.getProperty("CardType");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.CardType= j.toString();
                }
                else if ((null!=obj)&&(obj instanceof String)) {
                    this.CardType = (String)obj;
                }
            }
            // SerialNumber takes the integer path: a primitive goes through
            // SoapPropertyHelper.toInteger, and an Integer is assigned directly.
            if (soapObject.hasProperty("SerialNumber")) {
                Object obj = soapObject.getProperty("SerialNumber");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.SerialNumber= SoapPropertyHelper.toInteger(j);
                }
                else if ((null!=obj)&&(obj instanceof Integer)) {
                    this.SerialNumber = (Integer)obj;
                }
            }
            // IssuerName and AcquirerName are copied as text, in either primitive or String form.
            if (soapObject.hasProperty("IssuerName")) {
                Object obj = soapObject.getProperty("IssuerName");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.IssuerName= j.toString();
                }
                else if ((null!=obj)&&(obj instanceof String)) {
                    this.IssuerName = (String)obj;
                }
            }
            if (soapObject.hasProperty("AcquirerName")) {
                Object obj = soapObject.getProperty("AcquirerName");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.AcquirerName= j.toString();
                }
                else if ((null!=obj)&&(obj instanceof String)) {
                    this.AcquirerName = (String)obj;
                }
            }
            // Unlike the string identifiers, TID is held as an Integer, so its primitive text goes
            // through SoapPropertyHelper.toInteger.
            if (soapObject.hasProperty("TID")) {
                Object obj = soapObject.getProperty("TID");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.TID= SoapPropertyHelper.toInteger(j);
                }
                else if ((null!=obj)&&(obj instanceof Integer)) {
                    this.TID = (Integer)obj;
                }
            }
            // Kept as text, so a value such as 0123 keeps its leading zero.
            if (soapObject.hasProperty("TaxNumber")) {
                Object obj = soapObject.getProperty("TaxNumber");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.TaxNumber= j.toString();
                }
                else if ((null!=obj)&&(obj instanceof String)) {
                    this.TaxNumber = (String)obj;
                }
            }
            // The last element read; once it is done the object holds every field the reply
            // supplied and defaults for the rest.
            if (soapObject.hasProperty("LoyaltyMemberId")) {
                Object obj = soapObject.getProperty("LoyaltyMemberId");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.LoyaltyMemberId= j.toString();
                }
                else if ((null!=obj)&&(obj instanceof String)) {
                    this.LoyaltyMemberId = (String)obj;
                }
            }
        }
        return;
    }

    /**
     * String indices 2 to 5, 8 to 10, 12, 13, 15 and 16 swap null for SoapPrimitive.NullSkip.
     * Index 0 (TransactionId) and index 7 (LastAccess) return null as is, and indices 1, 6, 11 and
     * 14 return their Integer. For example, with ReferenceId null, getProperty(2) gives NullSkip,
     * while getProperty(7) with no LastAccess gives null. Indices outside 0 to 16 return null.
     */
    public Object getProperty(int paramInt) {
        if (paramInt==0) {
            return this.TransactionId;
        }
        if (paramInt==1) {
            return this.Status;
        }
        if (paramInt==2) {
            return ((this.ReferenceId!=null)?this.ReferenceId:SoapPrimitive.NullSkip);
        }
        if (paramInt==3) {
            return ((this.ExtReferenceId!=null)?this.ExtReferenceId:SoapPrimitive.NullSkip);
        }
        if (paramInt==4) {
            return ((this.Amount!=null)?this.Amount:SoapPrimitive.NullSkip);
        }
        if (paramInt==5) {
            return ((this.ErrorDescription!=null)?this.ErrorDescription:SoapPrimitive.NullSkip);
        }
        if (paramInt==6) {
            return this.ErrorCode;
        }
        if (paramInt==7) {
            return this.LastAccess;
        }
        if (paramInt==8) {
            return ((this.VCN!=null)?this.VCN:SoapPrimitive.NullSkip);
        }
        if (paramInt==9) {
            return ((this.MPCode!=null)?this.MPCode:SoapPrimitive.NullSkip);
        }
        if (paramInt==10) {
            return ((this.CardType!=null)?this.CardType:SoapPrimitive.NullSkip);
        }
        if (paramInt==11) {
            return this.SerialNumber;
        }
        if (paramInt==12) {
            return ((this.IssuerName!=null)?this.IssuerName:SoapPrimitive.NullSkip);
        }
        if (paramInt==13) {
            return ((this.AcquirerName!=null)?this.AcquirerName:SoapPrimitive.NullSkip);
        }
        if (paramInt==14) {
            return this.TID;
        }
        if (paramInt==15) {
            return ((this.TaxNumber!=null)?this.TaxNumber:SoapPrimitive.NullSkip);
        }
        if (paramInt==16) {
            return ((this.LoyaltyMemberId!=null)?this.LoyaltyMemberId:SoapPrimitive.NullSkip);
        }
        return null;
    }

    /**
     * 17 matches the number of indices in getProperty and getPropertyInfo; it bounds the loop a
     * serializer runs over them, so changing the field list means changing this value too.
     */
    public int getPropertyCount() {
        return 17;
    }

    /**
     * Writes the name, the type and the shared namespace into the caller's PropertyInfo. Indices
     * 1, 6, 11 and 14 are INTEGER_CLASS and every other index is STRING_CLASS. The Hashtable is
     * not read, and an index outside 0 to 16 leaves the PropertyInfo as it was.
     */
    public void getPropertyInfo(int paramInt, Hashtable paramHashtable, PropertyInfo paramPropertyInfo) {
        if (paramInt==0)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "TransactionId";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==1)
        {
            paramPropertyInfo.type = PropertyInfo.INTEGER_CLASS;
            paramPropertyInfo.name = "Status";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==2)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "ReferenceId";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==3)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "ExtReferenceId";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==4)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "Amount";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==5)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "ErrorDescription";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==6)
        {
            paramPropertyInfo.type = PropertyInfo.INTEGER_CLASS;
            paramPropertyInfo.name = "ErrorCode";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        // LastAccess is typed STRING_CLASS here while getProperty returns its Date value.
        if (paramInt==7)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "LastAccess";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==8)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "VCN";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==9)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "MPCode";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==10)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "CardType";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==11)
        {
            paramPropertyInfo.type = PropertyInfo.INTEGER_CLASS;
            paramPropertyInfo.name = "SerialNumber";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==12)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "IssuerName";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==13)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "AcquirerName";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        // TID is typed INTEGER_CLASS, matching its Integer field and the integer path in the
        // constructor.
        if (paramInt==14)
        {
            paramPropertyInfo.type = PropertyInfo.INTEGER_CLASS;
            paramPropertyInfo.name = "TID";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==15)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "TaxNumber";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==16)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "LoyaltyMemberId";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }

    }

    public void setProperty(int paramInt, Object paramObject) {

    }
}
