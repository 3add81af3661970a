package eu.ralsaren.pantheonra.view.bill;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import androidx.recyclerview.widget.RecyclerView;
import app.enums.DocumentType2;
import app.fiscal2.FiscalizeInvoiceTest;
import app.fiscal2.MoneyAmount;
import app.tasks.FiscalizeResult;
import app.tasks.PayTask;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.view.CatalogState;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import si.a1.blagajna.R;
import si.a1.blagajna.tools.Servers;

/** The bills list shows the issued invoices; a storno cancels one with a negated copy. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class BillActivityTest {
  private Invoice invoice;

  @Before
  public void setUp() throws Exception {
    CatalogState.signedInAdmin();
    Servers.start();
    FiscalizeInvoiceTest.setUpRegister("SI", "CN=Fiscal test CA, O=Test");
    eu.ralsaren.pantheonra.entity.User cashier = FiscalizeInvoiceTest.signIn("admin");
    cashier.oib = "10000008"; // the cashier's tax number, which a fiscal storno carries
    cashier.saveAndCommit();
    app.print.PrinterSession.setCachedUser(cashier);
    com.bumptech.glide.QueryHelpers.openJournal(app.enums.PositionRank.values()[0], new MoneyAmount("50")); // the register is opened
    eu.ralsaren.pantheonra.entity.Partner warehouse = new eu.ralsaren.pantheonra.entity.Partner(); // the main warehouse the stock sync brings
    warehouse.name = "Warehouse";
    warehouse.acWarehouse = true;
    warehouse.saveAndCommit();
    invoice = FiscalizeInvoiceTest.newInvoice("10000008");
    invoice.warehouse_id = warehouse.id; // as the register gives every new invoice
    invoice.saveAndCommit();
    assertEquals(null, new PayTask(1, PayTask.lock).issueInvoice(new FiscalizeResult(invoice, false)).error);
  }

  static void settle() throws Exception {
    for (int i = 0; i < 20; i++) {
      Thread.sleep(50);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }
  }

  @Test
  public void listsTheIssuedInvoice() throws Exception {
    Intent start = new Intent(RuntimeEnvironment.getApplication(), BillActivity.class).putExtra("INVOICE_TYPE", DocumentType2.INVOICE.code);
    BillActivity bills = Robolectric.buildActivity(BillActivity.class, start).setup().get();
    settle();
    assertEquals(1, ((RecyclerView) bills.findViewById(R.id.listview)).getAdapter().getItemCount());
  }

  /** The list searched from invoice number 1 among the not canceled ones lists the invoice. */
  @Test
  public void aSearchByNumberAndNotCanceledListsTheInvoice() throws Exception {
    Intent start = new Intent(RuntimeEnvironment.getApplication(), BillActivity.class).putExtra("INVOICE_TYPE", DocumentType2.INVOICE.code);
    BillActivity bills = Robolectric.buildActivity(BillActivity.class, start).setup().get();
    settle();
    bills.toggleSearchBar();
    ((android.widget.EditText) bills.findViewById(R.id.id_from)).setText("1");
    ((android.widget.Spinner) bills.findViewById(R.id.filter_by_canceled)).setSelection(2); // not canceled
    bills.findViewById(R.id.button_go).performClick();
    settle();
    assertEquals(1, ((RecyclerView) bills.findViewById(R.id.listview)).getAdapter().getItemCount());
  }

  /** The incoming invoices list turned while empty still lists an invoice entered afterwards. */
  @Test
  public void anEmptyListTurnedStillListsALaterInvoice() throws Exception {
    Intent start = new Intent(RuntimeEnvironment.getApplication(), BillActivity.class).putExtra("INVOICE_TYPE", DocumentType2.INCOMING_INVOICE.code);
    org.robolectric.android.controller.ActivityController<BillActivity> bills = Robolectric.buildActivity(BillActivity.class, start).setup();
    settle();
    bills.recreate(); // turned while no incoming invoice is listed
    settle();
    Invoice incoming = Invoice.get(invoice.id);
    incoming.invoice_type = DocumentType2.INCOMING_INVOICE;
    incoming.saveAndCommit();
    bills.pause().resume(); // back on the list
    settle();
    assertEquals(1, ((RecyclerView) bills.get().findViewById(R.id.listview)).getAdapter().getItemCount());
  }

  @Test
  @Config(qualifiers = "sw800dp-w1280dp-h800dp-land-mdpi")
  public void theReviewOpensOnALandscapeTabletWithTheLogoBar() throws Exception {
    Intent open = new Intent(RuntimeEnvironment.getApplication(), BillReviewActivity.class).putExtra("OpenInvoiceId", invoice.id);
    BillReviewActivity review = Robolectric.buildActivity(BillReviewActivity.class, open).setup().get();
    settle();
    assertEquals(review.getString(R.string.title_bill).toUpperCase(), String.valueOf(((android.widget.TextView) review.findViewById(R.id.title_action_bar)).getText()));
    assertEquals(android.view.View.GONE, review.findViewById(R.id.layoutVKR).getVisibility()); // not a VKR invoice
  }

  /** An incoming invoice whose supplier number is not entered yet opens, with that number empty. */
  @Test
  public void theReviewOpensAnIncomingInvoiceWithoutItsNumber() throws Exception {
    Invoice incoming = Invoice.get(invoice.id);
    incoming.invoice_type = DocumentType2.INCOMING_INVOICE;
    incoming.invoice_num = null;
    incoming.saveAndCommit();
    Intent open = new Intent(RuntimeEnvironment.getApplication(), BillReviewActivity.class).putExtra("OpenInvoiceId", incoming.id);
    BillReviewActivity review = Robolectric.buildActivity(BillReviewActivity.class, open).setup().get();
    settle();
    assertEquals("", String.valueOf(((android.widget.TextView) review.findViewById(R.id.invoiceNumber)).getText()));
  }

  @Test
  public void stornoFromTheReviewCancelsTheInvoice() throws Exception {
    Intent open = new Intent(RuntimeEnvironment.getApplication(), BillReviewActivity.class).putExtra("OpenInvoiceId", invoice.id);
    BillReviewActivity review = Robolectric.buildActivity(BillReviewActivity.class, open).setup().get();
    settle();
    shadowOf(review).clickMenuItem(7); // Cancel document
    settle();
    org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // "Cancel the invoice?" Ok
    settle();
    ((androidx.fragment.app.DialogFragment) review.getSupportFragmentManager().findFragmentByTag("tagNote")).getView().findViewById(R.id.buttonOk).performClick(); // no comment
    for (int i = 0; i < 20 && !Invoice.get(invoice.id).is_canceled; i++) settle(); // the storno runs in the payment service

    Invoice canceled = Invoice.get(invoice.id);
    assertTrue(canceled.is_canceled);
    Invoice storno = Invoice.get(canceled.canceled_by_invoice_id);
    assertEquals(0, invoice.total_amount_with_tax.negate().compareTo(storno.total_amount_with_tax));
  }
  /** A partial storno (Slovenia) holds only the items and quantities chosen on its rows. */
  @Test
  public void partialStornoReturnsOnlyTheChosenQuantity() throws Exception {
    Intent open = new Intent(RuntimeEnvironment.getApplication(), eu.ralsaren.pantheonra.view.register.SiPartialStornoActivity.class).putExtra("OpenInvoiceId", invoice.id);
    eu.ralsaren.pantheonra.view.register.SiPartialStornoActivity screen = Robolectric.buildActivity(eu.ralsaren.pantheonra.view.register.SiPartialStornoActivity.class, open).setup().get();
    settle();
    RecyclerView rows = screen.findViewById(R.id.listReturnItems);
    rows.measure(0, 0);
    rows.layout(0, 0, 800, 1200);
    rows.getChildAt(0).performClick(); // Coffee: 2 sold, the numpad asks how many come back
    settle();
    eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.numpad(screen, "si_return_qty", "1");
    screen.findViewById(R.id.buttonConfirmReturn).performClick();
    for (int i = 0; i < 20 && Invoice.get(invoice.id).getInvoiceItems().get(0).returned_quantity == null; i++) settle(); // the storno runs in the payment service

    Invoice storno = null;
    for (Invoice each : Invoice.query()) if (invoice.id.equals(each.referenced_invoice_id)) storno = each;
    assertEquals(1, storno.getInvoiceItems().size());
    assertEquals(0, new MoneyAmount("-1").compareTo(storno.getInvoiceItems().get(0).quantity));
    assertEquals(0, new MoneyAmount("-1.22").compareTo(storno.total_amount_with_tax));
    assertEquals(0, MoneyAmount.ONE.compareTo(Invoice.get(invoice.id).getInvoiceItems().get(0).returned_quantity));
  }

  /** The payment of an issued invoice changed: its cash becomes card 1.00 and cash for the rest. */
  @Test
  public void paymentChangeReplacesTheStoredPayments() throws Exception {
    eu.ralsaren.pantheonra.entity.PaymentType card = eu.ralsaren.pantheonra.view.CatalogState.cardPaymentType("K", "Card");
    app.config.ConfigStore.setBoolean("pos_terminal_use", true, true); // the card part is charged on the terminal (stand-in)
    app.config.ConfigStore.setString("pos_terminal_ip", "127.0.0.1", true);
    app.config.ConfigStore.setString("pos_terminal_port", String.valueOf(si.a1.blagajna.stub.terminal.CardTerminalServer.start()), true);
    Intent open = new Intent(RuntimeEnvironment.getApplication(), BillPaymentActivity.class).putExtra("entity_id", invoice.id);
    BillPaymentActivity screen = Robolectric.buildActivity(BillPaymentActivity.class, open).setup().get();
    settle();
    screen.findViewById(R.id.buttonRemove).performClick(); // the stored cash row
    RecyclerView methods = screen.findViewById(R.id.listMethod);
    methods.measure(0, 0);
    methods.layout(0, 0, 800, 1200);
    methods.getChildAt(1).performClick(); // Card: the numpad asks how much
    settle();
    eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.numpad(screen, "tagNumdial", "1");
    methods.getChildAt(0).performClick(); // Cash
    settle();
    eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.numpad(screen, "tagNumdial", "1.44");
    screen.findViewById(R.id.buttonOk).performClick();
    for (int i = 0; i < 20 && !screen.isFinishing(); i++) settle(); // the change runs in the background

    java.util.Map<String, String> paid = new java.util.HashMap<>();
    for (eu.ralsaren.pantheonra.entity.InvoicePaymentType part : eu.ralsaren.pantheonra.entity.InvoicePaymentType.queryInvoicePaymentTypesForInvoice(invoice.id)) paid.put(part.payment_type_name, part.amount.roundToCents().toPlainString());
    assertEquals(java.util.Map.of("Card", "1.00", "Cash", "1.44"), paid);
  }
  /** A paid invoice's cash moved to card, then the card part lowered: each entry is kept, not capped to nothing. */
  @Test
  public void aFullyPaidPartIsMovedToCardAndLowered() throws Exception {
    eu.ralsaren.pantheonra.view.CatalogState.cardPaymentType("K", "Card");
    app.config.ConfigStore.setBoolean("pos_terminal_use", true, true); // the card part is charged on the terminal (stand-in)
    app.config.ConfigStore.setString("pos_terminal_ip", "127.0.0.1", true);
    app.config.ConfigStore.setString("pos_terminal_port", String.valueOf(si.a1.blagajna.stub.terminal.CardTerminalServer.start()), true);
    Intent open = new Intent(RuntimeEnvironment.getApplication(), BillPaymentActivity.class).putExtra("entity_id", invoice.id);
    BillPaymentActivity screen = Robolectric.buildActivity(BillPaymentActivity.class, open).setup().get();
    settle();
    RecyclerView methods = screen.findViewById(R.id.listMethod);
    methods.measure(0, 0);
    methods.layout(0, 0, 800, 1200);
    methods.getChildAt(1).performClick(); // Card, while the stored cash pays it all
    settle();
    eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.numpad(screen, "tagNumdial", "2.44");
    methods.getChildAt(1).performClick(); // Card again: its part lowered
    settle();
    eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.numpad(screen, "tagNumdial", "1");
    methods.getChildAt(0).performClick(); // Cash for the rest
    settle();
    eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.numpad(screen, "tagNumdial", "1.44");
    screen.findViewById(R.id.buttonOk).performClick();
    for (int i = 0; i < 20 && !screen.isFinishing(); i++) settle(); // the change runs in the background

    java.util.Map<String, String> paid = new java.util.HashMap<>();
    for (eu.ralsaren.pantheonra.entity.InvoicePaymentType part : eu.ralsaren.pantheonra.entity.InvoicePaymentType.queryInvoicePaymentTypesForInvoice(invoice.id)) paid.put(part.payment_type_name, part.amount.roundToCents().toPlainString());
    assertEquals(java.util.Map.of("Card", "1.00", "Cash", "1.44"), paid);
  }

  /** A change made to the invoice is found by the tax number of the cashier who made it. */
  @Test
  public void aChangeIsFoundByItsCashiersTaxNumber() throws Exception {
    eu.ralsaren.pantheonra.entity.InvoiceChange change = new eu.ralsaren.pantheonra.entity.InvoiceChange(invoice.id, "payment", null, null);
    change.saveAndCommit();
    assertEquals(change.invoice_change_uid, eu.ralsaren.pantheonra.entity.InvoiceChange.getinvoice_changeByOib("10000008").invoice_change_uid);
  }

  /** The site's super admin saves a Croatian bill: its number stays the one the number field shows. */
  @Test
  public void aSuperAdminSavesACroatianBill() throws Exception {
    eu.ralsaren.pantheonra.PantheonRAApplication.getPrefs().edit().putString("country", "HR").commit();
    app.print.PrinterSession.setCachedUser(FiscalizeInvoiceTest.signIn("ad@10000008"));
    Intent open = new Intent(RuntimeEnvironment.getApplication(), BillReviewActivity.class).putExtra("OpenInvoiceId", invoice.id);
    BillReviewActivity review = Robolectric.buildActivity(BillReviewActivity.class, open).setup().get();
    settle();
    String number = review.numberField.getText().toString(); // e.g. 1/PP1/1
    review.findViewById(R.id.save).performClick();
    settle();
    assertEquals(number, Invoice.get(invoice.id).invoice_ref);
    assertEquals(invoice.invoice_num, Invoice.get(invoice.id).invoice_num);
  }
  /** The site's super admin saves a Slovenian bill: its number stays the one after the last "-" of the number field. */
  @Test
  public void aSuperAdminSavesASlovenianBill() throws Exception {
    app.print.PrinterSession.setCachedUser(FiscalizeInvoiceTest.signIn("ad@10000008"));
    Intent open = new Intent(RuntimeEnvironment.getApplication(), BillReviewActivity.class).putExtra("OpenInvoiceId", invoice.id);
    BillReviewActivity review = Robolectric.buildActivity(BillReviewActivity.class, open).setup().get();
    settle();
    review.findViewById(R.id.save).performClick(); // the number field shows PP1-1-1
    settle();
    assertEquals(invoice.invoice_num, Invoice.get(invoice.id).invoice_num);
  }
  /** The site's super admin enters a Montenegrin bill's number without a slash: the number is the whole field. */
  @Test
  public void aSuperAdminSavesAMontenegrinBillNumberWithoutASlash() throws Exception {
    eu.ralsaren.pantheonra.PantheonRAApplication.getPrefs().edit().putString("country", "ME").commit();
    app.print.PrinterSession.setCachedUser(FiscalizeInvoiceTest.signIn("ad@10000008"));
    Intent open = new Intent(RuntimeEnvironment.getApplication(), BillReviewActivity.class).putExtra("OpenInvoiceId", invoice.id);
    BillReviewActivity review = Robolectric.buildActivity(BillReviewActivity.class, open).setup().get();
    settle();
    review.numberField.setText("7");
    review.findViewById(R.id.save).performClick();
    settle();
    assertEquals(Long.valueOf(7), Invoice.get(invoice.id).invoice_num);
  }
}
