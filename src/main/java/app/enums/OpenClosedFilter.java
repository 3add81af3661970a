/*
 * Three-way open/closed filter with codes "1" to "3": Blank applies no restriction, Yes selects
 * closed and No selects open, as the labels show.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum OpenClosedFilter implements CodedEnum {
    Blank("1", "open_and_closed"),
    Yes("2", "Closed"),
    No("3", "Opened");

    public static final HashMap<String, OpenClosedFilter> byCode = new HashMap<>();
    static {
        for (OpenClosedFilter t : OpenClosedFilter.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    OpenClosedFilter(String code, String label) {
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
        // The key uses the label exactly as written, with no lowercasing: Yes gives "enum_Closed"
        // and No gives "enum_Opened".
        int id = res.getIdentifier("enum_" + label, "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
