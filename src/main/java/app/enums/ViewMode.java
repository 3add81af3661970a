/*
 * Three view modes coded L, T and I, resolved through byCode and labelled through a localized
 * string.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum ViewMode implements CodedEnum {
    LIST("L", "Lista"),
    THUMB("T", "Lista sa slikama"),
    ICONS("I", "Slike");

    public static final HashMap<String, ViewMode> byCode = new HashMap<>();
    static {
        // Unknown codes return null from byCode.get, so a caller reading a stored mode must handle
        // null.
        for (ViewMode t : ViewMode.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    ViewMode(String code, String label) {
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
        // THUMB gives "enum_thumb"; the label is the fallback.
        int id = res.getIdentifier("enum_"+ super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
