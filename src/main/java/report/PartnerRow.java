/*
 * Holds one row of a partner report: a partner name and that partner's total amount.
 */
package report;

import app.fiscal2.MoneyAmount;

public final class PartnerRow {
    public String partnerName;
    public MoneyAmount partnerTotal;
}
