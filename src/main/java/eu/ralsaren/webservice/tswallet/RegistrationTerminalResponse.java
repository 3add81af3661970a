/*
 * Holds the reply to a terminal registration: result code, terminal id, a certificate list and a
 * result text, under the WCF_Service.Classes namespace. On receipt, loadFromSoap stores the node,
 * then walks its children in order, and loadProperty copies each one into the field whose name
 * matches. For writing, getProperty and getPropertyInfo describe the same four slots, indexes 0 to
 * 3, which must stay aligned with each other and with getPropertyCount.
 */
package eu.ralsaren.webservice.tswallet;

import util.SoapPropertyHelper;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class RegistrationTerminalResponse extends AttributeContainer implements KvmSerializable {
    public java.lang.Integer iResultCode;
    public java.lang.Integer iTId;
    public eu.ralsaren.webservice.tswallet.ArrayOfSSLCertificate mSSLCertificate;
    public java.lang.String sResultDescription;
    /**
     * Node last passed to loadFromSoap, exposed by getOriginalXmlSource and kept out of Java
     * serialization by being transient.
     */
    private transient Object __source;

    public Object getOriginalXmlSource(){
        return __source;
    }


    /**
     * Each null field maps to NullSkip so its element is omitted; indexes outside 0..3 return null
     * rather than throwing.
     */
    @Override
    public Object getProperty(int index) {
        if (index==0)
            return this.iResultCode!=null?this.iResultCode:SoapPrimitive.NullSkip;
        if (index==1)
            return this.iTId!=null?this.iTId:SoapPrimitive.NullSkip;
        if (index==2)
            return this.mSSLCertificate!=null?this.mSSLCertificate:SoapPrimitive.NullSkip;
        if (index==3)
            return this.sResultDescription!=null?this.sResultDescription:SoapPrimitive.NullSkip;
        return null;
    }

    @Override
    public int getPropertyCount() {
        return 4;
    }

    @Override
    public void getPropertyInfo(int index, @SuppressWarnings("rawtypes") Hashtable properties, PropertyInfo info) {
        // Separate ifs on distinct indexes, so at most one block fills info; an unknown index
        // leaves info as it was passed in.
        if (index==0){
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iResultCode";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
        if (index==1){
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iTId";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
        if (index==2){
            info.type = PropertyInfo.VECTOR_CLASS;
            info.name = "mSSLCertificate";
            info.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
        if (index==3){
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sResultDescription";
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

        // A node that is not a SoapObject is kept as the source but sets no field. An element
        // missing from the reply leaves its field as it was, which is null on a fresh object.
        if (__soap instanceof SoapObject){
            SoapObject soapObject=(SoapObject)__soap;
            int size = soapObject.getPropertyCount();
            for (int i=0; i< size; i++){
                PropertyInfo info=soapObject.getPropertyInfo(i);
                // The boolean result is ignored, so an element name with no matching field is
                // dropped. When a name occurs twice, the later child overwrites the earlier value.
                loadProperty(info,soapObject,__envelope);
            }
        }
    }

    public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope __envelope) {
        Object value = info.getValue();
        boolean handled =false;
        // The names differ, so at most one of these blocks matches per call; handled turns true
        // for a known name even when its value is null.
        if (info.name.equals("iResultCode")){
            handled=true;
            if (value!=null){
                // Exact class test: SOAP text is converted by SoapPropertyHelper.toInteger. An
                // already typed Integer is taken as is, and any other type leaves the field
                // unchanged.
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
        if (info.name.equals("iTId")){
            handled=true;
            if (value!=null){
                if (value.getClass().equals(SoapPrimitive.class)){
                    SoapPrimitive primitive=(SoapPrimitive) value;
                    if (primitive.toString()!=null)
                        this.iTId=SoapPropertyHelper.toInteger(primitive);
                }
                else if (value instanceof java.lang.Integer){
                    this.iTId=(java.lang.Integer)value;
                }
            }
        }
        if (info.name.equals("mSSLCertificate")){
            handled=true;
            if (value!=null){
                // Conversion of the nested list is delegated to the envelope's get with the target
                // class, and the result is cast, so a non-null result of another type throws
                // ClassCastException.
                this.mSSLCertificate=(ArrayOfSSLCertificate)__envelope.get(value, eu.ralsaren.webservice.tswallet.ArrayOfSSLCertificate.class,false);
            }
        }
        if (info.name.equals("sResultDescription")){
            handled=true;
            if (value!=null){
                // Same shape as the integer fields: SOAP text is taken through toString, a plain
                // String is taken directly, and anything else is ignored.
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
        return handled;
    }
}
