// Stand-in for the ksoap2 SOAP library (not served by the registries): the XML attributes of a
// SOAP object or primitive.
package org.ksoap2.serialization;

import java.util.Vector;

public class AttributeContainer {
    protected Vector<AttributeInfo> attributes = new Vector<>();

    public int getAttributeCount() {
        return attributes.size();
    }

    /** Copies the attribute at index into info. */
    public void getAttributeInfo(int index, AttributeInfo info) {
        AttributeInfo found = attributes.elementAt(index);
        info.name = found.name;
        info.namespace = found.namespace;
        info.flags = found.flags;
        info.type = found.type;
        info.elementType = found.elementType;
        info.setValue(found.getValue());
    }

    public Object getAttribute(int index) {
        return attributes.elementAt(index).getValue();
    }

    public Object getAttribute(String name) {
        return getAttribute(null, name);
    }

    /** A null namespace matches an attribute of any namespace. */
    public Object getAttribute(String namespace, String name) {
        AttributeInfo info = find(namespace, name);
        if (info == null) {
            throw new RuntimeException("illegal property: " + name);
        }
        return info.getValue();
    }

    public String getAttributeAsString(String name) {
        AttributeInfo info = find(null, name);
        return info == null || info.getValue() == null ? null : info.getValue().toString();
    }

    public boolean hasAttribute(String name) {
        return find(null, name) != null;
    }

    private AttributeInfo find(String namespace, String name) {
        for (AttributeInfo info : attributes) {
            if (name.equals(info.name) && (namespace == null || namespace.equals(info.namespace))) {
                return info;
            }
        }
        return null;
    }
}
