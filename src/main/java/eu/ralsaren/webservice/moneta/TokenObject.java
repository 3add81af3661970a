/*
 * Maps a token reply between a ksoap2 SoapObject and typed Java fields: the token text, a
 * transaction id, validity as both a Date and a minute count, and an error code with its
 * description. The constructor that takes a reply object reads each element by name, so the
 * element order in the reply does not matter. getPropertyCount, getProperty and getPropertyInfo
 * describe the same six fields by position 0 to 5 for the serializer. Those three methods must
 * stay in step: index n in getProperty has to return the field that index n in getPropertyInfo
 * names and types.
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
 * Extends AttributeContainer and implements KvmSerializable so ksoap2 can read and write it
 * through the index-based property methods below; Serializable allows standard Java object
 * serialization of an instance.
 */
public class TokenObject extends AttributeContainer implements KvmSerializable, Serializable {

    public String Token;
    public String TransactionId;


    /**
     * Validity expressed in Date
     */
    public Date ValidUntil;

    /**
     * Validity expressed in minutes
     */
    public Integer ValidMinutes = 0;

    public String ErrorDescription;
    /**
     * Starts at 0, as ValidMinutes does, so a reply without an ErrorCode element reads as code 0
     * rather than null.
     */
    public Integer ErrorCode = 0;

    /**
     * Leaves every field at its declared default: Integer fields at 0 and the others at null, for
     * callers that set the fields themselves.
     */
    public TokenObject() {
    }

    /**
     * A null argument returns an object with only defaults; a non-null argument must be a
     * SoapObject or the cast throws ClassCastException. For each element name present, an exact
     * SoapPrimitive is converted from its text, while an already typed String, Date or Integer is
     * assigned directly; any other value, or a missing element, leaves the field at its default.
     */
    public TokenObject(Object paramObject, ExtendedSoapSerializationEnvelope envelope) {
        if (null!=paramObject) {
            SoapObject soapObject = (SoapObject)(AttributeContainer)paramObject;
            if (soapObject.hasProperty("Token")) {
                Object obj = soapObject.getProperty("Token");
                // getClass().equals matches SoapPrimitive itself only, not a subclass; for example
                // a Token primitive with text abc sets Token to "abc", while a plain String value
                // falls through to the instanceof branch.
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    // The text is copied only when non-null, so a primitive without text keeps
                    // Token at null.
                    if(j.toString() != null)
                        this.Token= j.toString();
                }
                else if ((null!=obj)&&(obj instanceof String)) {
                    this.Token = (String)obj;
                }
            }
            if (soapObject.hasProperty("ValidUntil")) {
                Object obj = soapObject.getProperty("ValidUntil");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    // Date text goes through Helper.ConvertFromWebService, whose parsing rules
                    // decide the resulting Date.
                    if(j.toString() != null)
                        this.ValidUntil= Helper.ConvertFromWebService(j.toString());
                }
                else if ((null!=obj)&&(obj instanceof Date)) {
                    this.ValidUntil = (Date)obj;
                }
            }
            if (soapObject.hasProperty("TransactionId")) {
                Object obj = soapObject.getProperty("TransactionId");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if(j.toString() != null)
                        this.TransactionId= j.toString();
                }
                else if ((null!=obj)&&(obj instanceof String)) {
                    this.TransactionId = (String)obj;
                }
            }
            if (soapObject.hasProperty("ValidMinutes")) {
                Object obj = soapObject.getProperty("ValidMinutes");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    // The number comes from SoapPropertyHelper.toInteger applied to the primitive
                    // and replaces the default 0.
                    if(j.toString() != null)
                        this.ValidMinutes= SoapPropertyHelper.toInteger(j);
                }
                else if ((null!=obj)&&(obj instanceof Integer)) {
                    this.ValidMinutes = (Integer)obj;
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
        }
        return;
    }


    /**
     * Indices 0 and 4 swap a null string for SoapPrimitive.NullSkip, while indices 1 and 2 return
     * null as is: with Token and TransactionId both null, getProperty(0) gives NullSkip and
     * getProperty(2) gives null. Any index outside 0 to 5 returns null.
     */
    public Object getProperty(int paramInt) {
        if (paramInt==0) {
            return ((this.Token!=null)?this.Token:SoapPrimitive.NullSkip);
        }
        if (paramInt==1) {
            return this.ValidUntil;
        }
        if (paramInt==2) {
            return this.TransactionId;
        }
        if (paramInt==3) {
            return this.ValidMinutes;
        }
        if (paramInt==4) {
            return ((this.ErrorDescription!=null)?this.ErrorDescription:SoapPrimitive.NullSkip);
        }
        if (paramInt==5) {
            return this.ErrorCode;
        }
        return null;
    }

    /**
     * Fixed at 6, which bounds the indices the serializer passes to getProperty and
     * getPropertyInfo, so adding a field means changing all three methods together.
     */
    public int getPropertyCount() {
        return 6;
    }

    /**
     * Fills the caller's PropertyInfo with the element name, type and shared namespace for the
     * index. The Hashtable argument is not read, and an index outside 0 to 5 leaves the
     * PropertyInfo untouched. Index 1 (ValidUntil) is typed STRING_CLASS.
     */
    public void getPropertyInfo(int paramInt, Hashtable paramHashtable, PropertyInfo paramPropertyInfo) {
        if (paramInt==0)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "Token";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==1)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "ValidUntil";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==2)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "TransactionId";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==3)
        {
            paramPropertyInfo.type = PropertyInfo.INTEGER_CLASS;
            paramPropertyInfo.name = "ValidMinutes";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==4)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "ErrorDescription";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==5)
        {
            paramPropertyInfo.type = PropertyInfo.INTEGER_CLASS;
            paramPropertyInfo.name = "ErrorCode";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }

    }

    public void setProperty(int paramInt, Object paramObject) {

    }
}
