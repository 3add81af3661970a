/*
 * Holds one line of the cash-operations report: a name, the summed amount, and a periodic amount
 * fixed when the row is built.
 */
package report;

import app.enums.ReportType;
import app.fiscal2.MoneyAmount;

public final class CashOperationRow {
    public String name;
    public MoneyAmount amount;
    public final MoneyAmount periodicAmount;

    /**
     * PERIODICAL_REPORT gives a zero periodicAmount; any other type, null included, stores the
     * amount passed in.
     */
    public CashOperationRow(ReportType type, MoneyAmount am) {
        if (type != null && type == ReportType.PERIODICAL_REPORT) {
            this.periodicAmount = MoneyAmount.ZERO;
        } else {
            this.periodicAmount = am;
        }
    }
}
