/*
 * Document states stored as the one-letter codes W, R and S; fromCode maps a stored code back, and
 * toString shows a localized label with the built-in text as fallback.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum DocumentStatus implements CodedEnum {
    WORK("W", "Radno"),
    READY("R", "Spremljeno"),
    SENT("S", "Poslano");

    public static final HashMap<String, DocumentStatus> byCode = new HashMap<>();
    static {
        for (DocumentStatus t : DocumentStatus.values())
            byCode.put(t.getCode(), t);
    }

    /**
     * A plain map lookup, so null or an unknown code such as "X" yields null rather than an
     * exception.
     */
    public static DocumentStatus fromCode(String code) {
        return byCode.get(code);
    }

    public final String code, label;
    DocumentStatus(String code, String label) {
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
        // READY gives the key "enum_ready"; Locale.US keeps the lowercasing independent of the
        // device locale.
        int id = res.getIdentifier("enum_"+ super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
