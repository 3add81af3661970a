/*
 * Maps six document kinds to one-letter codes, and BY_CODE turns a stored letter back into a
 * constant. toString finds a localized string whose resource name
 * SoapPropertyHelper.toResourceName derives from the constant name, using a builder seeded with
 * "enum_". If none exists, it returns the label. For example, BY_CODE.get("N") gives ORDER, which
 * is shown as its resource text or as "Order".
 */
package app.enums;

import android.content.res.Resources;

import util.SoapPropertyHelper;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum DocumentType implements CodedEnum {
    /**
     * INTERNA_IZDATNICA and IZDATNICA share a label but differ in code and constant name. They
     * therefore look up different resources and show the same text only when both fall back to the
     * label.
     */
    INTERNA_IZDATNICA("I", "Interna izdatnica"),
    IZLAZNI_POS("M", "Izlazni POS"),
    ULAZNI("P", "Ulazni, storno ulazni"),
    ORDER("N", "Order"),
    PRIJEM("B", "Blagajnički prijem"),
    IZDATNICA("F", "Interna izdatnica");

    public static final HashMap<String, DocumentType> BY_CODE;
    public final String code;
    public final String label;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < DocumentType.values().length; ++i) {
            DocumentType documentType = DocumentType.values()[i];
            BY_CODE.put(documentType.code, documentType);
        }
    }

    private DocumentType(String code, String label) {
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
        // The resource name comes from the constant name, not the label, because super.toString()
        // returns the enum name.
        String resourceName = SoapPropertyHelper.toResourceName(super.toString(), Locale.US, stringBuilder);
        String packageName = PantheonRAApplication.application.getPackageName();
        if ((identifier = resources.getIdentifier(resourceName, "string", packageName)) != 0) {
            return resources.getString(identifier);
        }
        return this.label;
    }
}
