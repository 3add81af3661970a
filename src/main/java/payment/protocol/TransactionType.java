/*
 * Transaction kinds with two-digit codes in groups: single transactions from "00" to "11",
 * installments at "20", settlement and totals from "30" to "32", and PIN, print, card-read and
 * input steps from "80" to "99". byCode resolves a received code to its constant or null.
 */
package payment.protocol;

import java.util.HashMap;

public enum TransactionType {
    INITIALIZATION("00"),
    SALE("01"),
    PREAUTHORISATION("02"),
    CASH_ADVANCE("03"),
    PREAUTHORISATION_COMPLETION("04"),
    REFUND("05"),
    OFFLINE_SALE("06"),
    VOID_TRANSACTION("10"),
    CANCEL_PREVIOUS_TRANSACTION("11"),
    SALE_WITH_INSTALLMENTS("20"),

    SETTLEMENT("30"),
    BATCH_STATUS("31"),
    CURRENT_TOTALS("32"),

    PIN_VERIFY_BEGIN ("80"),
    PIN_VERIFY_END ("81"),
    PRINT_DATA ("97"),
    CARD_READ ("98"),
    INPUT_DATA ("99");

    public final static HashMap byCode = new HashMap();

    static {
        for(int i = 0; i < TransactionType.values().length; i++) {
            TransactionType t = TransactionType.values()[i];
            byCode.put(t.code, t);
        }
    }

    public final String code;

    private TransactionType(final String code) {
        this.code = code;
    }
}
