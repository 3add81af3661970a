/*
 * Plain mutable holder for one day's totals, tax, discount and labels, with no behaviour.
 */
package report;

import java.util.Date;

import app.fiscal2.MoneyAmount;

public final class DailySummary {
    public MoneyAmount total;
    public String name;
    public MoneyAmount taxTotal;
    public String code;
    public Date day;
    public MoneyAmount discount;
    public String note;
}
