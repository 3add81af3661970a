/*
 * Table states coded O, P and F, resolved from stored codes by byCode and shown through a
 * localized string with the English label as fallback.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum TableStatus implements CodedEnum {
    TABLE_OPEN("O", "Open"),
    TABLE_PARTIAL("P", "Partial"),
    TABLE_FINISHED("F", "Finished");

    public static final HashMap<String, TableStatus> byCode = new HashMap<>();
    static {
        // Keys are case-sensitive strings: "o" does not find TABLE_OPEN.
        for (TableStatus t : TableStatus.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    TableStatus(String code, String label) {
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
        // TABLE_PARTIAL gives "enum_table_partial"; otherwise the label is returned.
        int id = res.getIdentifier("enum_"+ super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
