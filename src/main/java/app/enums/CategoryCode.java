/*
 * Eight one-letter categories whose code and fallback label are that same letter; byCode turns a
 * stored code back into a constant, and toString prefers a localized string resource.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum CategoryCode implements CodedEnum {
    A("A", "A"),
    B("B", "B"),
    C("C", "C"),
    D("D", "D"),
    E("E", "E"),
    F("F", "F"),
    G("G", "G"),
    H("H", "H");

    public static final HashMap<String, CategoryCode> byCode = new HashMap<>();
    static {
        for (CategoryCode t : CategoryCode.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    CategoryCode(String code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        // Reads resources through the application's static instance, which must be set before
        // toString is called.
        Resources res = PantheonRAApplication.instance.getResources();
        // The key comes from the constant name via super.toString(), which avoids re-entering this
        // override: B gives "enum_b"; if that resource is absent, id is 0 and "B" is returned.
        int id = res.getIdentifier("enum_"+ super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
