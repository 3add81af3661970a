/*
 * Holds the reply to a cancellation call: a transaction id, an integer status, and an error code
 * with its description. The reply constructor reads these four elements by name from a ksoap2
 * SoapObject. getPropertyCount, getProperty and getPropertyInfo expose the same fields by index 0
 * to 3 in one fixed order, which must match across the three methods. Status and ErrorCode start
 * at 0, and the strings start at null.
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

/**
 * Implements KvmSerializable so ksoap2 reaches the four fields by index; Serializable allows
 * standard Java object serialization.
 */
public class TransactionCancellationWs extends AttributeContainer implements KvmSerializable, Serializable {

    public String TransactionId;
    /**
     * Starts at 0, so a reply with no Status element leaves it at 0 rather than null; ErrorCode
     * follows the same rule.
     */
    public Integer Status = 0;
    public Integer ErrorCode = 0;
    public String ErrorDescription;

    public TransactionCancellationWs() {
    }

    /**
     * A null input keeps the defaults. Otherwise the argument is cast to SoapObject, and each
     * present element is taken either from an exact SoapPrimitive's text or from an already typed
     * String or Integer. Elements that are absent or of another class leave the field unchanged.
     */
    public TransactionCancellationWs(Object paramObject, ExtendedSoapSerializationEnvelope envelope) {
        if (null!=paramObject) {
            SoapObject soapObject = (SoapObject)(AttributeContainer)paramObject;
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
            if (soapObject.hasProperty("Status")) {
                Object obj = soapObject.getProperty("Status");
                if ((null!=obj)&&(obj.getClass().equals(SoapPrimitive.class))) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    // The integer comes from SoapPropertyHelper.toInteger on the primitive, and
                    // only when its text is non-null; otherwise Status stays 0.
                    if(j.toString() != null)
                        this.Status= SoapPropertyHelper.toInteger(j);
                }
                else if ((null!=obj)&&(obj instanceof Integer)) {
                    this.Status = (Integer)obj;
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
        }
        return;
    }

    /**
     * Index 3 swaps a null ErrorDescription for SoapPrimitive.NullSkip, while index 0 returns a
     * null TransactionId as null; Status and ErrorCode are returned as held. Indices outside 0 to
     * 3 return null.
     */
    public Object getProperty(int paramInt) {
        if (paramInt==0) {
            return this.TransactionId;
        }
        if (paramInt==1) {
            return this.Status;
        }
        if (paramInt==2) {
            return this.ErrorCode;
        }
        if (paramInt==3) {
            return ((this.ErrorDescription!=null)?this.ErrorDescription:SoapPrimitive.NullSkip);
        }
        return null;
    }

    /**
     * Must equal the number of indices handled by getProperty and getPropertyInfo; with 4, the
     * serializer asks for indices 0 to 3.
     */
    public int getPropertyCount() {
        return 4;
    }

    /**
     * Sets the name, the STRING_CLASS or INTEGER_CLASS type and the common namespace on the given
     * PropertyInfo. The Hashtable is not read, and an unknown index changes nothing.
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
            paramPropertyInfo.type = PropertyInfo.INTEGER_CLASS;
            paramPropertyInfo.name = "ErrorCode";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (paramInt==3)
        {
            paramPropertyInfo.type = PropertyInfo.STRING_CLASS;
            paramPropertyInfo.name = "ErrorDescription";
            paramPropertyInfo.namespace= "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }

    }

    public void setProperty(int paramInt, Object paramObject) {

    }
}
