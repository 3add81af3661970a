/*
 * Static helpers that convert between ksoap2 objects, kxml2 header elements, dates and MTOM
 * binaries. Outgoing headers are built by convertToHeader, which walks a KvmSerializable by
 * property index and writes any Date through getDateFormat. Incoming headers are picked out by
 * findOutHeader and rebuilt as SoapObject or SoapPrimitive trees by convertToSoapObject. Every
 * date formatter is created per call in UTC with a US locale, so no formatter is shared between
 * calls. The other methods stand alone.
 */
package eu.ralsaren.webservice.valu;

import com.obrinia.exksoap2.mtom.MtomBinary;
import com.obrinia.exksoap2.mtom.AttachmentInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.kobjects.base64.Base64;
import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.AttributeInfo;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.kxml2.kdom.Element;

public class Helper {

    /**
     * Returns the first successful parse, or null when no pattern fits. The longest patterns come
     * first because SimpleDateFormat.parse(String) accepts a match that leaves trailing text, so
     * yyyy-MM-dd tried first would read "2021-03-04T10:20:30" as midnight. That input fails both
     * millisecond patterns and matches the third. Input without an offset is read as UTC.
     */
    public static Date ConvertFromWebService(String from) {
        String[] formats = new String[]{
                "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", // no lint
                "yyyy-MM-dd'T'HH:mm:ss.SSS", // no lint
                "yyyy-MM-dd'T'HH:mm:ss",
                "yyyy-MM-dd'T'HH:mm",
                "yyyy-MM-dd",
        };

        for (String format : formats) {
            try {
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat(format, Locale.US);
                simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                return simpleDateFormat.parse(from);
            } catch (Exception ignored) {
            }
        }
        return null;
    }

    /**
     * Recursively builds one element. Each property of a KvmSerializable becomes a child named
     * from its PropertyInfo, and null, NullSkip and NullNilElement values are skipped. A leaf
     * becomes text via toString, except a Date, which is written date-only, so its time of day is
     * lost. A null object or a bare marker yields an empty element.
     */
    public static Element convertToHeader(Object o, String namespace, String name) {
        Element header = new Element().createElement(namespace, name);

        if (o != null) {
            if (o instanceof KvmSerializable) {
                KvmSerializable ks = (KvmSerializable) o;
                for (int i = 0; i < ks.getPropertyCount(); i++) {
                    PropertyInfo info = new PropertyInfo();
                    // The child's name and namespace come from the object's own getPropertyInfo,
                    // so getProperty and getPropertyInfo must agree on every index.
                    ks.getPropertyInfo(i, new Hashtable<>(), info);
                    Object instance = ks.getProperty(i);

                    if (instance != null && instance != SoapPrimitive.NullSkip && instance != SoapPrimitive.NullNilElement) {
                        info.setValue(instance);
                        Element subject = convertToHeader(info.getValue(), info.getNamespace(), info.getName());
                        header.addChild(Element.ELEMENT, subject);
                    }
                }
            } else if (o == SoapPrimitive.NullSkip || o == SoapPrimitive.NullNilElement) {
                // do nothing
            } else {
                String stringValue = o.toString();
                if (o instanceof Date) {
                    Date date = (Date) o;
                    stringValue = Helper.getDateFormat().format(date);
                }
                header.addChild(Element.TEXT, stringValue);
            }

            // This check runs after either branch, so a data class that is also an
            // AttributeContainer gets both child elements and attributes. A null attribute value
            // is written as an empty string.
            if (o instanceof AttributeContainer) {
                AttributeContainer attributes = (AttributeContainer) o;

                for (int i = 0; i < attributes.getAttributeCount(); i++) {
                    AttributeInfo attributeInformation = new AttributeInfo();
                    attributes.getAttributeInfo(i, attributeInformation);
                    Object attributeValue = attributeInformation.getValue();
                    header.setAttribute(attributeInformation.namespace, attributeInformation.name, attributeValue != null ? attributeValue.toString() : "");
                }
            }
        }
        return header;
    }

    /**
     * An element with no children, or with exactly one non-element child, becomes a SoapPrimitive
     * holding that text or null. Otherwise each child is converted recursively and added under its
     * own name. Example: <a><b>1</b></a> gives SoapObject a with primitive property b = "1".
     */
    public static Object convertToSoapObject(Element result) {
        if (result.getChildCount() == 0 || (result.getChildCount() == 1 && !(result.getChild(0) instanceof Element))) { // is a Primitive
            return new SoapPrimitive(result.getNamespace(), result.getName(), result.getChildCount() == 1 ? result.getText(0) : null);
        } else {
            SoapObject response = new SoapObject(result.getNamespace(), result.getName());
            for (int i = 0; i < result.getChildCount(); i++) {
                Object child = convertToSoapObject(result.getElement(i));
                if (child instanceof SoapObject) {
                    response.addProperty(((SoapObject) child).getName(), child);
                } else {
                    SoapPrimitive childResult = (SoapPrimitive) child;
                    response.addProperty(childResult.getName(), childResult);
                }
            }
            return response;
        }
    }

    public static UUID emptyGuid() {
        return new UUID(0L, 0L);
    }

