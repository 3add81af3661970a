/*
 * Reuses JournalReportPrintTest's setup and its await polling. The test opens the journal with
 * 100, withdraws 30 through the register's cash drawer dialog and checks the rows of the deposit
 * list. It then closes the journal and checks that the printed report shows 70.00 in the register.
 * Each step waits on an observable result (a fiscalized deposit, a registered withdrawal, a
 * printed job, an idle executor) before going on.
 */
package eu.ralsaren.pantheonra.view.register;

import static eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.Menu;
import android.widget.EditText;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import app.fiscal2.MoneyAmount;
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
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import si.a1.blagajna.R;
import si.a1.blagajna.stub.printer.NetworkPrinter;

/** The opening deposit and a withdrawal from the register are registered, listed with the deposits and shown in the journal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class CashDepositTest {
  @Before
  public void setUp() throws Exception {
    // A new instance's setUp is called directly, so this class gets the same prepared state
    // without extending that test.
    new report.JournalReportPrintTest().setUp();
  }

  private static void await(BooleanSupplier done) throws InterruptedException {
    report.JournalReportPrintTest.await(done);
  }

  @Test
  public void depositAndWithdrawalAreListedAndInTheJournal() throws Exception {
    JournalOpenActivity open = Robolectric.buildActivity(JournalOpenActivity.class).setup().get();
    ((EditText) open.findViewById(R.id.initial_amount)).setText("100");
    open.findViewById(R.id.button_open_journal).performClick(); // the opening deposit
    // The register screen is built only after the opening deposit is fiscalized.
    await(() -> CashDeposit.getLastFiscalizedInitialDeposit() != null);

    CashRegisterActivity register = Robolectric.buildActivity(CashRegisterActivity.class).setup().get();
    // Menu.FIRST + 10 is the item id the register handles as the cash drawer; it is delivered
    // through a fake menu item.
    register.onOptionsItemSelected(new RoboMenuItem(Menu.FIRST + 10)); // the cash drawer
    Dialog drawer = ShadowDialog.getLatestDialog();
    ((EditText) drawer.findViewById(R.id.amount)).setText("30");
    drawer.findViewById(R.id.button_withdraw_cash).performClick();
    // queryDescending puts the newest entry first, so entry 0 is the withdrawal. The wait needs
    // both rows and the withdrawal registered.
    await(() -> CashDeposit.queryDescending().size() == 2 && CashDeposit.queryDescending().get(0).is_registered);

    CashDepositActivity list = Robolectric.buildActivity(CashDepositActivity.class).setup().get();
    RecyclerView rows = list.findViewById(R.id.list);
    // Measured and laid out by hand so the RecyclerView creates its child rows; the 1200 px height
    // holds both rows.
    rows.measure(0, 0);
    rows.layout(0, 0, 800, 1200);
    assertEquals(2, rows.getChildCount());
    // Row 0 is the withdrawal (W, 30.00) and row 1 is the initial deposit (I, 100.00), matching
    // the descending order.
    assertNotNull(find(rows.getChildAt(0), "W"));
    assertNotNull(find(rows.getChildAt(0), "30.00"));
    assertNotNull(find(rows.getChildAt(1), "I"));
    assertNotNull(find(rows.getChildAt(1), "100.00"));

    Journal journal = Journal.getOpenJournal();
    await(() -> NetworkPrinter.jobs().stream().anyMatch(job -> String.join("\n", job).contains("Cash withdrawal"))); // its slip is printed first
    // The count of jobs so far; the report is the first job printed after this index.
    int before = NetworkPrinter.jobs().size();
    android.content.Intent intent = new android.content.Intent(RuntimeEnvironment.getApplication(), JournalCloseActivity.class).putExtra("journal_id", journal.id.longValue());
    JournalCloseActivity close = Robolectric.buildActivity(JournalCloseActivity.class, intent).setup().get();
    close.findViewById(R.id.button_close_or_print).performClick();
    ShadowLooper.idleMainLooper();
    // Confirms the close dialog found by its tag, as its yes button would.
    close.onDateRangeConfirmed((DialogFragment) close.getSupportFragmentManager().findFragmentByTag("YESNO_CLOSE"));
    // The shared executor must be idle, with its queue empty, so the closing has finished before
    // the button is pressed again.
    await(() -> PantheonRAApplication.executor.getActiveCount() == 0 && PantheonRAApplication.executor.getQueue().isEmpty());
    close.findViewById(R.id.button_close_or_print).performClick(); // a closed journal's button prints its report
    await(() -> NetworkPrinter.jobs().size() > before);
    String report = String.join("\n", NetworkPrinter.jobs().get(before));
    // The pattern needs the label line followed by a line of spaces and 70.00; (?s) lets .* cross
    // newlines.
    assertTrue(report, report.matches("(?s).*\nCash in register with cash receipts\n +70\\.00\n.*")); // 100 deposited, 30 withdrawn
  }
}
