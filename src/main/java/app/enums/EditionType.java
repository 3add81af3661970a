/*
 * Lists six edition variants, each with a code used as the BY_CODE key and an English label.
 * toString derives a resource name from the constant name through
 * SoapPropertyHelper.toResourceName with an "enum_"-seeded builder. It returns the matching string
 * resource, or the label when none exists. For example, BY_CODE.get("PANTHEON_RS") gives
 * PANTHEON_RS, shown as its resource text or as "Pantheon Serbia".
 */
package app.enums;

import android.content.res.Resources;

import util.SoapPropertyHelper;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum EditionType implements CodedEnum {
    STANDARD("STANDARD", "Standard"),
    /**
     * This is the only code that differs from its constant name. BY_CODE must be queried with
     * "SL", while the resource name is still derived from SLSOLUCIJE.
     */
    SLSOLUCIJE("SL", "Example Partner - old"),
    PANTHEON("PANTHEON", "Pantheon"),
    PANTHEON_RS("PANTHEON_RS", "Pantheon Serbia"),
    PANTHEON_ME("PANTHEON_ME", "Pantheon Montenegro"),
    PANTHEON_B2B("PANTHEON_B2B", "Pantheon B2B mode");

    public static final HashMap<String, EditionType> BY_CODE;
    public final String code;
    public final String label;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < EditionType.values().length; ++i) {
            EditionType editionType = EditionType.values()[i];
            BY_CODE.put(editionType.code, editionType);
        }
    }

    private EditionType(String code, String label) {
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
        // super.toString() yields the constant name; calling this.toString() would recurse
        // endlessly.
        String resourceName = SoapPropertyHelper.toResourceName(super.toString(), Locale.US, stringBuilder);
        String packageName = PantheonRAApplication.application.getPackageName();
        if ((identifier = resources.getIdentifier(resourceName, "string", packageName)) != 0) {
            return resources.getString(identifier);
        }
        return this.label;
    }
}
