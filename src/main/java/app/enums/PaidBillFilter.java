/*
 * Filter on bill payment state with codes "1" to "3": all bills, paid only or unpaid only. The
 * labels are English fallbacks for localized text.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum PaidBillFilter implements CodedEnum {
    PAID_BILL_BLANK("1", "All"),
    PAID_BILL_PAID("2", "Paid"),
    PAID_BILL_NON_PAID("3", "Non paid");

    public static final HashMap<String, PaidBillFilter> byCode = new HashMap<>();
    static {
        for (PaidBillFilter t : PaidBillFilter.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    PaidBillFilter(String code, String label) {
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
        // The key comes from the name, not the label, so PAID_BILL_NON_PAID gives
        // "enum_paid_bill_non_paid" and the label "Non paid", with its space, never enters a key.
        int id = res.getIdentifier("enum_"+ super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
