/*
 * Runs one small job chosen by taskId: unregistering the deposit network callback, replacing the
 * shared date formats, posting terminal detection on the event bus, opening the cash drawer,
 * sending a settlement to the card terminal, or creating an inventory and posting its id. The
 * PosTerminalCheckDialog constructor ignores its argument and always selects the settlement job.
 * The int constructor accepts any id, and unmatched ones run the default branch.
 */
package app.fiscal2;

import app.fiscal3.CloudUtil;
import app.util.DateFormats;
import app.util.FormatUtils;
import app.util.PosTerminalHelper;
import org.greenrobot.eventbus.EventBus;
import journal.PosTerminalCheckDialog;
import app.inventory.ui.IdHolder;
import payment.protocol.TransactionType;
import terminal.MessageBuilder;
import terminal.ReversalMessage;
import terminal.TerminalConnection;
import terminal.TransactionConfig;
import terminal.TransactionRequest;

import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Inventory;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;
import eu.ralsaren.pantheonra.view.register.CashRegisterActivity;
import eu.ralsaren.pantheonra.view.warehouse.inventory.InventoryActivity;

import java.nio.charset.Charset;
import java.util.Locale;

public final class MaintenanceTask implements Runnable {

    /**
     * Values other than 0 to 5 reach default, which opens the cash drawer.
     */
    public final int taskId;

    public MaintenanceTask(PosTerminalCheckDialog activity) {
        taskId = 4;
    }

    @Override
    public void run() {
        switch (taskId) {
            case 0:
                TodaysDepositAutoFiscalizer.unregisterNetworkCallback();
            return;
            case 1:
                FormatUtils.formats = new DateFormats();
                return;
            case 2:
                // The detection result itself is the event, delivered to subscribers of its type.
                EventBus.getDefault().post(PosTerminalHelper.detectTerminal());
                return;
            case 3: {
                    int requestCode = JournalCloseActivity.initialRequestCode;
                    try {
                        // Any failure opening the drawer is dropped without logging in this
                        // branch, unlike default.
                        new androidx.emoji2.text.PrinterDriver(12).openCashDrawer();
                    } catch (Exception e) {
                        // ignored
                    }
                }
                return;
            case 4:
                Log.log(3, "PosTerminalCheck", "Closing POS terminal journal - settlement");
                // The CloudUtil is handed to the connection as the listener for the terminal's
                // replies.
                CloudUtil util = new CloudUtil(24);
                // Up to three attempts, 1.5 seconds apart; setting retries to 0 after a successful
                // transmit ends the loop.
                int retries = 3;
                while (retries > 0) {
                    try {
                        // try-with-resources closes the connection at the end of each attempt,
                        // whether it succeeded or threw.
                        try (TerminalConnection conn = PosTerminalHelper.requireConfig()) {
                            TransactionConfig closeRequest = new TransactionConfig();
                            // Session id is zero padded to four digits, giving "0000".
                            closeRequest.sessionId = String.format(Locale.US, "%04d", 0);
                            closeRequest.transactionType = TransactionType.SETTLEMENT;
                            closeRequest.timeZoneOffset = null;
                            PosTerminalHelper.applyCountry(closeRequest);
                            closeRequest.processingMode = null;

                            TransactionRequest request = new TransactionRequest(closeRequest);
                            conn.transmitWithListener(request, util);
                            retries = 0;
                        }
                        retries = 0;
                    } catch (Exception e) {
                        Log.debugWithException("PosTerminalCheck",
                                "Error on POS terminal (ICT220) - settlement", e);
                        // Only the last failure posts the error event; earlier ones log, wait and
                        // retry.
                        retries--;
                        if (retries > 0) {
                            Log.log(3, "PosTerminalCheck", "Error on POS terminal (ICT220) - "
                                    + "settlement - wait a bit and retry, hopefully it will start "
                                    + "working again.");
                            // An interrupt during the wait is ignored, and the next attempt starts
                            // at once.
                            try {
                                Thread.sleep(1500);
                            } catch (InterruptedException e1) {
                                // Ignored
                            }
                        } else {
                            // After the third failure a ReversalMessage wrapping an "Undefined
                            // error" text is posted to the bus.
                            EventBus bus = EventBus.getDefault();
                            MessageBuilder result = new MessageBuilder(0);
                            // The text is encoded with the platform default charset and decoded
                            // with the builder's charset.
                            byte[] bytes = "Undefined error".getBytes();
                            Charset charset = result.charset;
                            result.text = new String(bytes, charset);
                            bus.post(new ReversalMessage(result));
                        }
                    }
                }
                return;
            case 5: {
                int requestCode = InventoryActivity.NO_FILTER;
                Entity inventory = Inventory.createNewInventory();

                EventBus bus = EventBus.getDefault();
                Long id = inventory.id;
                IdHolder msg = new IdHolder();
                msg.id = id;
                // Posted sticky, so a subscriber that registers later still receives the id.
                bus.postSticky(msg);
                return;
            }
            default: {
                int requestCode = CashRegisterActivity.initialRequestCode;
                try {
                    // Drawer errors here are logged under the cash register tag and not rethrown.
                    new androidx.emoji2.text.PrinterDriver(12).openCashDrawer();
                } catch (Exception e) {
                    Log.debugWithException("CashRegisterActivity", "Error opening drawer", e);
                }
           }
        }
    }

    public MaintenanceTask(int taskId) {
        this.taskId = taskId;
    }

}
