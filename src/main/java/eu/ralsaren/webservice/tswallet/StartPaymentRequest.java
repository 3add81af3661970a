/*
 * Carries the data for starting a payment: total amount, currency code, the item list and the two
 * return URLs, all in the WCF_Service.Classes.Mappsy namespace. Writing goes through getProperty
 * and getPropertyInfo, which describe five slots, indexes 0 to 4, and must agree with
 * getPropertyCount. Reading goes through loadFromSoap, which keeps the node and passes each child
 * element to loadProperty to be matched by name. The amount is the one field whose wire form
 * differs from its Java type: it is sent as text and is parsed back into a BigDecimal.
 */
package eu.ralsaren.webservice.tswallet;

import util.SoapPropertyHelper;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class StartPaymentRequest extends AttributeContainer implements KvmSerializable {
    public java.math.BigDecimal dTotalAmount;
    public java.lang.Integer iCurrency;
    public eu.ralsaren.webservice.tswallet.ArrayOfItem mItemData;
    public java.lang.String sUrlFailed;
    public java.lang.String sUrlSuccess;
    /**
     * Node last passed to loadFromSoap, exposed by getOriginalXmlSource; transient, so Java
     * serialization skips it.
     */
    private transient Object __source;

    public Object getOriginalXmlSource(){
        return __source;
    }


    /**
     * The amount is sent as its BigDecimal text, which keeps the scale: 12.50 goes out as "12.50",
     * not 12.5, and a value with a negative scale such as 1E+3 gives exponent form. Null fields
     * give NullSkip and are left out; other indexes give null.
     */
    @Override
    public Object getProperty(int index) {
        if (index == 0)
            return this.dTotalAmount != null ? this.dTotalAmount.toString() : SoapPrimitive.NullSkip;
        if (index==1)
            return this.iCurrency!=null?this.iCurrency:SoapPrimitive.NullSkip;
        if (index==2)
            return this.mItemData!=null?this.mItemData:SoapPrimitive.NullSkip;
        if (index==3)
            return this.sUrlFailed!=null?this.sUrlFailed:SoapPrimitive.NullSkip;
        if (index==4)
            return this.sUrlSuccess!=null?this.sUrlSuccess:SoapPrimitive.NullSkip;
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 5;
    }

    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info) {
        // Declared as a string type, which matches the text that getProperty returns for index 0.
        if (index==0){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dTotalAmount";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index==1){
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iCurrency";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index==2){
            info.type = PropertyInfo.VECTOR_CLASS;
            info.name = "mItemData";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index==3){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sUrlFailed";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index==4){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sUrlSuccess";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

    @Override
    public void setProperty(int index, Object value) {

    }

    public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope __envelope) {
        if (paramObj==null)
            return;
        AttributeContainer __soap=(AttributeContainer)paramObj;
        __source=__soap;

        // Children are read in document order, so when an element name repeats, the last one wins;
        // a node of any other container type is only stored as the source.
        if (__soap instanceof SoapObject){
            SoapObject soapObject=(SoapObject)__soap;
            int size = soapObject.getPropertyCount();
            for (int i=0; i< size; i++){
                PropertyInfo info=soapObject.getPropertyInfo(i);
                loadProperty(info,soapObject,__envelope);
            }
        }
    }

    public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope __envelope) {
        Object value = info.getValue();
        boolean handled =false;
        if (info.name.equals("dTotalAmount")){
            handled=true;
            if (value != null) {
                // Text is parsed with the BigDecimal string constructor, so "12.50" gives 12.50
                // with scale 2. Text that is not a number throws NumberFormatException, which ends
                // the rest of loadFromSoap.
                if (value.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive = (SoapPrimitive) value;
                    if (primitive.toString() != null)
                        this.dTotalAmount = new BigDecimal(primitive.toString());
                } else if (value instanceof BigDecimal) {
                    this.dTotalAmount = (BigDecimal) value;
                }
            }
        }
        if (info.name.equals("iCurrency")){
            handled=true;
            if (value != null) {
                // Currency text goes through SoapPropertyHelper.toInteger, and an Integer that is
                // already typed is used directly.
                if (value.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive = (SoapPrimitive) value;
                    if (primitive.toString() != null)
                        this.iCurrency = SoapPropertyHelper.toInteger(primitive);
                } else if (value instanceof Integer) {
                    this.iCurrency = (Integer) value;
                }
            }
        }
        if (info.name.equals("mItemData")){
            handled=true;
            if (value!=null){
                // Conversion of the item list is delegated to the envelope's get with ArrayOfItem
                // as the target, and the result is cast to that type.
                this.mItemData=(ArrayOfItem)__envelope.get(value, eu.ralsaren.webservice.tswallet.ArrayOfItem.class,false);
            }
        }
        if (info.name.equals("sUrlFailed")){
            handled=true;
            if (value!=null){
                // Exact class test for the URL fields: SOAP text is taken through toString, a
                // plain String directly, and anything else is ignored.
                if (value.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive=(SoapPrimitive) value;
                    if (primitive.toString()!=null)
                        this.sUrlFailed=primitive.toString();
                }
                else if (value instanceof java.lang.String){
                    this.sUrlFailed=(java.lang.String)value;
                }
            }
        }
        if (info.name.equals("sUrlSuccess")){
            handled=true;
            if (value!=null){
                if (value.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive=(SoapPrimitive) value;
                    if (primitive.toString()!=null)
                        this.sUrlSuccess=primitive.toString();
                }
                else if (value instanceof java.lang.String){
                    this.sUrlSuccess=(java.lang.String)value;
                }
            }
        }
        // True for any of the five names, even if the value was null or of an unexpected type;
        // false for any other name, which loadFromSoap discards.
        return handled;
    }
}
