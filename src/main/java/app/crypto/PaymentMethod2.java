/*
 * Payment methods, each with a one-letter code written into the invoice XML and a label that
 * toString returns.
 */
package app.crypto;

public enum PaymentMethod2 {
	GOTOVINA("G", "Novčanice"),
	KARTICA("K", "Kartica"),
	CEK("C", "Ček"),
	TRANSAKCIJSKI_RACUN("T", "Transakcijski račun"),
	OSTALO("O", "Ostalo");

	public final String code;
	public final String label;

	PaymentMethod2(String code, String label) {
		this.code = code;
		this.label = label;
	}

	@Override
	public String toString() {
		return label;
	}
}
