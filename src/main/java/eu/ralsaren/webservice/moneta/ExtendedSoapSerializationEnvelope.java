/*
 * SOAP envelope that turns response elements into typed objects and writes outgoing properties
 * with xsi:type values taken from a static map. Map keys join a namespace and a type name with
 * "^^" and point to a class. get and getSpecificType look up incoming SoapObjects by key, while
 * getXSDType and writeProperty look the key up by class. Mapped classes are built through a public
 * constructor taking the source object and this envelope, so that constructor must exist. GUID,
 * date and float marshals are registered on construction.
 */
package eu.ralsaren.webservice.moneta;

import eu.ralsaren.webservice.valu.Helper;

import com.obrinia.exksoap2.mtom.MtomEnvelope;

import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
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

/**
 * An envelope that maps specific namespace prefixes and names to complex types.
 */

public class ExtendedSoapSerializationEnvelope extends MtomEnvelope 
{
	/**
	 * All nine entries share one namespace, so the keys differ only in the name after "^^".
	 */
	static HashMap<String, Class> classNames = new HashMap<String, Class>();

	static 
	{
		classNames.put("http://www.mpay.si/mgw/ekanali/public/2007/03/29^^TokenObject", TokenObject.class);
		classNames.put("http://www.mpay.si/mgw/ekanali/public/2007/03/29^^TransactionDetailsWs", TransactionDetailsWs.class);
		classNames.put("http://www.mpay.si/mgw/ekanali/public/2007/03/29^^TransactionCancellationWs", TransactionCancellationWs.class);
		classNames.put("http://www.mpay.si/mgw/ekanali/public/2007/03/29^^TransactionListWs", TransactionListWs.class);
		classNames.put("http://www.mpay.si/mgw/ekanali/public/2007/03/29^^Transactions", Transactions.class);
		classNames.put("http://www.mpay.si/mgw/ekanali/public/2007/03/29^^LogInWs", LogInWs.class);
		classNames.put("http://www.mpay.si/mgw/ekanali/public/2007/03/29^^ChangePinWs", ChangePinWs.class);
		classNames.put("http://www.mpay.si/mgw/ekanali/public/2007/03/29^^TransactionStatusWs", TransactionStatusWs.class);
		classNames.put("http://www.mpay.si/mgw/ekanali/public/2007/03/29^^ArrayOfTransactions", ArrayOfTransactions.class);
	}

	public ExtendedSoapSerializationEnvelope() 
	{
		this(VER11);
	}

	protected static final int QNAME_NAMESPACE = 0;
	private static final String TYPE_LABEL = "type";

	public ExtendedSoapSerializationEnvelope(int version) 
	{
		super(version);
		implicitTypes = true;
		setAddAdornments(false);
		new MarshalGuid().register(this);
		new MarshalDate().register(this);
		new MarshalFloat().register(this);
	}

	/**
	 * Returns an XSD name for strings, boxed numbers, booleans and BigDecimal, the map key for a
	 * mapped class, and otherwise the Class object itself, so callers must handle both String and
	 * Class results.
	 */
	public static Object getXSDType(Object obj) 
	{
		if (obj == null) return null;

		Class clazz = obj.getClass();
		if (clazz.equals(String.class)) {
			return "string";
		}
		if (clazz.equals(int.class) || clazz.equals(Integer.class)) {
			return "int";
		}
		if (clazz.equals(float.class) || clazz.equals(Float.class)) {
			return "float";
		}
		if (clazz.equals(double.class) || clazz.equals(Double.class)) {
			return "double";
		}
		if (clazz.equals(short.class) || clazz.equals(Short.class)) {
			return "short";
		}
		if (clazz.equals(long.class) || clazz.equals(Long.class)) {
			return "long";
		}
		if (clazz.equals(boolean.class) || clazz.equals(Boolean.class)) {
			return "boolean";
		}
		if (clazz.equals(BigDecimal.class)) {
			return "decimal";
		}

		//Check classNames for custom type
		String customKey = Helper.getKeyByValue(classNames, clazz);
		if (customKey == null) {
			return clazz;
		}
		return customKey;
	}

	public SoapObject GetExceptionDetail(Element inputElement, String expectedNamespace, String expectedName) 
	{
		// Searches direct children from index 0; a missing child gives -1 and so null rather than
		// an exception.
		int detailsElementIndex = inputElement.indexOf(expectedNamespace, expectedName, 0);
		return detailsElementIndex > -1 ? GetSoapObject(inputElement.getElement(detailsElementIndex)) : null;
	}

	public Object GetHeader(Element inputElement) 
	{
		// An element whose first child is text becomes a SoapPrimitive; otherwise it is parsed as
		// a complex object.
		return inputElement.getText(0) != null
				? new SoapPrimitive(inputElement.getNamespace(), inputElement.getName(), inputElement.getText(0))
				: GetSoapObject(inputElement);
	}