    /**
     * Matches on local name only and ignores the namespace. A header of that name with no children
     * and no attributes is passed over, so a later filled one can still match. Returns null when
     * no headers arrived or none qualifies.
     */
    public static Element findOutHeader(String lookingFor, SoapSerializationEnvelope envelope) {
        if (envelope.headerIn == null) {
            return null;
        }

        for (int i = 0; i < envelope.headerIn.length; i++) {
            Element considering = envelope.headerIn[i];
            if (considering.getName().equals(lookingFor)) {
                if (considering.getChildCount() > 0 || considering.getAttributeCount() > 0) {
                    return considering;
                }
            }
        }
        return null;
    }

    /**
     * Returns the value of the first attribute whose name and namespace both match exactly. It
     * returns null when the attribute is absent, which looks the same as an attribute stored with
     * a null value.
     */
    public static Object getAttribute(AttributeContainer container, String attributeName, String namespace) {
        AttributeInfo attributeInformation;
        for (int i = 0; i < container.getAttributeCount(); i++) {
            attributeInformation = new AttributeInfo();
            container.getAttributeInfo(i, attributeInformation);
            if (attributeInformation.name.equals(attributeName) && attributeInformation.namespace.equals(namespace)) {
                return attributeInformation.getValue();
            }
        }
        return null;
    }

    /**
     * Base64 text in a SoapPrimitive or a String is decoded, and a byte array is wrapped as is. A
     * SoapObject is unwrapped to its first property and retried, and an AttachmentInfo is wrapped
     * with its content type copied. The checks compare exact classes, so subclasses of
     * SoapPrimitive or SoapObject fall through; those, null and any other type give null.
     * isSoapPrimitive is only passed on to the recursive call.
     */
    public static MtomBinary getBinary(Object attachment, boolean isSoapPrimitive) {
        // Extract the binary data
        if (attachment != null && attachment.getClass().equals(SoapPrimitive.class)) {
            SoapPrimitive soapPrimitive = (SoapPrimitive) attachment;
            if (soapPrimitive.toString() != null) {
                byte[] data = Base64.decode(soapPrimitive.toString());
                return new MtomBinary(data);
            }
        } else if (attachment != null && attachment.getClass().equals(String.class)) {
            String upstr = (String) attachment;
            if (upstr.toString() != null) {
                byte[] data = Base64.decode(upstr.toString());
                return new MtomBinary(data);
            }
        } else if (attachment != null && attachment instanceof byte[]) {
            return new MtomBinary((byte[]) attachment);
        } else if (attachment != null && attachment.getClass().equals(SoapObject.class)) {
            SoapObject soapObject = (SoapObject) attachment;
            if (soapObject.getPropertyCount() > 0)
                return Helper.getBinary(soapObject.getProperty(0), isSoapPrimitive);
        } else if (attachment instanceof AttachmentInfo) {
            AttachmentInfo mtomBinary = (AttachmentInfo) attachment;
            MtomBinary mtomStream = new MtomBinary(mtomBinary);
            mtomStream.contentType = mtomBinary.contentType;
            return mtomStream;
        }
        return null;
    }

    /**
     * Date-only output, used by convertToHeader when writing Dates.
     */
    public static SimpleDateFormat getDateFormat() {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateFormat;
    }

    /**
     * Output has no milliseconds or offset, so ConvertFromWebService reads it back with its third
     * pattern.
     */
    public static SimpleDateFormat getDateTimeFormat() {
        SimpleDateFormat dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        dateTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        return dateTimeFormat;
    }

    /**
     * Example: "cid:part1" gives "part1"; three letters are matched ignoring case, then four
     * characters are dropped. "<part1>" gives "part1>".
     */
    public static String getId(String content) {
        // strips a leading 'cid:' prefix, otherwise only the first character
        String identifier;
        if (content.substring(0, 3).equalsIgnoreCase("cid")) {
            identifier = content.substring(4);
        } else {
            identifier = content.substring(1);
        }
        return identifier;
    }

    /**
     * Returns the first key, in the map's iteration order, whose value equals the given one, so
     * duplicate values give an order-dependent key; null if none matches. value must be non-null,
     * since equals is called on it.
     */
    public static <T, E> T getKeyByValue(Map<T, E> map, E value) {
        for (Map.Entry<T, E> entry : map.entrySet()) {
            if (value.equals(entry.getValue())) {
                return entry.getKey();
            }
        }
        return null;
    }

    /**
     * Matches the exact name and keeps property order. Returns an empty list, not null, when
     * nothing matches.
     */
    public static ArrayList<PropertyInfo> getProperties(SoapObject response, String whantedName) {
        ArrayList<PropertyInfo> result = new ArrayList<>();
        int propertyCount = response.getPropertyCount();
        PropertyInfo currentProperty;
        for (int i = 0; i < propertyCount; i++) {
            currentProperty = response.getPropertyInfo(i);
            if (currentProperty.name.equals(whantedName)) {
                result.add(currentProperty);
            }
        }
        return result;
    }

    /**
     * Only null and length zero count as empty; a string of spaces does not.
     */
    public static boolean isEmpty(CharSequence str) {
        if (str == null || str.length() == 0)
            return true;
        else
            return false;
    }
}
