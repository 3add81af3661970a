/*
 * Serializes and deserializes this service's SOAP messages on top of MtomEnvelope. The static
 * classNames registry maps a "namespace^^localName" key to a Java class. get, getAny and
 * getSpecificType use that key to pick a class for an incoming SoapObject, and createObject builds
 * the class reflectively and calls its loadFromSoap, which can call back into get for nested
 * values such as array elements. On output, writeProperty uses the same registry in reverse to
 * write xsi:type attributes. GetSoapObject re-reads raw kdom elements, such as headers and fault
 * details, into SoapObjects.
 */
package eu.ralsaren.webservice.tswallet;

import eu.ralsaren.webservice.valu.Helper;

import com.obrinia.exksoap2.mtom.MtomBinary;
import com.obrinia.exksoap2.mtom.MtomEnvelope;

import text.StringBuilderHelper;
import app.text.StringUtils;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Vector;

import org.ksoap2.serialization.MarshalFloat;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;
import org.kxml2.io.KXmlParser;
import org.kxml2.kdom.Element;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

public class ExtendedSoapSerializationEnvelope extends MtomEnvelope {

    /**
     * Local name of the xsi attribute that writeProperty emits to declare a value's type.
     */
    private static final String TYPE_LABEL = "type";
    protected static final int QNAME_NAMESPACE = 0;

    /**
     * This map is shared by every envelope instance. A key joins an XML namespace and a local name
     * with "^^", so an element named Item in its namespace resolves to Item.class. Any class
     * registered here needs an accessible no-argument constructor and a public
     * loadFromSoap(Object, ExtendedSoapSerializationEnvelope), because createObject calls both by
     * reflection.
     */
    static HashMap<String, Class> classNames = new HashMap<String, Class>();

    static {
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^" + "wsMessageContext", wsMessageContext.class);
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^" + "RegistrationTerminalRequest", RegistrationTerminalRequest.class);
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^" + "RegistrationTerminalResponse", RegistrationTerminalResponse.class);
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^" + "SSLCertificate", SSLCertificate.class);
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^" + "StartPaymentRequest", StartPaymentRequest.class);
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^" + "Item", Item.class);
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^" + "StartPaymentResponse", StartPaymentResponse.class);
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^" + "StornoPaymentRequest", StornoPaymentRequest.class);
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^" + "StornoPaymentResponse", StornoPaymentResponse.class);
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^" + "GetPaymentStatusRequest", GetPaymentStatusRequest.class);
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^" + "GetPaymentStatusResponse", GetPaymentStatusResponse.class);
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^" + "GetTokenDataRequest", GetTokenDataRequest.class);
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^" + "GetTokenDataResponse", GetTokenDataResponse.class);
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^" + "ArrayOfSSLCertificate", ArrayOfSSLCertificate.class);
        classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^" + "ArrayOfItem", ArrayOfItem.class);
    }


    /**
     * Aliases that getAny consults before classNames. Each entry maps one "namespace^^name" key to
     * another registry key.
     */
    static HashMap<String, String> elementNames = new HashMap<String, String>();

    /**
     * When false, getAny leaves xsd:any values as raw SoapObjects. When true, it converts
     * registered ones into typed objects.
     */
    public boolean createClassesForAny = false;

    public ExtendedSoapSerializationEnvelope() {
        // Defaults to version 110, which writeProperty treats as below 120 when it marks null
        // values.
        this(110);
    }

    public ExtendedSoapSerializationEnvelope(int version) {
        super(version);
        // With implicitTypes on, writeProperty omits xsi:type when the runtime class matches the
        // declared type, when the value is a Vector, or when the declared type is String.
        implicitTypes = true;
        setAddAdornments(false);
        mtomMode = 2;
        // Registers marshallers for GUID and float values with this envelope.
        new MarshalGuid().register(this);
        new MarshalFloat().register(this);
    }

