/*
 * Calls PaymentProcessor against the local Moneta and Valu wallet services and checks the balances
 * those services keep: a sale lowers a balance by the row's amount and a reversal or storno brings
 * it back. setUp runs before each test. It gives the Moneta service a PIN and a 500.00 balance,
 * stores the matching PIN and key store passwords in ConfigStore, and writes empty PKCS12 stores
 * into the app's files under the names the config screens use. The last test goes through PayTask
 * and StornoTask with a fiscalized invoice whose only payment row is the Valu type.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import app.config.ConfigStore;
import app.core.AppException;
import app.fiscal2.MoneyAmount;
import app.print.PrinterSession;
import app.tasks.FiscalizeResult;
import app.tasks.PayTask;
import app.tasks.StornoTask;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.PaymentType;

import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.KeyStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import eu.ralsaren.webservice.valu.RegistrationTerminalRequest;
import eu.ralsaren.webservice.valu.RegistrationTerminalResponse;
import eu.ralsaren.webservice.valu.ValuService;
import eu.ralsaren.webservice.valu.wsMessageContext;
import si.a1.blagajna.stub.terminal.CardTerminalServer;
import si.a1.blagajna.stub.wallet.MonetaServer;
import si.a1.blagajna.stub.wallet.PaymentApiServer;
import si.a1.blagajna.tools.Servers;

/** Mobile wallet payments of an invoice's row as the pay and storno tasks run them (Moneta, Valu). */
@RunWith(RobolectricTestRunner.class)
public class WalletPaymentTest {
    /**
     * Used only for its monetaCallback, which each Moneta test hands to startMonetaPayment.
     */
    private final PayTask task = new PayTask(0, PayTask.lock);

    @Before
    public void setUp() throws Exception {
        // a registered device's site (the licence server grants none: the test begins behind that check)
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        Servers.start();
        MonetaServer.INSTANCE.pin = "1234";
        MonetaServer.INSTANCE.balance = new BigDecimal("500.00");
        // The stored PIN is what the processor sends, so it must equal the service's pin for a
        // sale to go through.
        ConfigStore.setString("moneta_pin", "1234", true);
        ConfigStore.setString("moneta_pass", "secret", true);
        ConfigStore.setString("valu_pass", "secret", true);
        // the client certificates that the config screens import into the app's files
        saveKeyStore("moneta_cert.p12");
        saveKeyStore("ClientCert.p12");
    }

