/*
 * Plain holder pairing a base amount and a tax amount with descriptive strings.
 */
package report;

import app.fiscal2.MoneyAmount;

public final class TaxLine {
    public MoneyAmount baseAmount;
    public MoneyAmount taxAmount;
    public String name;
    public String code;
    public String rate;
    public String label;
}
