/*
 * Maps each constant to one byte code and fills a byte-to-constant lookup map once, when the class
 * loads.
 */
package app.codes;

import java.util.HashMap;

public enum ByteCode {
    A(0xC0),
    G(0xC3),
    D(0xC4),
    DZ(0x80),
    E(0xC5),
    Z(0xC6),
    I(0xC8),
    J(0x4A),
    K(0xCA);

    public static final HashMap codeLookup = new HashMap();

    static {
        for (int i = 0; i < ByteCode.values().length; i++) {
            ByteCode byteCode = ByteCode.values()[i];
            // Keys are boxed Byte values, so a lookup must pass a Byte; an Integer key of the same
            // value finds nothing.
            codeLookup.put(byteCode.code, byteCode);
        }
    }

    public final byte code;

    ByteCode(int code) {
        this.code = (byte) code;
    }

}
