/*
 * License types coded F, S and D, resolved from stored codes through byCode and shown through a
 * localized string keyed by the constant name.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum LicenseType implements CodedEnum {
    FREE("F", "Besplatna"),
    STANDARD("S", "Standardna"),
    DEMO("D", "Demo");

    public static final HashMap<String, LicenseType> byCode = new HashMap<>();
    static {
        // Codes are single letters and unique, so looking up "S" returns STANDARD; any other
        // unlisted string returns null.
        for (LicenseType t : LicenseType.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    LicenseType(String code, String label) {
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
        // DEMO gives "enum_demo"; without that resource, the label is shown.
        int id = res.getIdentifier("enum_"+ super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
