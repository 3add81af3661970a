/*
 * Plain holder pairing a label with four money amounts.
 */
package report;

import app.fiscal2.MoneyAmount;

public final class ExtendedTotals {
	public String label;
	public MoneyAmount amountOne;
	public MoneyAmount amountTwo;
	public MoneyAmount amountThree;
	public MoneyAmount amountFour;
}
