/*
 * Payment methods, each with a one-letter code and a fallback label; fromCode reads stored codes
 * and toString shows a localized name.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum PaymentMethod3 implements CodedEnum {
    /**
     * Codes are not always the initials of the names: CASH is G, ACCOUNT is T and COMPANY_PAYMENT
     * is F, so map by code, never by name.
     */
    CASH("G", "Novčanice"),
    CARD("K", "Kartica"),
    CHECK("C", "Ček"),
    ACCOUNT("T", "Transakcijski račun"),
    OTHER("O", "Ostalo"),
    MOBILE_MONEY("M", "Mobile Money"),
    BUSINESSCARD("B", "Kartica poreznog obveznika"),
    SVOUCHER("V", "Vaučer"),
    COMPANY_PAYMENT("F", "Company"),
    OTHER_CASH("R", "Ostala gotovina");

    public static final HashMap<String, PaymentMethod3> byCode = new HashMap<>();
    static {
        for (PaymentMethod3 t : PaymentMethod3.values())
            byCode.put(t.getCode(), t);
    }

    /**
     * Returns null for null or for any code not listed, for example "X".
     */
    public static PaymentMethod3 fromCode(String code) {
        return byCode.get(code);
    }

    public final String code, label;
    PaymentMethod3(String code, String label) {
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
        // MOBILE_MONEY gives "enum_mobile_money"; without it, the built-in label is returned.
        int id = res.getIdentifier("enum_"+ super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
