/*
 * Converts a nine-field token-data reply to and from ksoap2 SOAP objects. When writing, ksoap2
 * takes the count from getPropertyCount, then for each index reads the name, type and namespace
 * from getPropertyInfo and the value from getProperty. Both methods use the same index order, so
 * they must stay in step. When reading, loadFromSoap stores the raw container and passes each
 * child element to loadProperty, which matches it to a field by name. Decimal text is parsed into
 * BigDecimal, and integer text goes through SoapPropertyHelper.toInteger.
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
 * Every field starts null and stays null until loadFromSoap finds a matching element with a usable
 * value, so callers must null-check each one.
 */
public class GetTokenDataResponse extends AttributeContainer implements KvmSerializable
{
    /**
     * BigDecimal keeps the exact digits and scale of the decimal text from the wire, so 12.50
     * stays 12.50.
     */
    public BigDecimal dTotalAmount;
    public Integer iCurrency;
    public Integer iResultCode;
    public Integer iTokenValidity;
    public String sMerchantName;
    public String sResultDescription;
    public String sToken;
    public String sUrlFailed;
    public String sUrlSuccess;

    /**
     * Returns the value for index i, using the 0 to 8 order shared with getPropertyInfo. A null
     * field yields SoapPrimitive.NullSkip, which makes ksoap2 leave that element out instead of
     * writing an empty one.
     */
    public
    Object getProperty(int i) {
        if (i == 0) {
            

            // The amount is passed as its toString text, which is why index 0 is declared
            // STRING_CLASS in getPropertyInfo.
            return ( dTotalAmount != null ) ? dTotalAmount.toString() : SoapPrimitive.NullSkip;
        }
        if (i == 1) {
            

            return ( iCurrency != null ) ? iCurrency : SoapPrimitive.NullSkip;
        }
        if (i == 2) {
            

            return ( iResultCode != null ) ? iResultCode : SoapPrimitive.NullSkip;
        }
        if (i == 3) {
            

            return ( iTokenValidity != null ) ? iTokenValidity : SoapPrimitive.NullSkip;
        }
        if (i == 4) {
            

            return ( sMerchantName != null ) ? sMerchantName : SoapPrimitive.NullSkip;
        }
        if (i == 5) {
            

            return ( sResultDescription != null ) ? sResultDescription : SoapPrimitive.NullSkip;
        }
        if (i == 6) {
            

            return ( sToken != null ) ? sToken : SoapPrimitive.NullSkip;
        }
        if (i == 7) {
            

            return ( sUrlFailed != null ) ? sUrlFailed : SoapPrimitive.NullSkip;
        }
        if (i == 8) {
            

            return ( sUrlSuccess != null ) ? sUrlSuccess : SoapPrimitive.NullSkip;
        }
        // Indexes outside 0 to 8 fall through to null.
        return null;
    }

    /**
     * Must equal the number of index branches in getProperty and getPropertyInfo. A new field
     * needs this count raised and a branch at the same index in both methods.
     */
    public int getPropertyCount() {
        return 9;
    }

    /**
     * Empty, so nothing is stored through this setter. Incoming data reaches the fields only
     * through loadFromSoap and loadProperty.
     */
    public
    void setProperty(int i, Object obj) {
    }

