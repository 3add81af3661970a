/*
 * Maps six countries to two-letter codes, and BY_CODE provides the reverse lookup from code to
 * constant. toString asks SoapPropertyHelper.toResourceName to derive a resource name from the
 * constant name, using a builder seeded with "enum_". If that string resource exists it is shown;
 * otherwise the English label is. For example, BY_CODE.get("HR") yields CROATIA, which displays as
 * its resource text or as "Croatia".
 */
package app.enums;

import android.content.res.Resources;

import util.SoapPropertyHelper;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum Country2 implements CodedEnum {
    CROATIA("HR", "Croatia"),
    SLOVENIA("SI", "Slovenia"),
    SERBIA("RS", "Serbia"),
    KOSOVO("XK", "Kosovo"),
    MONTENEGRO("ME", "Montenegro"),
    BIH("BA", "Bosnia and Herzegovina");

    public static final HashMap<String, Country2> BY_CODE;
    public final String code;
    public final String label;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < Country2.values().length; ++i) {
            Country2 country2 = Country2.values()[i];
            BY_CODE.put(country2.code, country2);
        }
    }

    private Country2(String code, String label) {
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
        // super.toString() returns the constant name; calling toString() here would recurse into
        // this override.
        String resourceName = SoapPropertyHelper.toResourceName(super.toString(), Locale.US, stringBuilder);
        String packageName = PantheonRAApplication.application.getPackageName();
        if ((identifier = resources.getIdentifier(resourceName, "string", packageName)) != 0) {
            return resources.getString(identifier);
        }
        // This fallback is reached whenever getIdentifier returned 0, meaning no resource exists
        // for the derived name.
        return this.label;
    }
}
