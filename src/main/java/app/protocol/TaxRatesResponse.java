package app.protocol;

import app.enums.VatCategory;
import app.fiscal2.MoneyAmount;

import eu.ralsaren.pantheonra.entity.Tax;

import java.math.BigDecimal;

/**
 * Serbia's answer to the tax rates request (FiskalServiceRs.loadTaxRates): the tax categories, each with
 * its rates by label.
 */
public final class TaxRatesResponse {
    public TaxCategory[] taxCategories;

    public static final class TaxCategory {
        public TaxRate[] taxRates;
    }

    public static final class TaxRate {
        /** The tax label, one of the VatCategory codes a tax is given for Serbia. */
        public String label;
        /** The rate in percent. */
        public BigDecimal rate;
    }

    /** Stores each rate as the factor of the taxes whose Serbian tax type is its label. */
    public void save() {
        for (Tax tax : Tax.query()) {
            VatCategory type = tax.getRSTaxType();
            for (TaxCategory category : taxCategories) {
                for (TaxRate taxRate : category.taxRates) {
                    if (type != null && type.code.equals(taxRate.label)) {
                        tax.factor = new MoneyAmount(taxRate.rate).divideRounded6(MoneyAmount.ONE_HUNDRED);
                        tax.save();
                    }
                }
            }
        }
    }
}