	public SoapObject GetSoapObject(Element inputElement) 
	{
		try {
			// The kdom element is written to a string and read back with a namespace-aware pull
			// parser, because readSerializable reads from a parser, not an element; any failure is
			// printed and null returned.
			XmlSerializer serializer = XmlPullParserFactory.newInstance().newSerializer();
			StringWriter writer = new StringWriter();
			serializer.setOutput(writer);
			inputElement.write(serializer);
			serializer.flush();
			KXmlParser parser = new KXmlParser();
			parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
			parser.setInput(new StringReader(writer.toString()));
			parser.nextTag();
			SoapObject deemedObject = new SoapObject(inputElement.getNamespace(), inputElement.getName());
			readSerializable(parser, deemedObject);
			return deemedObject;

		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public Object get(Object source, Class expected) 
	{
		if (source == null) return null;

		Object reference = null;
		try {
			// A Vector is always wrapped in the expected class; the map is not consulted for it.
			if (source instanceof Vector) {
				reference = expected.getConstructor(Object.class, ExtendedSoapSerializationEnvelope.class).newInstance(source, this);
			} else {
				reference = getReference(source);

				if (reference == null) {

					if (source instanceof SoapObject) {

						// A SoapObject named TokenObject in the mapped namespace forms the key
						// "namespace^^TokenObject", which replaces expected with
						// TokenObject.class; unmapped names keep the caller's class. A failing
						// constructor is printed and null returned.
						String mystring = ((SoapObject) source).getNamespace() + "^^" + ((SoapObject) source).getName();

						if (classNames.containsKey(mystring)) {
							expected = classNames.get(mystring);
						}

					}

					reference = expected.getConstructor(Object.class, ExtendedSoapSerializationEnvelope.class).newInstance(source, this);
				}
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
		return reference;
	}

	public Object getSpecificType(Object source) 
	{
		if (source == null) return null;

		Object reference;
		reference = source;

		// Unlike get, a source that is not a mapped SoapObject, or whose construction fails, comes
		// back unchanged rather than null.
		if (reference instanceof SoapObject) {
			SoapObject castedRef = (SoapObject) reference;

			String mystring = castedRef.getNamespace() + "^^" + castedRef.getName();
			if (classNames.containsKey(mystring)) {
				Class kl = classNames.get(mystring);
				try {
					reference = kl.getConstructor(Object.class, ExtendedSoapSerializationEnvelope.class).newInstance(reference, this);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return reference;
	}

	// Writes the xsi:type from the classNames mapping instead of getQName(null, ns) of obj.
	@Override
	public void writeProperty(XmlSerializer writer, Object obj, PropertyInfo type) throws IOException 
	{
		// SOAP 1.2 and later envelopes mark a missing value with xsi:nil, earlier versions with
		// xsi:null.
		if (obj == null || obj == SoapPrimitive.NullNilElement) {
			writer.attribute(xsi, version >= VER12 ? "nil" : "null", "true");
			return;
		}

		if (writeReferenceObject(writer, obj)) return;

		Object[] qName = getInfo(null, obj);

		// Multi-ref properties and values whose getInfo result has a third entry keep the base
		// class behaviour.
		if (type.multiRef || qName[2] != null) {
			super.writeProperty(writer, obj, type);
		} else {
			if (implicitTypes) {
				// No xsi:type is written when the value's class equals the declared type, the
				// value is a Vector, or the declared type is String.
				if(obj.getClass()==type.getType() || obj instanceof Vector || type.getType()== java.lang.String.class) {
					writeElement(writer, obj, type, qName[3]);
					return;
				}
			}

			String prefix = null;

			String typeString;
			String key = Helper.getKeyByValue(classNames, obj.getClass());

			// A mapped key "ns^^TokenObject" is split at "^^", and getPrefix with true declares a
			// prefix for ns if none exists, giving prefix:TokenObject.
			if(key != null) {
				String[] keys = key.split("\\^\\^");
				prefix = writer.getPrefix (keys[0], true);
				typeString = prefix + ":" + keys[1];
			} else if (type.getType() instanceof String) {
				prefix = writer.getPrefix(xsd, true);
				String typeName = (String)type.getType();
				String[] typeComponents = typeName.split("\\^\\^");
				if (typeComponents.length == 2) {
					prefix = writer.getPrefix(typeComponents[0], true);
					typeName = typeComponents[1];
				}
				typeString = prefix + ":" + typeName;
			} else {
				// Any other value is typed by its simple class name in the property's own
				// namespace.
				prefix = writer.getPrefix(type.namespace, true);
				typeString = prefix + ":" + obj.getClass().getSimpleName();
			}

			writer.attribute(xsi, TYPE_LABEL, typeString);
			writeElement(writer, obj, type, qName[3]);
		}
	}
}
