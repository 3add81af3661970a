package eu.ralsaren.pantheonra.view.journal;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import app.config.ConfigStore;
import app.fiscal2.FiscalizeInvoiceTest;
import app.fiscal2.MoneyAmount;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Journal;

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

/** Job 3: a shift is opened with its opening cash (registered with Montenegro's tax authority) and closed. */
@RunWith(RobolectricTestRunner.class)
public class JournalTest {

    @Before
    public void setUp() throws Exception {
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        Servers.start();
        ConfigStore.setBoolean("pos_terminal_use", false, true); // no card terminal to settle at the close
        FiscalizeInvoiceTest.setUpRegister("ME", "CN=Fiscal CA, O=Tax administration");
        FiscalizeInvoiceTest.signIn("admin");
    }

    /** Runs the main looper until the background work has brought the condition about (at most 10 s). */
    private static void await(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void shiftOpensWithItsOpeningCashAndCloses() throws Exception {
        ActivityController<JournalOpenActivity> open = Robolectric.buildActivity(JournalOpenActivity.class).setup();
        ((EditText) open.get().findViewById(R.id.initial_amount)).setText("100");
        open.get().findViewById(R.id.button_open_journal).performClick();
        await(() -> CashDeposit.getLastFiscalizedInitialDeposit() != null);

        Journal journal = Journal.getOpenJournal();
        assertNotNull(journal);
        assertTrue(journal.initial_amount.isEqualTo(new MoneyAmount("100")));
        CashDeposit deposit = CashDeposit.getLastFiscalizedInitialDeposit();
        assertNotNull(deposit);
        assertTrue(deposit.anAmount.isEqualTo(new MoneyAmount("100")));
        assertTrue(MontenegroFiscalServer.registered.containsKey(deposit.acFCDC));
        assertTrue(open.get().isFinishing());

        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JournalCloseActivity.class).putExtra("journal_id", journal.id.longValue());
        ActivityController<JournalCloseActivity> close = Robolectric.buildActivity(JournalCloseActivity.class, intent).setup();
        close.get().findViewById(R.id.button_close_or_print).performClick();
        ShadowLooper.idleMainLooper();
        DialogFragment question = (DialogFragment) close.get().getSupportFragmentManager().findFragmentByTag("YESNO_CLOSE");
        close.get().onDateRangeConfirmed(question);
        // the close's reports and follow-up work run on the application's executor
        for (int i = 0; i < 200 && (PantheonRAApplication.executor.getActiveCount() > 0 || !PantheonRAApplication.executor.getQueue().isEmpty()); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        ShadowLooper.idleMainLooper();

        assertNull(Journal.getOpenJournal());
        assertNotNull(Journal.get(journal.id).end_uts);
    }
}
