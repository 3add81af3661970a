/*
 * Describes one certificate file sent in a registration reply, as its binary content and its file
 * name. The content travels as an MtomBinary, so both getPropertyInfo and loadProperty treat index
 * 0 differently from the plain string at index 1. loadFromSoap feeds each child element of a
 * received SoapObject to loadProperty, which picks the field by name.
 */
package eu.ralsaren.webservice.tswallet;

import eu.ralsaren.webservice.valu.Helper;

import com.obrinia.exksoap2.mtom.MtomBinary;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class SSLCertificate extends AttributeContainer implements KvmSerializable {
    public MtomBinary bSSLCertFileContent;
    public java.lang.String sSSLCertFileName;
    /**
     * Node last handed to loadFromSoap, returned by getOriginalXmlSource; transient, so Java
     * serialization skips it.
     */
    private transient Object __source;

    public Object getOriginalXmlSource(){
        return __source;
    }


    /**
     * Missing content or a missing name becomes NullSkip, so that element is omitted; indexes
     * other than 0 and 1 return null.
     */
    @Override
    public Object getProperty(int index) {
        if (index==0)
            return this.bSSLCertFileContent!=null?this.bSSLCertFileContent:SoapPrimitive.NullSkip;
        if (index==1)
            return this.sSSLCertFileName!=null?this.sSSLCertFileName:SoapPrimitive.NullSkip;
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info) {
        // Index 0 uses the MtomBinary class itself as its type instead of one of the built-in
        // PropertyInfo type constants.
        if (index==0){
            info.type = MtomBinary.class;
            info.name = "bSSLCertFileContent";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
        if (index==1){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sSSLCertFileName";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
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

        // Only a SoapObject has children to read; any other container type is stored as the source
        // and nothing more.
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
        if (info.name.equals("bSSLCertFileContent")){
            handled=true;
            // Any non-null value, whatever its shape, is handed to Helper.getBinary with false as
            // the second argument, and its result replaces the content even if that result is
            // null.
            if (value!=null){
                this.bSSLCertFileContent=Helper.getBinary(value, false);
            }
        }
        if (info.name.equals("sSSLCertFileName")){
            handled=true;
            if (value!=null){
                // Exact class test, so a SoapPrimitive subclass skips to the String check. A value
                // of any other type leaves the name unchanged while handled stays true.
                if (value.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive=(SoapPrimitive) value;
                    if (primitive.toString()!=null)
                        this.sSSLCertFileName=primitive.toString();
                }
                else if (value instanceof java.lang.String){
                    this.sSSLCertFileName=(java.lang.String)value;
                }
            }
        }
        return handled;
    }
}
