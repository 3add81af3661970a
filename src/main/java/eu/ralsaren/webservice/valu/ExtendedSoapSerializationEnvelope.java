/*
 * Configures a ksoap2 MTOM envelope for this service and maps its XML types to the local classes.
 * The static classNames map links each "namespace^^typeName" key to a class. get, getAny and
 * getSpecificType use it to turn incoming SoapObject trees into typed objects through
 * createObject, which calls each class's loadFromSoap with this envelope. writeProperty uses the
 * same map in reverse to write xsi:type attributes for outgoing objects. Errors while reading are
 * printed and give null or the untyped object instead of being thrown.
 */
package eu.ralsaren.webservice.valu;

import com.obrinia.exksoap2.mtom.MtomBinary;
import com.obrinia.exksoap2.mtom.MtomEnvelope;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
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

import app.text.StringUtils;
import text.StringBuilderHelper;

/**
 * SOAP envelope that maps the service's XML types to their classes.
 */
public class ExtendedSoapSerializationEnvelope extends MtomEnvelope {

	/**
	 * Read only by getAny. While false, values of "any" properties stay raw SoapObject trees.
	 */
	public boolean createClassesForAny = false;

	/**
	 * Marshals for GUIDs and floats are registered on every instance, so both constructors get
	 * them.
	 */
	public ExtendedSoapSerializationEnvelope(int soapVersion) {
		super(soapVersion);
		this.implicitTypes = true;
		this.setAddAdornments(false);
		this.mtomMode = 2;

		MarshalGuid marshalGuid = new MarshalGuid();
		marshalGuid.register(this);

		MarshalFloat marshalFloat = new MarshalFloat();
		marshalFloat.register(this);
	}

	public ExtendedSoapSerializationEnvelope() {
		// 110 is the ksoap2 version value for SOAP 1.1; writeProperty compares the version against
		// 120 (SOAP 1.2) to choose between "nil" and "null".
		this(110);
	}

	protected static final int QNAME_NAMESPACE = 0;
	static HashMap<String, Class> classNames = new HashMap<String, Class>();
	/**
	 * getAny consults this map before classNames, so it can send an element key on to a type key.
	 */
	static HashMap<String, String> elementNames = new HashMap<String, String>();
	private static final String TYPE_LABEL = "type";

