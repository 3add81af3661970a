package eu.ralsaren.webservice.tswallet;

import util.SoapPropertyHelper;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Payment start request. Its namespace ends in .Mappsy, unlike the registration classes, and all
 * five entries must use it. Indices 0-4 must match across getProperty, getPropertyInfo and
 * getPropertyCount.
 */
public class StartPaymentRequest extends AttributeContainer implements KvmSerializable {
    public java.math.BigDecimal dTotalAmount;
    public java.lang.Integer iCurrency;
    public eu.ralsaren.webservice.tswallet.ArrayOfItem mItemData;
    public java.lang.String sUrlFailed;
    public java.lang.String sUrlSuccess;
    private transient Object __source;

    public Object getOriginalXmlSource(){
        return __source;
    }


    @Override
    public Object getProperty(int arg0) {
        // The amount is sent as its decimal text, so it never passes through a double. For
        // example, 12.50 is written as "12.50" and keeps its trailing zero.
        if (arg0 == 0)
            return this.dTotalAmount != null ? this.dTotalAmount.toString() : SoapPrimitive.NullSkip;
        if (arg0==1)
            return this.iCurrency!=null?this.iCurrency:SoapPrimitive.NullSkip;
        if (arg0==2)
            return this.mItemData!=null?this.mItemData:SoapPrimitive.NullSkip;
        if (arg0==3)
            return this.sUrlFailed!=null?this.sUrlFailed:SoapPrimitive.NullSkip;
        if (arg0==4)
            return this.sUrlSuccess!=null?this.sUrlSuccess:SoapPrimitive.NullSkip;
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 5;
    }

    @Override
    public void getPropertyInfo(int arg0, @SuppressWarnings("rawtypes") Hashtable arg1, PropertyInfo info) {
        if (arg0==0){
            // This must stay STRING_CLASS because getProperty returns the amount's String, not the
            // BigDecimal.
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dTotalAmount";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (arg0==1){
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iCurrency";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (arg0==2){
            info.type = PropertyInfo.VECTOR_CLASS;
            info.name = "mItemData";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (arg0==3){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sUrlFailed";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (arg0==4){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sUrlSuccess";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

    @Override
    public void setProperty(int arg0, Object arg1) {

    }

    public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope __envelope) {
        if (paramObj==null)
            return;
        // Input that is not an AttributeContainer throws ClassCastException. A non-SoapObject
        // container is only recorded as the source.
        AttributeContainer __soap=(AttributeContainer)paramObj;
        __source=__soap;

        if (__soap instanceof SoapObject){
            SoapObject soapObject=(SoapObject)__soap;
            int size = soapObject.getPropertyCount();
            // Properties are applied in message order, so a repeated name keeps its last value. An
            // exception in loadProperty stops the loop and leaves later fields unset.
            for (int i0=0; i0< size; i0++){
                PropertyInfo info=soapObject.getPropertyInfo(i0);
                loadProperty(info,soapObject,__envelope);
            }
        }
    }

    public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope __envelope) {
        Object obj = info.getValue();
        boolean handled =false;
        if (info.name.equals("dTotalAmount")){
            handled=true;
            if (obj != null) {
                // Text such as "12.50" becomes BigDecimal 12.50 with scale 2. Empty or non-numeric
                // text throws NumberFormatException.
                if (obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                        this.dTotalAmount = new BigDecimal(j.toString());
                } else if (obj instanceof BigDecimal) {
                    this.dTotalAmount = (BigDecimal) obj;
                }
            }
        }
        if (info.name.equals("iCurrency")){
            handled=true;
            if (obj != null) {
                if (obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null)
                        this.iCurrency = SoapPropertyHelper.toInteger(j);
                } else if (obj instanceof Integer) {
                    this.iCurrency = (Integer) obj;
                }
            }
        }
        if (info.name.equals("mItemData")){
            handled=true;
            if (obj!=null){
                // The envelope converts the nested item list into ArrayOfItem.
                this.mItemData=(ArrayOfItem)__envelope.get(obj, eu.ralsaren.webservice.tswallet.ArrayOfItem.class,false);
            }
        }
        if (info.name.equals("sUrlFailed")){
            handled=true;
            if (obj!=null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j=(SoapPrimitive) obj;
                    if (j.toString()!=null)
                        this.sUrlFailed=j.toString();
                }
                else if (obj instanceof java.lang.String){
                    this.sUrlFailed=(java.lang.String)obj;
                }
            }
        }
        if (info.name.equals("sUrlSuccess")){
            handled=true;
            if (obj!=null){
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j=(SoapPrimitive) obj;
                    if (j.toString()!=null)
                        this.sUrlSuccess=j.toString();
                }
                else if (obj instanceof java.lang.String){
                    this.sUrlSuccess=(java.lang.String)obj;
                }
            }
        }
        return handled;
    }
}
