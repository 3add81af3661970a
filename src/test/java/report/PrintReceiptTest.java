/*
 * Checks receipt printing against NetworkPrinter, which records each job as a list of lines.
 * setUpRegister, public for the other print tests, writes the site file and starts the servers. It
 * then stores a Slovenian register with a valid licence, one document type, one company unit and
 * one device; newInvoice delegates to the fiscalization test. The tests issue or print invoices
 * through PayTask and match the joined lines against patterns whose columns are separated by any
 * run of spaces. They also check an invoice with two tax rates through InvoiceItemsReport, and the
 * error that a refused printer connection gives.
 */
package report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.config.ConfigStore;
import app.core.AppException;
import app.core.Site;
import app.enums.DocumentType;
import app.fiscal2.MoneyAmount;
import app.tasks.FiscalizeResult;
import app.tasks.PayTask;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.print.PrinterContainerService;
import java.io.FileOutputStream;
import java.util.Date;
import java.util.List;
import licensing.LicenseType;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import si.a1.blagajna.stub.printer.NetworkPrinter;
import si.a1.blagajna.tools.Servers;

/** A finished invoice is printed on the configured (network) printer; an unreachable printer gives the print error. */
@RunWith(RobolectricTestRunner.class)
public class PrintReceiptTest {

  /** The register after the licence check and the master data sync: one site, a shop unit and device, no fiscalization. */
  public static void setUpRegister() throws Exception {
    // Mode 0 replaces any earlier file; it must be written before loadSites reads it.
    try (FileOutputStream out = PantheonRAApplication.instance.openFileOutput("settings.json", 0)) {
      out.write("{\"site_ref\":\"shop.test\"}".getBytes("UTF-8"));
    }
    Site.loadSites();
    Servers.start();
    PantheonRAApplication.getPrefs().edit().putString("country", "SI").commit();
    // Valid for a year from now (86400000 ms a day × 365), with no modules.
    ConfigStore.setString("license_json", new JSONObject().put("license_valid", true).put("license_type", LicenseType.RA.key)
        .put("modules", new JSONArray())
        .put("expiration_date", app.util.FormatUtils.formatJsonDateTime(new Date(System.currentTimeMillis() + 86400000L * 365))).toString(), true);
    ConfigStore.setString("company_oib", "10000008", true);
    ConfigStore.setString("company_name", "Corner Shop", true);
    ConfigStore.setBoolean("company_vat", true, true);
    DocType docType = new DocType();
    docType.acDocType = "3000";
    docType.setAcType(DocumentType.IZLAZNI_POS);
    // One document type for POS sales, so issued invoices have one to use.
    docType.save();
    CompanyUnit unit = new CompanyUnit();
    unit.company_unit_ref = "PP1";
    unit.is_active = true;
    unit.save();
    PosDevice device = new PosDevice();
    device.device_number = 1;
    device.company_unit_id = unit.id;
    device.save();
    // Ids exist only after save, so the unit is saved before the device that refers to it, and
    // both before these settings.
    ConfigStore.setLong(unit.id, "company_unit_id", true);
    ConfigStore.setLong(device.id, "pos_device_id", true);
  }

  /** An invoice of two coffees at 22 % VAT, paid in cash. */
  public static Invoice newInvoice() throws Exception {
    return app.fiscal2.FiscalizeInvoiceTest.newInvoice(null);
  }

  @Before
  public void setUp() throws Exception {
    setUpRegister();
  }

  @Test
  public void finishedInvoiceIsPrinted() throws Exception {
    Invoice invoice = newInvoice();
    int before = NetworkPrinter.jobs().size();

    // The first argument picks the operation: 0 here issues and prints; 3 in the reprint test
    // prints a copy.
    FiscalizeResult result = new PayTask(0, PayTask.lock).issueInvoice(new FiscalizeResult(invoice, false));

    assertNull(result.error);
    assertNull(result.printError);
    List<List<String>> jobs = NetworkPrinter.jobs();
    // Exactly one new job: the receipt.
    assertEquals(before + 1, jobs.size());
    String receipt = String.join("\n", jobs.get(jobs.size() - 1));
    assertTrue(receipt.contains("Corner Shop"));
    assertTrue(receipt.contains("Coffee"));
    // 2 × 1.22 = 2.44; in the VAT line below, 2.44 splits into 2.00 net and 0.44 tax.
    assertTrue(receipt, receipt.matches("(?s).*Coffee +2 +1.22 +2.44\n.*"));
    assertTrue(receipt, receipt.matches("(?s).*\n22 +2.00 +0.44\n.*")); // VAT summary: rate, net, tax
    assertTrue(receipt, receipt.matches("(?s).*\nCash +2.44 EUR.*"));
  }