	// Keys are "namespace^^typeName"
	static {
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^wsMessageContext",
				wsMessageContext.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^RegistrationTerminalRequest",
				RegistrationTerminalRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^RegistrationTerminalResponse",
				RegistrationTerminalResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^SSLCertificate",
				SSLCertificate.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^StartPaymentRequest",
				StartPaymentRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^Item", Item.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^StartPaymentResponse",
				StartPaymentResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^AuthorizePaymentRequest",
				AuthorizePaymentRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^AuthorizePaymentResponse",
				AuthorizePaymentResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^ConfirmPaymentRequest",
				ConfirmPaymentRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^ConfirmPaymentResponse",
				ConfirmPaymentResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^StornoPaymentRequest",
				StornoPaymentRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^StornoPaymentResponse",
				StornoPaymentResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetPaymentStatusRequest",
				GetPaymentStatusRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetPaymentStatusResponse",
				GetPaymentStatusResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetTokenDataRequest",
				GetTokenDataRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetTokenDataResponse",
				GetTokenDataResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetTransactionsDataRequest",
				GetTransactionsDataRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetTransactionsDataResponse",
				GetTransactionsDataResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^mTransactionData",
				mTransactionData.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetTerminalProfileRequest",
				GetTerminalProfileRequest.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^GetTerminalProfileResponse",
				GetTerminalProfileResponse.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes^^ArrayOfSSLCertificate",
				ArrayOfSSLCertificate.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^ArrayOfItem",
				ArrayOfItem.class);
		classNames.put("http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy^^ArrayOfmTransactionData",
				ArrayOfmTransactionData.class);
	}

	/**
	 * Builds the object with the class's no-argument constructor, then looks up a public
	 * loadFromSoap(Object, ExtendedSoapSerializationEnvelope) by reflection and calls it with the
	 * raw data and this envelope. Every class registered in classNames needs both members.
	 * Otherwise the reflection exception reaches the caller.
	 */
	private Object createObject(Object instance, Class clasz)
			throws IllegalAccessException, InstantiationException, NoSuchMethodException, InvocationTargetException {
		Class[] paramClass = new Class[2];
		Object[] deneme = new Object[2];
		paramClass[0] = Object.class;
		paramClass[1] = ExtendedSoapSerializationEnvelope.class;
		deneme[0] = instance;
		deneme[1] = this;
		Object newInstance = clasz.newInstance();
		Class hazir = newInstance.getClass();
		Method method = hazir.getMethod("loadFromSoap", paramClass);
		method.invoke(newInstance, deneme);
		return newInstance;
	}

	/**
	 * Maps boxed simple values to XSD type names, for example a BigDecimal gives "decimal". For
	 * any other class it returns the classNames key that Helper.getKeyByValue finds for it. If
	 * that gives null, it returns the Class object itself, so callers receive either a String or a
	 * Class.
	 */
	public static Object getXSDType(Object object) {
		if (object == null)
			return null;
		Class cls = object.getClass();
		if (cls.equals(String.class))
			return "string";
		if (cls.equals(int.class) || cls.equals(Integer.class))
			return "int";
		if (cls.equals(float.class) || cls.equals(Float.class))
			return "float";
		if (cls.equals(double.class) || cls.equals(Double.class))
			return "double";
		if (cls.equals(BigDecimal.class))
			return "decimal";
		if (cls.equals(short.class) || cls.equals(Short.class))
			return "short";
		if (cls.equals(long.class) || cls.equals(Long.class))
			return "long";
		if (cls.equals(boolean.class) || cls.equals(Boolean.class))
			return "boolean";
		String typeName = Helper.getKeyByValue(classNames, cls);
		if (typeName == null)
			return cls;
		return typeName;
	}

	public SoapObject GetExceptionDetail(Element e, String serverName, String lang) {
		// Finds the first child element whose namespace is serverName and whose name is lang, and
		// gives null if there is none.
		int ind = e.indexOf(serverName, lang, 0);
		if (ind > -1)
			return GetSoapObject(e.getElement(ind));
		return null;
	}

	public Object GetHeader(Element e) {
		// A kdom Element returns null from getText(0) when its first child is not text, so a leaf
		// element becomes a SoapPrimitive and anything else becomes a full SoapObject.
		if (e.getChildCount() > 0 && e.getText(0) != null) {
			return new SoapPrimitive(e.getNamespace(), e.getName(), e.getText(0));
		}
		return GetSoapObject(e);
	}

	/**
	 * Writes the element to XML text, then parses it again with namespace processing so that
	 * readSerializable can fill a SoapObject. nextTag moves the parser onto the start tag that
	 * readSerializable expects. Any failure is printed and returns null.
	 */
	public SoapObject GetSoapObject(Element e) {
		try {
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			e.write(serializer);
			serializer.flush();
			XmlPullParser parser = new KXmlParser();
			parser.setFeature(KXmlParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(writer.toString()));
			parser.nextTag();
			SoapObject o = new SoapObject(e.getNamespace(), e.getName());
			this.readSerializable(parser, o);
			return o;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * With multiRef set, the given class is used directly. Otherwise a result from getReference
	 * wins. A SoapObject requested as SoapObject is returned unchanged, and a registered
	 * namespace^^name overrides the given class. For example, a SoapObject named
	 * ConfirmPaymentResponse in the Mappsy namespace becomes a ConfirmPaymentResponse. Exceptions
	 * give null.
	 */
	public Object get(Object instance, Class clasz, boolean multiRef) {
		if (instance == null)
			return null;
		try {
			if (multiRef)
				return createObject(instance, clasz);
			Object ret = getReference(instance);
			if (ret != null)
				return ret;
			if (instance instanceof SoapObject) {
				if (clasz == SoapObject.class)
					return instance;
				String name = ((SoapObject) instance).getNamespace() + "^^" + ((SoapObject) instance).getName();
				if (classNames.containsKey(name)) {
					clasz = classNames.get(name);
				}
			}
			return createObject(instance, clasz);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return null;
	}

	/**
	 * Replaces the value in place, only when the flag is on and the value is a SoapObject whose
	 * key is registered. An unknown key, or a failure while building, leaves the raw value in
	 * place, and the same pInfo is always returned.
	 */
	public PropertyInfo getAny(PropertyInfo pInfo) {
		try {
			if (pInfo == null)
				return pInfo;
			if (createClassesForAny && pInfo.getValue() instanceof SoapObject) {
				String name = pInfo.getNamespace() + "^^" + pInfo.getName();
				if (elementNames.containsKey(name))
					name = elementNames.get(name);
				Class clasz = null;
				if (classNames.containsKey(name)) {
					clasz = classNames.get(name);
				}
				if (clasz != null)
					pInfo.setValue(createObject(pInfo.getValue(), clasz));
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return pInfo;
	}

	/**
	 * Unlike get, it has no fallback class: values that are not SoapObjects, unregistered names
	 * and failed builds all come back as the original object.
	 */
	public Object getSpecificType(Object object) {
		if (object == null)
			return null;
		if (object instanceof SoapObject) {
			SoapObject soapObject = ((SoapObject) object);
			String name = soapObject.getNamespace() + "^^" + soapObject.getName();
			if (classNames.containsKey(name)) {
				Class clasz = classNames.get(name);
				try {
					return createObject(soapObject, clasz);
				} catch (Exception e) {
					e.printStackTrace();
					return object;
				}
			}
		}
		return object;
	}

	@Override
	public void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException {
		// From version 120 the empty value is written as xsi:nil="true", and below it as
		// xsi:null="true".
		if (obj == null || obj == SoapPrimitive.NullNilElement) {
			writer.attribute(xsi, version >= 120 ? "nil" : "null", "true");
		} else if (!writeReferenceObject(writer, obj)) {
			Object[] qName = getInfo(null, obj);
			// Multi-reference values, values whose getInfo entry at index 2 is set, and MtomBinary
			// values go to the MtomEnvelope handling instead.
			if (!type.multiRef && qName[2] == null && (!(obj instanceof MtomBinary))) {
				// With implicit types on, no xsi:type is written when the runtime class equals the
				// declared type, when the value is a Vector, or when the declared type is String.
				if (implicitTypes && (obj.getClass() == type.type || obj instanceof Vector || type.type == String.class)) {
					writeElement(writer, obj, type, qName[3]);
				} else {
					// A registered class gets xsi:type "prefix:Name", taken from its key split at
					// "^^". For example, the Item key yields a prefix bound to the Mappsy
					// namespace, followed by ":Item". getPrefix with true creates a prefix if the
					// namespace has none yet.
					String name = Helper.getKeyByValue(classNames, obj.getClass());
					if (name != null) {
						String[] parts = name.split("\\^\\^");
						String prefix = writer.getPrefix(parts[0], true);
						writer.attribute(xsi, TYPE_LABEL, StringBuilderHelper.join(prefix, ":").append(parts[1]).toString());
					} else {
						// A string type may be a plain XSD name, such as "int", which is written
						// with the xsd prefix, or a "namespace^^name" pair that brings its own
						// prefix.
						if (type.type instanceof String) {
							String prefix = writer.getPrefix(xsd, true);
							String typeName = (String) type.type;
							String[] parts = typeName.split("\\^\\^");
							if (parts.length == 2) {
								prefix = writer.getPrefix(parts[0], true);
								typeName = parts[1];
							}
							writer.attribute(xsi, TYPE_LABEL, StringUtils.concat(prefix, ":", typeName));
						} else {
							// As a last resort, the property's namespace prefix is combined with
							// the value's simple class name.
							String prefix = writer.getPrefix(type.namespace, true);
							writer.attribute(xsi, TYPE_LABEL,
									StringBuilderHelper.join(prefix, ":").append(obj.getClass().getSimpleName()).toString());
						}
					}
					writeElement(writer, obj, type, qName[3]);
				}
			} else
				super.writeProperty(writer, obj, type);
		}
	}
}
