/*
 * Lists seven scheduling choices keyed by code strings, and BY_CODE turns a stored code back into
 * a constant. toString derives a resource name from the constant name via
 * SoapPropertyHelper.toResourceName with an "enum_"-seeded builder, and falls back to the label
 * when no resource exists. For example, BY_CODE.get("12h") gives EVERY12HOURS, shown as its
 * resource or as "Svakih 12 sati".
 */
package app.enums;

import android.content.res.Resources;

import util.SoapPropertyHelper;
import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum ScheduleInterval implements CodedEnum {
    EVERY1HOURS("1h", "Svaki sat"),
    EVERY12HOURS("12h", "Svakih 12 sati"),
    EVERY_24_HOURS("24h", "Svaka 24 sata"),
    EVERY_48_HOURS("48h", "Svakih 48 sati"),
    /**
     * Some codes contain spaces. BY_CODE matches them exactly, including spacing and case, so
     * "jednom sedmicno" returns null.
     */
    WEEKLY("Jednom sedmicno", "Sedmično"),
    MONTHLY("Jednom mjesecno", "Mjesečno"),
    OFF("Iskljuciti", "Iskljuceno");

    public static final HashMap<String, ScheduleInterval> BY_CODE;
    public final String code;
    public final String label;

    static {
        int i;
        BY_CODE = new HashMap();
        for (i = 0; i < ScheduleInterval.values().length; ++i) {
            ScheduleInterval scheduleInterval = ScheduleInterval.values()[i];
            BY_CODE.put(scheduleInterval.code, scheduleInterval);
        }
    }

    private ScheduleInterval(String code, String label) {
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
        // super.toString() supplies the constant name; invoking toString() here would recurse into
        // this method.
        String resourceName = SoapPropertyHelper.toResourceName(super.toString(), Locale.US, stringBuilder);
        String packageName = PantheonRAApplication.application.getPackageName();
        if ((identifier = resources.getIdentifier(resourceName, "string", packageName)) != 0) {
            return resources.getString(identifier);
        }
        return this.label;
    }
}
