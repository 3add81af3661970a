/*
 * Wraps the transaction reference sent when token data is requested, as one string property for
 * ksoap2. Serialization reads it through index 0 of getProperty and getPropertyInfo, with
 * getPropertyCount fixed at one. Deserialization goes through loadFromSoap, which hands every
 * child of a parsed SoapObject to loadProperty, where only the sTransactionReference element is
 * recognised.
 */
package eu.ralsaren.webservice.tswallet;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class GetTokenDataRequest extends AttributeContainer implements KvmSerializable {

    /**
     * Keeps the object passed to loadFromSoap for getOriginalXmlSource. It is transient, so Java
     * serialization leaves it out.
     */
    private transient Object source;

    public String sTransactionReference;


    public Object getOriginalXmlSource() {
        return source;
    }

    @Override
    public Object getProperty(int index) {
        // When the reference is null, NullSkip makes ksoap2 omit the element entirely. Indexes
        // other than 0 return null.
        if (index == 0) {
            if (sTransactionReference != null)
                return sTransactionReference;
            else
                return SoapPrimitive.NullSkip;
        }
        return null;
    }

    @Override
    public void getPropertyInfo(int index, Hashtable properties, PropertyInfo info) {
        if (index == 0) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sTransactionReference";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

    @Override
    public void setProperty(int index, Object value) {
    }

    public void loadFromSoap(Object src, ExtendedSoapSerializationEnvelope envelope) {
        if (src == null)
            return;

        // A source that is not an AttributeContainer throws ClassCastException here. Other
        // non-SoapObject sources are kept but fill no field.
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
        Object o = headerProperty.getValue();

        // The branch returns true for this name even if the value is null or not text and nothing
        // is stored. Any other element name returns false and is skipped.
        if (headerProperty.name.equals("sTransactionReference")) {
            if (o != null) {
                //check which type the object is
                if (o.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) o;
                    String value = j.toString();
                    if (value != null) {
                        sTransactionReference = value;
                    }
                } else if (o instanceof String) {
                    sTransactionReference = (String) o;

                }
            }

            return true;
        }


        return false;
    }

    @Override
    public int getPropertyCount() {
        return 1;
    }
}
