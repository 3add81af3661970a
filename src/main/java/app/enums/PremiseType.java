/*
 * Premise kinds coded A, B and C, resolved through byCode and shown through a localized string
 * with the English label as fallback.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum PremiseType implements CodedEnum {
    PREMISE_TYPE_A("A", "Movable object"),
    PREMISE_TYPE_B("B", "Object at a permanent location"),
    PREMISE_TYPE_C("C", "Electronic device or pre-numbered invoice book");

    public static final HashMap<String, PremiseType> byCode = new HashMap<>();
    static {
        // A stored code must match case exactly: "a" finds nothing, and get returns null.
        for (PremiseType t : PremiseType.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    PremiseType(String code, String label) {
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
        // PREMISE_TYPE_C gives "enum_premise_type_c"; without that resource, the full English
        // description is shown.
        int id = res.getIdentifier("enum_"+super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
