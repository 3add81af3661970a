// Stand-in for the ksoap2 SOAP library (not served by the registries): a complex SOAP value, an
// ordered list of named properties (each a SoapPrimitive, SoapObject or plain value).
package org.ksoap2.serialization;

import java.util.Hashtable;
import java.util.Vector;

/**
 * equals and hashCode are not overridden, so objects compare by identity, unlike ksoap2, whose
 * equals compares name, namespace, properties and attributes.
 */
public class SoapObject extends AttributeContainer implements KvmSerializable {
    protected String namespace;
    protected String name;
    protected Vector<PropertyInfo> properties = new Vector<>();
    protected Object innerText;

    public SoapObject() {
        this("", "");
    }

    public SoapObject(String namespace, String name) {
        this.namespace = namespace;
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public String getNamespace() {
        return namespace;
    }

    public SoapObject newInstance() {
        // Returns an empty object with the same namespace and name; ksoap2's newInstance also
        // copies the properties and attributes.
        return new SoapObject(namespace, name);
    }

    public SoapObject addProperty(String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
        info.setValue(value);
        return addProperty(info);
    }

    public SoapObject addProperty(String namespace, String name, Object value) {
        PropertyInfo info = new PropertyInfo();
        info.name = name;
        info.namespace = namespace;
        info.type = value == null ? PropertyInfo.OBJECT_CLASS : value.getClass();
        info.setValue(value);
        return addProperty(info);
    }

    public SoapObject addProperty(PropertyInfo info) {
        properties.addElement(info);
        return this;
    }

    @Override
    public Object getProperty(int index) {
        return properties.elementAt(index).getValue();
    }

    /** The value of the first property with that name; throws when there is none. */
    public Object getProperty(String name) {
        return getProperty(null, name);
    }

    /** A null namespace matches a property of any namespace. */
    public Object getProperty(String namespace, String name) {
        Integer index = indexOf(namespace, name);
        if (index == null) {
            throw new RuntimeException("illegal property: " + name);
        }
        return getProperty(index);
    }

    public boolean hasProperty(String name) {
        return indexOf(null, name) != null;
    }

    public boolean hasProperty(String namespace, String name) {
        return indexOf(namespace, name) != null;
    }

    @Override
    public int getPropertyCount() {
        return properties.size();
    }

    public PropertyInfo getPropertyInfo(int index) {
        return properties.elementAt(index);
    }

    @Override
    public void getPropertyInfo(int index, Hashtable table, PropertyInfo info) {
        PropertyInfo found = properties.elementAt(index);
        info.name = found.name;
        info.namespace = found.namespace;
        info.flags = found.flags;
        info.type = found.type;
        info.elementType = found.elementType;
        info.multiRef = found.multiRef;
        info.setValue(found.getValue());
    }

    @Override
    public void setProperty(int index, Object value) {
        properties.elementAt(index).setValue(value);
    }

    public Object getInnerText() {
        return innerText;
    }

    public void setInnerText(Object innerText) {
        this.innerText = innerText;
    }

    private Integer indexOf(String namespace, String name) {
        for (int i = 0; i < properties.size(); i++) {
            PropertyInfo info = properties.elementAt(i);
            if (name.equals(info.name) && (namespace == null || namespace.equals(info.namespace))) {
                return i;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder(name).append('{');
        for (PropertyInfo info : properties) {
            text.append(info.name).append('=').append(info.getValue()).append("; ");
        }
        return text.append('}').toString();
    }
}
