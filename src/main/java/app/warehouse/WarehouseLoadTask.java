package app.warehouse;

import app.fiscal2.CloudJsonException;
import app.holder.TypedHolder2;
import app.report.PrintBuffer;
import report.ReportBuilder;
import app.results.LoadResult;
import app.tasks.ResultDispatcher;

import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.view.warehouse.WarehouseActivity;

import si.a1.blagajna.R;

import java.util.ArrayList;

/**
 * Builds the main-warehouse report for the filter and hands the outcome to the activity's
 * executor. Mode 0 loads list items, and any other mode renders print text.
 */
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
                final LoadResult        result  = new LoadResult(17, false);
                // Starts as an empty list, so a failed load still delivers a non-null list.
                result.items = new ArrayList<>();
                try {
                    final ReportBuilder report     = new ReportBuilder(2);
                    final Long          categoryId = filter.categoryId;
                    // no filter at all when the name is blank and no category is chosen
                    if ((pattern == null || pattern.trim().length() == 0) && categoryId == null) {
                        report.load(Partner.getMainWarehouseId(), null, null);
                    } else {
                        report.load(Partner.getMainWarehouseId(), pattern, categoryId);
                    }
                    result.source = report;
                    result.items  = report.getItems();
                } catch (Exception e) {
                    // Any exception is carried in the result instead of thrown, so the dispatch
                    // below still runs.
                    result.error = e;
                }
                // Dispatched on success and on failure alike.
                activity.executor.execute(new ResultDispatcher(3, this, result));
            }
            default -> {

                final String            pattern     = filter.nameFilter;
                final TypedHolder2      result      = new TypedHolder2(25, false);
                try {
                    final ReportBuilder report     = new ReportBuilder(2);
                    final Long          categoryId = filter.categoryId;
                    // Same rule as the load branch: a null or whitespace-only name with no
                    // category loads everything.
                    if ((pattern == null || pattern.trim().length() == 0) && categoryId == null) {
                        report.load(Partner.getMainWarehouseId(), null, null);
                    } else {
                        report.load(Partner.getMainWarehouseId(), pattern, categoryId);
                    }
                    // The print buffer is titled with the warehouse print string.
                    final PrintBuffer buffer = new PrintBuffer(activity.getString(R.string.printer_print_skladiste));
                    report.writeTo(buffer);
                    result.value = buffer.text.toString();
                } catch (CloudJsonException e) {
                    result.error = e;
                }
                activity.executor.execute(new ResultDispatcher(4, this, result));
            }
        }
    }
}
