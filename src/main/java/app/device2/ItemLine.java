/*
 * Pairs one money amount with a PaymentKind, with no logic of its own.
 */
package app.device2;

import app.fiscal2.MoneyAmount;

public final class ItemLine {
    public MoneyAmount amount;
    public PaymentKind kind;
}
