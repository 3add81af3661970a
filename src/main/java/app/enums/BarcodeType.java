/*
 * Defines two barcode kinds whose single code string serves both as the BY_CODE lookup key and as
 * the toString text. Parsing a stored value and displaying it therefore use the same string.
 */
package app.enums;

import java.util.HashMap;

public enum BarcodeType implements CodedEnum {
    EAN_13("EAN 13"),
    CUSTOM("Custom code");

    public static final HashMap<String, BarcodeType> BY_CODE;
    public final String code;

    static {
        int i;
        BY_CODE = new HashMap();
        // Fills BY_CODE once, when the class loads. If two constants ever shared a code, only the
        // later one would remain in the map.
        for (i = 0; i < BarcodeType.values().length; ++i) {
            BarcodeType barcodeType = BarcodeType.values()[i];
            BY_CODE.put(barcodeType.code, barcodeType);
        }
    }

    private BarcodeType(String code) {
        this.code = code;
    }

    @Override
    public String getCode() {
        return this.code;
    }

    @Override
    public String toString() {
        return this.code;
    }
}
