/*
 * Invoice kinds with codes "1" to "3", resolved from stored codes through byCode and displayed
 * through a string resource named after the label.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum InvoiceKind implements CodedEnum {
    REDOVNI_RACUN("1", "redovni_racun"),
    KOREKTIVNI_RACUN("2", "korektivni_racun"),
    NEPOTVRDENI("3", "nepotvrdeni_racun");

    public static final HashMap<String, InvoiceKind> byCode = new HashMap<>();
    static {
        for (InvoiceKind t : InvoiceKind.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    InvoiceKind(String code, String label) {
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
        // KOREKTIVNI_RACUN gives "enum_korektivni_racun"; NEPOTVRDENI uses its label, so its key
        // is "enum_nepotvrdeni_racun" rather than one built from the shorter name.
        int id = res.getIdentifier("enum_"+label, "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
