/*
 * Immutable invoice number made of timestamp, premises code and sequence number. The constructor
 * takes them in the reverse of toString's timestamp/premisesCode/sequenceNumber order.
 */
package app.crypto;

public final class InvoiceReference {
	public final long timestamp;
	public final String premisesCode;
	public final int sequenceNumber;

	public InvoiceReference(int sequenceNumber, String premisesCode, long timestamp) {
		this.timestamp = timestamp;
		this.premisesCode = premisesCode;
		this.sequenceNumber = sequenceNumber;
	}

	@Override
	public String toString() {
		return timestamp + "/" + premisesCode + "/" + sequenceNumber;
	}
}
