package report;

import app.fiscal2.MoneyAmount;

/**
 * One product row of the stock list: code, name, unit, whether it is for sale ("Y"), quantity and
 * price with tax.
 */
public final class ItemRow {
    public String code;
    public String name;
    public String measure;
    public String isForSale;
    public MoneyAmount quantity;
    public MoneyAmount price;
}
