/*
 * Holds a SOAP array of Transactions elements as a Vector so ksoap2 can read it from a response
 * envelope and write it back. The envelope constructor walks the child properties of a SoapObject
 * and has the envelope convert each structured child into a Transactions. The KvmSerializable
 * methods then expose the vector's items to the serializer, each described with the same element
 * name, type and namespace.
 */
package eu.ralsaren.webservice.moneta;

import java.util.Hashtable;
import java.util.Vector;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class ArrayOfTransactions extends Vector<Transactions> implements KvmSerializable {
 
    //======================================================================================================
    // KSoap2 persistence.
    //======================================================================================================
 
    // エンベロープから必要なプロパティだけを取り出し、必要な情報に編集して保持します。
    public ArrayOfTransactions (Object soapObject, ExtendedSoapSerializationEnvelope envelope) {
        // A null response leaves the vector empty, the same as the no-argument constructor.
        if (soapObject != null) {
 
            // プロパティ取り出し用の器を SoapObject 型にキャストします。
            SoapObject newSoapObject = (SoapObject) soapObject;
 
            // ネストされている要素の個数分 "Transactions" を生成して、
            // ベクタに登録します。
            int count = newSoapObject.getPropertyCount();
            // Children that are null or not an AttributeContainer, such as a bare SoapPrimitive,
            // are skipped, so the vector can end up shorter than count; with three children of
            // which one is a primitive, size() is 2.
            for (int i = 0; i < count; i++) {
                // enumerate the elements in the ArrayOfTransactions                
                if (null != newSoapObject.getProperty(i) && newSoapObject.getProperty(i) instanceof AttributeContainer) {
                    // Parsing of each nested element is delegated to envelope.get, and the cast
                    // relies on it returning a Transactions for that class.
                    this.add((Transactions)envelope.get((AttributeContainer) newSoapObject.getProperty(i), Transactions.class));
                }
            }
        }
    }

    public ArrayOfTransactions() {
    }
 
    /**
     * A null slot is written as a nil element rather than being left out.
     */
    public Object getProperty(int index) {
        if (this.get(index) != null) {
            return this.get(index);
        } else {
            return SoapPrimitive.NullNilElement;
        }
    }
 
    public int getPropertyCount() {
        return this.size();
    }
 
    /**
     * The index is ignored, so every item is described identically and the sequence is written as
     * repeated Transactions elements.
     */
    public void getPropertyInfo(int index, Hashtable arg1, PropertyInfo info) {
        info.name = "Transactions";
        info.type = Transactions.class;
        // Serialization name space, 注! もろもろ含めて大文字小文字が違うとダメ!
        info.namespace = "http://www.mpay.si/mgw/ekanali/public/2007/03/29";
    }
 
    public void setProperty(int arg0, Object arg1) {
    	
    }
}
