/*
 * Pairs each country with its alphabetic and ISO 4217 numeric currency codes; byCode maps an
 * alphabetic code back to a constant.
 */
package payment.protocol;

import java.util.HashMap;

public enum CountryCurrency {
    DEFAULT ("EUR", "978"),
    CROATIA("EUR", "978"),
    SLOVENIA("EUR", "978"),
    BOSNIA_AND_HERZEGOVINA("BAM", "977"),
    SERBIA("RSD", "941"),
    KOSOVO("EUR", "978");

    public final static HashMap byCode = new HashMap();
    static {
        for(int i = 0; i < CountryCurrency.values().length; i++) {
            CountryCurrency t = CountryCurrency.values()[i];
            // Several constants share "EUR", so later ones overwrite earlier ones:
            // byCode.get("EUR") ends as KOSOVO.
            byCode.put(t.currencyCode, t);
        }
    }

    public final String currencyCode;
    public final String numericCode;

    private CountryCurrency(final String currencyCode, final String numericCode) {
        this.currencyCode = currencyCode;
        this.numericCode = numericCode;
    }
}
