/*
 * Shows every journal, newest first, in a RecyclerView and exports them as a semicolon-separated
 * report. onResume reloads the list and diffs it into adapter.items. exportCsv later reads those
 * same items back, so the export matches what was last loaded. The CSV menu item opens a yes/no
 * dialog. Yes exports the report and sends it by email, No exports it and opens the file, and
 * cancelling does nothing.
 */
package eu.ralsaren.pantheonra.view.journal;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dialog.YesNoDialogListener;
import app.dialog.YesNoDialogFragment;

import app.navigation.BaseHelpActivity;

import app.document.scan.DispatchingListener;

import app.fiscal2.MoneyAmount;

import app.fiscal3.CloudUtil;
import app.fiscal3.ListAdapter2;

import app.protocol.DiffHelper;

import app.core.AppException;

import app.util.FormatUtils;
import app.util.ViewUtil;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Currency;
import eu.ralsaren.pantheonra.entity.EntityList;
import eu.ralsaren.pantheonra.entity.Journal;

import app.mail.AddressingHeaders;

import licensing.SecurityArea;

import java.util.ArrayList;
import java.util.Date;

import si.a1.blagajna.R;

public class JournalActivity extends BaseHelpActivity implements YesNoDialogListener {
    /**
     * This is the tag of the yes/no export dialog; onPositive and onNegative compare against it to
     * recognise that dialog.
     */
    private static final String FRAGMENT_TAG_CSV = "tag_csv";

    public RecyclerView recyclerView;
    /**
     * This holds the rows shown in the list, and exportCsv iterates its items, so the export only
     * contains what onResume last loaded.
     */
    public ListAdapter2 adapter;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ViewUtil.handlePermissionResult(SecurityArea.JOURNAL_OPEN, this);

        setContentView(R.layout.activity_journal);
        adapter = new ListAdapter2();
        adapter.data = new DispatchingListener(this, 10);
        recyclerView = (RecyclerView) findViewById(R.id.journal_listview);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        recyclerView.setAdapter(adapter);
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_journal, menu);

        super.onCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(final MenuItem item) {
        if (item.getItemId() == R.id.menu_csv) {
            // The export dialog is offered only when QueryHelpers.n() returns true. Otherwise the
            // demo warning toast is shown, and the item is still reported as handled.
            if (QueryHelpers.n()) {
                final YesNoDialogFragment dialog = YesNoDialogFragment.newInstance(getString(R.string.label_email), getString(R.string.label_send_this_report));
                dialog.show(getSupportFragmentManager(), FRAGMENT_TAG_CSV);
            } else {
                ViewUtil.showShortToast(R.string.toast_print_demo_warning);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResume() {
        super.onResume();

        // The list is reloaded on every resume and diffed against the adapter's list, which then
        // holds it.
        final EntityList<Journal> journals = Journal.queryDescending();
        ListAdapter2 adp2 = adapter;
        ArrayList<Journal> data = new ArrayList<>();
        data.clear();
        data.addAll(journals);
        DiffHelper.updateData(adp2, adp2.items, data, new CloudUtil(23));
    }

    @Override
    public final void onPositive(final DialogFragment dialog) {
        if (dialog.getTag().equals(FRAGMENT_TAG_CSV)) {
                // Yes exports the report and sends it by email.
                exportCsv(true);
        }
    }

    @Override
    public final void onNegative(final DialogFragment dialog) {
        if (dialog.getTag().equals(FRAGMENT_TAG_CSV)) {
            // No still exports the report, but opens the file instead of emailing it.
            exportCsv(false);
        }
    }

    /**
     * Cancelling the dialog leaves without exporting anything.
     */
    @Override
    public final void onCancelled(DialogFragment dialog) {

    }

    /**
     * The name is c_ followed by the current time formatted by FormatUtils.formatTimestamp; each
     * call reads the clock again.
     */
    public static String createReportName() {
        return "c_" + FormatUtils.formatTimestamp(new Date());
    }

    /**
     * Builds the report in memory as one header row, then one row per adapter item with date from,
     * date to, shift, deposit, cash and total. Fields are joined by semicolons and each row ends
     * with a newline; email chooses between sending the file and opening it.
     */
    public final void exportCsv(boolean email) {
        createReportName();

        final StringBuilder sb = new StringBuilder();

        sb.append(
                PantheonRAApplication.instance.getString(R.string.label_date_from));
        sb.append(";");
        sb.append(
                PantheonRAApplication.instance.getString(R.string.label_date_to));
        sb.append(";");
        sb.append(
                PantheonRAApplication.instance.getString(R.string.label_shift));
        sb.append(";");
        sb.append(
                PantheonRAApplication.instance.getString(R.string.label_deposit));
        sb.append(";");
        sb.append(
                PantheonRAApplication.instance.getString(R.string.label_cash));
        sb.append(";");

        // The last header names the total column and includes the default currency sign.
        sb.append(
                PantheonRAApplication.instance.getString(R.string.label_total_with_currency, Currency.getDefaultCurrencySign()));

        sb.append("\n");

        final int size = adapter.items.size();
        for (int i = 0; i < size; i++) {
            final ArrayList<Journal> items = (ArrayList) adapter.items;
            // The index is range-checked against the list itself; a null entry is skipped and
            // writes no row.
            final Journal journal = i >= 0 && i < items.size() ? items.get(i) : null;
            if (journal != null) {
                sb.append(FormatUtils.trimToEmpty(FormatUtils.formatDisplayDate(journal.start_uts)));
                sb.append(";");
                sb.append(FormatUtils.trimToEmpty(FormatUtils.formatDisplayDate(journal.end_uts)));
                sb.append(";");
                sb.append(FormatUtils.trimToEmpty(journal.shift.toString()));
                sb.append(";");

                // Missing amounts count as zero, so a journal with no deposit or no revenue still
                // gets a full row.
                final MoneyAmount initialAmount = journal.initial_amount != null ? journal.initial_amount : MoneyAmount.ZERO;
                final MoneyAmount cashRevenue = journal.cash_revenue != null ? journal.cash_revenue : MoneyAmount.ZERO;
                sb.append(FormatUtils.formatMoney(initialAmount));
                sb.append(";");
                sb.append(FormatUtils.formatMoney(cashRevenue));
                sb.append(";");
                // The total is the deposit plus the cash revenue; for example, amounts of 100.00
                // and 250.50 give a total of 350.50.
                final MoneyAmount total = initialAmount.add(cashRevenue);
                sb.append(FormatUtils.formatMoney(total));
                sb.append("\n");
            }
        }

        final String content = sb.toString();
        if (!FormatUtils.isBlank(content)) {
            // The exporter gets the report name and content, and generate runs first. The file is
            // then either emailed, with the report title plus a freshly built name as subject, or
            // opened.
            final AddressingHeaders exporter = new AddressingHeaders(createReportName(), content);
            try {
                exporter.generate();
                if (email) {
                    exporter.sendByEmail(getString(R.string.report_title) + " " + createReportName());
                } else {
                    exporter.openFile();
                }
            } catch (AppException e) {
                // An AppException from generating, sending or opening ends the export and shows
                // its localized message as a short toast.
                ViewUtil.showShortToastMessage(e.getLocalizedMessage());
            }
        }
    }
}
