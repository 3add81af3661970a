/*
 * Carries a final Tax reference together with base and tax MoneyAmount fields that stay open to
 * reassignment.
 */
package app.billing;

import app.fiscal2.MoneyAmount;

import eu.ralsaren.pantheonra.entity.Tax;

public final class TaxLinkE {
	public final Tax tax;
	public MoneyAmount baseAmount;
	public MoneyAmount taxAmount;

	public TaxLinkE(Tax tax, MoneyAmount baseAmount, MoneyAmount taxAmount) {
		this.tax = tax;
		this.baseAmount = baseAmount;
		this.taxAmount = taxAmount;
	}
}
