/*
 * Opens TransactionInitiationActivity with an amount string, then plays the system's part by
 * taking the service the screen started and running it with Robolectric. After the main looper
 * idles, the payload the stub card payment app last received is decoded. Its amount and currency
 * elements are checked, and the screen must be finishing with RESULT_OK.
 */
package eu.ralsaren.pantheonra.view.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import app.bill.layout.PrintHelper;
import app.invoice.TlvDecoder;
import app.transaction.DataElement;
import eu.ralsaren.pantheonra.view.CatalogState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import si.a1.blagajna.stub.device.CardPaymentApp;
import si.a1.blagajna.tools.Servers;

/** Card payment start: the amount goes to the terminal's payment app, and its approval closes the screen with OK. */
@RunWith(RobolectricTestRunner.class)
public class TransactionInitiationActivityTest {

  @Test
  public void theTerminalGetsTheAmountAndItsApprovalReturnsOk() throws Exception {
    CatalogState.signedInAdmin();
    Servers.start();
    Activity screen = Robolectric.buildActivity(TransactionInitiationActivity.class,
        new Intent().putExtra("amount", "12.50 \u20ac")).setup().get();
    // the system runs the service that the screen started
    Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    assertEquals(DorvovanTransactionService.class.getName(), started.getComponent().getClassName());
    // startCommand(0, 1) passes no flags and start id 1; idling the main looper afterwards lets
    // the service's posted work and the screen's result run.
    Robolectric.buildService(DorvovanTransactionService.class, started).create().startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();

    PrintHelper sale = new TlvDecoder(0, CardPaymentApp.INSTANCE.lastPayload).elements;
    // 12.50 is sent as 1250 in minor units, zero-padded to twelve digits.
    assertEquals("000000001250", ((java.util.Map) sale.first).get(DataElement.AMOUNT_AUTHORISED));
    assertEquals("0978", ((java.util.Map) sale.first).get(DataElement.TRANSACTION_CURRENCY_CODE));
    assertTrue(screen.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
  }
}
