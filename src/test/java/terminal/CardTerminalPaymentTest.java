package terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.config.ConfigStore;
import app.core.AppException;
import app.fiscal2.MaintenanceTask;
import app.fiscal3.CloudUtil;
import app.fiscal2.MoneyAmount;
import app.tasks.PosTerminalController;
import app.tasks.Rollback;
import app.util.PosTerminalHelper;

import eu.ralsaren.pantheonra.entity.InvoicePaymentType;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import payment.protocol.ResponseCode;
import si.a1.blagajna.stub.terminal.CardTerminalServer;
import si.a1.blagajna.tools.Servers;

/** Card payment of an invoice's row on the external terminal, its reversal, and the settlement at journal close. */
@RunWith(RobolectricTestRunner.class)
public class CardTerminalPaymentTest {
    /**
     * Events in arrival order. The settlement test reads only the last one.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * Called only between register in setUp and unregister in tearDown.
     */
    @Subscribe
    public void onEvent(TransactionResponse response) {
        events.add(response);
    }

    @Before
    public void setUp() {
        // a registered device's site (the licence server grants none: the test begins behind that check)
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        Servers.start();
        // The sales list and the limit are static and outlive a test. Clearing them makes indexes
        // 0 and 1 refer to this test's sales, and the high limit approves every sale unless a test
        // lowers it.
        CardTerminalServer.sales.clear();
        CardTerminalServer.limit = 1_000_000;
        // EventBus register throws if the class has no @Subscribe method; onEvent is that method.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Without this, the default bus would keep this instance and deliver later tests' events
        // to it.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Only the amount is set. The controller fills payment_number from the terminal's reference,
     * as the first test checks.
     */
    private static InvoicePaymentType cardRow(String amount) {
        InvoicePaymentType row = new InvoicePaymentType();
        row.amount = new MoneyAmount(amount);
        return row;
    }

    @Test
    public void saleIsApprovedAndItsRollbackReversesIt() throws Exception {
        InvoicePaymentType row = cardRow("12.34");
        Rollback rollback = new PosTerminalController(new CloudUtil(24)).charge(row);

        CardTerminalServer.Sale sale = CardTerminalServer.sales.get(0);
        // Amounts reach the terminal in cents: 12.34 becomes 1234.
        assertEquals(1234, sale.amount);
        // The row carries the terminal's reference, which later lets the sale be voided.
        assertEquals(sale.reference, row.payment_number);
        // The rollback marks the same recorded sale as reversed instead of removing it.
        rollback.rollback();
        assertTrue(sale.reversed);
    }

    @Test
    public void declinedSaleThrowsAndVoidTakesBackByReference() {
        // A limit of 1000 cents: 12.34 (1234) is declined, while 5.00 (500) and 2.00 (200) later
        // in this test pass.
        CardTerminalServer.limit = 1000;
        try {
            new PosTerminalController(new CloudUtil(24)).chargePayment(cardRow("12.34"));
            fail("a sale over the card's limit is declined");
        } catch (AppException e) {
            assertEquals("DECLINED", e.getMessage());
        }
        // A declined sale is not recorded.
        assertTrue(CardTerminalServer.sales.isEmpty());

        InvoicePaymentType row = cardRow("5.00");
        PosTerminalController controller = new PosTerminalController(new CloudUtil(24));
        controller.chargePayment(row);
        controller.chargePayment(cardRow("2.00"));
        // The void finds the sale by the row's reference. The 5.00 sale at index 0 is reversed,
        // and the later 2.00 sale stays as it is, so this is not simply an undo of the last sale.
        controller.cancelPayment(row);
        assertTrue(CardTerminalServer.sales.get(0).reversed);
        assertFalse(CardTerminalServer.sales.get(1).reversed);
    }

    @Test
    public void settlementAtJournalCloseReportsTheTerminalsTotals() {
        PosTerminalController controller = new PosTerminalController(new CloudUtil(24));
        controller.chargePayment(cardRow("5.00"));
        controller.chargePayment(cardRow("2.50"));

        // Runs the journal-close work, which settles with the terminal and posts the answer on the
        // bus.
        new MaintenanceTask(4).run();

        TransactionResponse settlement = (TransactionResponse) events.get(events.size() - 1);
        assertEquals(ResponseCode.ACCEPTED_WITH_AUTHORIZATION, settlement.status);
        // Count and total in cents: two sales, 500 + 250 = 750.
        assertEquals("2 750", settlement.message);
        // After the settlement the terminal holds no sales.
        assertTrue(CardTerminalServer.sales.isEmpty());
    }

    @Test
    public void unconfiguredOrUnreachableTerminalRefusesThePayment() throws Exception {
        // A port that is not a number is refused before any connection is attempted.
        ConfigStore.setString("pos_terminal_port", "not a port", true);
        try {
            new PosTerminalController(new CloudUtil(24)).chargePayment(cardRow("1.00"));
            fail("a terminal without a valid port is not configured");
        } catch (AppException e) {
            assertEquals("Pos terminal not configured", e.getMessage());
        }
        // Binding port 0 picks a free port. Closing the socket at the end of the try leaves
        // nothing listening there, so the next charge fails to connect.
        try (java.net.ServerSocket closed = new java.net.ServerSocket(0)) {
            ConfigStore.setString("pos_terminal_port", String.valueOf(closed.getLocalPort()), true);
        }
        try {
            new PosTerminalController(new CloudUtil(24)).chargePayment(cardRow("1.00"));
            fail("nothing listens on the terminal's port");
        } catch (AppException e) {
            assertEquals("Error opening stream", e.getMessage());
        }
        // With the terminal switched off, requireConfig refuses even though the port is now
        // numeric.
        ConfigStore.setBoolean("pos_terminal_use", false, true);
        try {
            PosTerminalHelper.requireConfig();
            fail("the settlement needs the terminal switched on");
        } catch (AppException e) {
            assertEquals("Pos terminal not configured", e.getMessage());
        }
        // None of the three attempts reached the terminal.
        assertTrue(CardTerminalServer.sales.isEmpty());
    }

    @Test
    public void answerSentTogetherWithTheAckIsRead() throws Exception {
        int terminal = CardTerminalServer.start();
        try (java.net.ServerSocket relay = new java.net.ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            Thread thread = new Thread(() -> relayAnswersWithTheAck(relay, terminal));
            // Daemon, so a relay thread still blocked in accept or read does not keep the JVM
            // running.
            thread.setDaemon(true);
            thread.start();
            ConfigStore.setString("pos_terminal_port", String.valueOf(relay.getLocalPort()), true);

            // The charge completes only if the register reads the answer that arrives in the same
            // packet as the ACK.
            new PosTerminalController(new CloudUtil(24)).chargePayment(cardRow("3.21"));
        }
        // 3.21 arrives as 321 cents, which proves the sale passed through the relay.
        assertEquals(321, CardTerminalServer.sales.get(0).amount);
    }

    /** A terminal that writes its ACK and its answer at once: the relay passes both in one write. */
    private static void relayAnswersWithTheAck(java.net.ServerSocket relay, int terminalPort) {
        // For each request frame from the register, the relay forwards it, collects the terminal's
        // single ACK byte and its answer frame, and sends both to the register in one write. It
        // then forwards the register's one-byte ACK. It ends when the register's stream ends or on
        // an IOException.
        try (java.net.Socket register = relay.accept();
             java.net.Socket terminal = new java.net.Socket(java.net.InetAddress.getLoopbackAddress(), terminalPort)) {
            java.io.InputStream fromRegister = register.getInputStream();
            java.io.InputStream fromTerminal = terminal.getInputStream();
            while (true) {
                byte[] request = frame(fromRegister);
                if (request == null) {
                    return;
                }
                terminal.getOutputStream().write(request);
                java.io.ByteArrayOutputStream answer = new java.io.ByteArrayOutputStream();
                answer.write(fromTerminal.read()); // the ACK
                answer.write(frame(fromTerminal));
                register.getOutputStream().write(answer.toByteArray());
                terminal.getOutputStream().write(fromRegister.read()); // the register's ACK of the answer
            }
        } catch (java.io.IOException e) {
            // the register closed the connection
        }
    }

    /** The bytes up to ETX and the checksum after it; null at end of stream. */
    private static byte[] frame(java.io.InputStream in) throws java.io.IOException {
        // Reads bytes up to and including ETX, then the single checksum byte after it. If the
        // stream ends before ETX, the partial bytes are dropped and null is returned.
        java.io.ByteArrayOutputStream frame = new java.io.ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            frame.write(b);
            if (b == 3) {
                frame.write(in.read());
                return frame.toByteArray();
            }
        }
        return null;
    }
}
