/*
 * Builds the processes and reports menu as a two-pane list of ProcessSection entries, filtered by
 * country, fiscal printer model and configuration, and handles the dialogs and date pickers that
 * start reports. A confirmed date range opens ReportsPXZActivity for Montenegro, and elsewhere
 * runs a PeriodicalReportTask on the shared executor. A single picked date opens the daily report
 * through the same startReport path, which also checks the JOURNAL_CLOSE permission. The activity
 * is registered with EventBus between onStart and onStop, and turns failed periodical and
 * current-state print events into toasts.
 */
package eu.ralsaren.pantheonra.view;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.bluetooth.PrinterCommands;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.fiscal2.TodaysDepositAutoFiscalizer;
import fiscal.rs.RsPrinterAdapter;
import app.dialog.DateRangeListener;
import app.dialog.DateRangePickerDialog;
import app.dialog.YesNoDialogListener;
import app.divider.ListDividerDecoration;
import app.enums.Country2;
import app.enums.ReportType;
import app.fiscal4.CashRegisterContract;
import app.fiscal4.PrinterModel;
import app.inventory.ui.InventoryAdapter;
import app.document.scan.DispatchingListener;
import app.navigation.BaseHelpActivity;
import navigation.ProcessSection;
import licensing.SecurityArea;
import app.printer.CommandBuilder;
import app.text.StringUtils;
import app.util.AppUtils;
import app.util.ViewUtil;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.ScaleService;
import eu.ralsaren.pantheonra.print.ObvimexPrinterContainerService;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;
import eu.ralsaren.pantheonra.view.journal.ReportsPXZActivity;

import app.asynctask.UiTaskRunner;
import app.graphics.ColorUtils;

import journal.FiscalSessionOpenTask;
import journal.PeriodicalReportTask;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.ThreadPoolExecutor;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

/**
 * Activity listing the available processes and reports
 */
