/*
 * Holds the reply to a payment start: result code and text, a token with its validity, a
 * transaction id and reference, and a redirect URL, in the WCF_Service.Classes.Mappsy namespace. A
 * received SoapObject goes through loadFromSoap, which stores it and passes each child element to
 * loadProperty. There the element name picks the field, and the value is either converted from
 * SOAP text or taken as an already typed object. For writing, the index-based getProperty and
 * getPropertyInfo describe the same seven slots, 0 to 6, and must stay in step with
 * getPropertyCount when a field is added or moved.
 */
package eu.ralsaren.webservice.tswallet;

import util.SoapPropertyHelper;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class StartPaymentResponse extends AttributeContainer implements KvmSerializable {
    public java.lang.Integer iResultCode;
    public java.lang.Integer iTokenValidity;
    public java.lang.Long lTransactionId;
    public java.lang.String sRedirecturl;
    public java.lang.String sResultDescription;
    public java.lang.String sToken;
    public java.lang.String sTransactionReference;
    /**
     * Node last passed to loadFromSoap, exposed by getOriginalXmlSource and kept out of Java
     * serialization by being transient.
     */
    private transient Object __source;

    public Object getOriginalXmlSource(){
        return __source;
    }


    /**
     * Every null field gives NullSkip, so its element is left out; an index outside 0..6 gives
     * null rather than throwing.
     */
    @Override
    public Object getProperty(int index) {
        if (index==0)
            return this.iResultCode!=null?this.iResultCode:SoapPrimitive.NullSkip;
        if (index==1)
            return this.iTokenValidity!=null?this.iTokenValidity:SoapPrimitive.NullSkip;
        if (index==2)
            return this.lTransactionId!=null?this.lTransactionId:SoapPrimitive.NullSkip;
        if (index==3)
            return this.sRedirecturl!=null?this.sRedirecturl:SoapPrimitive.NullSkip;
        if (index==4)
            return this.sResultDescription!=null?this.sResultDescription:SoapPrimitive.NullSkip;
        if (index==5)
            return this.sToken!=null?this.sToken:SoapPrimitive.NullSkip;
        if (index==6)
            return this.sTransactionReference!=null?this.sTransactionReference:SoapPrimitive.NullSkip;
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 7;
    }

    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info) {
        // Separate ifs on distinct indexes, so at most one block fills info; an unknown index
        // leaves info untouched.
        if (index==0){
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iResultCode";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index==1){
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iTokenValidity";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        // Index 2 is the only 64-bit slot, declared LONG_CLASS to match the Long field.
        if (index==2){
            info.type = PropertyInfo.LONG_CLASS;
            info.name = "lTransactionId";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index==3){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sRedirecturl";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index==4){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sResultDescription";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index==5){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sToken";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index==6){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sTransactionReference";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

    @Override
    public void setProperty(int index, Object value) {

    }

    /**
     * Null leaves all seven fields as they were; an argument that is not an AttributeContainer
     * throws ClassCastException at the cast below.
     */
    public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope __envelope) {
        if (paramObj==null)
            return;
        AttributeContainer __soap=(AttributeContainer)paramObj;
        __source=__soap;

        // Only a SoapObject has children, and any other container is kept as the source without
        // setting a field. Children are read in document order, so a repeated element overwrites
        // the earlier value.
        if (__soap instanceof SoapObject){
            SoapObject soapObject=(SoapObject)__soap;
            int size = soapObject.getPropertyCount();
            for (int i=0; i< size; i++){
                PropertyInfo info=soapObject.getPropertyInfo(i);
                loadProperty(info,soapObject,__envelope);
            }
        }
    }

    /**
     * Each if tests a distinct name, so at most one matches per call. handled is true for any of
     * the seven names even when the value is null or of an unexpected type, and false for anything
     * else.
     */
    public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope __envelope) {
        Object value = info.getValue();
        boolean handled =false;
        if (info.name.equals("iResultCode")){
            handled=true;
            if (value!=null){
                // Exact class test, so a SoapPrimitive subclass skips to the Integer check. The
                // text is converted by SoapPropertyHelper.toInteger.
                if (value.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive=(SoapPrimitive) value;
                    if (primitive.toString()!=null)
                        this.iResultCode=SoapPropertyHelper.toInteger(primitive);
                }
                else if (value instanceof java.lang.Integer){
                    this.iResultCode=(java.lang.Integer)value;
                }
            }
        }
        if (info.name.equals("iTokenValidity")){
            handled=true;
            if (value!=null){
                // Same conversion as the result code: SOAP text through
                // SoapPropertyHelper.toInteger, or an Integer taken directly.
                if (value.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive=(SoapPrimitive) value;
                    if (primitive.toString()!=null)
                        this.iTokenValidity= SoapPropertyHelper.toInteger(primitive);
                }
                else if (value instanceof java.lang.Integer){
                    this.iTokenValidity=(java.lang.Integer)value;
                }
            }
        }
        if (info.name.equals("lTransactionId")){
            handled=true;
            if (value!=null){
                if (value.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive=(SoapPrimitive) value;
                    // Long.valueOf parses the text, so "42" gives 42L. Text with a decimal point,
                    // or outside the long range, throws NumberFormatException, which ends the
                    // whole load.
                    if (primitive.toString()!=null)
                        this.lTransactionId=Long.valueOf(primitive.toString());
                }
                else if (value instanceof java.lang.Long){
                    this.lTransactionId=(java.lang.Long)value;
                }
            }
        }
        if (info.name.equals("sRedirecturl")){
            handled=true;
            if (value!=null){
                // Each string field follows this shape: SOAP text is taken through toString, a
                // plain String directly, and anything else is ignored.
                if (value.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive=(SoapPrimitive) value;
                    if (primitive.toString()!=null)
                        this.sRedirecturl=primitive.toString();
                }
                else if (value instanceof java.lang.String){
                    this.sRedirecturl=(java.lang.String)value;
                }
            }
        }
        if (info.name.equals("sResultDescription")){
            handled=true;
            if (value!=null){
                if (value.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive=(SoapPrimitive) value;
                    if (primitive.toString()!=null)
                        this.sResultDescription=primitive.toString();
                }
                else if (value instanceof java.lang.String){
                    this.sResultDescription=(java.lang.String)value;
                }
            }
        }
        if (info.name.equals("sToken")){
            handled=true;
            if (value!=null){
                if (value.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive=(SoapPrimitive) value;
                    if (primitive.toString()!=null)
                        this.sToken=primitive.toString();
                }
                else if (value instanceof java.lang.String){
                    this.sToken=(java.lang.String)value;
                }
            }
        }
        // This is the last name checked; a name that matched none of the seven reaches the return
        // with handled still false, and loadFromSoap ignores it.
        if (info.name.equals("sTransactionReference")){
            handled=true;
            if (value!=null){
                if (value.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive=(SoapPrimitive) value;
                    if (primitive.toString()!=null)
                        this.sTransactionReference=primitive.toString();
                }
                else if (value instanceof java.lang.String){
                    this.sTransactionReference=(java.lang.String)value;
                }
            }
        }
        return handled;
    }
}