  @Test
  public void reprintOfAFinishedInvoicePrintsACopy() throws Exception {
    Invoice invoice = newInvoice();
    // Issued first so that the reprint finds a finished invoice; it is then reloaded from storage.
    new PayTask(0, PayTask.lock).issueInvoice(new FiscalizeResult(invoice, false));
    int before = NetworkPrinter.jobs().size();

    FiscalizeResult result = new PayTask(3, PayTask.lock).issueInvoice(new FiscalizeResult(Invoice.get(invoice.id), false));

    assertNull(result.printError);
    assertEquals(before + 1, NetworkPrinter.jobs().size());
    String copy = String.join("\n", NetworkPrinter.jobs().get(before));
    // The first reprint is copy number 1.
    assertTrue(copy, copy.contains(" COPY ") && copy.contains("Copy no. 1") && copy.contains("Coffee"));
  }

  @Test
  public void fiscalizedReceiptPrintsTheFiscalCodes() throws Exception {
    // With fiskal_active on, the receipt carries the ZKI, the JIR and the fiscal code as barcodes.
    ConfigStore.setBoolean("fiskal_active", true, true);
    Invoice invoice = newInvoice();
    invoice.zki_code = "a1b2c3d4e5f60718293a4b5c6d7e8f90";
    invoice.jir_code = "0f1e2d3c-4b5a-6978-8796-a5b4c3d2e1f0";
    invoice.saveAndCommit(); // as the fiscalization leaves it: the invoice's protective mark and the service's unique id
    int before = NetworkPrinter.jobs().size();

    assertNull(PayTask.printInvoice(invoice, false));

    String receipt = String.join("\n", NetworkPrinter.jobs().get(before));
    assertTrue(receipt, receipt.contains("ZKI: " + invoice.zki_code) && receipt.contains("JIR: " + invoice.jir_code));
    // The expected code is built from the ZKI and the invoice's time.
    String code = new app.fiscal2.FiscalManager().buildInvoiceCode(invoice.zki_code, invoice.invoice_uts);
    StringBuilder barcodes = new StringBuilder(); // the fiscal code in numbered barcode chunks
    int chunk = 1;
    // Chunks are taken in order: a line that starts with the prefix and the next chunk number
    // contributes its text after that prefix, less its last character, the closing bracket.
    for (String line : receipt.split("\n")) {
      if (line.startsWith("[barcode 4" + chunk)) {
        barcodes.append(line, ("[barcode 4" + chunk++).length(), line.length() - 1);
      }
    }
    assertEquals(code, barcodes.toString());
  }

  /** Items of two tax rates are each listed once, and the original total is theirs. */
  @Test
  public void itemsOfTwoTaxRatesAreListedOnce() throws Exception {
    Invoice invoice = newInvoice(); // two coffees at 22 %
    eu.ralsaren.pantheonra.entity.Tax reduced = new eu.ralsaren.pantheonra.entity.Tax();
    reduced.code = "V10";
    reduced.tax_ref = "10";
    // A 10 % VAT rate in its own group, for the bread.
    reduced.factor = new MoneyAmount("0.10");
    reduced.tax_type = app.enums.TaxType.PDV;
    reduced.save();
    eu.ralsaren.pantheonra.entity.TaxGroup group = new eu.ralsaren.pantheonra.entity.TaxGroup(true);
    group.code = "G10";
    group.is_active = true;
    group.save();
    group.saveRelation(reduced.id);
    eu.ralsaren.pantheonra.entity.Product bread = new eu.ralsaren.pantheonra.entity.Product();
    bread.measure_id = eu.ralsaren.pantheonra.entity.Product.get(invoice.getInvoiceItems().get(0).product_id).measure_id;
    bread.code = "B1";
    bread.name = "Bread";
    bread.price = new MoneyAmount("1.00");
    // 1.00 + 10 % = 1.10.
    bread.price_with_tax = new MoneyAmount("1.10");
    bread.tax_group_id = group.id;
    bread.is_active = true;
    bread.is_for_sale = true;
    bread.save();
    // One bread beside the two coffees: two products at different rates.
    invoice.addOrMergeProduct(bread, new MoneyAmount("1"), true);
    invoice.saveAndCommit();

    InvoiceItemsReport items = new InvoiceItemsReport(invoice.id);
    items.loadItems(invoice.id);

    // One item per product, not one per tax line.
    assertEquals(2, items.items.size());
    // 2 × 1.22 + 1 × 1.10 = 2.44 + 1.10 = 3.54.
    assertEquals("3.54", items.originalTotal.roundToCents().toPlainString());
  }

  @Test
  public void unreachablePrinterGivesThePrintError() throws Exception {
    Invoice invoice = newInvoice();
    // Port 1 has no printer listening, and clearing the cached connection makes the print open a
    // new one, so the socket error comes back as the returned AppException.
    ConfigStore.setLong(Long.valueOf(1), "printer_port", true);
    PrinterContainerService.printerConnection = null;

    AppException error = PayTask.printInvoice(invoice, false);

    assertNotNull(error);
    assertTrue(error.getMessage(), error.getMessage().contains("LAN printing socket error"));
  }
}
