package androidx.work.impl;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Spinner;

import java.util.ArrayList;

import app.config.FiscalConfig;
import app.enums.LanbeVelType;
import app.lanbevel.ui.ControlsEnabler;
import app.lanbevel.ui.CounterTypeSelectedListener;
import app.lanbevel.ui.CounterTypeSelector;
import app.receiver.FinishInvoiceViewModel;

import si.a1.blagajna.R;

/**
 * The program's own helper (no class of WorkManager): kind 3 reads on the
 * presenter's worker the stored counter type of each year row of the fiscal counter screen (rows:
 * their counter ids, in the order of the row views), then on the UI thread sets a row's spinner to
 * it where it shows another, and locks the controls of the rows whose year already holds fiscal
 * data.
 */
public final class CounterTypeRefreshTask implements Runnable {
    public final FinishInvoiceViewModel presenter;
    public final ArrayList rows;
    public final View root;
    public final Activity activity;
    public final int kind;

    public CounterTypeRefreshTask(FinishInvoiceViewModel presenter, ArrayList rows, View root, Activity activity, int kind) {
        this.presenter = presenter;
        this.rows = rows;
        this.root = root;
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public final void run() {
        ViewGroup parent = root == null ? null : (ViewGroup) root.findViewById(R.id.fiscal_counter_years_container);
        if (parent == null || activity == null || activity.isFinishing()) {
            return;
        }
        for (int i = 0; i < rows.size() && i < parent.getChildCount(); i++) {
            View row = parent.getChildAt(i);
            int year = (Integer) rows.get(i);
            Spinner spinner = row.findViewById(R.id.fiscal_counter_year_type_spinner);
            LanbeVelType stored = FiscalConfig.getLanbeVelType(year);
            if (spinner.getSelectedItem() != stored) {
                // The screen-wide choice stored another type for this row's year: the row shows it
                // (and so saves it), and its controls follow the year's data.
                ((Handler) presenter.helper).post(new CounterTypeSelector(year, row.findViewById(R.id.fiscal_counter_year_delete_btn),
                        row.findViewById(R.id.fiscal_counter_year_start_number), (LinearLayout) row, spinner, stored,
                        (CounterTypeSelectedListener) spinner.getOnItemSelectedListener()));
                continue;
            }
            boolean hasData = FiscalConfig.hasFiscalYearData(year);
            ((Handler) presenter.helper).post(new ControlsEnabler(spinner, hasData,
                    row.findViewById(R.id.fiscal_counter_year_start_number), row.findViewById(R.id.fiscal_counter_year_delete_btn)));
        }
    }
}
