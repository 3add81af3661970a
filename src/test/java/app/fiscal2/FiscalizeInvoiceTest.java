/*
 * Drives PayTask's invoice issuing against local fiscal servers for Slovenia and Montenegro and
 * checks what is stored back on the invoice: jir_code must be a key the server recorded, and
 * zki_code must be set. setUpRegister prepares a register for a country: a licence valid for one
 * more day, fiscalization on, a fresh keytool certificate copied into the app's files, company
 * data, document types, a unit, a POS device and an ENU record, each saved before its id goes into
 * ConfigStore. newInvoice then adds a cashier, a 22 % tax, a product and a cash payment. Other
 * tests cover the ENU registration screen, the IKOF check screen rebuilding the same code, a
 * Serbian answer kept in FiskalLog, and an address that fails, which leaves the invoice
 * unfiscalized with fiscalError set.
 */
package app.fiscal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.config.ConfigStore;
import app.enums.DocumentType;
import app.enums.DocumentType2;
import licensing.LicenseType;
import app.enums.PaymentMethod3;
import app.enums.TaxType;
import app.print.PrinterSession;
import app.tasks.FiscalizeResult;
import app.tasks.PayTask;
import app.util.FormatUtils;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.entity.Session;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Product;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.a1.blagajna.stub.fiscal.MontenegroFiscalServer;
import si.a1.blagajna.stub.fiscal.SloveniaFiscalServer;
import si.a1.blagajna.tools.Servers;

/**
 * An invoice of the cash register is signed with a test certificate, sent to the tax authority's
 * stand-in, and its answer is stored on the invoice; an unreachable service leaves it for later fiscalization.
 */
@RunWith(RobolectricTestRunner.class)
public class FiscalizeInvoiceTest {

    @Before
    public void startServers() {
        // Writes the site settings and reloads the sites before any test, so each test's register
        // data goes into that site's database.
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        Servers.start();
    }

