package app.tax2;

import app.enums.TaxType;
import app.fiscal2.MoneyAmount;

/**
 * Razred TaxData je vsebnik za davčne podatke.
 */
public final class TaxData {
	/**
	 * identifikator davka
	 */
	public long taxId;
	/**
	 * tip davka
	 */
	public TaxType taxType;
	/**
	 * faktor za izračun davka
	 */
	public MoneyAmount factor;
	/**
	 * osnova
	 */
	public MoneyAmount base;
	/**
	 * osnova pred popustom
	 */
	public MoneyAmount subtotal;
	/**
	 * Popust */
	public MoneyAmount discount;
	/**
	 * davek
	 */
	public MoneyAmount tax;
	/**
	 * skupni znesek
	 */
	public MoneyAmount total;
	
	@Override
	public final String toString()
	{
		// Only taxId, factor, base, tax and total appear in the text; taxType, subtotal and
		// discount are left out.
		return "TaxData tax_id=" + taxId + ", factor=" + factor + ", base=" + base + ", tax=" + tax + ", total=" + total;
	}
}
