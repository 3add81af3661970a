/*
 * Three-way filter on fiscalization, coded "1" to "3": Blank applies no restriction, while Yes and
 * No each select one side.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum FiscalizedFilter implements CodedEnum {
    Blank("1", "fiscalled_and_unfiscalled"),
    Yes("2", "fiscalled"),
    No("3", "unfiscalled");

    /**
     * Lookup by stored code; an unknown code returns null.
     */
    public static final HashMap<String, FiscalizedFilter> byCode = new HashMap<>();
    static {
        for (FiscalizedFilter t : FiscalizedFilter.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    FiscalizedFilter(String code, String label) {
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
        // The key is built from the label, not the name: No gives "enum_unfiscalled", and the
        // label itself is the fallback.
        int id = res.getIdentifier("enum_"+label, "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
