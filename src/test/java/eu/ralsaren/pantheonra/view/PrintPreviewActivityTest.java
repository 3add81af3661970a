package eu.ralsaren.pantheonra.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.PrinterType;
import app.tasks.FiscalizeResult;
import app.tasks.PayTask;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.print.PrinterContainerService;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import report.PrintReceiptTest;
import si.a1.blagajna.R;
import si.a1.blagajna.stub.printer.NetworkPrinter;

/** The receipt is rendered for the print preview (which prints nothing without the full version), and a PDF printer writes it to a PDF file. */
@RunWith(RobolectricTestRunner.class)
public class PrintPreviewActivityTest {

  @Before
  public void setUp() throws Exception {
    PrintReceiptTest.setUpRegister();
  }

  @Test
  public void withoutFullVersionTheReceiptGoesToThePreview() throws Exception {
    ConfigStore.setString("license_json", null, true);
    int before = NetworkPrinter.jobs().size();

    FiscalizeResult result = new PayTask(0, PayTask.lock).issueInvoice(new FiscalizeResult(PrintReceiptTest.newInvoice(), false));

    assertNull(result.printError);
    assertEquals(before, NetworkPrinter.jobs().size());
    PrintPreviewActivity activity = Robolectric.buildActivity(PrintPreviewActivity.class).setup().get();
    String preview = ((TextView) activity.findViewById(R.id.print_preview)).getText().toString();
    assertTrue(preview, preview.matches("(?s).*\\n +Coffee +2 +1.22 +2.44\\n.*"));

    assertNull(activity.findViewById(R.id.buttonPrint)); // the preview prints nothing without the full version
    org.robolectric.Shadows.shadowOf(activity).clickMenuItem(6);
    org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
    assertEquals(activity.getString(R.string.toast_print_demo_warning), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    assertEquals(before, NetworkPrinter.jobs().size());
  }

  @Test
  public void pdfPrinterWritesTheReceiptToAPdfFile() throws Exception {
    ConfigStore.setString("printer_interface_type", PrinterType.PDF.key, true);
    PrinterContainerService.printerConnection = null;
    ConfigStore.setBoolean("fiskal_active", true, true);
    Invoice invoice = PrintReceiptTest.newInvoice();
    invoice.makeInvoiceNumber();
    invoice.zki_code = "a1b2c3d4e5f60718293a4b5c6d7e8f90"; // fiscalized: its fiscal code goes under the text as a QR code
    invoice.saveAndCommit();

    assertNull(PayTask.printInvoice(invoice, false));

    File pdf = new File(FiscalConfig.getPrinterSavePath(), "inv_" + invoice.invoice_ref + ".pdf");
    assertTrue(pdf.getPath(), pdf.isFile());
    String content = new String(Files.readAllBytes(pdf.toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(content.startsWith("%PDF"));
    assertTrue(content.contains("Coffee"));
    assertTrue(content.contains("ZKI: " + invoice.zki_code) && content.split("\nf\n").length > 100); // the QR code's dark modules, filled
  }
  /** Under a full page of text the second code no longer fits: it goes on a new page, not past the page bottom. */
  @Test
  public void aCodeBelowAFullPageGoesOnTheNextPage() throws Exception {
    ConfigStore.setString("printer_interface_type", PrinterType.PDF.key, true);
    PrinterContainerService.printerConnection = null;
    report.ReportBuilder report = new report.ReportBuilder("full_page");
    for (int i = 1; i <= 54; i++) { // with the empty line after the last break, 55 lines: one full page
      report.buffer.append("Line ").append(i).append('\n');
    }
    report.noteA = "first code";
    report.noteB = "second code";

    new androidx.emoji2.text.PrinterDriver(0).print(report, 2);

    String content = new String(Files.readAllBytes(new File(FiscalConfig.getPrinterSavePath(), "full_page.pdf").toPath()), StandardCharsets.ISO_8859_1);
    assertTrue(content.contains("Line 54") && content.contains("/Count 2 "));
    assertTrue(!content.matches("(?s).* -[0-9.]+ [ml]\n.*")); // nothing drawn below the page
  }
  /** The preview turned with the screen still scrolls and keeps its columns in a fixed-width font. */
  @Test
  public void theTurnedPreviewScrollsInAFixedWidthFont() throws Exception {
    report.BaseReportPrinter.buffer.append("Coffee   2   2.44\n");
    TextView preview = Robolectric.buildActivity(PrintPreviewActivity.class).setup().recreate().get().findViewById(R.id.print_preview);
    assertTrue(preview.getMovementMethod() instanceof android.text.method.ScrollingMovementMethod);
    assertEquals(android.graphics.Typeface.MONOSPACE, preview.getTypeface());
  }
}
