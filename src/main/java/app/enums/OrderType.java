/*
 * Customer and supplier orders, coded N and S, with byCode for reading stored codes and a
 * localized toString.
 */
package app.enums;

import android.content.res.Resources;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import java.util.HashMap;
import java.util.Locale;

public enum OrderType implements CodedEnum {
    ORDER_CUSTOMER("N", "Narudžba"),
    ORDER_SUPPLIER("S", "Narudžba dobavljaču");

    public static final HashMap<String, OrderType> byCode = new HashMap<>();
    static {
        // Two constants with two distinct codes, so the map ends up with two entries.
        for (OrderType t : OrderType.values())
            byCode.put(t.getCode(), t);
    }

    public final String code, label;
    OrderType(String code, String label) {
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
        // ORDER_SUPPLIER gives "enum_order_supplier"; the built-in label is the fallback.
        int id = res.getIdentifier("enum_"+ super.toString().toLowerCase(Locale.US), "string", PantheonRAApplication.instance.getPackageName());
        if (id != 0) return res.getString(id);
        else return label;
    }
}
