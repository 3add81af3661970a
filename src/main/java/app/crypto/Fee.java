/*
 * Name and amount of one fee, written as one tns:Naknada element by appendInvoice.
 */
package app.crypto;

public final class Fee {
	public String name;
	public double amount;
}
