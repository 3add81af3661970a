/*
 * Maps the xsd "guid" type to java.util.UUID, reading element text with UUID.fromString and
 * writing the value's toString form.
 */
package eu.ralsaren.webservice.moneta;

import java.io.IOException;
import java.util.UUID;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalGuid implements Marshal 
{
	@Override
	public Object readInstance(XmlPullParser parser, String namespace, String name,
							   PropertyInfo expected) throws IOException, XmlPullParserException 
	{
		// Text that is not five hyphen-separated hex groups makes UUID.fromString throw
		// IllegalArgumentException, which is not caught here.
		return UUID.fromString(parser.nextText());
	}
	@Override
	public void register(SoapSerializationEnvelope envelope) 
	{
		envelope.addMapping(envelope.xsd, "guid", UUID.class, this);
	}
	@Override
	public void writeInstance(XmlSerializer writer, Object obj)
			throws IOException 
	{
		writer.text(obj.toString());
	}
}
