/*
 * Runs the sales register and the payment screen on a large layout. setUp starts Servers, sets up
 * a fiscal register and a cashier, and opens the journal with 50. It also adds a 22 % VAT tax
 * group, a piece measure and two products: Coffee at 1.22 without a barcode, and Tea at 2.44 with
 * one. Helpers find views by text, tap the nearest clickable ancestor, settle the looper and read
 * the next started screen. Tests add lines by tap, barcode, keypad or another app's request. Most
 * then build FinishInvoiceActivity from the register's intent, choose payment types and press
 * Done, and the results are read back from the stored Invoice.
 */
package eu.ralsaren.pantheonra.view.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import app.enums.PaymentMethod3;
import app.enums.TaxType;
import app.fiscal2.MoneyAmount;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.view.CatalogState;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import si.a1.blagajna.R;
import si.a1.blagajna.tools.Servers;

/** The register sells products (by tap and by barcode, with quantities and VAT), the payment screen takes the payment and issues the invoice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class CashRegisterActivityTest {
  /**
   * Created in setUp; later used to change quantities and to compare product ids.
   */
  private Product coffee;
  private Product tea;

  /** The goods item type, as the sync brings it. */
  static eu.ralsaren.pantheonra.entity.ItemType goods() {
    // Returns the first stored item type if there is one, otherwise saves a new one. Because setUp
    // calls it once for each product, only one item type is created.
    if (!eu.ralsaren.pantheonra.entity.ItemType.query().isEmpty()) return eu.ralsaren.pantheonra.entity.ItemType.query().get(0);
    eu.ralsaren.pantheonra.entity.ItemType goods = new eu.ralsaren.pantheonra.entity.ItemType();
    goods.acSetOfItem = "B";
    goods.acType = "B";
    goods.acName = "Goods";
    goods.saveAndCommit();
    return goods;
  }

  /**
   * The net price is the gross price divided by 1.22, so 2.44 gives 2 and 1.22 gives 1.
   * BigDecimal.divide without a MathContext throws ArithmeticException on a non-terminating
   * quotient, so each gross price must divide exactly by 1.22.
   */
  static Product product(String code, String name, String priceWithTax, String barcode, TaxGroup group, Measure measure) {
    Product product = new Product();
    product.code = code;
    product.name = name;
    product.upc_code = barcode;
    product.price_with_tax = new MoneyAmount(priceWithTax);
    product.price = new MoneyAmount(new java.math.BigDecimal(priceWithTax).divide(new java.math.BigDecimal("1.22")).toString());
    product.tax_group_id = group.id;
    product.measure_id = measure.id;
    product.is_active = true;
    product.is_for_sale = true;
    product.setItemType_id = goods().id;
    product.saveAndCommit();
    return product;
  }

  @Before
  public void setUp() throws Exception {
    CatalogState.signedInAdmin();
    Servers.start();
    app.config.ConfigStore.setBoolean("company_vat", true, true); // the company is a VAT payer
    app.fiscal2.FiscalizeInvoiceTest.setUpRegister("SI", "CN=Fiscal test CA, O=Test"); // licence, certificate, premises and device
    eu.ralsaren.pantheonra.entity.User cashier = new eu.ralsaren.pantheonra.entity.User();
    cashier.code = "U1";
    cashier.display_name = "Ana";
    cashier.setUserName("admin");
    cashier.oib = "10000008";
    cashier.is_active = true;
    cashier.save();
    app.print.PrinterSession.setCachedUser(cashier);
    com.bumptech.glide.QueryHelpers.openJournal(app.enums.PositionRank.values()[0], new MoneyAmount("50")); // the register is opened with 50 in cash
    Tax vat = new Tax();
    vat.code = "V22";
    vat.tax_ref = "22";
    vat.factor = new MoneyAmount("0.22");
    vat.tax_type = TaxType.PDV;
    vat.save();
    // The group is linked to the VAT tax through saveRelation after both have ids.
    TaxGroup group = new TaxGroup(true);
    group.code = "G22";
    group.is_active = true;
    group.save();
    group.saveRelation(vat.id);
    Measure piece = new Measure();
    piece.code = "KOS";
    piece.measure_ref = "kos";
    piece.name = "piece";
    piece.save();
    coffee = product("C1", "Coffee", "1.22", null, group, piece);
    tea = product("T1", "Tea", "2.44", "3830000000012", group, piece);
  }

  /**
   * Ten rounds of a 50 ms real sleep and 300 ms of looper time: about 0.5 s of real time and 3 s
   * of looper time. This lets delayed posts and background results run.
   */
  static void settle() throws Exception {
    for (int i = 0; i < 10; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }
  }

  /**
   * Depth-first search that returns the first TextView whose text equals the given string exactly,
   * or null. Callers hand the result to tap, which needs a view.
   */
  static View find(View v, String text) {
    if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
    if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
      View found = find(((ViewGroup) v).getChildAt(i), text);
      if (found != null) return found;
    }
    return null;
  }

  /** The next activity it started, past the permission requests. */
  static String nextScreen(Activity activity) {
    for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
      if (next.getComponent() != null) return next.getComponent().getClassName();
    }
    return null;
  }

  /**
   * Climbs to the nearest ancestor that has a click listener, because labels inside list rows have
   * none. If no ancestor has one, the topmost view is clicked.
   */
  static void tap(View v) {
    while (!v.hasOnClickListeners() && v.getParent() instanceof View) v = (View) v.getParent();
    v.performClick();
  }

  @Test
  public void tapAndBarcodeMakeAnInvoiceWithVat() throws Exception {
    ActivityController<CashRegisterActivity> ac = Robolectric.buildActivity(CashRegisterActivity.class).setup();
    settle();
    CashRegisterActivity register = ac.get();

    // The tap adds one Coffee line.
    tap(find(register.findViewById(R.id.listViewProducts), "Coffee"));
    settle();
    ((EditText) register.findViewById(R.id.editTextSearch)).setText("3830000000012");
    settle();
    register.changeProductQuantity(tea, new MoneyAmount("3"), null); // the quantity dialog's entry
    register.changeProductQuantity(coffee, MoneyAmount.ZERO, null); // no valid input: refused
    settle();

    Invoice invoice = Invoice.get(register.currentInvoice.id);
    assertEquals(2, invoice.getInvoiceItems().size());
    InvoiceItem first = invoice.getInvoiceItems().get(0);
    // Coffee keeps quantity 1 because the zero was refused.
    assertEquals(new MoneyAmount("1"), first.quantity);
    // 1 × 1.22 + 3 × 2.44 = 8.54. The tax is 0.22 on Coffee plus 7.32 − 6.00 = 1.32 on Tea, which
    // makes 1.54.
    assertEquals(new MoneyAmount("8.54"), invoice.total_amount_with_tax);
    assertEquals(new MoneyAmount("1.54"), invoice.total_tax);
    assertEquals("8.54", String.valueOf(((TextView) register.findViewById(R.id.total)).getText()));
  }

  @Test
  public void anotherAppsRequestSellsItsProductAtItsAmountAndGoesToPayment() throws Exception {
    // The request names product code C1, which setUp gave Coffee, with the amount 12.50, cash and
    // the user admin.
    eu.ralsaren.integrationlibrary.PantheonRequests request = new eu.ralsaren.integrationlibrary.PantheonRequests(7L, "C1", new java.math.BigDecimal("12.50"),
        java.math.BigDecimal.ZERO, eu.ralsaren.integrationlibrary.PaymentMethod.CASH, "admin");
    ActivityController<CashRegisterActivity> ac = Robolectric.buildActivity(CashRegisterActivity.class, new Intent().putExtra("PantheonRequest", request)).setup();
    settle();

    // The register goes straight on to the payment screen.
    assertEquals(FinishInvoiceActivity.class.getName(), nextScreen(ac.get()));
    Invoice invoice = Invoice.get(ac.get().currentInvoice.id);
    assertEquals(coffee.id, invoice.getInvoiceItems().get(0).product_id);
    // The line takes the request's 12.50, not Coffee's 1.22.
    assertEquals(new MoneyAmount("12.50"), invoice.total_amount_with_tax);
  }

  @Test
  public void finishTakesCashFiscalizesAndReturnsToTheRegister() throws Exception {
    PaymentType cash = CatalogState.paymentType("G", "Cash", PaymentMethod3.CASH);
    CashRegisterActivity register = Robolectric.buildActivity(CashRegisterActivity.class).setup().get();
    settle();
    tap(find(register.findViewById(R.id.listViewProducts), "Coffee"));
    settle();
    long invoiceId = register.currentInvoice.id;
    register.findViewById(R.id.buttonFinish).performClick();
    settle();
    // Kept so that the payment screen's result can be handed back to the register at the end.
    Intent toFinish = shadowOf(register).getNextStartedActivity();
    FinishInvoiceActivity finish = Robolectric.buildActivity(FinishInvoiceActivity.class, toFinish).setup().get();
    settle();

    finish.viewModel.onPaymentTypeChecked(cash, null); // what a tap on Cash in the payment list calls
    settle();
    // Choosing Cash fills the payment part with the whole 1.22, shown with the euro sign.
    assertEquals("1.22€", String.valueOf(((TextView) finish.findViewById(R.id.layoutPaymentParts).findViewById(R.id.amount)).getText()));
    finish.findViewById(R.id.buttonCloseCashier).performClick(); // the cashier panel's button moves the panel, it issues nothing
    settle();
    // The panel now has a height and the invoice is still unpaid.
    assertTrue(finish.findViewById(R.id.layoutCashier).getLayoutParams().height > 0);
    assertTrue(!Invoice.get(invoiceId).is_paid);
    finish.findViewById(R.id.buttonDone).performClick();
    for (int i = 0; i < 40 && !finish.isFinishing(); i++) { // the payment task runs in the background
      settle();
      android.app.Dialog problems = org.robolectric.shadows.ShadowDialog.getLatestDialog(); // "created with problems" (no receipt printer here)
      // button1 is the positive button of a standard alert dialog; pressing it lets the loop go on
      // waiting for the finish.
      if (problems != null && problems.isShowing()) problems.findViewById(android.R.id.button1).performClick();
    }

    assertTrue(finish.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(finish).getResultCode());
    Invoice paid = Invoice.get(invoiceId);
    assertTrue(paid.is_paid);
    assertEquals(new MoneyAmount("1.22"), paid.paid_amount);
    assertNotNull(paid.jir_code); // the invoice service's unique id (fiscal stand-in)
    // Hands the payment screen's result to the register, as onActivityResult would receive it.
    shadowOf(register).receiveResult(toFinish, Activity.RESULT_OK, shadowOf(finish).getResultIntent());
    assertTrue(register.isFinishing()); // the register starts again on a new invoice
    assertEquals(CashRegisterActivity.class.getName(), nextScreen(register));
  }

  @Test
  public void finishAsksToFiscalizeAnInvoiceLeftUnfiscalized() throws Exception {
    PaymentType cash = CatalogState.paymentType("G", "Cash", PaymentMethod3.CASH);
    CashRegisterActivity register = Robolectric.buildActivity(CashRegisterActivity.class).setup().get();
    settle();
    tap(find(register.findViewById(R.id.listViewProducts), "Coffee"));
    settle();
    Invoice earlier = Invoice.get(register.currentInvoice.id); // an earlier sale, paid while the tax service was unreachable
    earlier.is_paid = true;
    earlier.invoice_uts = new java.util.Date();
    earlier.saveAndCommit();
    // A second register screen starts the Tea sale while the earlier invoice has never been
    // through the payment screen.
    register = Robolectric.buildActivity(CashRegisterActivity.class).setup().get();
    settle();
    tap(find(register.findViewById(R.id.listViewProducts), "Tea"));
    settle();
    register.findViewById(R.id.buttonFinish).performClick();
    settle();
    FinishInvoiceActivity finish = Robolectric.buildActivity(FinishInvoiceActivity.class, shadowOf(register).getNextStartedActivity()).setup().get();
    settle();
    finish.viewModel.onPaymentTypeChecked(cash, null);
    finish.findViewById(R.id.buttonDone).performClick();
    settle();

    assertNotNull(finish.getSupportFragmentManager().findFragmentByTag("tag_dialog_obvimex")); // "Fiscalize them now?"
    // The screen stays open waiting for the answer.
    assertTrue(!finish.isFinishing());
  }

  @Test
  public void keypadPriceIsTakenWithTaxOrWithoutAsTheSettingSays() throws Exception {
    CashRegisterActivity register = Robolectric.buildActivity(CashRegisterActivity.class).setup().get();
    settle();
    tap(find(register.findViewById(R.id.listViewProducts), "Coffee"));
    tap(find(register.findViewById(R.id.listViewProducts), "Tea"));
    settle();
    long invoiceId = register.currentInvoice.id;
    String[] lines = {"Coffee", "Tea"};
    for (int line = 0; line < 2; line++) {
      app.config.ConfigStore.setBoolean("input_price_without_tax", line == 1, true);
      tap(find(register.findViewById(R.id.listViewItems), lines[line])); // the item's keypad: price 10
      settle();
      for (int id : new int[] {R.id.buttonC2, R.id.buttonN1, R.id.buttonN0, R.id.buttonEnter}) register.findViewById(id).performClick();
      settle();
      assertEquals(new MoneyAmount(line == 1 ? "12.20" : "10.00"), Invoice.get(invoiceId).getInvoiceItems().get(line).price_with_tax); // VAT 22 %
    }
  }

  /** The numpad dialog showing: its keys are tapped, then OK. */
  public static void numpad(androidx.fragment.app.FragmentActivity activity, String tag, String digits) throws Exception {
    // The fragment is found by its tag, so the dialog must already be showing. Keys are found by
    // their digit labels in its window's view tree.
    View pad = ((androidx.fragment.app.DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog().getWindow().getDecorView();
    for (char d : digits.toCharArray()) tap(find(pad, String.valueOf(d)));
    pad.findViewById(R.id.buttonOk).performClick();
    settle();
  }

  @Test
  public void discountPartnerAndMixedPayment() throws Exception {
    PaymentType cash = CatalogState.paymentType("G", "Cash", PaymentMethod3.CASH);
    // Created second; onPositionSelected(1) below is where the voucher is chosen.
    PaymentType voucher = CatalogState.paymentType("V", "Voucher", PaymentMethod3.SVOUCHER);
    eu.ralsaren.pantheonra.entity.Partner acme = new eu.ralsaren.pantheonra.entity.Partner();
    acme.name = "Acme d.o.o.";
    acme.oib = "10000008";
    acme.is_active = true;
    acme.saveAndCommit();
    CashRegisterActivity register = Robolectric.buildActivity(CashRegisterActivity.class).setup().get();
    settle();
    tap(find(register.findViewById(R.id.listViewProducts), "Coffee"));
    tap(find(register.findViewById(R.id.listViewProducts), "Tea"));
    settle();
    tap(find(register.findViewById(R.id.listViewItems), "Tea")); // the item's keypad
    settle();
    for (int id : new int[] {R.id.buttonN2, R.id.buttonEnter, R.id.buttonC3, R.id.buttonN1, R.id.buttonN0, R.id.buttonEnter}) register.findViewById(id).performClick(); // quantity 2, discount 10 %
    settle();
    long invoiceId = register.currentInvoice.id;
    InvoiceItem tea = Invoice.get(invoiceId).getInvoiceItems().get(1);
    assertEquals(new MoneyAmount("2"), tea.quantity);
    assertEquals(0, new java.math.BigDecimal("0.1").compareTo(tea.discount_factor));
    // 1.22 + 2 × 2.44 × 0.9 = 1.22 + 4.392 = 5.612, shown as 5.61.
    assertEquals("5.61", String.valueOf(((TextView) register.findViewById(R.id.total)).getText())); // 1.22 + 2 x 2.44 less 10 %

    register.findViewById(R.id.buttonFinish).performClick();
    settle();
    FinishInvoiceActivity finish = Robolectric.buildActivity(FinishInvoiceActivity.class, shadowOf(register).getNextStartedActivity()).setup().get();
    settle();
    // The partner screen's answer is supplied by hand, with the partner id under "result".
    shadowOf(finish).clickMenuItem(19); // Partner: the partner screen answers with the chosen one
    Intent toPartner = shadowOf(finish).getNextStartedActivity();
    shadowOf(finish).receiveResult(toPartner, Activity.RESULT_OK, new Intent().putExtra("result", acme.id));
    settle();
    new app.invoice.PaymentTypeListener(finish).onPositionSelected(1); // what a tap on Voucher in the payment list calls: part of it by voucher
    settle();
    // 5 is entered on the numpad as the voucher part.
    numpad(finish, "tagNumdial", "5");
    // Cash takes the remainder, 5.61 − 5 = 0.61.
    finish.viewModel.onPaymentTypeChecked(cash, null); // the rest in cash
    settle();
    finish.findViewById(R.id.buttonDone).performClick();
    for (int i = 0; i < 40 && !finish.isFinishing(); i++) {
      settle();
      android.app.Dialog problems = org.robolectric.shadows.ShadowDialog.getLatestDialog();
      if (problems != null && problems.isShowing()) problems.findViewById(android.R.id.button1).performClick();
    }

    Invoice paid = Invoice.get(invoiceId);
    assertTrue(paid.is_paid);
    assertEquals(acme.id, paid.partner_id);
    assertEquals(2, paid.getPaymentTypes().size());
    // The payment types are stored in the order they were chosen: voucher 5 first, cash 0.61
    // second.
    assertEquals(new MoneyAmount("5"), paid.getPaymentTypes().get(0).amount);
    assertEquals(new MoneyAmount("0.61"), paid.getPaymentTypes().get(1).amount);
  }
}
