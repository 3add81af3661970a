package report;

import app.enums.PaymentMethod3;
import app.fiscal2.MoneyAmount;

/**
 * The takings of one payment method, or of one payment type (label) of that method.
 */
public final class PaymentMethodRow {
    public PaymentMethod3 method;
    public MoneyAmount amount;
    public String label;
}
