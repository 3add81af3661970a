// Stand-in for the ksoap2 SOAP library (not served by the registries): a simple (text) value read
// from a SOAP message, with the namespace and name of its type or element.
package org.ksoap2.serialization;

public class SoapPrimitive extends AttributeContainer {
    /** Marks a property that is left out of the message. */
    public static final Object NullSkip = new Object();
    /** Marks a property that is written as an empty element with xsi:nil. */
    public static final Object NullNilElement = new Object();

    protected String namespace;
    protected String name;
    protected Object value;

    public SoapPrimitive(String namespace, String name, Object value) {
        this.namespace = namespace;
        this.name = name;
        this.value = value;
    }

    public String getNamespace() {
        return namespace;
    }

    public String getName() {
        return name;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof SoapPrimitive)) {
            return false;
        }
        SoapPrimitive p = (SoapPrimitive) other;
        return java.util.Objects.equals(name, p.name) && java.util.Objects.equals(namespace, p.namespace)
                && java.util.Objects.equals(value, p.value);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(name, namespace, value);
    }

    @Override
    public String toString() {
        return value == null ? null : value.toString();
    }
}
