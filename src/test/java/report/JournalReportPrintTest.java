/*
 * Opens and closes a cash-register shift through the journal screens and checks what
 * NetworkPrinter received. Setup prepares a Montenegrin register with its certificate, with POS
 * terminal use off and an admin signed in. The test opens a journal with 100 as the initial amount
 * and expects a slip showing the amount and the deposit's fiscal code. It then confirms the close,
 * waits for the application executor to drain, and presses the same button again to print the
 * report. await is public and static and is also used by CertificateStepTest.
 */
package report;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.config.ConfigStore;
import app.fiscal2.FiscalizeInvoiceTest;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;
import eu.ralsaren.pantheonra.view.journal.JournalOpenActivity;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import si.a1.blagajna.R;
import si.a1.blagajna.stub.printer.NetworkPrinter;
import si.a1.blagajna.tools.Servers;

/** Opening a shift prints the cash deposit slip; closing it prints the journal report. */
@RunWith(RobolectricTestRunner.class)
public class JournalReportPrintTest {

    /** A Montenegrin register with its fiscal certificate and device, an admin signed in. */
    @Before
    public void setUp() throws Exception {
        // The site file must exist before loadSites reads it.
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        Servers.start();
        ConfigStore.setBoolean("pos_terminal_use", false, true);
        FiscalizeInvoiceTest.setUpRegister("ME", "CN=Fiscal CA, O=Tax administration");
        FiscalizeInvoiceTest.signIn("admin");
    }

    /** Runs the main looper until done holds (background work posts its result), at most 10 s. */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 200 × 50 ms = 10 s. The final idle runs anything posted during the last
        // sleep. A timeout is not reported, so the assertion that follows fails instead.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void depositSlipAndJournalReportArePrinted() throws Exception {
        // Jobs recorded before the shift opens, so the slip is the job at this index.
        int before = NetworkPrinter.jobs().size();
        ActivityController<JournalOpenActivity> open = Robolectric.buildActivity(JournalOpenActivity.class).setup();
        ((EditText) open.get().findViewById(R.id.initial_amount)).setText("100");
        open.get().findViewById(R.id.button_open_journal).performClick();
        await(() -> NetworkPrinter.jobs().size() > before);
        String slip = String.join("\n", NetworkPrinter.jobs().get(before));
        // acFCDC of the last fiscalized initial deposit appears on the slip, so the deposit is
        // fiscalized before it is printed.
        assertTrue(slip, slip.contains("100.00") && slip.contains(CashDeposit.getLastFiscalizedInitialDeposit().acFCDC));

        // The journal just opened; its id selects the journal on the close screen.
        Journal journal = Journal.getOpenJournal();
        int beforeClose = NetworkPrinter.jobs().size();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JournalCloseActivity.class).putExtra("journal_id", journal.id.longValue());
        ActivityController<JournalCloseActivity> close = Robolectric.buildActivity(JournalCloseActivity.class, intent).setup();
        // For an open journal the button asks for confirmation under YESNO_CLOSE, which
        // onDateRangeConfirmed then answers as confirmed.
        close.get().findViewById(R.id.button_close_or_print).performClick();
        // Lets the dialog be added so that the fragment lookup finds it.
        ShadowLooper.idleMainLooper();
        close.get().onDateRangeConfirmed((DialogFragment) close.get().getSupportFragmentManager().findFragmentByTag("YESNO_CLOSE"));
        await(() -> PantheonRAApplication.executor.getActiveCount() == 0 && PantheonRAApplication.executor.getQueue().isEmpty()); // the close's work
        close.get().findViewById(R.id.button_close_or_print).performClick(); // a closed journal's button prints its report
        await(() -> NetworkPrinter.jobs().size() > beforeClose);
        String report = String.join("\n", NetworkPrinter.jobs().get(beforeClose));
        assertTrue(report, report.contains("Cash register report") && report.matches("(?s).*\nCash deposit: +100.00\nCash in register: 100.00\n.*")); // each label apart from its value
    }
}