public class ProcessesActivity extends
        BaseHelpActivity implements YesNoDialogListener, DateRangeListener, DatePickerDialog.OnDateSetListener {

    /**
     * The activated item position, saved with the instance state.
     */
    public final int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * Read by startReport and sent as the "recalculateReport" extra.
     */
    public boolean recalculate = false;

    public final CommandBuilder appSettings = FiscalConfig.createFiscalConnection();
    public RecyclerView sectionList;
    public InventoryAdapter adapter;
    public View detailContainer;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_config_twopane);

        sectionList = (RecyclerView) findViewById(R.id.section_list);
        detailContainer = findViewById(R.id.section_detail_container);

        final ArrayList entries = new ArrayList<>();
        ProcessSection[] sections = ProcessSection.values();
        for (ProcessSection section: sections) {

            // Read from ConfigStore with 0 as the default; only the Kosovo/Montenegro branch uses
            // it, where the HCP model lets the two Kosovo reports through.
            final PrinterModel printerModel = PrinterModel.fromId(ConfigStore.getIntOrDefault(0, "printer_fiscal_printer_model_id"));
            // Each section starts from its own enabled flag; the else-if chain below is exclusive,
            // so at most one branch adjusts it.
            boolean addSection = section.enabled;

            // Filter out disabled documents for improved readability
            if (section.equals(ProcessSection.INTERNAL) && addSection) {
                // INTERNAL is tested here only while still enabled, and it then also needs
                // FiscalConfig.isFenraTorEnabled; a disabled INTERNAL section skips this branch
                // and falls through to the next tests.
                addSection = FiscalConfig.isFenraTorEnabled();
            }

            // For Kosovo show Current state and Periodical report only with the HCP printer.
            // For Montenegro show every remaining section.
            else if (section.equals(ProcessSection.CURRENT_STATE_REPORT) && FiscalConfig.isKosovo()
                    || (section.equals(ProcessSection.PERIODICAL_REPORT) && FiscalConfig.isKosovo())
                    || FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                // Because && binds tighter than ||, the test reads as (current state on Kosovo) or
                // (periodical on Kosovo) or Montenegro. Under Montenegro it catches every section
                // not taken by the first test, so addSection becomes true whatever the section's
                // enabled flag, and the next branch is never reached.
                addSection = FiscalConfig.getCountry() == Country2.MONTENEGRO
                        || PrinterModel.HCP.equals(printerModel);
            }

            // Daily report, IKOF check, Deposit and Daily report with Payments recalculation are Montenegro only.
            // VKR invoices are Slovenia only. Incoming invoices and returns are hidden.
            else if ((section.equals(ProcessSection.DAILY_REPORT) && FiscalConfig.getCountry() != Country2.MONTENEGRO)
                    || section.equals(ProcessSection.NEW_INCOMING_INVOICE)
                    || section.equals(ProcessSection.NEW_INCOMING_RETURN)
                    || (section.equals(ProcessSection.IKOF_CHECK) && FiscalConfig.getCountry() != Country2.MONTENEGRO)
                    || (section.equals(ProcessSection.CASH_DEPOSIT) && FiscalConfig.getCountry() != Country2.MONTENEGRO)
                    || (section.equals(ProcessSection.DAILY_REPORT_RECALC) && FiscalConfig.getCountry() != Country2.MONTENEGRO)
                    || (section.equals(ProcessSection.VKR_INVOICES) && FiscalConfig.getCountry() != Country2.SLOVENIA)) {
                // Reached only outside Montenegro, so the Montenegro-only exclusions apply
                // whenever the country differs, and incoming invoices and returns are dropped for
                // every country that gets here.
                addSection = false;
            }

            // Kept sections are added in ProcessSection declaration order.
            if (addSection) {
                entries.add(section);
            }
        }

        StringUtils.setupRecyclerView(1, sectionList);
        sectionList.addItemDecoration(new ListDividerDecoration(this, R.drawable.section_menu_list_divider));
        PrinterCommands stringPrinter = new PrinterCommands(18);
        adapter = new InventoryAdapter(getLayoutInflater(), entries, stringPrinter);
        adapter.listener = new DispatchingListener(this, 15);
        sectionList.setAdapter(adapter);

        // As on the master-data screen, only the detail pane's visibility depends on isPhone.
        if (isPhone()) {
            sectionList.setVisibility(View.VISIBLE);
            detailContainer.setVisibility(View.GONE);
        } else {
            sectionList.setVisibility(View.VISIBLE);
            detailContainer.setVisibility(View.VISIBLE);
        }

        // Start the scale service
        AppUtils.startServiceSafely(this, new Intent(this, ScaleService.class), "ProcessesActivity");
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void periodicalReportPrinted(final PeriodicalReportTask event) {
        // Events are delivered on the main thread, so the toast can be shown directly; a
        // successful print produces no message.
        if (!event.succeeded) {
            ViewUtil.showShortToastMessage(getString(R.string.label_periodical_report_print_failed));
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void currentStateReportPrinted(final FiscalSessionOpenTask event) {
        if (!event.succeeded) {
            ViewUtil.showShortToastMessage(getString(R.string.label_current_state_report_print_failed));
        }
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt("activated_position", mActivatedPosition);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registering in onStart and unregistering in onStop limits both subscriber methods to the
        // time the screen is visible; events posted while it is stopped do not reach it.
        EventBus.getDefault().register(this);
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            // Only Montenegro refreshes the deposit auto-fiscalizer's network watcher, on each
            // return to the visible state.
            TodaysDepositAutoFiscalizer.updateNetworkWatcher();
        }
    }

    @Override
    public final void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public final void onNegative(final DialogFragment dialog) {
        // Only the obvimex dialog is handled here; other tags are ignored.
        if ("tag_dialog_obvimex".equals(dialog.getTag())) {
            // Declining the obvimex dialog still opens journal closing, through
            // JournalCloseActivity with an empty string and false.
            JournalCloseActivity.openCloseActivity(this, "", false);
        }
    }

    @Override
    public final void onCancelled(final DialogFragment dialog) { }

    /**
     * Positive handler for the obvimex dialog and the date range picker
     */
    @Override
    public final void onPositive(final DialogFragment dialog) {
        if ("tag_dialog_obvimex".equals(dialog.getTag())) {
            // Confirming the obvimex dialog starts it through ColorUtils with the shared
            // UiTaskRunner; the date-picker tag is checked only when this tag does not match.
            ColorUtils.startObvimex(this, UiTaskRunner.INSTANCE);
        } else {
            if ("tag_date_picker".equals(dialog.getTag())) {
                // The cast relies on "tag_date_picker" being used for a DateRangePickerDialog;
                // both dates are then read as text from its rootView.
                final DateRangePickerDialog d = (DateRangePickerDialog) dialog;

                Date dFrom = null;
                Date dTo = null;
                // Text is parsed with the device's date format from DateFormat.getDateFormat;
                // missing or unparseable text leaves the date null instead of failing.
                final String sDFrom = ViewUtil.getViewText(d.rootView, R.id.from_date);
                if (sDFrom != null) {
                    try {
                        dFrom = DateFormat.getDateFormat(this).parse(sDFrom);
                    } catch (final ParseException ex) {
                        dFrom = null;
                    }
                }

                final String sDTo = ViewUtil.getViewText(d.rootView, R.id.to_date);
                if (sDTo != null) {
                    try {
                        dTo = DateFormat.getDateFormat(this).parse(sDTo);
                    } catch (final ParseException ex) {
                        dTo = null;
                    }
                }

                // For Montenegro an empty to-date becomes today and the end is pushed to 23:59:59
                // so the whole last day counts; a null dFrom is left to startReport, which then
                // shows the date error.
                if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                    if (dTo == null) {
                        dTo = new Date();
                    }

                    dTo.setHours(23);
                    dTo.setMinutes(59);
                    dTo.setSeconds(59);
                    startReport(dFrom, dTo, ReportType.PERIODICAL_REPORT);
                } else {
                    final Country2 country = FiscalConfig.getCountry();
                    final ThreadPoolExecutor executor = PantheonRAApplication.executor;
                    final CashRegisterContract current = ObvimexPrinterContainerService.printer;
                    // Reuse the shared printer, or create one for the country's model
                    CashRegisterContract printer = null;
                    // Switches on the enum ordinal, not the constant, so reordering Country2
                    // changes the choice: ordinal 2 builds a GALEB printer and 3 a DATECS one,
                    // each only when no shared printer exists yet.
                    switch (country.ordinal()) {
                        case 2:
                            printer = current == null ? RsPrinterAdapter.createPrinter(PrinterModel.GALEB) : current;
                            break;
                        case 3:
                            printer = current == null ? RsPrinterAdapter.createPrinter(PrinterModel.DATECS) : current;
                            break;
                        default:
                            break;
                    }
                    // The chosen printer is written back to the shared static field so later calls
                    // reuse it; for any other ordinal printer stays null, and that null is stored
                    // and passed to the task.
                    ObvimexPrinterContainerService.printer = printer;
                    PeriodicalReportTask pr = new PeriodicalReportTask();
                    pr.printer = printer;
                    pr.fromDate = dFrom;
                    pr.toDate = dTo;
                    // Here the dates go to the task exactly as parsed, possibly null and without
                    // the end-of-day adjustment.
                    executor.execute(pr);
                }
            }
        }
    }

    /**
     * Shared by the range and single-day paths: a null start only shows error_report_date.
     * Otherwise, if the JOURNAL_CLOSE permission check passes, ReportsPXZActivity opens with both
     * dates as Serializable extras, the type's code and the recalculate flag; "to" is not checked,
     * and a failed permission check opens nothing here.
     */
    public final void startReport(final Date from, final Date to, final ReportType type) {
        if (from == null) {
            ViewUtil.showShortToastMessage(getString(R.string.error_report_date));
        } else {
            final boolean r = recalculate;
            if (ViewUtil.checkPermission(SecurityArea.JOURNAL_CLOSE)) {
                Intent intent = new Intent(getApplicationContext(), ReportsPXZActivity.class);
                intent.putExtra("helpURL", "");
                intent.putExtra("dateFrom", from);
                intent.putExtra("dateTo", to);
                intent.putExtra("reportType", type.code);
                intent.putExtra("recalculateReport", r);
                startActivity(intent);
            }
        }
    }

    @Override
    public final void onDateSet(final DatePicker view, final int year, final int month, final int dayOfMonth) {
        // Calendar.set leaves the current time of day in place, so hour, minute and second are
        // overwritten below; DatePicker and Calendar both count months from zero, so month passes
        // straight through.
        final Calendar cFrom = Calendar.getInstance();
        cFrom.set(year, month, dayOfMonth);
        final Date dFrom = cFrom.getTime();
        dFrom.setHours(0);
        dFrom.setMinutes(0);
        dFrom.setSeconds(0);

        // getTime returns a new Date on each call, so changing dTo leaves dFrom untouched, and one
        // picked day spans 00:00:00 to 23:59:59 of that same day.
        final Date dTo = cFrom.getTime();
        dTo.setHours(23);
        dTo.setMinutes(59);
        dTo.setSeconds(59);

        startReport(dFrom, dTo, ReportType.DAILY_REPORT);
    }
}
