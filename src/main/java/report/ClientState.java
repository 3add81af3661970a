/*
 * Mutable holder pairing a payment method, a money amount and a label.
 */
package report;

import app.enums.PaymentMethod3;
import app.fiscal2.MoneyAmount;

public final class ClientState {
    public PaymentMethod3 builder;
    public MoneyAmount settings;
    public String label;
}
