// Stand-in for the ksoap2 SOAP library (not served by the registries): name, namespace, type and
// value of one property of a SOAP object.
package org.ksoap2.serialization;

import java.util.Vector;

/**
 * toString shows an unset value as null, where ksoap2 prints "(not set)".
 */
public class PropertyInfo {
    public static final Class OBJECT_CLASS = Object.class;
    public static final Class STRING_CLASS = String.class;
    public static final Class INTEGER_CLASS = Integer.class;
    public static final Class LONG_CLASS = Long.class;
    public static final Class BOOLEAN_CLASS = Boolean.class;
    public static final Class VECTOR_CLASS = Vector.class;
    public static final PropertyInfo OBJECT_TYPE = new PropertyInfo();
    public static final int TRANSIENT = 1;

    public String name;
    public String namespace;
    public int flags;
    protected Object value;
    public Object type = OBJECT_CLASS;
    public boolean multiRef;
    public PropertyInfo elementType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNamespace() {
        return namespace;
    }

    public void setNamespace(String namespace) {
        this.namespace = namespace;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public Object getType() {
        return type;
    }

    public void setType(Object type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return name + " : " + value;
    }
}
