/*
 * A single constant coded "TM"; its display text is a resource or, failing that, a fixed English
 * question about table management.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum TableManagementModule implements CodedEnum {
    TABLE_MANAGEMENT;

    public static final HashMap<String, TableManagementModule> byCode = new HashMap<>();
    static {
        // Holds one entry, "TM" to TABLE_MANAGEMENT; any other code gives null.
        for (TableManagementModule t : TableManagementModule.values())
            byCode.put(t.getCode(), t);
    }

    @Override
    public String getCode() {
        return "TM";
    }

    @Override
    public String toString() {
        Resources res = PantheonRAApplication.instance.getResources();
        // Looks up "enum_table_management".
        int id = res.getIdentifier("enum_"+super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return "Is table management module activated";
    }
}
