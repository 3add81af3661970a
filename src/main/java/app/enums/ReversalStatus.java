/*
 * Represents three reversal filter states with codes "1" to "3", and BY_CODE converts a stored
 * code back to a constant. toString looks up a string resource whose name
 * SoapPropertyHelper.toResourceName builds from the constant name with an "enum_"-seeded builder.
 * The label is the fallback when no resource matches. For example, "2" resolves to
 * REVERSAL_CANCELED, whose fallback text is "Reversal bill".
 */
package app.enums;

import android.content.res.Resources;

import util.SoapPropertyHelper;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum ReversalStatus implements CodedEnum {
    REVERSAL_BLANK("1", "All bills"),
    REVERSAL_CANCELED("2", "Reversal bill"),
    REVERSAL_NOT_CANCELED("3", "Issued bill");

    public static final HashMap<String, ReversalStatus> BY_CODE;
    public final String code;
    public final String label;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < ReversalStatus.values().length; ++i) {
            ReversalStatus reversalStatus = ReversalStatus.values()[i];
            // An unmatched code, including null or an empty string, makes BY_CODE.get return null.
            BY_CODE.put(reversalStatus.code, reversalStatus);
        }
    }

    private ReversalStatus(String code, String label) {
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
        // The lookup uses names such as REVERSAL_BLANK, not the labels, so editing a label does
        // not change which resource is found.
        String resourceName = SoapPropertyHelper.toResourceName(super.toString(), Locale.US, stringBuilder);
        String packageName = PantheonRAApplication.application.getPackageName();
        if ((identifier = resources.getIdentifier(resourceName, "string", packageName)) != 0) {
            return resources.getString(identifier);
        }
        return this.label;
    }
}
