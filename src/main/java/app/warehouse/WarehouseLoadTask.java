/*
 * Loads main-warehouse items through InvoiceReport3 using the filter, then posts a
 * ResultDispatcher to the activity through executor.postToMain. Mode 0 turns the report into row
 * maps inside a PrinterSession. Any other mode prints the report by width into a ReportBuilder
 * titled from a string resource, and returns the text in a TypedHolder2. A blank name together
 * with a null category loads with no filter at all.
 */
package app.warehouse;

import app.fiscal2.CloudJsonException;
import app.holder.TypedHolder2;
import app.print.PrinterSession;
import report.InvoiceReport3;
import report.ReportBuilder;
import app.tasks.ResultDispatcher;

import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.view.warehouse.WarehouseActivity;

import si.a1.blagajna.R;

import java.util.ArrayList;

public final class WarehouseLoadTask implements Runnable {

    public final WarehouseActivity activity;
    public final WarehouseFilter   filter;
    public final int               position;
    public final int               mode;       // 0: load items    otherwise: print

    public WarehouseLoadTask (final WarehouseActivity activity, final WarehouseFilter filter, final int position, final int mode) {

        this.mode       = mode;
        this.activity   = activity;
        this.filter     = filter;
        this.position   = position;
    }

    @Override
    public void run () {

        switch (mode) {

            case 0 -> {

                final String            pattern = filter.nameFilter;
                final PrinterSession    result  = new PrinterSession(17, false);
                // Starts as an empty list, so a failed load still posts an empty row list next to
                // the exception in tertiary.
                result.primary = new ArrayList<>();
                try {
                    final InvoiceReport3 report    = new InvoiceReport3(2);
                    final Long          categoryId = filter.categoryId;
                    // no filter at all when the name is blank and no category is chosen
                    if ((pattern == null || pattern.trim().length() == 0) && categoryId == null) {
                        report.loadItems(Partner.getMainWarehouseId(), null, null);
                    } else {
                        report.loadItems(Partner.getMainWarehouseId(), pattern, categoryId);
                    }
                    result.secondary = report;
                    // secondary keeps the report itself, and primary its rows as maps.
                    result.primary = report.toRowMaps();
                } catch (Exception e) {
                    result.tertiary = e;
                }
                // Sits after the try/catch, so dispatcher code 3 is posted both on success and on
                // any caught Exception.
                activity.executor.postToMain(new ResultDispatcher(3, this, result));
            }
            default -> {

                final String            pattern     = filter.nameFilter;
                final TypedHolder2      result      = new TypedHolder2(25, false);
                try {
                    final InvoiceReport3 report    = new InvoiceReport3(2);
                    final Long          categoryId = filter.categoryId;
                    if ((pattern == null || pattern.trim().length() == 0) && categoryId == null) {
                        report.loadItems(Partner.getMainWarehouseId(), null, null);
                    } else {
                        report.loadItems(Partner.getMainWarehouseId(), pattern, categoryId);
                    }
                    // The title comes from the printer_print_skladiste string resource.
                    final ReportBuilder buffer = new ReportBuilder(activity.getString(R.string.printer_print_skladiste));
                    report.printByWidth(buffer);
                    result.primary = buffer.buffer.toString();
                } catch (CloudJsonException e) {
                    result.secondary = e;
                }
                // Dispatcher code 4 carries the printed text, or the CloudJsonException.
                activity.executor.postToMain(new ResultDispatcher(4, this, result));
            }
        }
    }
}
