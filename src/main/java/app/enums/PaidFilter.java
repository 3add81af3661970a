/*
 * Three-way paid filter coded "1" to "3", where Blank applies no restriction and Yes and No select
 * paid or unpaid items.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum PaidFilter implements CodedEnum {
    Blank("1", "paid_and_unpaid"),
    Yes("2", "paid"),
    No("3", "unpaid");

    /**
     * An unknown code returns null from get.
     */
    public static final HashMap<String, PaidFilter> byCode = new HashMap<>();
    static {
        for (PaidFilter t : PaidFilter.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    PaidFilter(String code, String label) {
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
        // The key comes from the label: Blank gives "enum_paid_and_unpaid"; if that string is
        // absent, the label itself is shown.
        int id = res.getIdentifier("enum_"+label, "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
