/*
 * Maps the terminal-registration request, a single serial-number string, to and from ksoap2 SOAP
 * objects. For writing, the KvmSerializable methods expose the field by index. For reading,
 * loadFromSoap walks the children of a received SoapObject and hands each one to loadProperty,
 * which matches it by element name.
 */
package eu.ralsaren.webservice.tswallet;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class RegistrationTerminalRequest extends AttributeContainer implements KvmSerializable {
    public java.lang.String sSerialNumber;
    /**
     * Node last handed to loadFromSoap, returned by getOriginalXmlSource; transient, so Java
     * serialization skips it.
     */
    private transient Object __source;

    public Object getOriginalXmlSource(){
        return __source;
    }


    /**
     * Index 0 is the only slot. A null serial number gives NullSkip so the element is left out,
     * and any other index gives null.
     */
    @Override
    public Object getProperty(int index) {
        if (index==0)
            return this.sSerialNumber!=null?this.sSerialNumber:SoapPrimitive.NullSkip;
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 1;
    }

    /**
     * Only index 0 fills in info; other indexes leave it untouched, so the index order here must
     * match getProperty and the count of 1.
     */
    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info) {
        if (index==0){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sSerialNumber";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
    }

    @Override
    public void setProperty(int index, Object value) {

    }

    public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope __envelope) {
        if (paramObj==null)
            return;
        // Throws ClassCastException if the node is not an AttributeContainer; a null node was
        // already turned away above.
        AttributeContainer __soap=(AttributeContainer)paramObj;
        __source=__soap;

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
        if (info.name.equals("sSerialNumber")){
            handled=true;
            if (value!=null){
                // Exact class test, so a SoapPrimitive subclass skips this branch; a value of any
                // other type leaves the field unchanged but still counts as handled.
                if (value.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive=(SoapPrimitive) value;
                    if (primitive.toString()!=null)
                        this.sSerialNumber=primitive.toString();
                }
                else if (value instanceof java.lang.String){
                    this.sSerialNumber=(java.lang.String)value;
                }
            }
        }
        return handled;
    }
}
