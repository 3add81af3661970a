/*
 * Print formats with one-digit string codes; byCode, filled once in the static block, turns a
 * received code into its constant or null.
 */
package payment.protocol;

import java.util.HashMap;

public enum PrintFormat {
    NORMAL("1"),
    BOLD("2"),
    SMALL("3"),
    BARCODE_1D("4"),
    QR_CODE("5");

    public final static HashMap byCode = new HashMap();

    static {
        for(int i = 0; i < PrintFormat.values().length; i++) {
            PrintFormat t = PrintFormat.values()[i];
            byCode.put(t.code, t);
        }
    }

    public final String code;

    private PrintFormat(final String code) {
        this.code = code;
    }
}
