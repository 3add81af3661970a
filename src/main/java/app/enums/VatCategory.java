/*
 * Lists nine VAT categories whose code, label and constant name are all the same letters. BY_CODE
 * maps, for example, "DZ" to DZ. toString first tries a string resource whose name
 * SoapPropertyHelper.toResourceName derives from the constant name with an "enum_"-seeded builder.
 * Without one, it shows the label, which here equals the code.
 */
package app.enums;

import android.content.res.Resources;

import util.SoapPropertyHelper;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum VatCategory implements CodedEnum {
    A("A", "A"),
    G("G", "G"),
    D("D", "D"),
    DZ("DZ", "DZ"),
    E("E", "E"),
    ZZ("ZZ", "ZZ"),
    I("I", "I"),
    J("J", "J"),
    K("K", "K");

    public static final HashMap<String, VatCategory> BY_CODE;
    public final String code;
    public final String label;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < VatCategory.values().length; ++i) {
            VatCategory vatCategory = VatCategory.values()[i];
            // Two-letter codes such as "DZ" and "ZZ" are separate keys from "D", so a lookup must
            // pass the whole code.
            BY_CODE.put(vatCategory.code, vatCategory);
        }
    }

    private VatCategory(String code, String label) {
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
        // The constant name comes from super.toString(), which avoids recursion into this
        // override.
        String resourceName = SoapPropertyHelper.toResourceName(super.toString(), Locale.US, stringBuilder);
        String packageName = PantheonRAApplication.application.getPackageName();
        if ((identifier = resources.getIdentifier(resourceName, "string", packageName)) != 0) {
            return resources.getString(identifier);
        }
        return this.label;
    }
}
