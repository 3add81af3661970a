package app.crypto;

/**
 * All three fields go through amountFormat when written as a Porez.
 */
public final class TaxLine {
	public double rate;//Stopa
	public double base;//Osnovica
	public double amount;//Iznos
}
