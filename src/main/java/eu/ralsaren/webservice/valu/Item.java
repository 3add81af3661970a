package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Data contract for one item, sent and received through ksoap2. Index order in getProperty and
 * getPropertyInfo must match and stay within getPropertyCount.
 */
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

    /**
     * Returns the AttributeContainer last passed to loadFromSoap, or null if none was. The field
     * is transient, so it is not kept when the object is Java-serialized.
     */
    public Object getOriginalXmlSource() {
        return __source;
    }

    @Override
    public Object getProperty(int propertyIndex) {
        if (propertyIndex == 0) {
            // Amounts go out as BigDecimal.toString text, matching the STRING_CLASS type declared
            // for indexes 0 to 2. 12.50 keeps its scale as "12.50", while a value like 1E+3 stays
            // in exponent form. Null fields return NullSkip, so no element is written.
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
        // Indexes outside 0 to 5 give null.
        return null;
    }


    @Override
    public int getPropertyCount() {
        // Must equal the number of indexes handled in getProperty and getPropertyInfo.
        return 6;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public void getPropertyInfo(int propertyIndex, Hashtable arg1,
                                PropertyInfo info) {
        // Indexes outside 0 to 5 leave info untouched.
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
     * Fills fields from a parsed response. Null leaves the object unchanged, and anything that is
     * not an AttributeContainer throws ClassCastException. Only a SoapObject has its properties
     * read; any other container is just kept as the source.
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
            for (int i0 = 0; i0 < size; i0++) {
                PropertyInfo info = soapObject.getPropertyInfo(i0);
                loadProperty(info, soapObject, envelope);
            }
        }
    }

    /**
     * Returns true for every known name, even when the value is null or of another type and the
     * field keeps its old value. False marks an unknown name. Fields are matched by name, not by
     * position.
     */
    public boolean loadProperty(PropertyInfo info, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope) {
        Object obj = info.getValue();
        if (info.name.equals("dAmount")) {
            if (obj != null) {
                if (obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null) {
                        // Text that is not a valid decimal throws NumberFormatException out of
                        // loadFromSoap.
                        dAmount = new java.math.BigDecimal(j.toString());
                    }
                } else if (obj instanceof java.math.BigDecimal) {
                    dAmount = (java.math.BigDecimal) obj;
                }
            }
            return true;
        } else if (info.name.equals("dTaxAmount")) {
            if (obj != null) {
                if (obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null) {
                        dTaxAmount = new java.math.BigDecimal(j.toString());
                    }
                } else if (obj instanceof java.math.BigDecimal) {
                    dTaxAmount = (java.math.BigDecimal) obj;
                }
            }
            return true;
        } else if (info.name.equals("dTaxClass")) {
            if (obj != null) {
                if (obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null) {
                        dTaxClass = new java.math.BigDecimal(j.toString());
                    }
                } else if (obj instanceof java.math.BigDecimal) {
                    dTaxClass = (java.math.BigDecimal) obj;
                }
            }
            return true;
        } else if (info.name.equals("iCount")) {
            if (obj != null) {
                if (obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null) {
                        // Conversion of the text is left to SoapPropertyHelper.
                        iCount = SoapPropertyHelper.toInteger(j);
                    }
                } else if (obj instanceof java.lang.Integer) {
                    iCount = (java.lang.Integer) obj;
                }
            }
            return true;
        } else if (info.name.equals("iId")) {
            if (obj != null) {
                if (obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null) {
                        iId = SoapPropertyHelper.toInteger(j);
                    }
                } else if (obj instanceof java.lang.Integer) {
                    iId = (java.lang.Integer) obj;
                }
            }
            return true;
        } else if (info.name.equals("sName")) {
            if (obj != null) {
                if (obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j = (SoapPrimitive) obj;
                    if (j.toString() != null) {
                        sName = j.toString();
                    }
                } else if (obj instanceof java.lang.String) {
                    sName = (java.lang.String) obj;
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Values passed here are ignored, because loadProperty fills the fields.
     */
    @Override
    public void setProperty(int arg0, Object arg1) {
    }

    //#endregion
}
