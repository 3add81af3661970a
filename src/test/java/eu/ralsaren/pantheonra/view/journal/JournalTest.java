/*
 * Runs a cash register shift end to end against local stub servers, with the register set up for
 * "ME" and an admin signed in. A shift is opened through the open screen, and the test waits until
 * its opening cash deposit has been fiscalized. The tests then close the shift through the close
 * screen, list it, make a periodic report, or let the nightly worker close it. Background work is
 * awaited by polling a condition while idling the main looper, since Robolectric runs posted work
 * only when the looper is idled. The last test inserts a shift row directly and checks that the
 * journal number can no longer be set.
 */
package eu.ralsaren.pantheonra.view.journal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.config.ConfigStore;
import app.database.DbSession;
import app.fiscal2.InvoiceNumber;
import app.fiscal2.NumberCounter;
import app.util.FormatUtils;
import app.fiscal2.FiscalizeInvoiceTest;
import app.fiscal2.MoneyAmount;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Journal;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import si.a1.blagajna.R;
import si.a1.blagajna.stub.fiscal.MontenegroFiscalServer;
import si.a1.blagajna.tools.Servers;

/**
 * A shift is opened with its opening cash (registered with Montenegro's tax authority) and closed; the
 * journal lists the shifts, the periodic report is made, and a shift left open is closed by the nightly worker.
 */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {

    @Before
    public void setUp() throws Exception {
        // The settings file must exist before loadSites reads it, and the stub servers must run
        // before the register is set up and fiscal calls are made.
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        Servers.start();
        ConfigStore.setBoolean("pos_terminal_use", false, true); // no card terminal to settle at the close
        // Sets up the register for "ME" with the given certificate subject for the fiscal
        // certificate authority.
        FiscalizeInvoiceTest.setUpRegister("ME", "CN=Fiscal CA, O=Tax administration");
        FiscalizeInvoiceTest.signIn("admin");
    }

    /** Runs the main looper until the background work has brought the condition about (at most 10 s). */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        // At most 200 rounds of 50 ms, which makes the 10 s bound; the final idle runs whatever
        // the finishing work posted.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Opens a shift on the open screen with that opening cash, as the cashier does. */
    private static ActivityController<JournalOpenActivity> openShift(String cash) throws InterruptedException {
        ActivityController<JournalOpenActivity> open = Robolectric.buildActivity(JournalOpenActivity.class).setup();
        ((EditText) open.get().findViewById(R.id.initial_amount)).setText(cash);
        open.get().findViewById(R.id.button_open_journal).performClick();
        // The open screen's work is done once the opening deposit is fiscalized, so this condition
        // marks the end of the open.
        await(() -> CashDeposit.getLastFiscalizedInitialDeposit() != null);
        return open;
    }

    @Test
    public void shiftOpensWithItsOpeningCashAndCloses() throws Exception {
        ActivityController<JournalOpenActivity> open = openShift("100");

        Journal journal = Journal.getOpenJournal();
        assertNotNull(journal);
        assertTrue(journal.initial_amount.isEqualTo(new MoneyAmount("100")));
        assertEquals("1000-1", journal.acDocType + "-" + journal.anJournalNum); // numbered by the journal counter, as the close report's header shows it
        CashDeposit deposit = CashDeposit.getLastFiscalizedInitialDeposit();
        assertNotNull(deposit);
        assertTrue(deposit.anAmount.isEqualTo(new MoneyAmount("100")));
        // The stub fiscal server records each registered deposit under its code, which shows the
        // deposit reached it.
        assertTrue(MontenegroFiscalServer.registered.containsKey(deposit.acFCDC));
        // After a successful open the screen finishes itself.
        assertTrue(open.get().isFinishing());

        // The close screen learns which journal to close from its id, passed as a long extra.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JournalCloseActivity.class).putExtra("journal_id", journal.id.longValue());
        ActivityController<JournalCloseActivity> close = Robolectric.buildActivity(JournalCloseActivity.class, intent).setup();
        close.get().findViewById(R.id.button_close_or_print).performClick();
        ShadowLooper.idleMainLooper();
        // Pressing close shows a yes/no dialog tagged "YESNO_CLOSE"; its confirm callback is then
        // called directly with that dialog instead of clicking a button.
        DialogFragment question = (DialogFragment) close.get().getSupportFragmentManager().findFragmentByTag("YESNO_CLOSE");
        close.get().onDateRangeConfirmed(question);
        // the close's reports and follow-up work run on the application's executor
        for (int i = 0; i < 200 && (PantheonRAApplication.executor.getActiveCount() > 0 || !PantheonRAApplication.executor.getQueue().isEmpty()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();

        assertNull(Journal.getOpenJournal());
        // The closed shift keeps its row, which now has an end time.
        assertNotNull(Journal.get(journal.id).end_uts);
    }

    @Test
    public void journalListsTheShiftsWithTheirOpeningCash() throws Exception {
        openShift("100");

        ActivityController<JournalActivity> list = Robolectric.buildActivity(JournalActivity.class).setup();
        // The list is filled in the background, so the test waits for the first item before laying
        // the list out.
        await(() -> list.get().adapter.getItemCount() > 0);
        androidx.recyclerview.widget.RecyclerView view = list.get().findViewById(R.id.journal_listview);
        // Measuring and laying out make the RecyclerView create its child views, so the first
        // row's views can be read.
        view.measure(0, 0);
        view.layout(0, 0, 800, 1200);

        assertEquals(1, list.get().adapter.getItemCount());
        android.widget.TextView amount = view.getChildAt(0).findViewById(R.id.initial_amount);
        // The opening cash of 100 is shown with two decimals.
        assertEquals("100.00", amount.getText().toString());
    }

    @Test
    public void periodicReportIsMadeForThisRegister() throws Exception {
        openShift("100");

        // Only the hour is set to 0, so the range starts at hour 0 of today with the current
        // minutes and seconds, and ends now.
        java.util.Calendar from = java.util.Calendar.getInstance();
        from.set(java.util.Calendar.HOUR_OF_DAY, 0);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportsPXZActivity.class)
                .putExtra("dateFrom", from.getTime()).putExtra("dateTo", new java.util.Date())
                .putExtra("reportType", app.enums.ReportType.PERIODICAL_REPORT.code).putExtra("recalculateReport", false);
        ActivityController<ReportsPXZActivity> report = Robolectric.buildActivity(ReportsPXZActivity.class, intent).setup();
        android.widget.TextView preview = report.get().findViewById(R.id.print_preview);
        String wait = report.get().getString(R.string.label_please_wait);
        // The preview shows the please-wait label until the report is ready, so the wait ends as
        // soon as its text changes.
        await(() -> !wait.contentEquals(preview.getText()));

        String text = preview.getText().toString();
        assertTrue(text, text.contains(report.get().getString(R.string.periodical_report)));
        assertTrue(text, text.contains("cd456cd456")); // this register's ENU device
    }

    @Test
    public void bootSchedulesTheNightlyCloseThatClosesAShiftLeftOpen() throws Exception {
        openShift("100");
        Journal journal = Journal.getOpenJournal();

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED)); // the system's, to the receiver the manifest names
        ShadowLooper.idleMainLooper();
        // Boot must enqueue exactly one unique work named "me_auto_close_journal", waiting to run.
        java.util.List<androidx.work.WorkInfo> scheduled = androidx.work.WorkManager.getInstance(RuntimeEnvironment.getApplication())
                .getWorkInfosForUniqueWork("me_auto_close_journal").get();
        assertEquals(1, scheduled.size());
        assertEquals(androidx.work.WorkInfo.State.ENQUEUED, scheduled.get(0).getState());

        // WorkManager runs the worker at 23:55
        androidx.work.WorkerParameters params = new androidx.work.WorkerParameters(scheduled.get(0).getId(), androidx.work.Data.EMPTY,
                java.util.Collections.emptyList(), new androidx.work.WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        androidx.work.ListenableWorker.Result result = new AutoCloseJournalWorker(RuntimeEnvironment.getApplication(), params).doWork();

        assertEquals(androidx.work.ListenableWorker.Result.success(), result);
        assertNull(Journal.getOpenJournal());
        assertNotNull(Journal.get(journal.id).end_uts);
    }

    @Test
    public void aJournalOpenedJustAfterNewYearsMidnightKeepsTheNumberFromBeingSet() throws Exception {
        // Sets the opening to 00:00:01 on 1 January of the current year (month index 0 is
        // January).
        int year = Calendar.getInstance().get(Calendar.YEAR);
        Calendar opened = Calendar.getInstance();
        opened.set(year, 0, 1, 0, 0, 1);
        // Inserts the shift straight into tRA_CashReg with a fresh uid and that start time,
        // without going through the open screen.
        DbSession.getDatabase().execSQL("INSERT INTO tRA_CashReg (journal_uid, start_uts) VALUES (?, ?)",
                new Object[]{FormatUtils.generateUid(), FormatUtils.formatSqlDateTime(opened.getTime())});

        try {
            // Setting the year's journal number to 7 must be refused, because a journal was
            // already opened in that year.
            InvoiceNumber.setCurrentJournalNumber(year, 7);
            fail("the number was set");
        } catch (IllegalStateException refused) {
            assertEquals("The journal number is already set", refused.getMessage());
        }
        // The refusal leaves the year's journal number counter unwritten.
        assertNull(NumberCounter.readCounter(year, "journal_number"));
    }
}
