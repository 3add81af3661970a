/*
 * A single-constant enum whose code is the fixed string "S" and whose fallback text is "REGULAR",
 * with no code or label fields.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum StandardMarker implements CodedEnum {
    STANDARD;

    public static final HashMap<String, StandardMarker> byCode = new HashMap<>();
    static {
        // The map ends up with one entry, "S" mapped to STANDARD.
        for (StandardMarker t : StandardMarker.values())
            byCode.put(t.getCode(), t);
    }

    @Override
    public String getCode() {
        return "S";
    }

    @Override
    public String toString() {
        Resources res = PantheonRAApplication.instance.getResources();
        // Looks up "enum_standard"; note that the fallback text differs from the constant name.
        int id = res.getIdentifier("enum_"+super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return "REGULAR";
    }
}
