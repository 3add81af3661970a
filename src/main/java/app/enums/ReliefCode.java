/*
 * Maps three relief options to codes "0", "1" and "2", and BY_CODE resolves a stored digit back to
 * its constant. toString derives a resource name from the constant name via
 * SoapPropertyHelper.toResourceName with an "enum_"-seeded builder. It returns the matching
 * string, or the label when none exists. For example, "0" gives NO_R1R2, shown as its resource or
 * as "Bez R1/R2".
 */
package app.enums;

import android.content.res.Resources;

import util.SoapPropertyHelper;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum ReliefCode implements CodedEnum {
    NO_R1R2("0", "Bez R1/R2"),
    R1("1", "R1"),
    R2("2", "R2");

    public static final HashMap<String, ReliefCode> BY_CODE;
    public final String code;
    public final String label;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < ReliefCode.values().length; ++i) {
            ReliefCode reliefCode = ReliefCode.values()[i];
            // Codes are strings, not numbers, so the lookup must use "1", not an int or "01".
            BY_CODE.put(reliefCode.code, reliefCode);
        }
    }

    private ReliefCode(String code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        int identifier;
        Resources resources = PantheonRAApplication.application.getResources();
        StringBuilder stringBuilder = new StringBuilder("enum_");
        // super.toString() returns the enum name; calling toString() directly would recurse.
        String resourceName = SoapPropertyHelper.toResourceName(super.toString(), Locale.US, stringBuilder);
        String packageName = PantheonRAApplication.application.getPackageName();
        if ((identifier = resources.getIdentifier(resourceName, "string", packageName)) != 0) {
            return resources.getString(identifier);
        }
        return this.label;
    }
}
