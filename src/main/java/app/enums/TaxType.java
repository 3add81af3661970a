/*
 * Tax kinds and tax bases in one enum, coded by the letters V, P, O and N and the digits "0" to
 * "2"; byCode resolves stored codes, and toString shows a localized name.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum TaxType implements CodedEnum {
    PDV("V", "PDV"),
    PNP("P", "Porez na promet"),
    OSTALO("O", "Ostali porez"),
    DDV_NON_TAXABLE("N", "DDV Non Taxable"),
    /**
     * Digit codes are strings, so a lookup must pass "0", not the number 0, which would find
     * nothing.
     */
    TAX_ON_NET("0", "Tax on Net"),
    TAX_ON_TOTAL("1", "Tax on Total"),
    AMOUNT_PER_QUANTITY("2", "Amount per Quantity");

    public static final HashMap<String, TaxType> byCode = new HashMap<>();
    static {
        for (TaxType t : TaxType.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    TaxType(String code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        Resources res = PantheonRAApplication.instance.getResources();
        // DDV_NON_TAXABLE gives "enum_ddv_non_taxable"; the label is the fallback.
        int id = res.getIdentifier("enum_"+ super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
