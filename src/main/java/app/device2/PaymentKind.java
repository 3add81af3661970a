/*
 * Payment kinds, each with a text label returned by toString and a numeric category: BANKNOTE,
 * CARD and OTHER_CASH are category 1, the rest category 2. fromPaymentType maps the constants of
 * another enum onto these by ordinal position.
 */
package app.device2;

import app.enums.PaymentMethod3;

public enum PaymentKind {
    BANKNOTE("BANKNOTE", 1),
    CARD("CARD", 1),
    BUSINESSCARD("BUSINESSCARD", 2),
    SVOUCHER("SVOUCHER", 2),
    COMPANY("COMPANY", 2),
    ORDER("ORDER", 2),
    ADVANCE("ADVANCE", 2),
    ACCOUNT("ACCOUNT", 2),
    FACTORING("FACTORING", 2),
    OTHER("OTHER", 2),
    /**
     * The label uses a hyphen, so this is the one constant whose text differs from its name.
     */
    OTHER_CASH("OTHER-CASH", 1);
    
    public final String label;
    public final int category;

    PaymentKind(String str, int i) {
        this.label = str;
        this.category = i;
    }

    /**
     * Maps by ordinal through nested checks: 0 BANKNOTE, 1 CARD, 2 OTHER_CASH, 3 ACCOUNT, 4 OTHER,
     * 6 BUSINESSCARD, 7 SVOUCHER, 8 COMPANY, 9 OTHER_CASH; 5 and anything above 9 fall through to
     * OTHER. Reordering PaymentMethod3 changes the result, and a null argument throws on
     * ordinal().
     */
    public static PaymentKind fromPaymentType(PaymentMethod3 paymentType) {
        int ordinal = paymentType.ordinal();
        PaymentKind paymentKind = BANKNOTE;
        if (ordinal != 0) {
            paymentKind = CARD;
            if (ordinal != 1) {
                paymentKind = OTHER_CASH;
                if (ordinal != 2) {
                    paymentKind = ACCOUNT;
                    if (ordinal != 3) {
                        paymentKind = OTHER;
                        if (ordinal != 4) {
                            paymentKind = BUSINESSCARD;
                            if (ordinal != 6) {
                                paymentKind = SVOUCHER;
                                if (ordinal != 7) {
                                    paymentKind = COMPANY;
                                    if (ordinal != 8) {
                                        paymentKind = ordinal != 9 ? OTHER : OTHER_CASH;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return paymentKind;
    }

    public final String toString() {
        return this.label;
    }
}
