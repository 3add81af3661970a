/*
 * Response results, each with a two-digit code; the codes are not contiguous, so byCode.get of a
 * missing one such as "03" returns null.
 */
package payment.protocol;

import java.util.HashMap;

public enum ResponseCode {
    FORMAT_ERROR("00", "Error in the format of the request message"),
    ACCEPTED_WITHOUT_AUTHORIZATION("01", "Transaction accepted without authorization code"),
    ACCEPTED_WITH_AUTHORIZATION("02", "Transaction accepted with authorization"),
    REFUSED("04", "Transaction refused"),
    COMMUNICATION_ERROR("06", "Communication error");

    public final static HashMap byCode = new HashMap()  ;

    static {
        for(int i = 0; i < ResponseCode.values().length; i++) {
            ResponseCode t = ResponseCode.values()[i];
            byCode.put(t.code, t);
        }
    }

    public final String code;

    private ResponseCode(final String code, final String description) {
        this.code = code;
    }
}
