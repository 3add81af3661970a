/*
 * Message types with two-digit codes; byCode, filled once in the static block, turns a received
 * code into its constant or null.
 */
package payment.protocol;

import java.util.HashMap;

public enum MessageType {
    REQUEST("00"),
    RESPONSE("10"),
    HOLD("20"),
    ERROR("22");

    public final static HashMap byCode = new HashMap();

    static {
        for(int i = 0; i < MessageType.values().length; i++) {
            MessageType t = MessageType.values()[i];
            byCode.put(t.code, t);
        }
    }

    public final String code;

    private MessageType(final String code) {
        this.code = code;
    }

}
