/*
 * Maps three report kinds to codes "0", "1" and "2", and BY_CODE looks a stored code back up.
 * toString resolves a string resource whose name SoapPropertyHelper.toResourceName derives from
 * the constant name, with a builder already holding "enum_". It returns the label if the resource
 * is missing. For example, BY_CODE.get("1") yields DAILY_REPORT, shown as its resource text or as
 * "Dnevni izvještaj".
 */
package app.enums;

import android.content.res.Resources;

import util.SoapPropertyHelper;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum ReportType implements CodedEnum {
    CURRENT_STATE_REPORT("0", "Presjek stanja"),
    DAILY_REPORT("1", "Dnevni izvještaj"),
    PERIODICAL_REPORT("2", "Periodički izvještaj");

    public static final HashMap<String, ReportType> BY_CODE;
    public final String code;
    public final String label;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < ReportType.values().length; ++i) {
            ReportType reportType = ReportType.values()[i];
            // Codes must stay unique, because a repeated code would let a later constant replace
            // an earlier one in the map.
            BY_CODE.put(reportType.code, reportType);
        }
    }

    private ReportType(String code, String label) {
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
        // The constant name comes from super.toString(), since this class overrides toString and
        // calling it here would loop.
        String resourceName = SoapPropertyHelper.toResourceName(super.toString(), Locale.US, stringBuilder);
        String packageName = PantheonRAApplication.application.getPackageName();
        if ((identifier = resources.getIdentifier(resourceName, "string", packageName)) != 0) {
            return resources.getString(identifier);
        }
        return this.label;
    }
}
