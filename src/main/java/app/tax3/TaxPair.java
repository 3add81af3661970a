/*
 * Groups a Tax with two MoneyAmount values. The tax is final, while first and second are public
 * and can be reassigned after construction.
 */
package app.tax3;

import app.fiscal2.MoneyAmount;
import eu.ralsaren.pantheonra.entity.Tax;

public final class TaxPair {

    public final Tax tax;
    public MoneyAmount         first;
    public MoneyAmount         second;

    public TaxPair (final Tax cloudTax, final MoneyAmount first, final MoneyAmount second) {

        tax    = cloudTax;
        this.first  = first;
        this.second = second;
    }

}
