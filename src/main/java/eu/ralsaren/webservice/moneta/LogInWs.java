/*
 * Maps a SOAP response with eight fields, two integers and six strings, onto public fields, and
 * can hand the same fields back to ksoap2 for writing. The envelope constructor reads each field
 * by name on its own, so a missing or differently typed value just keeps its default and does not
 * stop the others from being read. On the write side, getProperty, getPropertyInfo and
 * getPropertyCount describe one fixed order (Mid, Pid, ErrorCode, ErrorDescription, CustomName,
 * Name, UniqueId, ActiveCashier) and must be changed together.
 */
package eu.ralsaren.webservice.moneta;

import util.SoapPropertyHelper;

import java.io.Serializable;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class LogInWs extends AttributeContainer implements KvmSerializable, Serializable {
	/**
	 * Like the other String fields, this stays null unless the response carries it, and
	 * getProperty then yields NullSkip for it.
	 */
	public String Mid;
	/**
	 * Pid and ErrorCode default to 0, so a response without them, or with a value of an unhandled
	 * type, reads as 0.
	 */
	public Integer Pid=0;
	public Integer ErrorCode=0;
	public String ErrorDescription;
	public String CustomName;
	public String Name;
	public String UniqueId;
	public String ActiveCashier;
	
	//======================================================================================================
    // KSoap2 persistence.
    //======================================================================================================
 
    // エンベロープから必要なプロパティだけを取り出し、必要な情報に編集して保持します。
    public LogInWs (Object soapObject, ExtendedSoapSerializationEnvelope envelope) {
        // A null soapObject leaves every field at its default, like the no-argument constructor.
        if (soapObject != null) {
        	SoapObject container = (SoapObject) soapObject;
 
        	// Each block looks the field up by name, then accepts either a SoapPrimitive, taking
        	// its text, or a value the envelope already converted to the field's type; anything
        	// else is ignored.
        	if (container.hasProperty("Mid")) {
                Object obj = container.getProperty("Mid");
                // The exact class test means a SoapPrimitive subclass matches neither branch and
                // is dropped.
                if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if (j.toString() != null) {
                        Mid = j.toString();
                    }
                }
                else if (obj != null && obj instanceof String){
                    Mid = (String) obj;
                }
            }
        	
            // Integer fields go through SoapPropertyHelper.toInteger instead of taking the text,
            // and the fallback branch accepts an Integer rather than a String.
            if (container.hasProperty("Pid")) {
                Object obj = container.getProperty("Pid");
                if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if (j.toString() != null) {
                        Pid = SoapPropertyHelper.toInteger(j);
                    }
                }
                else if (obj != null && obj instanceof Integer) {
                	Pid = (Integer) obj;
                }
            }
            
            // Uses the same conversion as Pid; a missing ErrorCode keeps 0.
            if (container.hasProperty("ErrorCode")) {
                Object obj = container.getProperty("ErrorCode");
                if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if (j.toString() != null) {
                        ErrorCode = SoapPropertyHelper.toInteger(j);
                    }
                }
                else if (obj != null && obj instanceof Integer) {
                	ErrorCode = (Integer) obj;
                }
            }
            
            // All remaining fields are strings and are read the same way as Mid.
            if (container.hasProperty("ErrorDescription")) {
                Object obj = container.getProperty("ErrorDescription");
                if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if (j.toString() != null) {
                        ErrorDescription = j.toString();
                    }
                }
                else if (obj != null && obj instanceof String){
                    ErrorDescription = (String) obj;
                }
            }
            
            if (container.hasProperty("CustomName")) {
                Object obj = container.getProperty("CustomName");
                if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if (j.toString() != null) {
                        CustomName = j.toString();
                    }
                }
                else if (obj != null && obj instanceof String){
                    CustomName = (String) obj;
                }
            }
            
            if (container.hasProperty("Name")) {
                Object obj = container.getProperty("Name");
                if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if (j.toString() != null) {
                        Name = j.toString();
                    }
                }
                else if (obj != null && obj instanceof String){
                    Name = (String) obj;
                }
            }
            
            if (container.hasProperty("UniqueId")) {
                Object obj = container.getProperty("UniqueId");
                if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if (j.toString() != null) {
                        UniqueId = j.toString();
                    }
                }
                else if (obj != null && obj instanceof String){
                    UniqueId = (String) obj;
                }
            }
            
            // This is the last of the eight fields; a new field needs a block here plus matching
            // entries at the same position in getProperty and getPropertyInfo, and a raised
            // getPropertyCount.
            if (container.hasProperty("ActiveCashier")) {
                Object obj = container.getProperty("ActiveCashier");
                if (obj != null && obj.getClass().equals(SoapPrimitive.class)) {
                    SoapPrimitive j =(SoapPrimitive) obj;
                    if (j.toString() != null) {
                        ActiveCashier = j.toString();
                    }
                }
                else if (obj != null && obj instanceof String){
                    ActiveCashier = (String) obj;
                }
            }
        }
	}

    /**
     * Builds an instance with every field at its default.
     */
    public LogInWs() {
    }
 
    /**
     * count1++ compares and then increments, so the n-th block answers index n; for example, index
     * 3 fails the blocks for 0, 1 and 2 and returns ErrorDescription.
     */
    public Object getProperty(int index) {
        int count1 = 0;
 
        if (index == count1++) {
            // A null string becomes NullSkip, so the serializer leaves the element out instead of
            // writing a nil one.
            if (Mid != null) {
                return Mid;
            }
            else {
                return SoapPrimitive.NullSkip;
            }
        }
        // Integer fields are returned as they are, with no null check.
        if (index == count1++) {
            return Pid;
        }
        if (index == count1++) {
            return ErrorCode;
        }
        if (index == count1++) {
            if (ErrorDescription != null) {
                return ErrorDescription;
            }
            else {
                return SoapPrimitive.NullSkip;
            }
        }
        if (index == count1++) {
            if (CustomName != null) {
                return CustomName;
            }
            else {
                return SoapPrimitive.NullSkip;
            }
        }
        if (index == count1++) {
            if (Name != null) {
                return Name;
            }
            else {
                return SoapPrimitive.NullSkip;
            }
        }
        if (index == count1++) {
            if (UniqueId != null) {
                return UniqueId;
            }
            else {
                return SoapPrimitive.NullSkip;
            }
        }
        if (index == count1++) {
            if (ActiveCashier != null) {
                return ActiveCashier;
            }
            else {
                return SoapPrimitive.NullSkip;
            }
        }
 
       // Reached only for an index below 0 or above 7.
       return null;
    }
 
    /**
     * Must match the eight index blocks in getProperty and getPropertyInfo, or the serializer will
     * ask for indexes that return null or never reach some fields.
     */
    public int getPropertyCount() {
        return 8;
    }
 
    /**
     * Uses the same index order as getProperty: type states how the value is to be written and
     * name is the element tag. An index outside 0..7 leaves info untouched.
     */
    public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
        int count1 = 0;
        if (index == count1++) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "Mid";
            // Every entry uses this namespace, which must match the service's exactly, case
            // included, as the note in ArrayOfTransactions says.
            info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        // Pid and ErrorCode are the only INTEGER_CLASS entries, matching the two Integer fields.
        if (index == count1++) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "Pid";
            info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (index == count1++) {
            info.type = PropertyInfo.INTEGER_CLASS;
            info.name = "ErrorCode";
            info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (index == count1++) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "ErrorDescription";
            info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (index == count1++) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "CustomName";
            info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (index == count1++) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "Name";
            info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        if (index == count1++) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "UniqueId";
            info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
        // The final index, 7, is why getPropertyCount returns 8.
        if (index == count1++) {
            info.type = PropertyInfo.STRING_CLASS;
            info.name = "ActiveCashier";
            info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
        }
    }
 
    public void setProperty(int arg0, Object arg1) {
    }
}
