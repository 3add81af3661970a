/*
 * Holds the result of a payment confirmation: a result code, a transaction status and a
 * description, converted to and from ksoap2 SOAP objects. ksoap2 writes it by reading
 * getPropertyCount, then getPropertyInfo and getProperty for indexes 0 to 2, which must stay
 * aligned. It is read by loadFromSoap, which keeps the raw object as the source and sends each
 * child to loadProperty, where it is matched by name. setProperty is empty.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class ConfirmPaymentResponse extends AttributeContainer implements KvmSerializable {

	public ConfirmPaymentResponse() {
		super();
	}

	/**
	 * Filled only by loadFromSoap; it is null when the response was built in code.
	 */
	private transient Object source;

	public Integer iResultCode;
	public Integer iTransactionStatus;
	public String sResultDescription;

	public Object getOriginalXmlSource() {
		return this.source;
	}

	@Override
	public java.lang.Object getProperty(int propertyIndex) {
		// An unset field yields NullSkip, so ksoap2 omits its element instead of writing it empty.
		if (propertyIndex == 0) {
			return iResultCode != null ? iResultCode : SoapPrimitive.NullSkip;
		}
		if (propertyIndex == 1) {
			return iTransactionStatus != null ? iTransactionStatus : SoapPrimitive.NullSkip;
		}
		if (propertyIndex == 2) {
			return sResultDescription != null ? sResultDescription : SoapPrimitive.NullSkip;
		}
		// Indexes other than 0, 1 and 2 return null.
		return null;
	}

	@Override
	public void setProperty(int propertyIndex, Object value) {
	}

	@Override
	public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
		if (propertyIndex == 0) {
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iResultCode";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (propertyIndex == 1) {
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iTransactionStatus";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (propertyIndex == 2) {
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sResultDescription";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
	}

	/**
	 * Null input changes nothing. Input that is not an AttributeContainer throws
	 * ClassCastException. Only a SoapObject has its child properties copied into fields.
	 */
	public void loadFromSoap(Object soapObject, ExtendedSoapSerializationEnvelope envelope) {
		if (soapObject != null) {
			AttributeContainer container = (AttributeContainer) soapObject;
			this.source = container;
			if (soapObject instanceof SoapObject) {
				SoapObject soapPrimitive = (SoapObject) soapObject;
				int size = soapPrimitive.getPropertyCount();
				for (int x = 0; x < size; x++) {
					PropertyInfo property = soapPrimitive.getPropertyInfo(x);
					loadProperty(property, soapPrimitive, envelope);
				}
			}
		}
	}

	/**
	 * Returns true for the three known names and false otherwise, so unknown elements are skipped
	 * quietly. A null value, or a value of an unexpected type, leaves the field unchanged. Text
	 * arrives as a SoapPrimitive, and numbers are converted through SoapPropertyHelper.toInteger.
	 */
	public boolean loadProperty(PropertyInfo property, SoapObject implementer, ExtendedSoapSerializationEnvelope envelope) {
		Object value = property.getValue();
		if (property.name.equals("iResultCode")) {
			if (value != null) {
				if (value.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive j = (SoapPrimitive) value;
					if (j.toString() != null) {
						this.iResultCode = SoapPropertyHelper.toInteger(j);
					}
				} else if (value instanceof Integer) {
					this.iResultCode = (Integer) value;
				}
			}
			return true;
		} else if (property.name.equals("iTransactionStatus")) {
			if (value != null) {
				if (value.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive j = (SoapPrimitive) value;
					if (j.toString() != null) {
						this.iTransactionStatus = SoapPropertyHelper.toInteger(j);
					}
				} else if (value instanceof Integer) {
					this.iTransactionStatus = (Integer) value;
				}
			}
			return true;
		} else if (property.name.equals("sResultDescription")) {
			if (value != null) {
				if (value.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive j = (SoapPrimitive) value;
					if (j.toString() != null) {
						this.sResultDescription = j.toString();
					}
				} else if (value instanceof String) {
					this.sResultDescription = (String) value;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public int getPropertyCount() {
		// Must match the indexes 0 to 2 handled above.
		return 3;
	}
}
