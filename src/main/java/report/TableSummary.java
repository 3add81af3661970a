package report;

import app.fiscal2.MoneyAmount;

public final class TableSummary {
    /**
     * Plain holder of public fields; each stays null until the caller assigns it.
     */
    public String title;
    public MoneyAmount openingStock;
    public MoneyAmount countedStock;
    public MoneyAmount difference;
}
