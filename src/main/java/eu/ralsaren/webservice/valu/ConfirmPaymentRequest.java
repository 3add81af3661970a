/*
 * Holds the six values of a payment confirmation request and converts them to and from ksoap2 SOAP
 * objects. For writing, ksoap2 reads getPropertyCount, then calls getPropertyInfo and getProperty
 * for each index from 0 to 5, so both methods must keep the same index order. For reading,
 * loadFromSoap keeps the incoming object as the source and passes each child property to
 * loadProperty, which matches it by element name, so the order of elements in the XML does not
 * matter. setProperty is empty, so fields are filled only by loadFromSoap or by direct assignment.
 */
package eu.ralsaren.webservice.valu;

import util.SoapPropertyHelper;

import java.math.BigDecimal;
import java.util.Hashtable;

import org.ksoap2.serialization.AttributeContainer;
import org.ksoap2.serialization.KvmSerializable;
import org.ksoap2.serialization.PropertyInfo;
import org.ksoap2.serialization.SoapObject;
import org.ksoap2.serialization.SoapPrimitive;

public class ConfirmPaymentRequest extends AttributeContainer implements KvmSerializable {

	public BigDecimal dAmount;
	public String sMessage;
	public String sTransactionReference;
	public Integer iCurrency;
	public Integer iTId;
	public Integer iToken;

	public ConfirmPaymentRequest() {
		super();
	}

	/**
	 * Set only by loadFromSoap; it stays null for an object built locally. It is transient, so
	 * Java serialization does not carry it.
	 */
	private transient Object source;

	public Object getOriginalXmlSource() {
		return this.source;
	}

	@Override
	public java.lang.Object getProperty(int propertyIndex) {
		// Each unset field returns the NullSkip marker instead of null, which makes ksoap2 leave
		// that element out of the request rather than write an empty or nil element.
		if (propertyIndex == 0) {
			// The amount goes out as BigDecimal.toString text, for example new BigDecimal("12.50")
			// is written as "12.50". A value such as new BigDecimal("1E+3") keeps its exponent
			// form, "1E+3".
			return dAmount != null ? dAmount.toString() : SoapPrimitive.NullSkip;
		}
		if (propertyIndex == 1) {
			return iCurrency != null ? iCurrency : SoapPrimitive.NullSkip;
		}
		if (propertyIndex == 2) {
			return iTId != null ? iTId : SoapPrimitive.NullSkip;
		}
		if (propertyIndex == 3) {
			return iToken != null ? iToken : SoapPrimitive.NullSkip;
		}
		if (propertyIndex == 4) {
			return sMessage != null ? sMessage : SoapPrimitive.NullSkip;
		}
		if (propertyIndex == 5) {
			return sTransactionReference != null ? sTransactionReference : SoapPrimitive.NullSkip;
		}
		// Any index outside 0 to 5 gives null.
		return null;
	}

	@Override
	public void setProperty(int propertyIndex, Object value) {
	}

	@Override
	public void getPropertyInfo(int propertyIndex, Hashtable arg1, PropertyInfo info) {
		if (propertyIndex == 0) {
			// Declared as a string because getProperty sends the amount as text, not as a
			// BigDecimal.
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "dAmount";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (propertyIndex == 1) {
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iCurrency";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (propertyIndex == 2) {
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iTId";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (propertyIndex == 3) {
			info.type = PropertyInfo.INTEGER_CLASS;
			info.name = "iToken";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (propertyIndex == 4) {
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sMessage";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
		if (propertyIndex == 5) {
			info.type = PropertyInfo.STRING_CLASS;
			info.name = "sTransactionReference";
			info.namespace = "http://schemas.datacontract.org/2004/07/WCF_Service.Classes.Mappsy";
		}
	}

	/**
	 * Null input leaves every field as it was. A non-null object that is not an AttributeContainer
	 * throws ClassCastException. An AttributeContainer that is not a SoapObject is kept as the
	 * source but fills no fields.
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
	 * Returns true when the name is one of the six fields, even if nothing was assigned, and false
	 * for any other name. A null value leaves the field unchanged. SoapPrimitive is matched by
	 * exact class, so a subclass falls through to the instanceof test. Non-numeric amount text
	 * makes new BigDecimal throw NumberFormatException.
	 */
	public boolean loadProperty(PropertyInfo property, SoapObject implementer, ExtendedSoapSerializationEnvelope envelope) {
		Object value = property.getValue();
		if (property.name.equals("dAmount")) {
			if (value != null) {
				if (value.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive j = (SoapPrimitive) value;
					if (j.toString() != null) {
						this.dAmount = new BigDecimal(j.toString());
					}
				} else if (value instanceof BigDecimal) {
					this.dAmount = (BigDecimal) value;
				}
			}
			return true;
		} else if (property.name.equals("iCurrency")) {
			if (value != null) {
				if (value.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive j = (SoapPrimitive) value;
					if (j.toString() != null) {
						this.iCurrency = SoapPropertyHelper.toInteger(j);
					}
				} else if (value instanceof Integer) {
					this.iCurrency = (Integer) value;
				}
			}
			return true;
		} else if (property.name.equals("iTId")) {
			if (value != null) {
				if (value.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive j = (SoapPrimitive) value;
					if (j.toString() != null) {
						this.iTId = SoapPropertyHelper.toInteger(j);
					}
				} else if (value instanceof Integer) {
					this.iTId = (Integer) value;
				}
			}
			return true;
		} else if (property.name.equals("iToken")) {
			if (value != null) {
				if (value.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive j = (SoapPrimitive) value;
					if (j.toString() != null) {
						this.iToken = SoapPropertyHelper.toInteger(j);
					}
				} else if (value instanceof Integer) {
					this.iToken = (Integer) value;
				}
			}
			return true;
		} else if (property.name.equals("sMessage")) {
			if (value != null) {
				if (value.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive j = (SoapPrimitive) value;
					if (j.toString() != null) {
						this.sMessage = j.toString();
					}
				} else if (value instanceof String) {
					this.sMessage = (String) value;
				}
			}
			return true;
		} else if (property.name.equals("sTransactionReference")) {
			if (value != null) {
				if (value.getClass().equals(SoapPrimitive.class)) {
					SoapPrimitive j = (SoapPrimitive) value;
					if (j.toString() != null) {
						this.sTransactionReference = j.toString();
					}
				} else if (value instanceof String) {
					this.sTransactionReference = (String) value;
				}
			}
			return true;
		}
		return false;
	}

	@Override
	public int getPropertyCount() {
		// Must equal the number of indexes that getProperty and getPropertyInfo handle. Raising it
		// without adding a case would make ksoap2 read null property data for the extra index.
		return 6;
	}
}
