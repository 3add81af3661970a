/*
 * Card entry modes, each with a one-letter code; codeMap resolves a received letter to its
 * constant, giving null for unknown letters.
 */
package payment.protocol;

import java.util.HashMap;

public enum EntryMode {
    MAGNETIC_STRIPE("M"),
    SMART_CARDS("S"),
    MANUAL("K"),
    CONTACTLESS("C");

    public final static HashMap codeMap = new HashMap();
    static {
        for(int i = 0; i < EntryMode.values().length; i++) {
            EntryMode t = EntryMode.values()[i];
            codeMap.put(t.code, t);
        }
    }

    public final String code;

    EntryMode(String code) {
        this.code = code;
    }
}
