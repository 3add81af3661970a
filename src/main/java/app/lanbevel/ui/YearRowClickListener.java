/*
 * Click handler for a year row: it runs a FiscalYearTask for that year, container and section on
 * the binder's executor and adds the task's Future to the binder's items, so the click itself does
 * no work beyond submitting the task.
 */
package app.lanbevel.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.concurrent.Future;

public final class YearRowClickListener implements View.OnClickListener {
    public final LanbeVelRowBinder holder;
    public final int year;
    public final ViewGroup container;
    public final LinearLayout section;

    public YearRowClickListener(LanbeVelRowBinder holder, int year, ViewGroup container, LinearLayout section) {
        this.holder = holder;
        this.year = year;
        this.container = container;
        this.section = section;

    }

    @Override
    public final void onClick(View view) {
        LanbeVelRowBinder lanbeVelRowBinder = holder;
        FiscalYearTask yearRowTask = new FiscalYearTask(holder, year, container, section);
        Future submit = lanbeVelRowBinder.executor.submit(yearRowTask);
        lanbeVelRowBinder.items.add(submit);

    }
}
