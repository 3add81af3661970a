/*
 * Carries an error code and an error description read from a SOAP response, and can expose them
 * back to ksoap2 as two properties. The envelope constructor looks up each field by name and
 * accepts either a SoapPrimitive or a value the envelope has already typed. getProperty and
 * getPropertyInfo share one index order, 0 for ErrorCode and 1 for ErrorDescription, and
 * getPropertyCount must match it.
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

public class ChangePinWs extends AttributeContainer implements KvmSerializable, Serializable{
	
	/**
	 * Defaults to 0, so a response without ErrorCode, or with it in an unhandled form, reads as
	 * code 0.
	 */
	public Integer ErrorCode=0;
	public String ErrorDescription;
	
	//======================================================================================================
    // KSoap2 persistence.
    //======================================================================================================
 
    // エンベロープから必要なプロパティだけを取り出し、必要な情報に編集して保持します。
    public ChangePinWs (Object soapObject, ExtendedSoapSerializationEnvelope envelope) {
        if (soapObject != null) {
        	SoapObject container = (SoapObject) soapObject;

            if (container.hasProperty("ErrorCode")) {
                Object obj = container.getProperty("ErrorCode");
                // The exact class test means a SoapPrimitive subclass fails this branch and also
                // fails the Integer branch, so it is ignored.
                if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if (j.toString() != null) {
                        ErrorCode = SoapPropertyHelper.toInteger(j);
                    }
                }
                else if (obj != null && obj instanceof Integer) {
                	ErrorCode = (Integer) obj;
                }
            }
            
            // Same pattern as ErrorCode, but the text is kept as is; an unmatched type leaves
            // ErrorDescription null.
            if (container.hasProperty("ErrorDescription")) {
                Object obj = container.getProperty("ErrorDescription");
                if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if (j.toString() != null) {
                        ErrorDescription = j.toString();
                    }
                }
                else if (obj != null && obj instanceof String){
                    ErrorDescription = (String) obj;
                }
            }
        }
	}

    public ChangePinWs() {
    }
 
    /**
     * count1++ compares first and then increments, so the first block answers index 0 and the
     * second answers index 1; any other index falls through to null.
     */
    public Object getProperty(int index) {
        int count1 = 0;
 
        if (index == count1++) {
            return ErrorCode;
        }
        if (index == count1++) {
            // A null description becomes NullSkip, so the element is left out on write.
            if (ErrorDescription != null) {
                return ErrorDescription;
            }
            else {
                return SoapPrimitive.NullSkip;
            }
        }
       return null;
    }
 
    /**
     * Must equal the number of index blocks in getProperty and getPropertyInfo.
     */
    public int getPropertyCount() {
        return 2;
    }
 
    /**
     * An index other than 0 or 1 leaves info unchanged.
     */
    public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
        int count1 = 0;
        // Integer ErrorCode
        if (index == count1++) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "ErrorCode";
            info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (index == count1++) {
            // String ErrorDescription
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "ErrorDescription";
            info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
    }
 
    public void setProperty(int arg0, Object arg1) {
    }
}
