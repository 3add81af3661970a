/*
 * Maps three item states to one-letter codes ("P", "R", "S"), and BY_CODE resolves a code back to
 * its constant. toString looks for a string resource whose name SoapPropertyHelper.toResourceName
 * derives from the constant name with an "enum_"-seeded builder. When that resource is missing,
 * the English label is shown. For example, "R" resolves to READY, whose fallback text is "Replace
 * whole item".
 */
package app.enums;

import android.content.res.Resources;

import util.SoapPropertyHelper;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum ItemState implements CodedEnum {
    WORK("P", "Price change"),
    READY("R", "Replace whole item"),
    SENT("S", "Sent to printer");

    public static final HashMap<String, ItemState> BY_CODE;
    public final String code;
    public final String label;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < ItemState.values().length; ++i) {
            ItemState itemState = ItemState.values()[i];
            BY_CODE.put(itemState.code, itemState);
        }
    }

    private ItemState(String code, String label) {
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
        // Resource names derive from WORK, READY and SENT, not from the labels. Renaming a
        // constant therefore changes which resource is found.
        String resourceName = SoapPropertyHelper.toResourceName(super.toString(), Locale.US, stringBuilder);
        String packageName = PantheonRAApplication.application.getPackageName();
        if ((identifier = resources.getIdentifier(resourceName, "string", packageName)) != 0) {
            return resources.getString(identifier);
        }
        return this.label;
    }
}
