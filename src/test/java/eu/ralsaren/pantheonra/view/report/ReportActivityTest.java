/*
 * Drives the report screen under Robolectric against one issued invoice, then checks the preview
 * text and the printed job. setUp prepares the register and issues that invoice before each test.
 * Each test opens ReportActivity with a period in its intent extras and uses await until the
 * preview, which is built on a background thread, has text. It then ticks section checkboxes and
 * waits for the figure each section adds. The expected figures are 22.00 rate, 2.00 net, 0.44 tax
 * and 2.44 total, so changing the invoice changes every assertion.
 */
package eu.ralsaren.pantheonra.view.report;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;
import app.tasks.FiscalizeResult;
import app.tasks.PayTask;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import report.PrintReceiptTest;
import si.a1.blagajna.R;
import si.a1.blagajna.stub.printer.NetworkPrinter;

/** The daily report of the day's invoices shows in ReportActivity and prints on the printer. */
@RunWith(RobolectricTestRunner.class)
public class ReportActivityTest {

  @Before
  public void setUp() throws Exception {
    // The register is set up first and the invoice is issued through PayTask after it; each test's
    // report figures are expected from this one invoice.
    PrintReceiptTest.setUpRegister();
    new PayTask(0, PayTask.lock).issueInvoice(new FiscalizeResult(PrintReceiptTest.newInvoice(), false));
  }

  /** Runs the main looper until the condition holds (the report is made on a background thread). */
  static void await(BooleanSupplier condition) throws InterruptedException {
    // Polls at most 100 rounds with a 50 ms sleep each, about five seconds. Each round drains the
    // main looper so results posted back from the background thread are delivered. The final
    // assertTrue fails the test if the condition still does not hold.
    for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    assertTrue(condition.getAsBoolean());
  }

  @Test
  public void periodTaxReportShowsTheVatOfThePeriod() throws Exception {
    // The period is based on the wall clock. fromDate is seven days back (7 * 86400000 ms) and
    // toDate is one minute ahead, so the invoice issued moments ago in setUp falls inside it.
    long now = System.currentTimeMillis();
    Intent intent = new Intent(PantheonRAApplication.instance, ReportActivity.class)
        .putExtra("reportParameters.invoiceType", app.enums.DocumentType2.INVOICE.code).putExtra("fromDate", now - 7 * 86400000L).putExtra("toDate", now + 60000L);
    ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    TextView preview = activity.findViewById(R.id.print_preview);
    // Waiting for any text first means the initial report is built before the click, so the next
    // wait sees the rebuild that the checkbox causes.
    await(() -> preview.getText().length() > 0);

    // Ticking cb_taxes adds the tax section, and the next wait looks for its 0.44 tax amount.
    activity.findViewById(R.id.cb_taxes).performClick();

    await(() -> preview.getText().toString().contains("0.44"));
    String report = preview.getText().toString();
    assertTrue(report, report.matches("(?s).*\n +22.00 +2.00 +0.44\n=+\n +0.44\n.*")); // rate, net, tax; the period's total tax
    assertTrue(report, report.matches("(?s).*\nFrom: [0-9.]+\nTo: [0-9.]+\n.*")); // the period, each label apart from its date
  }

  @Test
  public void dailyReportShowsAndPrints() throws Exception {
    // A one-day window: fromDate is 86400000 ms back and toDate is a minute ahead.
    long now = System.currentTimeMillis();
    Intent intent = new Intent(PantheonRAApplication.instance, ReportActivity.class)
        .putExtra("reportParameters.invoiceType", app.enums.DocumentType2.INVOICE.code).putExtra("fromDate", now - 86400000L).putExtra("toDate", now + 60000L);
    ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    TextView preview = activity.findViewById(R.id.print_preview);
    await(() -> preview.getText().length() > 0);
    // The payment type section is added first; 2.44 is the invoice's gross, that is 2.00 net plus
    // 0.44 tax.
    activity.findViewById(R.id.cb_report_payment_type).performClick();
    await(() -> preview.getText().toString().contains("2.44"));
    activity.findViewById(R.id.cb_bills).performClick();
    // The bills section lists the invoice by its number PP1-1-1.
    await(() -> preview.getText().toString().contains("PP1-1-1"));
    String report = preview.getText().toString();
    assertTrue(report, report.matches("(?s).*\n={80}\n +2.44\n.*")); // the payments' total
    // The job count is taken before printing, so the new job is found by index whatever jobs
    // earlier tests left in NetworkPrinter.
    int before = NetworkPrinter.jobs().size();

    activity.findViewById(R.id.button_close_or_print).performClick();

    await(() -> NetworkPrinter.jobs().size() > before);
    // The job's lines are joined with newlines so the line-anchored pattern below can match across
    // them.
    String printed = String.join("\n", NetworkPrinter.jobs().get(before));
    // The printed job must name the cash method and hold a bill line with the number, some amount
    // and the 2.44 total.
    assertTrue(printed, printed.contains(app.enums.PaymentMethod3.CASH.toString()) && printed.matches("(?s).*\nPP1-1-1 +[0-9.]+ +2.44\n.*"));
  }

  @Test
  public void reportWithoutAnInvoiceTypeShowsEverySection() throws Exception {
    long now = System.currentTimeMillis();
    Intent intent = new Intent(PantheonRAApplication.instance, ReportActivity.class) // every invoice type: no type given
        .putExtra("fromDate", now - 86400000L).putExtra("toDate", now + 60000L);
    ReportActivity activity = Robolectric.buildActivity(ReportActivity.class, intent).setup().get();
    TextView preview = activity.findViewById(R.id.print_preview);
    await(() -> preview.getText().length() > 0);

    // Each section is ticked only after the previous one's figure appears, so the report is
    // rebuilt one section at a time.
    activity.findViewById(R.id.cb_report_payment_type).performClick();
    await(() -> preview.getText().toString().contains("2.44"));
    activity.findViewById(R.id.cb_taxes).performClick();
    await(() -> preview.getText().toString().contains("0.44"));
    activity.findViewById(R.id.cb_products).performClick();

    // The products section is expected to list the invoice's product, Coffee.
    await(() -> preview.getText().toString().contains("Coffee"));
    String report = preview.getText().toString();
    assertTrue(report, report.matches("(?s).*\n={80}\n +2.44\n.*")); // the payments' total
    assertTrue(report, report.matches("(?s).*\n +22.00 +2.00 +0.44\n.*")); // rate, net, tax
  }
}
