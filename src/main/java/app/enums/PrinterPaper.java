/*
 * Names three printer paper formats with codes "E58", "E80" and "A4", and BY_CODE maps stored
 * codes back to constants. toString shows a string resource whose name
 * SoapPropertyHelper.toResourceName derives from the constant name, using a builder seeded with
 * "enum_". It falls back to the label when that resource is absent. For example, "E80" resolves to
 * POS_80, whose fallback text is "POS pisač 80mm".
 */
package app.enums;

import android.content.res.Resources;

import util.SoapPropertyHelper;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum PrinterPaper implements CodedEnum {
    POS_58("E58", "POS pisač 58mm"),
    POS_80("E80", "POS pisač 80mm"),
    A4("A4", "A4 pisač");

    public static final HashMap<String, PrinterPaper> BY_CODE;
    public final String code;
    public final String label;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < PrinterPaper.values().length; ++i) {
            PrinterPaper printerPaper = PrinterPaper.values()[i];
            // Every code is distinct, so BY_CODE keeps all three constants. An unknown code such
            // as "E57" returns null.
            BY_CODE.put(printerPaper.code, printerPaper);
        }
    }

    private PrinterPaper(String code, String label) {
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
        // The lookup key is the constant name, such as POS_58, which super.toString() provides
        // without recursing.
        String resourceName = SoapPropertyHelper.toResourceName(super.toString(), Locale.US, stringBuilder);
        String packageName = PantheonRAApplication.application.getPackageName();
        if ((identifier = resources.getIdentifier(resourceName, "string", packageName)) != 0) {
            return resources.getString(identifier);
        }
        return this.label;
    }
}
