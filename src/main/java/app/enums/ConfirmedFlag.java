/*
 * Represents three confirmation filter states with codes "1" to "3", which BY_CODE maps back to
 * constants. toString forms the resource name from "enum_" plus the label. For example, NO looks
 * for enum_unconfirmed, and if that resource is missing the label itself is returned. Display
 * depends on PantheonRAApplication.application being set, because both the resources and the
 * package name come from it.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum ConfirmedFlag implements CodedEnum {
    BLANK("1", "confirmed_and_unconfirmed"),
    YES("2", "confirmed"),
    NO("3", "unconfirmed");

    public static final HashMap<String, ConfirmedFlag> BY_CODE;
    public final String code;
    public final String label;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < ConfirmedFlag.values().length; ++i) {
            ConfirmedFlag confirmedFlag = ConfirmedFlag.values()[i];
            BY_CODE.put(confirmedFlag.code, confirmedFlag);
        }
    }

    private ConfirmedFlag(String code, String label) {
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
        // A result of 0 from getIdentifier means the resource was not found, so the raw label is
        // used instead.
        if ((identifier = resources.getIdentifier(resourceName, "string", packageName)) != 0) {
            return resources.getString(identifier);
        }
        return this.label;
    }
}
