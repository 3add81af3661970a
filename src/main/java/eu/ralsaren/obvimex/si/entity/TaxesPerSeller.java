/*
 * Tax breakdown for one seller: lists of VAT lines and flat-rate compensations, plus several
 * totals held as BigDecimal.
 */
package eu.ralsaren.obvimex.si.entity;

import java.math.BigDecimal;
import java.util.ArrayList;

@SuppressWarnings({"CanBeFinal", "FieldMayBeFinal", "NullableProblems", "nls"})
public class TaxesPerSeller {
    public String SellerTaxNumber;
    public ArrayList<Vat> VAT;
    public BigDecimal NontaxableAmount;
    public BigDecimal ExemptVATTaxableAmount;
    public BigDecimal ReverseVATTaxableAmount;
    public ArrayList<FlatRateCompensation> FlatRateCompensation;
    // Held as a String, unlike the other amounts.
    public String SpecialTaxRulesAmount;
    public BigDecimal OtherTaxesAmount;

    public static class FlatRateCompensation {
        public BigDecimal FlatRateAmount;
        public BigDecimal FlatRateRate;
        public BigDecimal FlatRateTaxableAmount;
    }

    // One VAT line: the rate, the base it applies to and the tax on that base.
    public static class Vat {
        public BigDecimal TaxRate;
        public BigDecimal TaxableAmount;
        public BigDecimal TaxAmount;
    }
}
