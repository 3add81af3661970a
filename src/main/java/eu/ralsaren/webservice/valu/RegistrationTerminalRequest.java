/*
 * Holds one string property, sSerialNumber, mapped for ksoap2 serialization. For sending,
 * getPropertyCount, getPropertyInfo and getProperty describe it at index 0. For receiving,
 * loadFromSoap reads a received SoapObject back through loadProperty and keeps the source for
 * getOriginalXmlSource.
 */
package eu.ralsaren.webservice.valu;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class RegistrationTerminalRequest extends AttributeContainer implements KvmSerializable {
    //#region Properties
    public java.lang.String sSerialNumber;
    /**
     * Reference to the web service original XML source.
     */
    private transient Object __source;
    //#endregion

    //#region Methods
    public RegistrationTerminalRequest() {
    }

    public Object getOriginalXmlSource() {
        return __source;
    }

    /**
     * A null serial number returns NullSkip, so the element is omitted when sending. Any index
     * other than 0 returns null.
     */
    @Override
    public Object getProperty(int propertyIndex) {
        if (propertyIndex == 0) {
            return (sSerialNumber != null ? sSerialNumber : SoapPrimitive.NullSkip);
        }
        return null;
    }


    @Override
    public int getPropertyCount() {
        return 1;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void getPropertyInfo(int propertyIndex, Hashtable properties,
                                PropertyInfo info) {
        // This namespace lacks the Mappsy suffix that Item uses, so the two types serialize into
        // different namespaces.
        if (propertyIndex == 0) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sSerialNumber";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
    }

    /**
     * Null input is ignored, and input that is not an AttributeContainer fails the cast. Children
     * of a SoapObject are matched by name, and unknown ones are skipped.
     */
    @SuppressWarnings("rawtypes")
    public void loadFromSoap(Object paramObj, ExtendedSoapSerializationEnvelope envelope) {
        if (paramObj == null)
            return;
        AttributeContainer inObj = (AttributeContainer) paramObj;
        this.__source = inObj;
        if (inObj instanceof SoapObject) {
            SoapObject soapObject = (SoapObject) inObj;
            int size = ((SoapObject) inObj).getPropertyCount();
            for (int i = 0; i < size; i++) {
                PropertyInfo info = soapObject.getPropertyInfo(i);
                loadProperty(info, soapObject, envelope);
            }
        }
    }

    /**
     * Accepts the value as primitive text or as a String. Returns true for sSerialNumber even when
     * the value is null and the field is left unchanged, and false for any other name.
     */
    public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope) {
        Object value = info.getValue();
        if (info.name.equals("sSerialNumber")) {
            if (value != null) {
                if (value.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive = (SoapPrimitive) value;
                    if (primitive.toString() != null) {
                        sSerialNumber = primitive.toString();
                    }
                } else if (value instanceof java.lang.String) {
                    sSerialNumber = (java.lang.String) value;
                }
            }
            return true;
        }
        return false;
    }

    @Override
    public void setProperty(int index, Object value) {
    }

    //#endregion
}
