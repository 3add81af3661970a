/*
 * Ranks three positions with codes "1" to "3", and BY_CODE converts a stored code back to its
 * constant. toString resolves a string resource whose name SoapPropertyHelper.toResourceName
 * builds from the constant name with an "enum_"-seeded builder. If no such resource exists, it
 * returns the label. For example, BY_CODE.get("2") returns SECOND, shown as its resource text or
 * as "Druga".
 */
package app.enums;

import android.content.res.Resources;

import util.SoapPropertyHelper;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum PositionRank implements CodedEnum {
    FIRST("1", "Prva"),
    SECOND("2", "Druga"),
    THIRD("3", "Treća");

    public static final HashMap<String, PositionRank> BY_CODE;
    public final String code;
    public final String label;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < PositionRank.values().length; ++i) {
            PositionRank positionRank = PositionRank.values()[i];
            BY_CODE.put(positionRank.code, positionRank);
        }
    }

    private PositionRank(String code, String label) {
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
        String resourceName = SoapPropertyHelper.toResourceName(super.toString(), Locale.US, stringBuilder);
        String packageName = PantheonRAApplication.application.getPackageName();
        if ((identifier = resources.getIdentifier(resourceName, "string", packageName)) != 0) {
            return resources.getString(identifier);
        }
        // The fallback labels are Croatian words, so a rank without a matching resource is shown
        // untranslated in every locale.
        return this.label;
    }
}
