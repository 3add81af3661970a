package androidx.work.impl;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import app.config.FiscalConfig;
import app.lanbevel.ui.ControlsEnabler;
import app.receiver.FinishInvoiceViewModel;

import si.a1.blagajna.R;

/**
 * The program's own helper under this short name (no class of WorkManager): kind 3 reads on the
 * presenter's worker which year rows of the fiscal counter screen already hold fiscal data (rows:
 * their counter ids, in the order of the row views), then locks those rows' controls on the UI
 * thread and unlocks the others.
 */
public final class d_2 implements Runnable {
    public final FinishInvoiceViewModel presenter;
    public final ArrayList rows;
    public final View root;
    public final Activity activity;
    public final int kind;

    public d_2(FinishInvoiceViewModel presenter, ArrayList rows, View root, Activity activity, int kind) {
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
            boolean hasData = FiscalConfig.hasFiscalYearData((Integer) rows.get(i));
            ((Handler) presenter.helper).post(new ControlsEnabler(row.findViewById(R.id.fiscal_counter_year_type_spinner), hasData,
                    row.findViewById(R.id.fiscal_counter_year_start_number), row.findViewById(R.id.fiscal_counter_year_delete_btn)));
        }
    }
}