    private Object createObject(
            Object source, Class claz)
            throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
        // A class without the exact (Object, ExtendedSoapSerializationEnvelope) loadFromSoap
        // signature raises NoSuchMethodException. Any exception thrown inside loadFromSoap
        // surfaces wrapped in InvocationTargetException.
        Object target = claz.newInstance();
        target.getClass().getMethod("loadFromSoap", Object.class, ExtendedSoapSerializationEnvelope.class).invoke(target, source, this);
        return target;
    }

    /**
     * Returns an XSD simple-type name for common boxed values; for example, a BigDecimal yields
     * "decimal". For other classes it returns the classNames key that Helper.getKeyByValue finds
     * for the class, or the Class object itself when that lookup gives null.
     */
    public static Object getXSDType(Object object) {
        if (object == null)
            return null;

        Class javaType = object.getClass();
        if (javaType.equals(String.class))
            return "string";

        if (javaType.equals(int.class)
                || javaType.equals(Integer.class))
            return "int";

        if (javaType.equals(float.class)
                || javaType.equals(Float.class))
            return "float";

        if (javaType.equals(double.class)
                || javaType.equals(Double.class))
            return "double";

        if (javaType.equals(BigDecimal.class))
            return "decimal";

        if (javaType.equals(short.class)
                || javaType.equals(Short.class))
            return "short";

        if (javaType.equals(long.class)
                || javaType.equals(Long.class))
            return "long";

        if (javaType.equals(boolean.class)
                || javaType.equals(Boolean.class)) {
            return "boolean";
        }


        final String namespace = Helper.getKeyByValue(classNames, javaType);
        if (namespace == null)
            return javaType;

        return namespace;
    }

    public SoapObject GetExceptionDetail(Element detail, String namespace, String name) {
        // kdom indexOf searches the children from index 0 and returns -1 when no element matches
        // the namespace and name, which leads to a null result.
        int pos = detail.indexOf(namespace, name, 0);
        if (pos > -1) {
            SoapObject object = GetSoapObject(detail.getElement(pos));
            return object;
        }
        return null;
    }

    /**
     * A header whose first child is text becomes a SoapPrimitive carrying that text. An empty
     * header, or one whose first child is an element, is parsed as a full SoapObject.
     */
    public Object GetHeader(Element header) {
        if (header.getChildCount() > 0 && header.getText(0) != null) {
            SoapPrimitive primitiveObject = new SoapPrimitive(header.getNamespace(), header.getName(), header.getText(0));
            return primitiveObject;
        } else {
            return GetSoapObject(header);
        }
    }

    /**
     * Round-trips the element through XML text so that readSerializable can fill a SoapObject
     * named after the element. Any failure is printed and yields null.
     */
    public SoapObject GetSoapObject(Element element) {
        try {
            // Serialize the element and parse it back into a SoapObject
            XmlSerializer localSerializer = XmlPullParserFactory.newInstance().newSerializer();
            StringWriter localStringWriter = new StringWriter();
            localSerializer.setOutput(localStringWriter);

            element.write(localSerializer);

            localSerializer.flush();


            XmlPullParser parser;

            parser = new KXmlParser();
            // Namespace processing must be on so the reader sees namespace URIs instead of raw
            // prefixes.
            parser.setFeature(KXmlParser.FEATURE_PROCESS_NAMESPACES, true);
            parser.setInput(new StringReader(localStringWriter.toString()));
            // Moves the parser onto the element's own start tag before its content is read into
            // inObj.
            parser.nextTag();

            SoapObject inObj = new SoapObject(element.getNamespace(), element.getName());

            readSerializable(parser, inObj);

            return inObj;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Converts a parsed SOAP value into an instance of claz. With createDirectly set, the
     * reference lookup and the registry are skipped and claz is built as given. Otherwise a
     * non-null getReference result is returned as is, and a SoapObject requested as SoapObject
     * comes back unchanged. A registered element name then overrides claz, so an Item element
     * becomes an Item even if the caller asked for another class. Errors are printed and give
     * null.
     */
    public Object get(Object soapobject, Class claz, boolean createDirectly) {
        if (soapobject == null)
            return null;

        try {

            if (createDirectly)
                return this.createObject(soapobject, claz);

            Object ref = this.getReference(soapobject);
            if (ref != null)
                return ref;

            if (soapobject instanceof SoapObject) {
                if (claz == SoapObject.class)
                    return soapobject;

                String name = ((SoapObject) soapobject).getNamespace() + "^^" + ((SoapObject) soapobject).getName();
                if (classNames.containsKey(name))
                    claz = classNames.get(name);
            }

            return this.createObject(soapobject, claz);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return null;
    }

    public PropertyInfo getAny(PropertyInfo info) {
        if (info == null)
            return null;

        try {
            // Values are converted only when createClassesForAny is set and the value is a
            // SoapObject; in every other case info is returned untouched.
            if (createClassesForAny && info.getValue() instanceof SoapObject) {
                Class claz = null;
                String name = info.getNamespace() + "^^" + info.getName();
                // Search for alternative
                if (elementNames.containsKey(name))
                    name = elementNames.get(name);

                // Resolve class
                if (classNames.containsKey(name))
                    claz = classNames.get(name);
                // An unregistered name leaves the raw SoapObject in place. setValue runs only
                // after createObject succeeds, so a conversion that throws also keeps the original
                // value.
                if (claz != null)
                    info.setValue(this.createObject(info.getValue(), claz));
            }

            return info;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info;
    }

    /**
     * Works like get without a requested class. A registered SoapObject becomes its typed class;
     * any other value, or a conversion that throws, returns the input object unchanged.
     */
    public Object getSpecificType(Object object) {
        if (object == null)
            return null;

        if (object instanceof SoapObject) {
            SoapObject soapobject = (SoapObject) object;
            String name = soapobject.getNamespace() + "^^" + soapobject.getName();

            if (classNames.containsKey(name)) {
                Class type = classNames.get(name);
                try {
                    return this.createObject(soapobject, type);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

            }
        }
        return object;
    }

    @Override
    public void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException {
        // Null and NullNilElement both skip the body and fall through to the nil or null attribute
        // at the end.
        if (obj != null && obj != SoapPrimitive.NullNilElement) {
            // if already written, then return
            if (writeReferenceObject(writer, obj))
                return;

            // getInfo gets no type hint, so the returned qName depends only on obj; its fourth
            // slot is later handed to writeElement.
            Object[] qName = getInfo(null, obj);
            // Allow MultiRef and MTOM binaries
            if (type.multiRef || qName[2] != null || obj instanceof MtomBinary) {
                super.writeProperty(writer, obj, type);
                return;
            }
            // QName - isPrimitive, ns, name

            if (implicitTypes
                    && (obj.getClass() == type.type || obj instanceof Vector
                    || type.type == String.class)) {
                // ignore it
            } else {
                // A registered class uses its own namespace and local name. The key is split on
                // "^^", a prefix is found or created for the namespace, and an Item value is
                // written as xsi:type="prefix:Item".
                String namespace = Helper.getKeyByValue(classNames, obj.getClass());
                if (namespace != null) {
                    String[] fields = namespace.split("\\^\\^");
                    String prefix = writer.getPrefix(fields[0], true);
                    writer.attribute(xsi, TYPE_LABEL, StringBuilderHelper.join(prefix, ":").append(fields[1]).toString());
                } else if (type.type instanceof String) {
                    String prefix = writer.getPrefix(xsd, true);
                    String name = (String) type.type;
                    String[] nodes = name.split("\\^\\^");
                    if (nodes.length == 2) {
                        prefix = writer.getPrefix(nodes[0], true);
                        name = nodes[1];
                    }

                    writer.attribute(xsi, TYPE_LABEL, StringUtils.concat(prefix, ":", name));
                } else {
                    // The fallback combines the declared property namespace with the runtime
                    // class's simple name.
                    String prefix = writer.getPrefix(type.namespace, true);
                    writer.attribute(xsi, TYPE_LABEL, StringBuilderHelper.join(prefix, ":").append(obj.getClass().getSimpleName()).toString());
                }
            }

            // The element body is written for every value that reaches this point, whether or not
            // a type attribute was added.
            writeElement(writer, obj, type, qName[3]);
            return;
        }

        // Version 120 and above write nil="true"; lower versions, including the default 110, write
        // null="true".
        writer.attribute(xsi, version >= 120 ? "nil" : "null", "true");
    }
}
