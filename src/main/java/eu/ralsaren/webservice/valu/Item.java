/*
 * Data object with three decimal, two integer and one string property, mapped for ksoap2
 * serialization. For sending, a serializer asks getPropertyCount, then getPropertyInfo and
 * getProperty for each index 0 to 5, so both methods must keep the same index order. For
 * receiving, loadFromSoap walks a received SoapObject and hands each child to loadProperty by
 * name. The received object is kept in a transient field and returned by getOriginalXmlSource.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class Item extends AttributeContainer implements KvmSerializable {
    //#region Properties
    public java.math.BigDecimal dAmount;
    public java.math.BigDecimal dTaxAmount;
    public java.math.BigDecimal dTaxClass;
    public java.lang.Integer iCount;
    public java.lang.Integer iId;
    public java.lang.String sName;
    /**
     * Reference to the web service original XML source.
     */
    private transient Object __source;
    //#endregion

    //#region Methods
    public Item() {
    }

    public Object getOriginalXmlSource() {
        return __source;
    }

    /**
     * Decimals go out as their BigDecimal.toString text, matching STRING_CLASS in getPropertyInfo;
     * the Integers and the String go out as they are. A null field returns NullSkip, which
     * convertToHeader drops, so the element is left out rather than sent empty. An index outside 0
     * to 5 returns null.
     */
    @Override
    public Object getProperty(int propertyIndex) {
        if (propertyIndex == 0) {
            return (dAmount != null ? dAmount.toString() : SoapPrimitive.NullSkip);
        }
        if (propertyIndex == 1) {
            return (dTaxAmount != null ? dTaxAmount.toString() : SoapPrimitive.NullSkip);
        }
        if (propertyIndex == 2) {
            return (dTaxClass != null ? dTaxClass.toString() : SoapPrimitive.NullSkip);
        }
        if (propertyIndex == 3) {
            return (iCount != null ? iCount : SoapPrimitive.NullSkip);
        }
        if (propertyIndex == 4) {
            return (iId != null ? iId : SoapPrimitive.NullSkip);
        }
        if (propertyIndex == 5) {
            return (sName != null ? sName : SoapPrimitive.NullSkip);
        }
        return null;
    }


    /**
     * One per index 0 to 5 handled by getProperty and getPropertyInfo, so adding or removing a
     * field means changing all three.
     */
    @Override
    public int getPropertyCount() {
        return 6;
    }

    /**
     * Fills type, name and namespace for the index, and all six share one namespace. The Hashtable
     * is not read, and an index outside 0 to 5 leaves info untouched.
     */
    @Override
    @SuppressWarnings("rawtypes")
    public void getPropertyInfo(int propertyIndex, Hashtable properties,
                                PropertyInfo info) {
        if (propertyIndex == 0) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dAmount";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 1) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dTaxAmount";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 2) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "dTaxClass";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 3) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iCount";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 4) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "iId";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
        if (propertyIndex == 5) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "sName";
            info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
        }
    }

    /**
     * Does nothing for null, and anything not an AttributeContainer fails the cast with
     * ClassCastException. The source is stored before reading, and only a SoapObject has its
     * children read. Each child goes to loadProperty, whose result is ignored, so unknown names
     * are skipped. If a name repeats, the later child wins.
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
     * Returns true when the name is one of the six, even if the value is null or of an unhandled
     * type and the field keeps its old value. Returns false for any other name. A SoapPrimitive is
     * matched by exact class and its text is parsed; otherwise a value already of the field's type
     * is taken directly.
     */
    public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope) {
        Object value = info.getValue();
        if (info.name.equals("dAmount")) {
            if (value != null) {
                if (value.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive = (SoapPrimitive) value;
                    if (primitive.toString() != null) {
                        // The scale of the text is kept, so "12.50" gives 12.50, not 12.5.
                        // Non-numeric text throws NumberFormatException out through loadFromSoap.
                        dAmount = new java.math.BigDecimal(primitive.toString());
                    }
                } else if (value instanceof java.math.BigDecimal) {
                    dAmount = (java.math.BigDecimal) value;
                }
            }
            return true;
        } else if (info.name.equals("dTaxAmount")) {
            if (value != null) {
                if (value.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive = (SoapPrimitive) value;
                    if (primitive.toString() != null) {
                        dTaxAmount = new java.math.BigDecimal(primitive.toString());
                    }
                } else if (value instanceof java.math.BigDecimal) {
                    dTaxAmount = (java.math.BigDecimal) value;
                }
            }
            return true;
        } else if (info.name.equals("dTaxClass")) {
            if (value != null) {
                if (value.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive = (SoapPrimitive) value;
                    if (primitive.toString() != null) {
                        dTaxClass = new java.math.BigDecimal(primitive.toString());
                    }
                } else if (value instanceof java.math.BigDecimal) {
                    dTaxClass = (java.math.BigDecimal) value;
                }
            }
            return true;
        } else if (info.name.equals("iCount")) {
            if (value != null) {
                if (value.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive = (SoapPrimitive) value;
                    if (primitive.toString() != null) {
                        iCount = SoapPropertyHelper.toInteger(primitive);
                    }
                } else if (value instanceof java.lang.Integer) {
                    iCount = (java.lang.Integer) value;
                }
            }
            return true;
        } else if (info.name.equals("iId")) {
            if (value != null) {
                if (value.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive = (SoapPrimitive) value;
                    if (primitive.toString() != null) {
                        iId = SoapPropertyHelper.toInteger(primitive);
                    }
                } else if (value instanceof java.lang.Integer) {
                    iId = (java.lang.Integer) value;
                }
            }
            return true;
        } else if (info.name.equals("sName")) {
            if (value != null) {
                if (value.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive primitive = (SoapPrimitive) value;
                    if (primitive.toString() != null) {
                        sName = primitive.toString();
                    }
                } else if (value instanceof java.lang.String) {
                    sName = (java.lang.String) value;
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
