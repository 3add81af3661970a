/*
 * Carries a payment-status result made of a numeric result code, a numeric transaction status and
 * a text description, each optional. Outgoing serialization exposes them as three properties, and
 * their indexes 0, 1 and 2 must agree across getProperty, getPropertyInfo and getPropertyCount.
 * Incoming data arrives through loadFromSoap, which passes each child of the parsed SoapObject to
 * loadProperty to be matched by element name.
 */
package eu.ralsaren.webservice.tswallet;

import util.SoapPropertyHelper;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetPaymentStatusResponse extends AttributeContainer implements KvmSerializable {

    /**
     * Object given to loadFromSoap and returned by getOriginalXmlSource. It is excluded from Java
     * serialization.
     */
    private transient Object source;

    public Integer iResultCode;

    public Integer iTransactionStatus;

    public String sResultDescription;


    public Object getOriginalXmlSource() {
        return source;
    }

    @Override
    public Object getProperty(int index) {
        // Each unset field yields NullSkip, so it is omitted from the XML rather than sent as nil.
        // An index outside 0 to 2 gives null.
        if (index == 0) {
            if (iResultCode != null)
                return iResultCode;
            else
                return SoapPrimitive.NullSkip;
        }

        if (index == 1) {
            if (iTransactionStatus != null)
                return iTransactionStatus;
            else
                return SoapPrimitive.NullSkip;
        }

        if (index == 2) {
            if (sResultDescription != null)
                return sResultDescription;
            else
                return SoapPrimitive.NullSkip;
        }

        return null;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        // An index outside 0 to 2 leaves info unchanged.
        if (index == 0) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iResultCode";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 1) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iTransactionStatus";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (index == 2) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sResultDescription";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

    @Override
    public void setProperty(int index, Object value) {
    }

    public void loadFromSoap(Object src, ExtendedSoapSerializationEnvelope envelope) {
        if (src == null)
            return;

        // A source that is not an AttributeContainer fails this cast. A source that is not a
        // SoapObject is stored but loads no fields.
        this.source = (AttributeContainer) src;

        if (this.source instanceof SoapObject) {

            SoapObject ob = (SoapObject) source;
            for (int i = 0, c = ob.getPropertyCount(); i < c; i++) {
                PropertyInfo property = ob.getPropertyInfo(i);
                loadProperty(property, ob, envelope);
            }
        }
    }

    public boolean loadProperty(PropertyInfo headerProperty, SoapObject source, ExtendedSoapSerializationEnvelope envelope) {
        // Values already typed by the parser are taken as they are. SoapPrimitive values are
        // converted from their text, and any other type leaves the field untouched.
        Object o = headerProperty.getValue();

        if (headerProperty.name.equals("iResultCode")) {
            if (o != null) {
                //check which type the object is
                if (o.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) o;
                    String value = j.toString();
                    if (value != null) {
                        // The primitive itself, not its string, is passed to
                        // SoapPropertyHelper.parseInteger; the null check above only tests the
                        // text.
                        iResultCode = SoapPropertyHelper.parseInteger(j);
                    }
                } else if (o instanceof Integer) {
                    iResultCode = (Integer) o;

                }
            }

            // Returns true once the name matches, whether or not a value was stored.
            return true;
        }
        if (headerProperty.name.equals("iTransactionStatus")) {
            if (o != null) {
                //check which type the object is
                if (o.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) o;
                    String value = j.toString();
                    if (value != null) {
                        iTransactionStatus = SoapPropertyHelper.parseInteger(j);
                    }
                } else if (o instanceof Integer) {
                    iTransactionStatus = (Integer) o;

                }
            }

            return true;
        }
        if (headerProperty.name.equals("sResultDescription")) {
            if (o != null) {
                //check which type the object is
                if (o.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) o;
                    String value = j.toString();
                    if (value != null) {
                        sResultDescription = value;
                    }
                } else if (o instanceof String) {
                    sResultDescription = (String) o;

                }
            }

            return true;
        }


        // Unrecognised element names return false and are otherwise ignored, so extra fields in a
        // response do not stop loading.
        return false;
    }

    @Override
    public int getPropertyCount() {
        // Must equal the number of indexes handled by getProperty and getPropertyInfo.
        return 3;
    }
}
