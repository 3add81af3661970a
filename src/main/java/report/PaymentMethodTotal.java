/*
 * Pairs a payment method with its summed amount, with no behaviour.
 */
package report;

import app.enums.PaymentMethod3;
import app.fiscal2.MoneyAmount;

public final class PaymentMethodTotal {
    public PaymentMethod3 paymentMethod;
    public MoneyAmount amount;
}
