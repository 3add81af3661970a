/*
 * Three counter types coded Y, C and S; byCode resolves a stored code, and toString maps each
 * constant to a fixed resource key.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum LanbeVelType implements CodedEnum {
    YEARLY("Y", "Yearly"),
    CONTINUE("C", "Continue"),
    START_NUMBER("S", "StartNumber");

    public static final HashMap<String, LanbeVelType> byCode = new HashMap<>();
    static {
        for (LanbeVelType t : LanbeVelType.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    LanbeVelType(String code, String label) {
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
        int id;
        // Keys are listed per constant instead of being derived from the name, so renaming a
        // constant does not change which string is shown.
        switch (this) {
            case YEARLY:
                id = res.getIdentifier("enum_fiscalcountertype_yearly", "string", PantheonRAApplication.instance.getPackageName());
                break;
            case CONTINUE:
                id = res.getIdentifier("enum_fiscalcountertype_continue", "string", PantheonRAApplication.instance.getPackageName());
                break;
            case START_NUMBER:
                id = res.getIdentifier("enum_fiscalcountertype_startnumber", "string", PantheonRAApplication.instance.getPackageName());
                break;
            // Unreachable for the current constants, but needed so id is definitely assigned; a
            // new constant without its own case would fall back to its label.
            default:
                id = 0;
        }
        if (id != 0) return res.getString(id);
        else return label;
    }
}