    /** A PKCS12 file with one key and a self-signed certificate, made with the JDK's keytool. */
    public static File makeCertificate(String issuer, String password) throws Exception {
        // createTempFile only supplies a unique path; the empty file is deleted because keytool
        // would try to load an existing file as a keystore and fail.
        File store = File.createTempFile("fiscal-cert", ".p12");
        store.delete();
        // Runs the keytool of the running JDK to make a 2048-bit RSA pair valid for 30 days. Store
        // and key share one password, and the dname serves as both subject and issuer.
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", "fiskal", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30", "-dname", issuer,
                "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass", password, "-keypass", password)
                .inheritIO().start();
        // Any nonzero exit of keytool fails the test here, before a missing keystore could cause a
        // less clear error later.
        assertEquals(0, keytool.waitFor());
        return store;
    }

    /** The register's state after the licence check, the certificate wizard and the master data sync. */
    public static void setUpRegister(String country, String issuer) throws Exception {
        // commit() writes synchronously, so the country is already set when the fiscal code reads
        // it.
        PantheonRAApplication.getPrefs().edit().putString("country", country).commit();
        // The expiration is 86,400,000 ms, one day ahead of now, so the licence counts as valid
        // for the whole test run.
        ConfigStore.setString("license_json", new JSONObject().put("license_valid", true)
                .put("error_message", JSONObject.NULL).put("expiration_date", FormatUtils.formatJsonDateTime(new Date(System.currentTimeMillis() + 86_400_000L))).put("license_type", LicenseType.RA.key)
                .put("modules", new JSONArray()).toString(), true);
        ConfigStore.setBoolean("fiskal_active", true, true);
        File certificate = makeCertificate(issuer, "secret");
        // Mode 0 is MODE_PRIVATE; the keystore is copied into the app's files directory, and only
        // its file name is stored as the setting.
        try (FileOutputStream out = RuntimeEnvironment.getApplication().openFileOutput("fiskal.p12", 0)) {
            out.write(Files.readAllBytes(certificate.toPath()));
        }
        ConfigStore.setString("fiskal_keystore", "fiskal.p12", true);
        ConfigStore.setString("fiskal_password", "secret", true);
        app.crypto.FiscalBase.reset(); // the key read from an earlier certificate is dropped, as the wizard drops it
        ConfigStore.setString("company_oib", "10000008", true);
        ConfigStore.setString("company_name", "Shop", true);

        // Saved with code "3000" and kind IZLAZNI_POS, next to the receipts type below.
        DocType docType = new DocType();
        docType.acDocType = "3000";
        docType.setAcType(DocumentType.IZLAZNI_POS);
        docType.save();
        DocType receipts = new DocType(); // the cash-receipt document type, which numbers the journals
        receipts.acDocType = "1000";
        receipts.setAcType(DocumentType.PRIJEM);
        receipts.save();
        // The unit is saved first so that the device can refer to its id.
        CompanyUnit unit = new CompanyUnit();
        unit.company_unit_ref = "PP1";
        unit.is_active = true;
        unit.save();
        PosDevice device = new PosDevice();
        device.device_number = 1;
        device.company_unit_id = unit.id;
        device.save();
        // setLong takes the value before the key, unlike setString.
        ConfigStore.setLong(unit.id, "company_unit_id", true);
        ConfigStore.setLong(device.id, "pos_device_id", true);
        // Montenegro's cash register (ENU), as its registration leaves it
        EnuDevice enu = new EnuDevice();
        // The pib equals the cashier OIB of the Montenegro tests, and these codes are the ones
        // typed on the IKOF check screen.
        enu.pib = "02000989";
        enu.business_premise_code = "ab123ab123";
        enu.enu_code = "cd456cd456";
        enu.software_code = "ef789ef789";
        enu.is_active = true;
        enu.device_id = device.id;
        enu.save();
        ConfigStore.setLong(enu.id, "enu_device_id", true);
        // Set after the fiscal settings above, so the Montenegro environment reads the configured
        // service address.
        MontenegroFiscalEnvironment.baseUrl = app.config.FiscalConfig.getFiskalUrlServer(); // the service address setting, as the home screen applies it on sign-in
    }

    /** Signs the user in, as the PIN pad does. */
    public static User signIn(String userName) {
        User user = new User();
        user.setUserName(userName);
        user.code = userName;
        user.display_name = userName;
        user.is_active = true;
        user.save();
        // The session takes the user's id, and both are handed to PrinterSession for the code that
        // reads the current user.
        Session session = new Session();
        session.id = user.id;
        session.session_start_uts = new Date();
        session.saveAndCommit();
        PrinterSession.setUser(user);
        PrinterSession.setSession(session);
        return user;
    }

    /** An invoice of two coffees at 22 % VAT, paid in cash, by a cashier with that tax number. */
    public static Invoice newInvoice(String oib) throws Exception {
        User user = new User();
        user.code = "U1";
        user.display_name = "Ana";
        // The cashier's tax number is the one that fiscalization sends, so each test passes the
        // number matching its country's setup.
        user.oib = oib;
        user.is_active = true;
        user.save();
        Tax vat = new Tax();
        vat.code = "V22";
        vat.tax_ref = "22";
        // With a factor of 0.22, a net price of 1.00 gives 1.22 with tax, the price set below.
        vat.factor = new MoneyAmount("0.22"); // as the tax screen stores 22 %
        vat.tax_type = TaxType.PDV;
        vat.save();
        TaxGroup group = new TaxGroup(true);
        group.code = "G22";
        group.is_active = true;
        group.save();
        // The tax is linked to the group only after both rows are saved and have ids.
        group.saveRelation(vat.id);
        Measure piece = new Measure();
        piece.code = "KOS";
        piece.measure_ref = "kos";
        piece.name = "piece";
        piece.save();
        Product coffee = new Product();
        coffee.measure_id = piece.id;
        coffee.code = "C1";
        coffee.name = "Coffee";
        coffee.price = new MoneyAmount("1.00");
        coffee.price_with_tax = new MoneyAmount("1.22");
        coffee.tax_group_id = group.id;
        coffee.is_active = true;
        coffee.is_for_sale = true;
        coffee.save();
        PaymentType cash = eu.ralsaren.pantheonra.view.CatalogState.paymentType("G", "Cash", PaymentMethod3.CASH);
        Invoice invoice = new Invoice();
        invoice.invoice_type = DocumentType2.INVOICE;
        invoice.invoice_uts = new Date();
        invoice.user_id = user.id;
        // The invoice is saved before items are added, so it has an id for them.
        invoice.save();
        // Two pieces at 1.22 make a total of 2.44 with tax, which the IKOF check test types in as
        // the amount.
        invoice.addOrMergeProduct(coffee, new MoneyAmount("2"), true);
        // The cash payment covers the whole total with tax.
        invoice.addPaymentType(cash, invoice.total_amount_with_tax, true);
        invoice.paid_amount = invoice.total_amount_with_tax; // as the payment screen sets it
        invoice.saveAndCommit();
        return invoice;
    }

    private static FiscalizeResult issue(Invoice invoice) {
        // Runs the same issue step that payment uses, synchronously on the test thread, and
        // returns its result with error and fiscalError.
        return new PayTask(1, PayTask.lock).issueInvoice(new FiscalizeResult(invoice, false));
    }

    @Test
    public void sloveniaInvoiceGetsTheServicesUniqueId() throws Exception {
        setUpRegister("SI", "CN=Fiscal test CA, O=Test");
        Invoice invoice = newInvoice("10000008");

        FiscalizeResult result = issue(invoice);

        assertNull(result.error);
        Invoice stored = Invoice.get(invoice.id);
        // The stored jir_code must be a key in the server's own map, which shows it came from the
        // server's answer.
        assertTrue(SloveniaFiscalServer.invoices.containsKey(stored.jir_code));
        assertNotNull(stored.zki_code);
        assertTrue(stored.is_paid);
    }

    @Test
    public void montenegroInvoiceGetsTheServicesFiscalCode() throws Exception {
        setUpRegister("ME", "CN=Fiscal CA, O=Tax administration");
        // The ENU device is registered through the configuration screen before the invoice is
        // issued.
        registerEnuDevice();
        Invoice invoice = newInvoice("02000989");

        FiscalizeResult result = issue(invoice);

        assertNull(result.error);
        // error covers the issue step as a whole, while fiscalError covers only the fiscal call;
        // both must be null.
        assertNull(result.fiscalError);
        Invoice stored = Invoice.get(invoice.id);
        assertTrue(MontenegroFiscalServer.registered.containsKey(stored.jir_code));
        assertNotNull(stored.zki_code);
        // the ENU code that the invoice number and QR carry is the one the service gave at the registration
        assertTrue(MontenegroFiscalServer.registered.containsKey(app.config.FiscalConfig.getEnuDevice().enu_code));
    }

    @Test
    public void montenegroInvoiceWithQuotesInItsNoteGetsTheServicesFiscalCode() throws Exception {
        setUpRegister("ME", "CN=Fiscal CA, O=Tax administration");
        Invoice invoice = newInvoice("02000989");
        // Quotes, an ampersand and angle brackets go into the note so the request must still be
        // accepted with such characters.
        invoice.note = "Table \"5\" & <terrace>"; // as typed in the invoice's note field
        invoice.saveAndCommit();

        FiscalizeResult result = issue(invoice);

        assertNull(result.error);
        assertNull(result.fiscalError);
        assertTrue(MontenegroFiscalServer.registered.containsKey(Invoice.get(invoice.id).jir_code));
    }

    @Test
    public void montenegroInvoiceOfAProductWithABarcodeGetsTheServicesFiscalCode() throws Exception {
        setUpRegister("ME", "CN=Fiscal CA, O=Tax administration");
        Invoice invoice = newInvoice("02000989");
        // The product is fetched through the invoice's first item and changed after the invoice
        // was committed, so issuing must read the product as it is now.
        Product coffee = Product.get(invoice.getInvoiceItems().get(0).product_id);
        coffee.upc_code = "3830000000017"; // as the product screen stores its barcode
        coffee.save();

        FiscalizeResult result = issue(invoice);

        assertNull(result.error);
        assertNull(result.fiscalError);
        assertTrue(MontenegroFiscalServer.registered.containsKey(Invoice.get(invoice.id).jir_code));
    }

    @Test
    public void serbiaServicesAnswerIsKeptInTheFiscalLog() {
        app.home.callbacks.PasswordResetTask answer = new app.home.callbacks.PasswordResetTask(); // as the invoice service's answer comes back
        answer.userName = "1";
        // The answer's password field carries the JSON text that must end up unchanged in the log.
        answer.password = "{\"invoiceNumber\":\"AB12CD34-AB12CD34-1\"}";
        app.crypto.MessageHeader header = new app.crypto.MessageHeader(2);
        header.messageId = "1";
        header.dateTime = new Date();

        // run() is called directly, so the log row exists as soon as it returns.
        new app.receiver.DispatchTask(answer, header, 1L).run();

        // The first FiskalLog row must hold the answer text exactly as it was received.
        assertEquals(answer.password, eu.ralsaren.pantheonra.entity.FiskalLog.query().get(0).response);
    }

    /** Configuration > Fiscalization (ME) > register button, as an administrator registers the ENU device. */
    private static void registerEnuDevice() throws Exception {
        User admin = new User();
        admin.setUserName("admin");
        admin.is_active = true;
        // The administrator is only cached, not saved, as the signed-in user the configuration
        // screen sees.
        PrinterSession.setCachedUser(admin);
        android.app.Activity config = org.robolectric.Robolectric.buildActivity(eu.ralsaren.pantheonra.view.config.ConfigActivity.class).setup().get();
        androidx.recyclerview.widget.RecyclerView list = config.findViewById(si.a1.blagajna.R.id.section_list);
        // A measure and a tall layout give the list rows their view holders; without a layout
        // findViewHolderForAdapterPosition returns null.
        list.measure(0, 0);
        list.layout(0, 0, 800, 4000);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            android.view.View row = list.findViewHolderForAdapterPosition(i).itemView;
            // Rows are matched by their shown text, so only the section with exactly that title is
            // clicked.
            if ("Fiscalization (ME)".equals(((android.widget.TextView) row.findViewById(si.a1.blagajna.R.id.text1)).getText().toString())) row.performClick();
        }
        // Idling the main looper runs what the row click posted, so the section's register button
        // exists before it is clicked.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        config.findViewById(si.a1.blagajna.R.id.register_enu_button).performClick();
        String before = app.config.FiscalConfig.getEnuDevice().enu_code;
        // Polls for up to 100 rounds of 50 ms, about five seconds, until the ENU code differs from
        // the one set up. If it never changes, the loop simply ends and the caller's assertion on
        // the server's map fails.
        for (int i = 0; i < 100 && before.equals(app.config.FiscalConfig.getEnuDevice().enu_code); i++) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    @Test
    public void ikofCheckScreenRecomputesTheMontenegroInvoicesCode() throws Exception {
        setUpRegister("ME", "CN=Fiscal CA, O=Tax administration");
        Invoice invoice = newInvoice("02000989");
        assertNull(issue(invoice).error);
        Invoice stored = Invoice.get(invoice.id);

        eu.ralsaren.pantheonra.view.bill.IkofCheckActivity check = org.robolectric.Robolectric.buildActivity(eu.ralsaren.pantheonra.view.bill.IkofCheckActivity.class).setup().get();
        // The typed values repeat the ENU record from setUpRegister, the ordinal 1 of the test's
        // only invoice, and its 2.44 total.
        check.enuPibView.setText("02000989"); // the ENU device's data, the invoice's ordinal number, time and amount
        check.invoiceNumberView.setText("1");
        check.businessPremiseCodeView.setText("ab123ab123");
        check.enuCodeView.setText("cd456cd456");
        check.softwareCodeView.setText("ef789ef789");
        ((android.widget.TextView) check.findViewById(si.a1.blagajna.R.id.textInvoiceAmount)).setText("2.44");
        // The stored time is used, so the recomputed code can only match if the screen uses the
        // same instant as the issued invoice.
        check.dateTime = stored.invoice_uts; // as its date and time picker sets it
        check.findViewById(si.a1.blagajna.R.id.generate_ikof_button).performClick();

        // The screen's code must equal the zki_code stored when the invoice was issued.
        assertEquals(stored.zki_code, String.valueOf(((android.widget.TextView) check.findViewById(si.a1.blagajna.R.id.textGeneratedIkof)).getText()));
    }

    @Test
    public void unreachableServiceLeavesTheInvoiceForLaterFiscalization() throws Exception {
        setUpRegister("SI", "CN=Fiscal test CA, O=Test");
        // The Slovenian address is replaced with one that does not answer, so the fiscal call
        // fails while the issue step itself succeeds.
        ConfigStore.setString("fiscal_si_url", "https://127.0.0.1:9", true);
        Invoice invoice = newInvoice("10000008");

        FiscalizeResult result = issue(invoice);

        assertNull(result.error);
        assertNotNull(result.fiscalError);
        String why = result.fiscalError.getMessage(); // the message names why the service failed
        // The message must end with a colon, a space and the cause's own message, so the
        // underlying failure stays readable.
        assertTrue(why, why.endsWith(": " + result.fiscalError.getCause().getMessage()));
        Invoice stored = Invoice.get(invoice.id);
        assertNull(stored.jir_code);
        // No jir_code and needsObvimex true mean the invoice stays in the queue for later
        // fiscalization.
        assertTrue(FiscalManager.needsObvimex(stored, null));
    }
}
