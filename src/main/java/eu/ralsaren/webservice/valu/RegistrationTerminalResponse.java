/*
 * Holds two integers, a string and a nested ArrayOfSSLCertificate, mapped for ksoap2 the same way
 * as the other data classes. For sending, indices 0 to 3 are described by getPropertyInfo and read
 * by getProperty. For receiving, loadFromSoap hands each child of a received SoapObject to
 * loadProperty by name. The nested array is the one property whose incoming value is not parsed
 * here but converted by the envelope.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class RegistrationTerminalResponse extends AttributeContainer implements KvmSerializable {
    //#region Properties
    public java.lang.Integer iResultCode;
    public java.lang.Integer iTId;
    public ArrayOfSSLCertificate mSSLCertificate;
    public java.lang.String sResultDescription;
    /**
     * Reference to the web service original XML source.
     */
    private transient Object __source;
    //#endregion

    //#region Methods
    public RegistrationTerminalResponse() {
    }

    public Object getOriginalXmlSource() {
        return __source;
    }

    /**
     * Returns the nested array object itself rather than text, and NullSkip for any null field so
     * that it is left out. Indices beyond 3 return null.
     */
    @Override
    public Object getProperty(int propertyIndex) {
        if (propertyIndex == 0) {
            return (iResultCode != null ? iResultCode : SoapPrimitive.NullSkip);
        }
        if (propertyIndex == 1) {
            return (iTId != null ? iTId : SoapPrimitive.NullSkip);
        }
        if (propertyIndex == 2) {
            return (mSSLCertificate != null ? mSSLCertificate : SoapPrimitive.NullSkip);
        }
        if (propertyIndex == 3) {
            return (sResultDescription != null ? sResultDescription : SoapPrimitive.NullSkip);
        }
        return null;
    }


    @Override
    public int getPropertyCount() {
        return 4;
    }

    /**
     * The array is declared VECTOR_CLASS while the rest are INTEGER_CLASS or STRING_CLASS, and all
     * four share one namespace. An index outside 0 to 3 leaves info untouched.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public void getPropertyInfo(int propertyIndex, Hashtable properties,
                                PropertyInfo info) {
        if (propertyIndex == 0) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iResultCode";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
        if (propertyIndex == 1) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iTId";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
        if (propertyIndex == 2) {
            info.type = PropertyInfo.VECTOR_CLASS;
            info.name = "mSSLCertificate";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
        if (propertyIndex == 3) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sResultDescription";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes";
        }
    }

    /**
     * Null input returns without change, and the received object must be an AttributeContainer or
     * the cast throws. Only SoapObject children are read, in order, so a repeated name leaves the
     * last value.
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
     * Returns true for each of the four known names even when nothing is assigned, and false
     * otherwise. The integer and string fields accept primitive text or a value that already has
     * the field's type.
     */
    public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope) {
        Object value = info.getValue();
        if (info.name.equals("iResultCode")) {
            if (value != null) {
                if (value.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive = (SoapPrimitive) value;
                    if (primitive.toString() != null) {
                        iResultCode = SoapPropertyHelper.toInteger(primitive);
                    }
                } else if (value instanceof java.lang.Integer) {
                    iResultCode = (java.lang.Integer) value;
                }
            }
            return true;
        } else if (info.name.equals("iTId")) {
            if (value != null) {
                if (value.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive = (SoapPrimitive) value;
                    if (primitive.toString() != null) {
                        iTId = SoapPropertyHelper.toInteger(primitive);
                    }
                } else if (value instanceof java.lang.Integer) {
                    iTId = (java.lang.Integer) value;
                }
            }
            return true;
        } else if (info.name.equals("mSSLCertificate")) {
            if (value != null) {
                // Any non-null value, whatever its class, is passed to the envelope's get together
                // with the target class, and the result is cast. The envelope must therefore
                // return an ArrayOfSSLCertificate or null. A null value leaves the current array
                // in place.
                mSSLCertificate = (ArrayOfSSLCertificate) envelope.get(value,ArrayOfSSLCertificate.class,false);
            }
            return true;
        } else if (info.name.equals("sResultDescription")) {
            if (value != null) {
                if (value.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive = (SoapPrimitive) value;
                    if (primitive.toString() != null) {
                        sResultDescription = primitive.toString();
                    }
                } else if (value instanceof java.lang.String) {
                    sResultDescription = (java.lang.String) value;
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
