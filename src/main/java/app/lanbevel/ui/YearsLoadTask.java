/*
 * Loads the list of fiscal counter years and hands it to the binder's handler; mode 0 only shows a
 * toast. The loading branch scans configuration names for the two counter key prefixes, turns each
 * suffix into a year and keeps those from 2026 to 2100. It adds them to a list that always
 * contains 2026, sorts it, and builds one row per year with its saved type and start. It must run
 * on a background thread; on the main thread it only reports an error.
 */
package app.lanbevel.ui;

import app.holder.ErrorReporter;

import android.database.Cursor;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;

import app.database.DbSession;
import app.config.FiscalConfig;
import app.enums.LanbeVelType;
import app.task.TaskRunnable;
import app.util.ViewUtil;

import si.a1.blagajna.R;

/**
 * Mode 0 shows the locked counter error; any other mode loads the fiscal counter years from the
 * configuration table off the main thread and posts the rows to the holder.
 */
public final class YearsLoadTask implements Runnable {
    public final LanbeVelRowBinder presenter;
    public final int mode;

    public YearsLoadTask(final LanbeVelRowBinder presenter, final int mode) {
        this.mode = mode;
        this.presenter = presenter;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                // FiscalYearTask posts mode 0 when a year still has data and so cannot be deleted.
                ViewUtil.showShortToastMessage(this.presenter.activity.getString(R.string.error_fiscal_counter_cannot_delete_locked));
                return;
            default:
                LanbeVelRowBinder p = this.presenter;
                // The query reads the database, so it is refused on the main thread.
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    ArrayList<Integer> years = new ArrayList<>();
                    // 2026 is listed even when no keys are stored.
                    years.add(Integer.valueOf(2026));
                    // In LIKE an underscore matches any single character, so the prefixes are
                    // checked again with startsWith below.
                    Cursor c =
                            DbSession.getDatabase()
                                    .rawQuery(
                                            "SELECT name FROM tRA_ComConfiguration"
                                                    + " WHERE (name LIKE '"
                                                    + "fiscal_counter_type_"
                                                    + "%'"
                                                    + " OR name LIKE '"
                                                    + "fiscal_counter_start_"
                                                    + "%')",
                                            null);

                    try {
                        HashSet<Integer> fromDb = new HashSet<>();
                        for (boolean ok = c.moveToFirst(); ok; ok = c.moveToNext()) {
                            String name = c.getString(0);
                            if (name != null) {
                                try {
                                    String yearString;
                                    // The suffix starts right after the prefix:
                                    // "fiscal_counter_type_2027" is cut at 20 to give "2027", and
                                    // "fiscal_counter_start_2027" is cut at 21.
                                    if (name.startsWith("fiscal_counter_type_")) {
                                        yearString = name.substring(20);
                                    } else if (name.startsWith("fiscal_counter_start_")) {
                                        yearString = name.substring(21);
                                    } else {
                                        // A name that matched LIKE only through the underscore
                                        // wildcard, such as "fiscalXcounter_type_2027", is
                                        // skipped.
                                        continue;
                                    }
                                    // A non-numeric suffix is logged and skipped; years outside
                                    // 2026 to 2100, such as 2101, are dropped.
                                    int yy = Integer.parseInt(yearString);
                                    if (yy >= 2026 && yy <= 2100) {
                                        fromDb.add(Integer.valueOf(yy));
                                    }
                                } catch (NumberFormatException ex) {
                                    Log.w("LanbeVelYears", "parse year from config name", ex);
                                }
                            }
                        }
                        // The set merges the type and start keys of the same year, and the
                        // contains check keeps 2026 from appearing twice.
                        for (Integer yy2 : fromDb) {
                            if (!years.contains(yy2)) {
                                years.add(yy2);
                            }
                        }
                        Collections.sort(years);
                    } finally {
                        // The cursor is closed even if reading it throws.
                        c.close();
                    }
                    ArrayList<LanbeVelYearRow> rows = new ArrayList<>();
                    for (Integer yearInteger : years) {
                        int year = yearInteger.intValue();
                        LanbeVelType savedType = FiscalConfig.getLanbeVelType(year);
                        Long savedStart = FiscalConfig.getLanbeVelStart(year);
                        rows.add(new LanbeVelYearRow(year, savedType, savedStart));
                    }
                    // The rows are built here, off the main thread, and passed in ascending year
                    // order to the handler as a TaskRunnable in mode 15.
                    p.handler.post(new TaskRunnable(15, p, rows));
                    return;
                } else {
                    ErrorReporter.report("loadYearsFromDb must not run on main thread");
                    return;
                }
        }
    }
}