    /**
     * Fills propertyInfo for index i with the element name, the ksoap2 type class and the
     * namespace. An index outside 0 to 8 leaves propertyInfo as it was passed in.
     */
    public
    void getPropertyInfo(int i, Hashtable hashtable, PropertyInfo propertyInfo) {
        if (i == 0) {
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            propertyInfo.name = "dTotalAmount";
            
            // All nine branches set this same namespace, so every element is written qualified by
            // it.
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
        if (i == 1) {
            propertyInfo.type = PropertyInfo.INTEGER_CLASS;
            propertyInfo.name = "iCurrency";
            
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
        if (i == 2) {
            propertyInfo.type = PropertyInfo.INTEGER_CLASS;
            propertyInfo.name = "iResultCode";
            
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
        if (i == 3) {
            propertyInfo.type = PropertyInfo.INTEGER_CLASS;
            propertyInfo.name = "iTokenValidity";
            
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
        if (i == 4) {
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            propertyInfo.name = "sMerchantName";
            
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
        if (i == 5) {
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            propertyInfo.name = "sResultDescription";
            
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
        if (i == 6) {
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            propertyInfo.name = "sToken";
            
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
        if (i == 7) {
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            propertyInfo.name = "sUrlFailed";
            
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
        if (i == 8) {
            propertyInfo.type = PropertyInfo.STRING_CLASS;
            propertyInfo.name = "sUrlSuccess";
            
            propertyInfo.namespace= "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";

        }
    }

    /**
     * Returns the container last passed to loadFromSoap, or null if nothing has been loaded yet.
     */
    public Object getOriginalXmlSource()
    {
        return __source;
    }
    /**
     * Marked transient so Java serialization of this object leaves out the parsed reply tree.
     */
    private transient Object __source;

    /**
     * Only assigns and never clears, so a field absent from the reply keeps the value it held
     * before the call.
     */
    public void loadFromSoap(Object paramObject, ExtendedSoapSerializationEnvelope envelope) {
        // A null reply is ignored and leaves the object unchanged, including the stored source.
        if (paramObject != null) {
            // The cast throws ClassCastException if the reply is not an AttributeContainer.
            AttributeContainer container = (AttributeContainer) paramObject;
            __source = container;//set the source

            // Only a SoapObject has child elements to walk. Any other container is stored as the
            // source but loads no fields.
            if (container instanceof SoapObject) {
                SoapObject soapObject = (SoapObject) container;
                int cnt = soapObject.getPropertyCount();
                // Children are visited in document order and matched by name, so element order in
                // the XML does not matter. The result of loadProperty is ignored, so unknown
                // elements are skipped without notice.
                for (int i = 0; i < cnt; i++) {
                    loadProperty(soapObject.getPropertyInfo(i), soapObject, envelope);
                }

            }
        }
    }

    /**
     * Assigns one child element to the field whose name equals prop.name exactly, case included.
     * Returns true whenever the name is known, even if the value was null or of an unusable type,
     * and false when no field matches.
     */
    public boolean loadProperty(PropertyInfo prop, SoapObject soapObject, ExtendedSoapSerializationEnvelope envelope) {
        java.lang.Object propertyObj = prop.getValue();
        if (prop.name.equals("dTotalAmount")) {
            // A null value, as from a nil element, leaves the field untouched rather than clearing
            // it.
            if (propertyObj != null)
            {
                // This is an exact class test. A SoapPrimitive holds the element text unconverted,
                // so it has to be parsed here.
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        // The text is parsed exactly, so "12.50" gives 12.50 with scale 2. Text
                        // that is not a decimal number throws NumberFormatException, which
                        // propagates out through loadFromSoap.
                        dTotalAmount =new BigDecimal(j.toString());
                    }

                }
                else if (propertyObj instanceof java.math.BigDecimal){
                    

                    // Taken as is when the envelope has already mapped the element to a
                    // BigDecimal.
                    dTotalAmount =(java.math.BigDecimal)propertyObj;
                }
            }
            return true;
        }
        if (prop.name.equals("iCurrency")) {
            if (propertyObj != null)
            {
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        // Integer text is converted by SoapPropertyHelper.toInteger. The other two
                        // integer fields below use the same two-way branch.
                        iCurrency = SoapPropertyHelper.toInteger(j);
                    }

                }
                else if (propertyObj instanceof java.lang.Integer){
                    

                    // Taken as is when the envelope already produced an Integer. A value of any
                    // other type leaves the field unchanged.
                    iCurrency =(java.lang.Integer)propertyObj;
                }
            }
            return true;
        }
        if (prop.name.equals("iResultCode")) {
            if (propertyObj != null)
            {
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        iResultCode = SoapPropertyHelper.toInteger(j);
                    }

                }
                else if (propertyObj instanceof java.lang.Integer){
                    

                    iResultCode =(java.lang.Integer)propertyObj;
                }
            }
            return true;
        }
        if (prop.name.equals("iTokenValidity")) {
            if (propertyObj != null)
            {
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        iTokenValidity = SoapPropertyHelper.toInteger(j);
                    }

                }
                else if (propertyObj instanceof java.lang.Integer){
                    

                    iTokenValidity =(java.lang.Integer)propertyObj;
                }
            }
            return true;
        }
        if (prop.name.equals("sMerchantName")) {
            if (propertyObj != null)
            {
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        // String fields take the element text directly, with no trimming or
                        // conversion.
                        sMerchantName =j.toString();
                    }

                }
                else if (propertyObj instanceof java.lang.String){
                    

                    sMerchantName =(java.lang.String)propertyObj;
                }
            }
            return true;
        }
        if (prop.name.equals("sResultDescription")) {
            if (propertyObj != null)
            {
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        sResultDescription =j.toString();
                    }

                }
                else if (propertyObj instanceof java.lang.String){
                    

                    sResultDescription =(java.lang.String)propertyObj;
                }
            }
            return true;
        }
        if (prop.name.equals("sToken")) {
            if (propertyObj != null)
            {
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        sToken =j.toString();
                    }

                }
                else if (propertyObj instanceof java.lang.String){
                    

                    sToken =(java.lang.String)propertyObj;
                }
            }
            return true;
        }
        if (prop.name.equals("sUrlFailed")) {
            if (propertyObj != null)
            {
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        sUrlFailed =j.toString();
                    }

                }
                else if (propertyObj instanceof java.lang.String){
                    

                    sUrlFailed =(java.lang.String)propertyObj;
                }
            }
            return true;
        }
        if (prop.name.equals("sUrlSuccess")) {
            if (propertyObj != null)
            {
                if (propertyObj.getClass().equals(SoapPrimitive.class))
                {
                    SoapPrimitive j =(SoapPrimitive) propertyObj;
                    if(j.toString() != null)
                    {
                        

                        sUrlSuccess =j.toString();
                    }

                }
                else if (propertyObj instanceof java.lang.String){
                    

                    sUrlSuccess =(java.lang.String)propertyObj;
                }
            }
            return true;
        }
        // The element name matches no field, so nothing is assigned.
        return false;
    }
}
