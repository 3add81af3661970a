/*
 * Pairs a uts value with a MoneyAmount in two final fields.
 */
package app.fiscal2;

public final class UtsAmount {
    public final long uts;
    public final MoneyAmount amount;

    public UtsAmount(long uts, MoneyAmount amount) {
        this.uts = uts;
        this.amount = amount;
    }

}
