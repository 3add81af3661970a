package eu.ralsaren.webservice.tswallet;

import eu.ralsaren.webservice.valu.Helper;

import com.obrinia.exksoap2.mtom.MtomBinary;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Holds one certificate file as binary content plus its file name. Indices 0-1 must agree across
 * getProperty, getPropertyInfo and getPropertyCount.
 */
public class SSLCertificate extends AttributeContainer implements KvmSerializable {
    public MtomBinary bSSLCertFileContent;
    public java.lang.String sSSLCertFileName;
    private transient Object __source;

    public Object getOriginalXmlSource(){
        return __source;
    }


    @Override
    public Object getProperty(int arg0) {
        // Each null field becomes NullSkip, so its element is omitted on output.
        if (arg0==0)
            return this.bSSLCertFileContent!=null?this.bSSLCertFileContent:SoapPrimitive.NullSkip;
        if (arg0==1)
            return this.sSSLCertFileName!=null?this.sSSLCertFileName:SoapPrimitive.NullSkip;
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 2;
    }

    @Override
    public void getPropertyInfo(int arg0, @SuppressWarnings("rawtypes") Hashtable arg1, PropertyInfo info) {
        if (arg0==0){
            // The content's type is given by its own class, not by a PropertyInfo constant.
            info.type = MtomBinary.class;
            info.name = "bSSLCertFileContent";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
        if (arg0==1){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sSSLCertFileName";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
    }

    @Override
    public void setProperty(int arg0, Object arg1) {

    }

    public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope __envelope) {
        if (paramObj==null)
            return;
        // Input that is not an AttributeContainer throws ClassCastException. The source is stored
        // before the SoapObject check.
        AttributeContainer __soap=(AttributeContainer)paramObj;
        __source=__soap;

        if (__soap instanceof SoapObject){
            SoapObject soapObject=(SoapObject)__soap;
            int size = soapObject.getPropertyCount();
            for (int i0=0; i0< size; i0++){
                PropertyInfo info=soapObject.getPropertyInfo(i0);
                loadProperty(info,soapObject,__envelope);
            }
        }
    }

    public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope __envelope) {
        Object obj = info.getValue();
        boolean handled =false;
        // Any non-null value goes to Helper.getBinary. A missing or null element keeps the
        // previous content.
        if (info.name.equals("bSSLCertFileContent")){
            handled=true;
            if (obj!=null){
                this.bSSLCertFileContent=Helper.getBinary(obj, false);
            }
        }
        if (info.name.equals("sSSLCertFileName")){
            handled=true;
            if (obj!=null){
                // This is an exact class match. A SoapPrimitive subclass falls through to the
                // String check.
                if (obj.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive j=(SoapPrimitive) obj;
                    if (j.toString()!=null)
                        this.sSSLCertFileName=j.toString();
                }
                else if (obj instanceof java.lang.String){
                    this.sSSLCertFileName=(java.lang.String)obj;
                }
            }
        }
        return handled;
    }
}
