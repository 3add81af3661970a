package report;

import app.fiscal2.MoneyAmount;

import printer.device.PrinterDevice;

import java.util.ArrayList;

/**
 * The item lines of an internal document (name, unit, quantity) with its totals with tax.
 */
public final class ReportState {
    public final int mode;
    public ArrayList items;
    public MoneyAmount totalAmountWithTax;
    public MoneyAmount originalAmountWithTax;

    public ReportState(int mode) {
        this.mode = mode;
    }

    /** One line per item, the quantity and unit right-aligned, then the total with tax. */
    public void print(ReportBuilder output) {
        for (Object entry : items) {
            PrinterDevice item = (PrinterDevice) entry;
            String quantity = (item.connection == null ? "" : item.connection.toPlainString()) + " " + (item.address == null ? "" : item.address);
            output.printLine(ReportBuilder.formatRightAligned(output.width - item.name.length(), item.name, quantity));
        }
        output.addSingleLine();
        output.printLine(ReportBuilder.formatAmountRow(eu.ralsaren.pantheonra.PantheonRAApplication.instance.getString(si.a1.blagajna.R.string.report_total), totalAmountWithTax, output.width));
    }
}
