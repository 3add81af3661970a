/*
 * Converts xsd dateTime values between element text and java.util.Date, using
 * Helper.ConvertFromWebService when reading and Helper.getDateFormat when writing, so the two must
 * use matching formats for a value to survive a round trip.
 */
package eu.ralsaren.webservice.moneta;

import eu.ralsaren.webservice.valu.Helper;

import java.io.IOException;
import java.util.Date;

import org.ksoap2.serialization.Marshal;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class MarshalDate implements Marshal 
{
	@Override
	public Object readInstance(XmlPullParser parser, String namespace, String name, PropertyInfo expected)
			throws IOException, XmlPullParserException 
	{
		// nextText reads the element's whole text and leaves the parser on its end tag.
		return Helper.ConvertFromWebService(parser.nextText());
	}

	@Override
	public void writeInstance(XmlSerializer writer, Object obj) throws IOException 
	{
		writer.text(Helper.getDateFormat().format(((Date) obj)));
	}

	@Override
	public void register(SoapSerializationEnvelope cm) 
	{
		// Registered under the xsd namespace as "dateTime"; writeInstance casts to Date.
		cm.addMapping(cm.xsd, "dateTime", Date.class, this);
	}
}
