package eu.ralsaren.pantheonra.view.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import app.config.ConfigStore;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.PaymentType;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import si.a1.blagajna.R;
import si.intech.pwminipos.PaymentTypeActivity;

/** PayWiser: the card payment app takes the invoice's PayWiser payment; paid, the invoice is issued; declined, its reason shows and the invoice stays open. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class PayWiserPaymentTest {
  private PaymentType payWiser;

  @Before
  public void setUp() throws Exception {
    new CashRegisterActivityTest().setUp(); // the register of a Slovenian site, opened, with Coffee at 1.22
    ConfigStore.setBoolean("pos_terminal_use", false, true); // no external card terminal
    payWiser = eu.ralsaren.pantheonra.view.CatalogState.cardPaymentType("PW", "PayWiser");
    ConfigStore.setString("pay_wiser_payment_type", "PW", true); // what the PayWiser section's choice saves
    PaymentTypeActivity.limit = 100_000;
  }

  /** Coffee paid by PayWiser: Done hands the payment to the PayWiser app, whose answer comes back to the payment screen. */
  private FinishInvoiceActivity payCoffee() throws Exception {
    CashRegisterActivity register = Robolectric.buildActivity(CashRegisterActivity.class).setup().get();
    CashRegisterActivityTest.settle();
    CashRegisterActivityTest.tap(CashRegisterActivityTest.find(register.findViewById(R.id.listViewProducts), "Coffee"));
    CashRegisterActivityTest.settle();
    register.findViewById(R.id.buttonFinish).performClick();
    CashRegisterActivityTest.settle();
    FinishInvoiceActivity finish = Robolectric.buildActivity(FinishInvoiceActivity.class, shadowOf(register).getNextStartedActivity()).setup().get();
    CashRegisterActivityTest.settle();
    finish.viewModel.onPaymentTypeChecked(payWiser, null);
    CashRegisterActivityTest.settle();
    finish.findViewById(R.id.buttonDone).performClick();
    CashRegisterActivityTest.settle();
    Intent asked = shadowOf(finish).getNextStartedActivityForResult().intent;
    assertEquals("si.intech.pwminipos", asked.getComponent().getPackageName());
    PaymentTypeActivity app = Robolectric.buildActivity(PaymentTypeActivity.class, asked).setup().get();
    CashRegisterActivityTest.settle();
    assertTrue(app.isFinishing());
    shadowOf(finish).receiveResult(asked, shadowOf(app).getResultCode(), shadowOf(app).getResultIntent());
    CashRegisterActivityTest.settle();
    return finish;
  }

  @Test
  public void paidByPayWiserTheInvoiceIsIssued() throws Exception {
    FinishInvoiceActivity finish = payCoffee();
    for (int i = 0; i < 40 && !finish.isFinishing(); i++) { // the payment task runs in the background
      CashRegisterActivityTest.settle();
      android.app.Dialog problems = org.robolectric.shadows.ShadowDialog.getLatestDialog(); // "created with problems" (no receipt printer here)
      if (problems != null && problems.isShowing()) problems.findViewById(android.R.id.button1).performClick();
    }

    assertTrue(finish.isFinishing());
    Invoice paid = Invoice.get(((Invoice) finish.viewModel.invoice).id);
    assertTrue(paid.is_paid);
    assertEquals(payWiser.id, paid.getPaymentTypes().get(0).payment_type_id);
    assertEquals(99_878, PaymentTypeActivity.limit);
  }

  @Test
  public void declinedByPayWiserTheReasonShowsAndTheInvoiceStaysOpen() throws Exception {
    PaymentTypeActivity.limit = 100; // the card has 1.00 left

    FinishInvoiceActivity finish = payCoffee();

    assertFalse(finish.isFinishing());
    assertEquals("Declined: over the card's limit", ShadowToast.getTextOfLatestToast());
    assertFalse(Invoice.get(((Invoice) finish.viewModel.invoice).id).is_paid);
  }
}
