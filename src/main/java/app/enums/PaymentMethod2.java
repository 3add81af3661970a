/*
 * Maps two payment methods to short codes, and BY_CODE recovers a constant from a stored code.
 * toString derives a string resource name from the constant name through
 * SoapPropertyHelper.toResourceName, seeded with "enum_". It shows that resource when it exists
 * and falls back to the label otherwise. For example, "AP" maps to ASSECO_POS, displayed as its
 * resource or as "Asseco POS terminal".
 */
package app.enums;

import android.content.res.Resources;

import util.SoapPropertyHelper;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum PaymentMethod2 implements CodedEnum {
    MONETA("M", "Moneta"),
    ASSECO_POS("AP", "Asseco POS terminal");

    public static final HashMap<String, PaymentMethod2> BY_CODE;
    public final String code;
    public final String label;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < PaymentMethod2.values().length; ++i) {
            PaymentMethod2 paymentMethod2 = PaymentMethod2.values()[i];
            // BY_CODE lookups are exact and case-sensitive: "ap" finds nothing, and get returns
            // null.
            BY_CODE.put(paymentMethod2.code, paymentMethod2);
        }
    }

    private PaymentMethod2(String code, String label) {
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
        // Passing super.toString() supplies the enum name and avoids recursing into this toString
        // override.
        String resourceName = SoapPropertyHelper.toResourceName(super.toString(), Locale.US, stringBuilder);
        String packageName = PantheonRAApplication.application.getPackageName();
        if ((identifier = resources.getIdentifier(resourceName, "string", packageName)) != 0) {
            return resources.getString(identifier);
        }
        return this.label;
    }
}
