/*
 * Fills the result code and description from a SOAP reply by walking its properties and matching
 * each one by name. Properties with other names are skipped. Input that is not a SoapObject leaves
 * both fields unchanged.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

/**
 * The answer to StornoPayment: a result code (0 when the payment was reversed) and its description.
 */
public class StornoPaymentResponse {
	public Integer iResultCode;
	public String sResultDescription;

	public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope envelope) {
		if (soapObject instanceof SoapObject) {
			SoapObject object = (SoapObject) soapObject;
			for (int x = 0; x < object.getPropertyCount(); x++) {
				PropertyInfo property = object.getPropertyInfo(x);
				Object value = property.getValue();
				if (property.name.equals("iResultCode")) {
					// A SoapPrimitive is converted by SoapPropertyHelper. Any other value is cast
					// directly, so a non-Integer value throws ClassCastException.
					this.iResultCode = value instanceof SoapPrimitive ? SoapPropertyHelper.toInteger((SoapPrimitive) value) : (Integer) value;
				} else if (property.name.equals("sResultDescription")) {
					this.sResultDescription = value == null ? null : value.toString();
				}
			}
		}
	}
}
