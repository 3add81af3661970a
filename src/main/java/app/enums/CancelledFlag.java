/*
 * Represents three cancellation filter states with numeric codes "1" to "3", which BY_CODE maps
 * back to constants. Unlike most of these enums, toString builds the resource name from the label
 * rather than the constant name. For example, Yes looks up the string resource enum_cancelled.
 * toString reads PantheonRAApplication.application, so that field must be set before any constant
 * is displayed.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum CancelledFlag implements CodedEnum {
    Blank("1", "cancelled_and_uncancelled"),
    Yes("2", "cancelled"),
    No("3", "uncancelled");

    public static final HashMap<String, CancelledFlag> BY_CODE;
    public final String code;
    public final String label;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < CancelledFlag.values().length; ++i) {
            CancelledFlag cancelledFlag = CancelledFlag.values()[i];
            BY_CODE.put(cancelledFlag.code, cancelledFlag);
        }
    }

    private CancelledFlag(String code, String label) {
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
        String resourceName = "enum_" + this.label;
        String packageName = PantheonRAApplication.application.getPackageName();
        // getIdentifier returns 0 when the package has no string resource of that name.
        if ((identifier = resources.getIdentifier(resourceName, "string", packageName)) != 0) {
            return resources.getString(identifier);
        }
        // Falls back to the raw label, such as "uncancelled", when no translation is defined.
        return this.label;
    }
}