    /**
     * Saves an empty key store with openFileOutput mode 0 (private, replacing any earlier file),
     * using the password also stored as moneta_pass and valu_pass.
     */
    private static void saveKeyStore(String name) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        try (OutputStream out = RuntimeEnvironment.getApplication().openFileOutput(name, 0)) {
            store.store(out, "secret".toCharArray());
        }
    }

    /**
     * The row carries only an amount; the sale fills its payment_number with JSON that the tests
     * read back.
     */
    private static InvoicePaymentType walletRow(String amount) {
        InvoicePaymentType row = new InvoicePaymentType();
        row.amount = new MoneyAmount(amount);
        return row;
    }

    @Test
    public void monetaSaleIsPaidAndReversedByStorno() throws Exception {
        InvoicePaymentType row = walletRow("12.50");
        new PaymentProcessor(1).startMonetaPayment(row, task.monetaCallback);

        // 500.00 minus 12.50 gives 487.50, and BigDecimal.equals also compares scale, so the
        // balance must keep two decimals.
        assertEquals(new BigDecimal("487.50"), MonetaServer.INSTANCE.balance);
        assertNotNull(new JSONObject(row.payment_number).getString("ReferenceId"));
        // The reversal works from the row the sale filled in, so it has to follow the sale on the
        // same row.
        PaymentProcessor.reverseMonetaPayment(row);
        assertEquals(new BigDecimal("500.00"), MonetaServer.INSTANCE.balance);
    }

    @Test
    public void monetaSaleKeepsTheTransactionTime() throws Exception {
        InvoicePaymentType row = walletRow("12.50");
        new PaymentProcessor(1).startMonetaPayment(row, task.monetaCallback);

        assertNotNull(eu.ralsaren.webservice.moneta.MonetaUtil.fromJson(new JSONObject(row.payment_number)).LastAccess); // printed on the receipt
    }

    @Test
    public void walletTimeWithMillisecondsKeepsItsOffset() {
        assertEquals(new java.util.Date(1709626830123L), eu.ralsaren.webservice.valu.Helper.ConvertFromWebService("2024-03-05T10:20:30.123+02:00")); // 08:20:30.123 UTC
    }

    @Test
    public void monetaRefusesAWrongPinAndAnAmountOverTheBalance() {
        // 9999 differs from the service's 1234, so the sale is refused and the AppException
        // carries the service's Wrong PIN message.
        ConfigStore.setString("moneta_pin", "9999", true);
        try {
            new PaymentProcessor(1).startMonetaPayment(walletRow("1.00"), task.monetaCallback);
            fail("a wrong PIN is refused");
        } catch (AppException e) {
            assertEquals("Wrong PIN", e.getMessage());
        }
        ConfigStore.setString("moneta_pin", "1234", true);
        try {
            // 600.00 is over the 500.00 balance; only the unchanged balance is checked, not the
            // message.
            new PaymentProcessor(1).startMonetaPayment(walletRow("600.00"), task.monetaCallback);
            fail("a payment over the wallet's balance fails");
        } catch (AppException e) {
            assertEquals(new BigDecimal("500.00"), MonetaServer.INSTANCE.balance);
        }
    }

    @Test
    public void valuPaymentIsPaidAndStornoGivesTheMoneyBack() throws Exception {
        app.fiscal2.FiscalizeInvoiceTest.setUpRegister("SI", "CN=Fiscal test CA, O=Test"); // a Slovenian register; the external card terminal is in use as well
        eu.ralsaren.pantheonra.entity.User cashier = app.fiscal2.FiscalizeInvoiceTest.signIn("admin"); // who cancels it
        cashier.oib = "10000008";
        cashier.save();
        com.bumptech.glide.QueryHelpers.openJournal(app.enums.PositionRank.values()[0], new MoneyAmount("50")); // opened, as the storno needs
        // the terminal registers with its serial number, as the Valu config screen does, and keeps its id
        RegistrationTerminalRequest registration = new RegistrationTerminalRequest();
        registration.sSerialNumber = "SN-1";
        // The key store and password here are the ones setUp wrote, and the id the service issues
        // is stored as valu_tid.
        RegistrationTerminalResponse terminal = new ValuService(PaymentProcessor.openValuKeyStore("secret"), "secret")
                .RegistrationTerminal(new wsMessageContext(), registration);
        ConfigStore.setString("valu_tid", terminal.iTId.toString(), true);
        PaymentType valu = eu.ralsaren.pantheonra.view.CatalogState.cardPaymentType("VAL", "Valu"); // the Valu section offers card types only
        ConfigStore.setString("valu_payment_type", "VAL", true); // what the Valu section's choice saves
        Invoice invoice = app.fiscal2.FiscalizeInvoiceTest.newInvoice("10000008");
        invoice.getPaymentTypes().clear();
        invoice.addPaymentType(valu, invoice.total_amount_with_tax, true); // the payment screen's choice
        invoice.saveAndCommit();
        // The balance and the terminal's sale count are captured first, so the checks compare
        // changes rather than absolute values.
        BigDecimal before = PaymentApiServer.VALU.balance;
        int terminalSales = CardTerminalServer.sales.size();

        // A null error from issueInvoice means the invoice, wallet payment included, went through.
        assertNull(new PayTask(0, PayTask.lock).issueInvoice(new FiscalizeResult(invoice, false)).error);
        assertEquals(before.subtract(new BigDecimal("2.44")), PaymentApiServer.VALU.balance);
        assertEquals(terminalSales, CardTerminalServer.sales.size()); // the wallet's row is not charged again on the card terminal
        PrinterSession storno = new PrinterSession(13, false);
        storno.primary = Invoice.get(invoice.id);
        new StornoTask(null).execute(storno); // the wallet's payment is reversed first (no warehouse here for the rest)
        // After the storno the balance is back to the value captured before the payment.
        assertEquals(before, PaymentApiServer.VALU.balance);
    }
}
