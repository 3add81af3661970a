/*
 * Plain holder pairing a label with three money amounts.
 */
package report;

import app.fiscal2.MoneyAmount;

public final class DocumentTotals {
	public String label;
	public MoneyAmount amountOne;
	public MoneyAmount amountTwo;
	public MoneyAmount amountThree;
}
