/*
 * Tax line per rate: base, integer rate, VAT and total, all nullable.
 */
package app.device2;

import app.fiscal2.MoneyAmount;

public final class TaxSummary {
    public MoneyAmount base;
    public Integer rate;
    public MoneyAmount vat;
    public MoneyAmount total;
}
