/*
 * Renders an inventory or a table's item list as a text report at three paper widths, which the
 * caller picks through printNarrow, printMedium or printWide. The constructors fix mode, entity
 * and items once: modes 0 and 1 load an Inventory with its InventoryItem rows, mode 2 loads a
 * Table with its TableItem rows, and every print method branches on mode and casts entity and
 * items to match. Mode 1 gives a sheet with blank quantity fields and no confirmation time or
 * signatures, while mode 0 adds stock, quantity, surplus, deficit and signature lines. print
 * copies the builder's text into the shared static buffer through preparePreview, then hands the
 * builder to the printer driver.
 */
package report;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Inventory;
import eu.ralsaren.pantheonra.entity.InventoryItem;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.entity.TableItem;

import java.util.ArrayList;
import java.util.Date;

import si.a1.blagajna.R;

import app.fiscal2.MoneyAmount;
import app.print2.PdfException;
import app.util.FormatUtils;
import util.SoapPropertyHelper;
import app.text.StringUtils;

public final class InventoryReport extends BaseReportPrinter implements Printer2 {

    /**
     * 0 and 1 select the inventory layouts and any other value selects the table layout; only the
     * Long constructor sets 2.
     */
    public final int mode;

    public final Entity entity;
    /**
     * Raw list whose element type follows mode: InventoryItem for 0 and 1, TableItem otherwise,
     * and each print loop casts on that basis.
     */
    public final ArrayList items;

    /**
     * Both branches load the same inventory by id, and reportMode is stored unchanged. The print
     * methods send any mode other than 0 or 1 to the table layout, which casts entity to Table, so
     * only 0 or 1 suit this constructor.
     */
    public InventoryReport(int reportMode, long id) {
        mode = reportMode;

        switch (reportMode) {
            case 1:
                Inventory inventory = Inventory.get(id);
                entity = inventory;
                items = inventory.getItems();
                break;
            default:
                Inventory fullInventory = Inventory.get(id);
                entity = fullInventory;
                items = fullInventory.getItems();
                break;
        }
    }

    /**
     * The boxed Long parameter separates this overload from the (int, long) one, so a call with a
     * single Long argument builds a table report. Its rows come from
     * TableItem.queryByTableForReport rather than from the Table object.
     */
    public InventoryReport(Long id) {
        mode = 2;
        entity = Table.get(id);
        items = TableItem.queryByTableForReport(id);
    }


    @Override
    public final void preparePreview(ReportBuilder rb) {
        switch (mode) {
            case 1:
                rb.logBuffer();

                // The static buffer is shared by every report printer, so it is emptied first to
                // keep an earlier report's text from being left in front; the next report
                // overwrites it in turn.
                BaseReportPrinter.buffer.setLength(0);
                BaseReportPrinter.buffer.append(rb.buffer.toString());
                break;
            default:
                rb.logBuffer();

                BaseReportPrinter.buffer.setLength(0);
                BaseReportPrinter.buffer.append(rb.buffer.toString());
                break;
        }
    }

    @Override
    public final void print(ReportBuilder rb) throws PdfException {
        switch (mode) {
            case 1:
                // preparePreview runs first so the shared buffer holds this builder's text before the
                // pages are rendered.
                preparePreview(rb);
                // Rendering works from the builder itself, so the copy into the shared buffer
                // above has to be made before this call.
                new androidx.emoji2.text.PrinterDriver(12).print(rb, 2);
                break;
            default:
                preparePreview(rb);
                new androidx.emoji2.text.PrinterDriver(12).print(rb, 2);
                break;
        }
    }


