/*
 * Converts a six-field line item to and from ksoap2 SOAP objects, using the same scheme as
 * GetTokenDataResponse. For writing, getPropertyCount, getPropertyInfo and getProperty describe
 * the fields by index 0 to 5. For reading, loadFromSoap walks the child elements and loadProperty
 * assigns each one by name. The three decimal fields travel as text and are parsed into
 * BigDecimal.
 */
package eu.ralsaren.webservice.tswallet;

import util.SoapPropertyHelper;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * Every field is null until a matching element with a usable value is loaded.
 */
public class Item extends AttributeContainer implements KvmSerializable
{
    /**
     * All three decimal fields are BigDecimal, so amounts such as 19.99 keep their exact digits.
     */
    public BigDecimal dAmount;
    public BigDecimal dTaxAmount;
    public BigDecimal dTaxClass;
    public Integer iCount;
    public Integer iId;
    public String sName;

    /**
     * Returns the value at index i in the 0 to 5 order shared with getPropertyInfo. Null fields
     * give SoapPrimitive.NullSkip, so their elements are not written.
     */
    public
    Object getProperty(int i) {
        if (i == 0) {
            

            // Decimals are sent as toString text, which matches the STRING_CLASS type declared for
            // indexes 0 to 2.
            return ( dAmount != null ) ? dAmount.toString() : SoapPrimitive.NullSkip;
        }
        if (i == 1) {
            

            return ( dTaxAmount != null ) ? dTaxAmount.toString() : SoapPrimitive.NullSkip;
        }
        if (i == 2) {
            

            return ( dTaxClass != null ) ? dTaxClass.toString() : SoapPrimitive.NullSkip;
        }
        if (i == 3) {
            

            return ( iCount != null ) ? iCount : SoapPrimitive.NullSkip;
        }
        if (i == 4) {
            

            return ( iId != null ) ? iId : SoapPrimitive.NullSkip;
        }
        if (i == 5) {
            

            return ( sName != null ) ? sName : SoapPrimitive.NullSkip;
        }
        // Indexes outside 0 to 5 fall through to null.
        return null;
    }

    /**
     * Must match the six index branches in getProperty and getPropertyInfo. A new field needs this
     * count raised and a branch at the same index in both methods.
     */
    public int getPropertyCount() {
        return 6;
    }

    /**
     * Empty, so incoming values reach the fields only through loadFromSoap.
     */
    public
    void setProperty(int i, Object obj) {
    }

    /**
     * Sets the name, type class and namespace for index i. An index outside 0 to 5 leaves
     * propertyInfo unchanged.
     */
    public
    void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        if (i == 0) {
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            propertyInfo.name = "dAmount";
            
            // All six branches use this same namespace.
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
        if (i == 1) {
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            propertyInfo.name = "dTaxAmount";
            
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
        if (i == 2) {
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            propertyInfo.name = "dTaxClass";
            
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
        if (i == 3) {
            propertyInfo.type = PropertyInfo.INTEGER_CLASS;
            propertyInfo.name = "iCount";
            
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
        if (i == 4) {
            propertyInfo.type = PropertyInfo.INTEGER_CLASS;
            propertyInfo.name = "iId";
            
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
        if (i == 5) {
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            propertyInfo.name = "sName";
            
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
    }

    /**
     * Returns the container from the last loadFromSoap call, or null before any load.
     */
    public Object getOriginalXmlSource()
    {
        return __source;
    }
    /**
     * Marked transient so Java serialization of this object leaves out the parsed tree.
     */
    private transient Object __source;

    /**
     * Fields are only assigned, never reset, so elements missing from the reply leave earlier
     * values in place.
     */
    public void loadFromSoap(Object paramObject, ExtendedSoapSerializationEnvelope envelope) {
        // A null argument is ignored. A non-null argument that is not an AttributeContainer makes
        // the cast throw ClassCastException.
        if (paramObject != null) {
            AttributeContainer container = (AttributeContainer) paramObject;
            __source = container;//set the source

            // Only a SoapObject has children to load. Other containers are kept as the source and
            // load no fields.
            if (container instanceof SoapObject) {
                SoapObject soapObject = (SoapObject) container;
                int cnt = soapObject.getPropertyCount();
                // Elements are matched by name, not position. Unknown names make loadProperty
                // return false, which is ignored here.
                for (int i = 0; i < cnt; i++) {
                    loadProperty(soapObject.getPropertyInfo(i), soapObject, envelope);
                }

            }
        }
    }

    /**
     * Assigns the field whose name equals prop.name exactly. Returns true for any known name, even
     * when the value was null or of another type and nothing was assigned, and false otherwise.
     */
    public boolean loadProperty(PropertyInfo prop, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope) {
        java.lang.Object propertyObj = prop.getValue();
        if (prop.name.equals("dAmount")) {
            // A null value leaves the field as it was.
            if (propertyObj != null)
            {
                // Exact class test: a SoapPrimitive holds raw element text that still needs
                // converting.
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        // "12.50" becomes 12.50 with scale 2. Non-numeric text throws
                        // NumberFormatException out of loadFromSoap.
                        dAmount =new BigDecimal(j.toString());
                    }

                }
                else if (propertyObj instanceof java.math.BigDecimal){
                    

                    dAmount =(java.math.BigDecimal)propertyObj;
                }
            }
            return true;
        }
        if (prop.name.equals("dTaxAmount")) {
            if (propertyObj != null)
            {
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        dTaxAmount =new BigDecimal(j.toString());
                    }

                }
                else if (propertyObj instanceof java.math.BigDecimal){
                    

                    dTaxAmount =(java.math.BigDecimal)propertyObj;
                }
            }
            return true;
        }
        if (prop.name.equals("dTaxClass")) {
            if (propertyObj != null)
            {
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        dTaxClass =new BigDecimal(j.toString());
                    }

                }
                else if (propertyObj instanceof java.math.BigDecimal){
                    

                    dTaxClass =(java.math.BigDecimal)propertyObj;
                }
            }
            return true;
        }
        if (prop.name.equals("iCount")) {
            if (propertyObj != null)
            {
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        // Integer text is converted by SoapPropertyHelper.toInteger, and iId below
                        // uses the same call.
                        iCount = SoapPropertyHelper.toInteger(j);
                    }

                }
                else if (propertyObj instanceof java.lang.Integer){
                    

                    // Taken as is when the envelope already produced an Integer. Any other type
                    // leaves the field unchanged.
                    iCount =(java.lang.Integer)propertyObj;
                }
            }
            return true;
        }
        if (prop.name.equals("iId")) {
            if (propertyObj != null)
            {
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        iId = SoapPropertyHelper.toInteger(j);
                    }

                }
                else if (propertyObj instanceof java.lang.Integer){
                    

                    iId =(java.lang.Integer)propertyObj;
                }
            }
            return true;
        }
        if (prop.name.equals("sName")) {
            if (propertyObj != null)
            {
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        // The element text is stored as is, with no trimming.
                        sName =j.toString();
                    }

                }
                else if (propertyObj instanceof java.lang.String){
                    

                    sName =(java.lang.String)propertyObj;
                }
            }
            return true;
        }
        // The name matches no field, so nothing is assigned.
        return false;
    }
}
