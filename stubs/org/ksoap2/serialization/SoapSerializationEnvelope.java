// Stand-in for the ksoap2 SOAP library (not served by the registries): an envelope whose body is
// written from KvmSerializable/SoapObject values and read back into SoapObject/SoapPrimitive
// trees (or into mapped classes and marshalled types), with xsi:type, xsi:nil and href/id
// references.
package org.ksoap2.serialization;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.SoapFault;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Unlike ksoap2, whose constructor maps xsd string, int, long and boolean and the SOAP-encoded
 * Array, this envelope starts with no mappings, so typed primitives read back as SoapPrimitive
 * text and plain Java values are named and written by the fixed rules in getInfo and writeElement.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
    /** When set, no xsi:type is written for a value whose class is the declared type. */
    public boolean implicitTypes;
    /** When set, the body element is written in its own namespace as the default one (.NET style). */
    public boolean dotNet;
    protected boolean addAdornments = true;
    protected Hashtable properties = new Hashtable();

    /** "namespace^name" of an xsd type to its class and marshal. */
    private final Map<String, Object[]> qNameToClass = new HashMap<>();
    /** Class to {namespace, name, null, marshal}. */
    private final Map<Class, Object[]> classToQName = new HashMap<>();
    /** Values read under an id attribute. */
    private final Map<String, Object> idMap = new HashMap<>();
    /** href references read before the value they point to. */
    private final List<Object[]> forwardRefs = new ArrayList<>();
    /** Values of multiRef properties written under an id, for later references to them. */
    private final Map<Object, String> writtenIds = new java.util.IdentityHashMap<>();

    public SoapSerializationEnvelope(int version) {
        super(version);
    }

    public void addMapping(String namespace, String name, Class clazz) {
        addMapping(namespace, name, clazz, null);
    }

    public void addMapping(String namespace, String name, Class clazz, Marshal marshal) {
        qNameToClass.put(namespace + "^" + name, new Object[] {clazz, marshal});
        classToQName.put(clazz, new Object[] {namespace, name, null, marshal});
    }

    public void setAddAdornments(boolean addAdornments) {
        this.addAdornments = addAdornments;
    }

    /** The single value of the response body, or a Vector of its values; throws a SOAP fault. */
    public Object getResponse() throws SoapFault {
        if (bodyIn instanceof SoapFault) {
            throw (SoapFault) bodyIn;
        }
        // A body that is not KvmSerializable, such as a SoapPrimitive, is returned as it is;
        // ksoap2 casts it to KvmSerializable and fails.
        if (!(bodyIn instanceof KvmSerializable)) {
            return bodyIn;
        }
        KvmSerializable body = (KvmSerializable) bodyIn;
        if (body.getPropertyCount() == 0) {
            return null;
        }
        if (body.getPropertyCount() == 1) {
            return body.getProperty(0);
        }
        Vector<Object> values = new Vector<>();
        for (int i = 0; i < body.getPropertyCount(); i++) {
            values.add(body.getProperty(i));
        }
        return values;
    }

    // ---------------------------------------------------------------- reading

    @Override
    public void parseBody(XmlPullParser parser) throws IOException, XmlPullParserException {
        bodyIn = null;
        parser.nextTag();
        if (parser.getEventType() == XmlPullParser.START_TAG && parser.getNamespace().equals(env)
                && parser.getName().equals("Fault")) {
            SoapFault fault = new SoapFault(version);
            fault.parse(parser);
            bodyIn = fault;
            parser.nextTag();
            return;
        }
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            String rootAttr = parser.getAttributeValue(enc, "root");
            Object value = read(parser, null, -1, parser.getNamespace(), parser.getName(), PropertyInfo.OBJECT_TYPE);
            if ("1".equals(rootAttr) || bodyIn == null) {
                bodyIn = value;
            }
            parser.nextTag();
        }
    }

    public String getIdFromHref(String href) {
        return href.startsWith("#") ? href.substring(1) : href;
    }

    /** The value read under the id that source (an element with an href attribute) refers to, else null. */
    public Object getReference(Object source) {
        if (source instanceof AttributeContainer && ((AttributeContainer) source).hasAttribute("href")) {
            return idMap.get(getIdFromHref(((AttributeContainer) source).getAttributeAsString("href")));
        }
        return null;
    }

    /** Gives the value read under id to every reference that waited for it. */
    public void resolveReference(String id, Object value) {
        // A second value under an id already read replaces the first here, where ksoap2 throws a
        // "double ID" error.
        idMap.put(id, value);
        for (int i = forwardRefs.size() - 1; i >= 0; i--) {
            Object[] ref = forwardRefs.get(i);
            if (id.equals(ref[0])) {
                forwardRefs.remove(i);
                if (ref[1] instanceof KvmSerializable) {
                    ((KvmSerializable) ref[1]).setProperty((Integer) ref[2], value);
                }
            }
        }
    }

    /**
     * Reads the element the parser stands on; the parser ends on its end tag. The type comes from
     * xsi:type, else from the expected property's declared class, else from the element itself.
     */
    public Object read(XmlPullParser parser, Object owner, int index, String namespace, String name,
            PropertyInfo expected) throws IOException, XmlPullParserException {
        String elementName = parser.getName();
        String href = parser.getAttributeValue(null, "href");
        Object result;
        if (href != null) {
            String id = getIdFromHref(href);
            result = idMap.get(id);
            // An href on a root-level element is looked up without error here; ksoap2 rejects it
            // with an exception.
            if (result == null && owner != null) {
                forwardRefs.add(new Object[] {id, owner, index});
            }
            parser.nextTag();
        } else {
            String nil = parser.getAttributeValue(xsi, "nil");
            if (nil == null) {
                nil = parser.getAttributeValue(xsi, "null");
            }
            String id = parser.getAttributeValue(null, "id");
            // Only the exact strings "true" and "1" mean nil here; ksoap2 trims and lower-cases
            // the value first, so " TRUE " also counts.
            if ("true".equals(nil) || "1".equals(nil)) {
                result = null;
                parser.nextTag();
            } else {
                String type = parser.getAttributeValue(xsi, "type");
                if (type != null) {
                    int colon = type.indexOf(':');
                    name = type.substring(colon + 1);
                    namespace = parser.getNamespace(colon == -1 ? "" : type.substring(0, colon));
                } else if (expected != null && expected.type instanceof Class && classToQName.containsKey(expected.type)) {
                    Object[] info = classToQName.get(expected.type);
                    namespace = (String) info[0];
                    name = (String) info[1];
                } else {
                    namespace = parser.getNamespace();
                    name = parser.getName();
                }
                result = type != null || expected != null && expected.type != PropertyInfo.OBJECT_CLASS
                        ? readInstance(parser, namespace, name, expected) : null;
                if (result == null && parser.getEventType() == XmlPullParser.START_TAG) {
                    result = readUnknown(parser, namespace, name);
                }
            }
            if (id != null) {
                resolveReference(id, result);
            }
        }
        parser.require(XmlPullParser.END_TAG, null, elementName);
        return result;
    }

    /** A mapped type read through its marshal or class; null when the type is not mapped. */
    public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
            throws IOException, XmlPullParserException {
        Object[] mapping = qNameToClass.get(namespace + "^" + name);
        if (mapping == null) {
            return null;
        }
        if (mapping[1] != null) {
            return ((Marshal) mapping[1]).readInstance(parser, namespace, name, expected);
        }
        Class clazz = (Class) mapping[0];
        try {
            Object instance = clazz == SoapObject.class ? new SoapObject(namespace, name) : clazz.newInstance();
            if (instance instanceof SoapObject) {
                readSerializable(parser, (SoapObject) instance);
            } else if (instance instanceof KvmSerializable) {
                readSerializable(parser, (KvmSerializable) instance);
            } else {
                // A mapped class that is neither SoapObject nor KvmSerializable gives null, so
                // read falls back to readUnknown; ksoap2 reads a mapped Vector as an array and
                // throws "no deserializer" for other classes.
                return null;
            }
            return instance;
        } catch (InstantiationException | IllegalAccessException e) {
            throw new RuntimeException(e.toString());
        }
    }

    /** An element with text only becomes a SoapPrimitive, one with child elements a SoapObject. */
    public Object readUnknown(XmlPullParser parser, String typeNamespace, String typeName)
            throws IOException, XmlPullParserException {
        String name = parser.getName();
        Vector<AttributeInfo> attributes = readAttributes(parser);
        parser.next();
        String text = null;
        while (parser.getEventType() == XmlPullParser.TEXT) {
            text = text == null ? parser.getText() : text + parser.getText();
            parser.next();
        }
        AttributeContainer result;
        if (parser.getEventType() == XmlPullParser.START_TAG) {
            if (text != null && text.trim().length() != 0) {
                throw new RuntimeException("Malformed input: mixed content in " + name);
            }
            SoapObject object = new SoapObject(typeNamespace, typeName);
            readProperties(parser, object);
            result = object;
        } else {
            result = new SoapPrimitive(typeNamespace, typeName, text);
        }
        result.attributes.addAll(attributes);
        parser.require(XmlPullParser.END_TAG, null, name);
        return result;
    }

    /** Reads the attributes and child elements of the element the parser stands on into object. */
    public void readSerializable(XmlPullParser parser, SoapObject object) throws IOException, XmlPullParserException {
        String name = parser.getName();
        object.attributes.addAll(readAttributes(parser));
        parser.nextTag();
        readProperties(parser, object);
        parser.require(XmlPullParser.END_TAG, null, name);
    }

    /** Reads each child element into the property of the same name; others are skipped. */
    public void readSerializable(XmlPullParser parser, KvmSerializable object) throws IOException, XmlPullParserException {
        while (parser.nextTag() != XmlPullParser.END_TAG) {
            String name = parser.getName();
            boolean found = false;
            for (int i = 0; i < object.getPropertyCount() && !found; i++) {
                PropertyInfo info = new PropertyInfo();
                object.getPropertyInfo(i, properties, info);
                if (name.equals(info.name)) {
                    object.setProperty(i, read(parser, object, i, info.namespace, info.name, info));
                    found = true;
                }
            }
            // An unknown child is skipped silently; by default ksoap2 throws an "Unknown Property"
            // error.
            if (!found) {
                skip(parser);
            }
        }
    }

    private void readProperties(XmlPullParser parser, SoapObject object) throws IOException, XmlPullParserException {
        while (parser.getEventType() == XmlPullParser.START_TAG) {
            PropertyInfo info = new PropertyInfo();
            info.name = parser.getName();
            info.namespace = parser.getNamespace();
            Object value = read(parser, object, object.getPropertyCount(), info.namespace, info.name, PropertyInfo.OBJECT_TYPE);
            info.setValue(value);
            if (value != null) {
                info.type = value.getClass();
            }
            object.addProperty(info);
            parser.nextTag();
        }
    }

    private static Vector<AttributeInfo> readAttributes(XmlPullParser parser) {
        Vector<AttributeInfo> attributes = new Vector<>();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            AttributeInfo info = new AttributeInfo();
            info.name = parser.getAttributeName(i);
            info.namespace = parser.getAttributeNamespace(i);
            info.type = PropertyInfo.STRING_CLASS;
            info.setValue(parser.getAttributeValue(i));
            attributes.add(info);
        }
        return attributes;
    }

    private static void skip(XmlPullParser parser) throws IOException, XmlPullParserException {
        int depth = 1;
        while (depth > 0) {
            int event = parser.next();
            if (event == XmlPullParser.START_TAG) {
                depth++;
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            }
        }
    }

    // ---------------------------------------------------------------- writing

    /**
     * {namespace, type name, null, marshal} of a value: a SoapObject or SoapPrimitive names
     * itself, a mapped class its mapping, a plain Java value its xsd type.
     */
    public Object[] getInfo(Object type, Object instance) {
        if (type == null) {
            if (instance instanceof SoapObject) {
                return new Object[] {((SoapObject) instance).getNamespace(), ((SoapObject) instance).getName(), null, null};
            }
            if (instance instanceof SoapPrimitive) {
                return new Object[] {((SoapPrimitive) instance).getNamespace(), ((SoapPrimitive) instance).getName(), null, null};
            }
            type = instance == null ? PropertyInfo.OBJECT_CLASS : instance.getClass();
        }
        if (type instanceof PropertyInfo) {
            return getInfo(((PropertyInfo) type).type, instance);
        }
        Object[] mapped = classToQName.get(type);
        if (mapped != null) {
            return mapped.clone();
        }
        String name;
        if (type == String.class) {
            name = "string";
        } else if (type == Integer.class) {
            name = "int";
        } else if (type == Long.class) {
            // Short and Byte get xsd short and byte here; ksoap2 names any unmapped class outside
            // its default string, int, long and boolean mappings xsd anyType.
            name = "long";
        } else if (type == Short.class) {
            name = "short";
        } else if (type == Byte.class) {
            name = "byte";
        } else if (type == Boolean.class) {
            name = "boolean";
        } else if (type instanceof Class && Vector.class.isAssignableFrom((Class) type)) {
            return new Object[] {enc, "Array", null, null};
        } else if (type instanceof Class) {
            name = "anyType";
        } else {
            name = type.toString();
        }
        return new Object[] {xsd, name, null, null};
    }

    @Override
    public void writeBody(XmlSerializer writer) throws IOException {
        if (bodyOut == null) {
            return;
        }
        Object[] qName = getInfo(null, bodyOut);
        String namespace = (String) qName[0];
        String name = (String) qName[1];
        if (dotNet) {
            writer.setPrefix("", namespace);
        }
        writer.startTag(namespace, name);
        if (addAdornments) {
            // With adornments on, ksoap2 also writes an id attribute ("o0" for an unmapped body)
            // on the body element; only root is written here.
            writer.attribute(enc, "root", "1");
        }
        writeElement(writer, bodyOut, null, qName[3]);
        writer.endTag(namespace, name);
    }

    /** Writes the attributes and content of obj inside the current element. */
    public void writeElement(XmlSerializer writer, Object obj, PropertyInfo type, Object marshal) throws IOException {
        if (obj instanceof AttributeContainer) {
            AttributeContainer container = (AttributeContainer) obj;
            for (AttributeInfo info : container.attributes) {
                if (info.getValue() != null) {
                    writer.attribute(info.namespace == null ? "" : info.namespace, info.name, info.getValue().toString());
                }
            }
        }
        if (marshal != null) {
            ((Marshal) marshal).writeInstance(writer, obj);
        } else if (obj instanceof KvmSerializable) {
            writeObjectBody(writer, (KvmSerializable) obj);
        } else if (obj instanceof Vector) {
            writeVectorBody(writer, (Vector) obj, type == null ? null : type.elementType);
        } else if (obj instanceof ValueWriter) {
            ((ValueWriter) obj).write(writer);
        } else if (obj instanceof SoapPrimitive) {
            Object value = ((SoapPrimitive) obj).getValue();
            if (value != null) {
                writer.text(value.toString());
            }
        } else if (obj instanceof String || obj instanceof Number || obj instanceof Boolean
                || obj instanceof Character || obj instanceof java.util.UUID) {
            // A Number, Character or UUID without a marshal is written as its toString text; in
            // ksoap2 a value outside the default mappings needs its own mapping, else it fails
            // with "Cannot serialize".
            writer.text(obj.toString());
        } else {
            throw new RuntimeException("Cannot serialize: " + obj);
        }
        if (obj instanceof SoapObject) {
            Object inner = ((SoapObject) obj).getInnerText();
            if (inner instanceof ValueWriter) {
                ((ValueWriter) inner).write(writer);
            } else if (inner != null) {
                writer.text(inner.toString());
            }
        }
    }

    /** One element per property; NullSkip values and transient properties are left out. */
    public void writeObjectBody(XmlSerializer writer, KvmSerializable obj) throws IOException {
        int count = obj.getPropertyCount();
        for (int i = 0; i < count; i++) {
            PropertyInfo info = new PropertyInfo();
            obj.getPropertyInfo(i, properties, info);
            Object value = obj.getProperty(i);
            if (value == SoapPrimitive.NullSkip || (info.flags & PropertyInfo.TRANSIENT) != 0) {
                continue;
            }
            String namespace = info.namespace == null ? "" : info.namespace;
            writer.startTag(namespace, info.name);
            writeProperty(writer, value, info);
            writer.endTag(namespace, info.name);
        }
    }

    /** One element per value, named after the declared element type (default "item"). */
    public void writeVectorBody(XmlSerializer writer, Vector vector, PropertyInfo elementType) throws IOException {
        String namespace = elementType == null || elementType.namespace == null ? "" : elementType.namespace;
        String name = elementType == null || elementType.name == null ? "item" : elementType.name;
        PropertyInfo type = elementType == null ? PropertyInfo.OBJECT_TYPE : elementType;
        // Each value gets an item, a null one xsi:nil; ksoap2 leaves null values out, marks the
        // next item with its position and, unless implicitTypes is set, adds an enc:arrayType
        // attribute such as "d:anyType[3]" for three untyped values.
        for (Object value : vector) {
            writer.startTag(namespace, name);
            writeProperty(writer, value, type);
            writer.endTag(namespace, name);
        }
    }

    /** xsi:nil for a null value; else xsi:type unless implicit, then the value's content. */
    public void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException {
        if (obj == null || obj == SoapPrimitive.NullNilElement) {
            writer.attribute(xsi, version >= VER12 ? "nil" : "null", "true");
            return;
        }
        if (writeReferenceObject(writer, obj)) {
            return;
        }
        if (type != null && type.multiRef) {
            String id = "o" + writtenIds.size();
            writtenIds.put(obj, id);
            writer.attribute("", "id", id);
        }
        Object[] qName = getInfo(null, obj);
        if (!implicitTypes || (type != null && obj.getClass() != type.type)) {
            if (!(obj instanceof SoapPrimitive) && !(obj instanceof ValueWriter)) {
                String prefix = writer.getPrefix((String) qName[0], true);
                writer.attribute(xsi, "type", prefix + ":" + qName[1]);
            }
        }
        writeElement(writer, obj, type, qName[3]);
    }

    /** Writes an href to obj when it was written before under an id (a multiRef value); false otherwise. */
    public boolean writeReferenceObject(XmlSerializer writer, Object obj) throws IOException {
        String id = writtenIds.get(obj);
        if (id == null) {
            return false;
        }
        writer.attribute("", "href", "#" + id);
        return true;
    }
}