    /**
     * Narrow layout: header block, column headings, one or two rows per item, blank spacing, then
     * signatures in mode 0 only; table mode goes to writeTable.
     */
    @Override
    public final void printNarrow(ReportBuilder rb) {
        switch (mode) {
            case 1:
            case 0:
                rb.addSingleLine();
                rb.printWrapped(PantheonRAApplication.context.getString(R.string.report_inventory_title), ' ');
                // The cast to Inventory holds only because modes 0 and 1 come from the inventory
                // constructor.
                rb.printWrapped(((Inventory)entity).inventory_ref, ' ');
                rb.addSingleLine();

                LineFormatter lfTop = new LineFormatter(rb, new Integer[] {0, 10});
                lfTop.setAlignments(new Integer[] {0, 1});
                lfTop.printRow(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_user, new StringBuilder(), ":"), ((Inventory)entity).user_name);
                lfTop.printRow(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_started, new StringBuilder(), ":"), FormatUtils.formatDisplayDateTime(((Inventory)entity).inventory_date_start));
                // Mode 1 leaves out the confirmation time, so its header has two rows against
                // three in mode 0.
                switch (mode) {
                    case 1:
                        break;
                    default:
                        lfTop.printRow(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_confirmed, new StringBuilder(), ":"), FormatUtils.formatDisplayDateTime(((Inventory)entity).inventory_date_confirm));
                        break;
                }
                rb.printLine("");

                LineFormatter lf = null;
                LineFormatter lf2 = null;

                // Each item takes two rows in mode 0: lf carries name, measure and stock, and lf2
                // carries quantity, surplus and deficit. lf2 stays null in mode 1 and is used only
                // in default branches.
                switch (mode) {
                    case 1:
                        lf = new LineFormatter(rb, new Integer[]{0, 15, 20});
                        lf.setAlignments(new Integer[]{0, 0, 1});
                        break;
                    default:
                        lf = new LineFormatter(rb, new Integer[]{0, 15, 20});
                        lf2 = new LineFormatter(rb, new Integer[]{0, 12, 22});
                        lf.setAlignments(new Integer[]{0, 0, 1});
                        lf2.setAlignments(new Integer[]{1, 1, 1});
                        break;
                }

                // The switch expression picks the third heading, quantity in mode 1 and stock
                // otherwise, so the heading matches what the item rows put in that column.
                lf.printRow(PantheonRAApplication.context.getString(R.string.report_inventory_product), "",
                        switch (mode) {
                            case 1 ->
                                    PantheonRAApplication.context.getString(R.string.report_inventory_quantity);
                            default ->
                                    PantheonRAApplication.context.getString(R.string.report_inventory_stock);
                        });

                // The second heading row lines up with the lf2 row that follows each item in mode
                // 0.
                switch (mode) {
                    case 1:
                        break;
                    default:
                        lf2.printRow(PantheonRAApplication.context.getString(R.string.report_inventory_quantity),
                                PantheonRAApplication.context.getString(R.string.report_inventory_surplus),
                                PantheonRAApplication.context.getString(R.string.report_inventory_deficit));
                        break;
                }

                rb.addSingleLine();
                for (Object o : items) {
                    InventoryItem item = (InventoryItem) o;
                    switch (mode) {
                        case 1:
                            // Mode 1 prints five underscores where a number would go, leaving an
                            // empty field on the sheet.
                            lf.printRow(item.product_name, item.measure_name,
                                    ReportBuilder.repeat(5, "_"));
                            break;
                        default:
                            lf.printRow(item.product_name, item.measure_name,
                                    formatDecimal(item.quantity_stock));
                            // Every amount goes through formatDecimal, so quantity, surplus and
                            // deficit must be non-null on each item or printing throws.
                            lf2.printRow(formatDecimal(item.quantity),
                                    formatDecimal(item.surplus),
                                    formatDecimal(item.deficit));
                            break;
                    }
                }

                // Four empty lines separate the item list from the signature block, or end the
                // report in mode 1.
                rb.printLine("");
                rb.printLine("");
                rb.printLine("");
                rb.printLine("");

                switch (mode) {
                    case 1:
                        break;
                    default:
                        writeSignatures(rb);
                        break;
                }
                break;
            default:
                // Table mode uses the compact writeTable layout with 17 and 11 character columns.
                writeTable(rb);
                break;
        }
    }

    /**
     * Follows printNarrow step for step; only the column arrays are wider, 20 and 25 for the first
     * row and 6, 20 and 34 for the second item row.
     */
    @Override
    public final void printMedium(ReportBuilder rb) {
        switch (mode) {
            case 1:
            case 0:
                rb.addSingleLine();
                rb.printWrapped(PantheonRAApplication.context.getString(R.string.report_inventory_title), ' ');
                rb.printWrapped(((Inventory)entity).inventory_ref, ' ');
                rb.addSingleLine();

                // Same two-column label and value header as the narrow layout; the confirmation
                // row is again skipped in mode 1.
                LineFormatter lfTop = new LineFormatter(rb, new Integer[] {0, 10});
                lfTop.setAlignments(new Integer[] {0, 1});
                lfTop.printRow(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_user, new StringBuilder(), ":"), ((Inventory)entity).user_name);
                lfTop.printRow(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_started, new StringBuilder(), ":"), FormatUtils.formatDisplayDateTime(((Inventory)entity).inventory_date_start));
                switch (mode) {
                    case 1:
                        break;
                    default:
                        lfTop.printRow(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_confirmed, new StringBuilder(), ":"), FormatUtils.formatDisplayDateTime(((Inventory)entity).inventory_date_confirm));
                        break;
                }
                rb.printLine("");

                LineFormatter lf = null;
                LineFormatter lf2 = null;

                // lf2 is created only in mode 0 and stays null otherwise, so it must never be
                // reached from the mode 1 path.
                switch (mode) {
                    case 1:
                        lf = new LineFormatter(rb, new Integer[]{0, 20, 25});
                        lf.setAlignments(new Integer[]{0, 0, 1});
                        break;
                    default:
                        lf = new LineFormatter(rb, new Integer[]{0, 20, 25});
                        lf2 = new LineFormatter(rb, new Integer[]{6, 20, 34});
                        lf.setAlignments(new Integer[]{0, 0, 1});
                        lf2.setAlignments(new Integer[]{1, 1, 1});
                        break;
                }

                lf.printRow(PantheonRAApplication.context.getString(R.string.report_inventory_product), "",
                        switch (mode) {
                            case 1 ->
                                    PantheonRAApplication.context.getString(R.string.report_inventory_quantity);
                            default ->
                                    PantheonRAApplication.context.getString(R.string.report_inventory_stock);
                        });
                switch (mode) {
                    case 1:
                        break;
                    default:
                        lf2.printRow(PantheonRAApplication.context.getString(R.string.report_inventory_quantity),
                                PantheonRAApplication.context.getString(R.string.report_inventory_surplus),
                                PantheonRAApplication.context.getString(R.string.report_inventory_deficit));
                        break;
                }

                rb.addSingleLine();
                // Items print in list order, with the same two-row split per item as the narrow
                // layout.
                for (Object o : items) {
                    InventoryItem item = (InventoryItem) o;
                    switch (mode) {
                        case 1:
                            lf.printRow(item.product_name, item.measure_name,
                                    ReportBuilder.repeat(5, "_"));
                            break;
                        default:
                            lf.printRow(item.product_name, item.measure_name,
                                    formatDecimal(item.quantity_stock));
                            lf2.printRow(formatDecimal(item.quantity),
                                    formatDecimal(item.surplus),
                                    formatDecimal(item.deficit));
                            break;
                    }
                }

                rb.printLine("");
                rb.printLine("");
                rb.printLine("");
                rb.printLine("");

                switch (mode) {
                    case 1:
                        break;
                    default:
                        writeSignatures(rb);
                        break;
                }
                break;
            default:
                // Table mode shares writeTable with the narrow layout; only printWide writes its
                // own wider table.
                writeTable(rb);
                break;
        }
    }

    /**
     * Wide layout fits the header values and all item values onto single rows instead of splitting
     * them.
     */
    @Override
    public final void printWide(ReportBuilder rb) {
        switch (mode) {
            case 1:
            case 0:
                rb.addSingleLine();
                rb.printWrapped(PantheonRAApplication.context.getString(R.string.report_inventory_title), ' ');
                rb.printWrapped(((Inventory)entity).inventory_ref, ' ');
                rb.addSingleLine();

                // One five-column formatter serves the whole header; mode 1 fills only the first
                // two columns of each row.
                LineFormatter lf = new LineFormatter(rb, new Integer[]{0, 10, 38, 40, 50});
                lf.setAlignments(new Integer[]{0, 1, 1, 0, 1});
                switch (mode) {
                    case 1:
                        lf.printRow(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_user, new StringBuilder(), ":"),
                                ((Inventory)entity).user_name);
                        lf.printRow(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_started, new StringBuilder(), ":"),
                                FormatUtils.formatDisplayDateTime(((Inventory)entity).inventory_date_start));
                        break;
                    default:
                        // In mode 0 the user row pads the three right columns with empty strings,
                        // and the started row puts the confirmation label and time in columns four
                        // and five, so both timestamps share one line.
                        lf.printRow(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_user, new StringBuilder(), ":"),
                                ((Inventory)entity).user_name,
                                "", "",
                                "");
                        lf.printRow(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_started, new StringBuilder(), ":"),
                                FormatUtils.formatDisplayDateTime(((Inventory)entity).inventory_date_start),
                                "",
                                SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_confirmed, new StringBuilder(), ":"),
                                FormatUtils.formatDisplayDateTime(((Inventory)entity).inventory_date_confirm));
                        break;
                }

                rb.printLine("");

                // Six columns hold product, measure, stock, quantity, surplus and deficit on one
                // row; mode 1 sets alignments for only three because it prints only three values.
                LineFormatter lf2 = new LineFormatter(rb, new Integer[]{0, 19, 24, 38, 52, 66});
                switch (mode) {
                    case 1:
                        lf2.setAlignments(new Integer[]{0, 0, 1});
                        lf2.printRow(PantheonRAApplication.context.getString(R.string.report_inventory_product), "",
                                PantheonRAApplication.context.getString(R.string.report_inventory_quantity));
                        break;
                    default:
                        lf2.setAlignments(new Integer[]{0, 0, 1, 1, 1, 1});
                        lf2.printRow(PantheonRAApplication.context.getString(R.string.report_inventory_product), "",
                                PantheonRAApplication.context.getString(R.string.report_inventory_stock),
                                PantheonRAApplication.context.getString(R.string.report_inventory_quantity),
                                PantheonRAApplication.context.getString(R.string.report_inventory_surplus),
                                PantheonRAApplication.context.getString(R.string.report_inventory_deficit));
                        break;
                }

                rb.addSingleLine();
                for (Object o : items) {
                    InventoryItem item = (InventoryItem) o;
                    switch (mode) {
                        case 1:
                            // Mode 1 rows end in the five-underscore blank in place of a quantity.
                            lf2.printRow(item.product_name, item.measure_name,
                                    ReportBuilder.repeat(5, "_"));
                            break;
                        default:
                            lf2.printRow(item.product_name, item.measure_name,
                                    formatDecimal(item.quantity_stock),
                                    formatDecimal(item.quantity),
                                    formatDecimal(item.surplus),
                                    formatDecimal(item.deficit));
                            break;
                    }
                }

                rb.printLine("");
                rb.printLine("");
                rb.printLine("");
                rb.printLine("");

                switch (mode) {
                    case 1:
                        break;
                    default:
                        writeSignatures(rb);
                        break;
                }
                break;
            default:
                // Table mode is written inline here with a 60-character item column and a
                // 20-character quantity column, rather than writeTable's 17 and 11.
                rb.printTrimmedWrapped(PantheonRAApplication.context.getString(R.string.report_table_header));
                rb.printLine("");
                rb.printLine(PantheonRAApplication.context.getString(R.string.report_table_name) + ((Table)entity).table_name);
                // The date printed is the current time when the report is built, not a timestamp
                // stored on the table.
                rb.printLine(PantheonRAApplication.context.getString(R.string.report_date) + FormatUtils.formatDisplayDateTime(new Date()));
                rb.printLine("");

                rb.addSingleLine();

                String header = ReportBuilder.padRight(60, PantheonRAApplication.context.getString(R.string.report_item));
                StringUtils.printWithColumn(PantheonRAApplication.context, R.string.report_quantity, 20, header, rb);

                for (Object o : items) {
                    TableItem entry = (TableItem) o;
                    // Each row does one Product lookup by id; a missing product makes the name
                    // access throw.
                    String prodName = Product.get(entry.product_id).name;
                    String entryWrapped = ReportBuilder.formatWrappedColumn("", 60, rb.width, prodName);
                    // The product name is wrapped into the item column first, and the signed total
                    // quantity is then placed in the 20-character column on that text.
                    String entryFinal = ReportBuilder.formatSignedAmount(entryWrapped, entry.total_quantity, 20);

                    rb.printTrimmed(entryFinal);
                }

                rb.addSingleLine();
                break;
        }
    }

    // Signature lines: one per row below 80 columns, otherwise three side by side
    public static void writeSignatures(ReportBuilder rb) {
        // Static and driven only by the builder's width, so it works for any report that has a
        // ReportBuilder.
        int width = rb.width;

        if (width < 80) {
            LineFormatter lf = new LineFormatter(rb, new Integer[] {0, 10});
            lf.setAlignments(new Integer[] {0, 1});
            // Each row pairs a label with width minus 10 underscores; at width 48 that gives 38
            // underscores per signature.
            lf.printRow(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_signature1, new StringBuilder(), ":"), ReportBuilder.repeat(width - 10, "_"));
            rb.printLine("");
            lf.printRow(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_signature2, new StringBuilder(), ":"), ReportBuilder.repeat(width - 10, "_"));
            rb.printLine("");
            lf.printRow(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_signature3, new StringBuilder(), ":"), ReportBuilder.repeat(width - 10, "_"));
            rb.printLine("");
        } else {
            // At 80 or more, three labels each padded with '_' to 26 characters share one row, 78
            // characters in total.
            LineFormatter lf = new LineFormatter(rb, new Integer[] {0, 26, 52});
            lf.setAlignments(new Integer[] {0, 0, 0});
            lf.printRow(ReportBuilder.pad(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_signature1, new StringBuilder(), ": "), 26, '_', false),
                    ReportBuilder.pad(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_signature2, new StringBuilder(), ":"), 26, '_', false),
                    ReportBuilder.pad(SoapPropertyHelper.appendLabel(PantheonRAApplication.context, R.string.report_inventory_signature3, new StringBuilder(), ":"), 26, '_', false));
            rb.printLine("");
        }
    }

    /**
     * Converts an amount to display text through stripTrailingZeros and toPlainString, so no fixed
     * scale or currency is applied; a null amount throws NullPointerException.
     */
    public static String formatDecimal(MoneyAmount amount) {
        return amount.stripTrailingZeros().toPlainString();
    }

    @Override
    public final String getFilename() {
        switch (mode) {
            case 0:
            case 1:
                String inventory_ref;
                try {
                    // Slashes and backslashes become underscores so the reference cannot add path
                    // separators, e.g. "A/B\C" gives "inventory_A_B_C"; a null reference throws
                    // and falls through to the plain name.
                    inventory_ref = ((Inventory)entity).inventory_ref.replace("/", "_").replace("\\", "_");
                    return "inventory_" + inventory_ref;
                } catch (Exception e) {
                    // avoid errors generating file name from unexpected/invalid input; return "inventory" below
                }
                return "inventory";
            default:
                String table_name;
                try {
                    // Same separator replacement for table names; a null name or an entity that is
                    // not a Table falls back to "tbl".
                    table_name = ((Table)entity).table_name.replace("/", "_").replace("\\", "_");
                    return "tbl_" + table_name;
                } catch (Exception e) {
                    // avoid errors generating file name from unexpected/invalid input; return "tbl" below
                }
                return "tbl";
        }
    }


    /**
     * Compact table layout for narrow and medium widths: header text, table name, current date and
     * time, then one row per TableItem with its product name and signed total quantity.
     */
    public void writeTable(ReportBuilder rb) {
        rb.printTrimmedWrapped(PantheonRAApplication.context.getString(R.string.report_table_header));
        rb.printLine("");
        rb.printLine(PantheonRAApplication.context.getString(R.string.report_table_name) + ((Table)entity).table_name);
        rb.printLine(PantheonRAApplication.context.getString(R.string.report_date) + FormatUtils.formatDisplayDateTime(new Date()));
        rb.printLine("");

        rb.addSingleLine();

        // The item heading is padded to 17 characters so the quantity heading lands in the
        // 11-character column that the rows also use.
        String header = ReportBuilder.padRight(17, PantheonRAApplication.context.getString(R.string.report_item));
        StringUtils.printWithColumn(PantheonRAApplication.context, R.string.report_quantity, 11, header, rb);

        for (Object o : items) {
            TableItem entry = (TableItem) o;
            // One Product lookup per row, as in the wide layout; a missing product throws here.
            String prodName = Product.get(entry.product_id).name;
            String entryWrapped = ReportBuilder.formatWrappedColumn("", 17, rb.width, prodName);
            String entryFinal = ReportBuilder.formatSignedAmount(entryWrapped, entry.total_quantity, 11);

            rb.printTrimmed(entryFinal);
        }

        rb.addSingleLine();
    }
}
