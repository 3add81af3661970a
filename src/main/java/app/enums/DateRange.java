/*
 * Predefined date ranges with single-digit codes "0" to "9", where BLANK is the no-range entry;
 * byCode resolves a stored code and toString shows a localized name.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;

public enum DateRange implements CodedEnum {
    BLANK("0", "predefined_date"),
    TODAY("1", "today"),
    YESTERDAY("2", "yesterday"),
    CURRENT_WEEK("3", "current_week"),
    CURRENT_MONTH("4", "current_month"),
    CURRENT_QUARTER("5", "current_quarter"),
    LAST_WEEK("6", "last_week"),
    LAST_MONTH("7", "last_month"),
    LAST_QUARTER("8", "last_quarter"),
    LAST_YEAR("9", "last_year");

    /**
     * Filled in declaration order once the constants exist; get with an unknown code such as "10"
     * returns null.
     */
    public static final HashMap<String, DateRange> byCode = new HashMap<>();
    static {
        for (DateRange t : DateRange.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    DateRange(String code, String label) {
        this.code = code;
        this.label = label;
    }

    @Override
    public String getCode() {
        return code;
    }

    @Override
    public String toString() {
        Resources res = PantheonRAApplication.instance.getResources();
        // Unlike the name-based enums, the key is built from the label: TODAY gives "enum_today",
        // and BLANK gives "enum_predefined_date".
        int id = res.getIdentifier("enum_"+label, "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
