/*
 * Units of measure whose codes are lowercase abbreviations; byCode maps a stored code back, and
 * toString shows a localized unit name.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum UnitOfMeasure implements CodedEnum {
    /**
     * Codes are lowercase while names are uppercase: byCode.get("kg") finds KG, but "KG" finds
     * nothing.
     */
    KOM("kom", "Komad"),
    L("l", "Litra"),
    KG("kg", "Kilogram"),
    M("m", "Metar"),
    M2("m2", "Metar kvadratni"),
    M3("m3", "Metar kubni"),
    H("h", "Sat");

    public static final HashMap<String, UnitOfMeasure> byCode = new HashMap<>();
    static {
        for (UnitOfMeasure t : UnitOfMeasure.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    UnitOfMeasure(String code, String label) {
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
        // M2 gives "enum_m2"; the name is lowercased with Locale.US, so the key is the same under
        // every device locale.
        int id = res.getIdentifier("enum_"+ super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
