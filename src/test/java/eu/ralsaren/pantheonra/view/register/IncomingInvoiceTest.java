/*
 * Drives IncomingInvoiceActivity through Robolectric as a user would. A plain home activity calls
 * startNewInvoice, and the intent it starts is used to build the invoice screen. Products are
 * tapped in the browse fragment, and menu items and dialog buttons are fired directly. Every step
 * is followed by settle() so queued UI work finishes before the next check. setUp leaves a
 * warehouse-tracked Coffee, an active main warehouse partner and a numbering document type, which
 * the delivery and stock checks rely on.
 */
package eu.ralsaren.pantheonra.view.register;

import static eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.find;
import static eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.settle;
import static eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.enums.DocumentType2;
import app.fiscal2.MoneyAmount;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import eu.ralsaren.pantheonra.view.CatalogState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import si.a1.blagajna.R;

/** An incoming invoice is made from products and delivered into the main warehouse. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class IncomingInvoiceTest {
  /**
   * Kept as a field so the warehouse item can be looked up by the product's id after delivery.
   */
  private Product coffee;

  @Before
  public void setUp() throws Exception {
    CatalogState.signedInAdmin();
    coffee = TableTest.drinksCoffee(CatalogState.masterData());
    // Set so that delivery moves Coffee into warehouse stock; the first test reads that stock
    // back, and the return test relies on the warehouse holding none.
    coffee.is_track_warehouse = true;
    // drinksCoffee does not save its changes, so this commit stores the category, the item type
    // and the flag above together.
    coffee.saveAndCommit();
    Partner warehouse = new Partner(); // the main warehouse the stock sync brings
    warehouse.name = "Warehouse";
    warehouse.acWarehouse = true;
    warehouse.is_active = true;
    warehouse.saveAndCommit();
    eu.ralsaren.pantheonra.entity.DocType sales = new eu.ralsaren.pantheonra.entity.DocType(); // the document type the sync brings (numbers every document)
    sales.acDocType = "3000";
    sales.setAcType(app.enums.DocumentType.IZLAZNI_POS);
    sales.saveAndCommit();
  }

  @Test
  public void incomingInvoiceIsDeliveredIntoTheWarehouse() throws Exception {
    android.app.Activity home = Robolectric.buildActivity(android.app.Activity.class).setup().get();
    IncomingInvoiceActivity.startNewInvoice(home, DocumentType2.INCOMING_INVOICE, null); // Processes: New incoming invoice
    // startNewInvoice asks for the screen rather than building it, so the intent it started is
    // taken from the home activity's shadow and used to build the activity under test.
    Intent toNew = shadowOf(home).getNextStartedActivity();
    IncomingInvoiceActivity incoming = Robolectric.buildActivity(IncomingInvoiceActivity.class, toNew).setup().get();
    settle();
    incoming.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
    settle();
    tap(find(incoming.findViewById(R.id.invoiceBrowseFragment), "Coffee"));
    settle();
    // A second tap on the same product raises the existing line's quantity instead of adding a
    // line: two taps at 1.22 give quantity 2 and a total of 2.44.
    tap(find(incoming.findViewById(R.id.invoiceBrowseFragment), "Coffee"));
    settle();
    Invoice invoice = incoming.getInvoice();
    assertEquals(new MoneyAmount("2"), invoice.getInvoiceItems().get(0).quantity);
    assertEquals("2.44", String.valueOf(((android.widget.TextView) incoming.findViewById(R.id.total)).getText()));
    // Delivering asks for confirmation in a dialog; button1 is its positive button, pressed
    // without a partner picked.
    incoming.onOptionsItemSelected(new RoboMenuItem(R.id.menu_deliver));
    settle();
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick(); // deliver, no partner
    settle();

    // Reloaded from storage so the assertions see what delivery saved, not the copy the screen
    // held.
    invoice = Invoice.get(invoice.id);
    assertTrue(invoice.is_delivered);
    assertEquals(DocumentType2.INCOMING_INVOICE, invoice.invoice_type);
    assertEquals(new MoneyAmount("2"), WarehouseItem.getWarehouseItem(Partner.getMainWarehouseId(), coffee.id).quantity); // the stock came in
    assertTrue(incoming.isFinishing()); // a new incoming invoice follows
    assertEquals(IncomingInvoiceActivity.class.getName(), shadowOf(incoming).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void returnToTheSupplierOfGoodsNotInStockIsRefused() throws Exception {
    // With negative stock blocked and no Coffee in the warehouse, adding Coffee to a return would
    // take stock below zero, so the screen refuses with a toast.
    app.config.ConfigStore.setBoolean("warehouse_block_negative", true, true);
    android.app.Activity home = Robolectric.buildActivity(android.app.Activity.class).setup().get();
    IncomingInvoiceActivity.startNewInvoice(home, DocumentType2.INCOMING_RETURN, null);
    IncomingInvoiceActivity incoming = Robolectric.buildActivity(IncomingInvoiceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    settle();
    incoming.onOptionsItemSelected(new RoboMenuItem(R.id.menu_search));
    settle();
    tap(find(incoming.findViewById(R.id.invoiceBrowseFragment), "Coffee")); // none in the warehouse
    settle();

    assertEquals(incoming.getString(R.string.toast_not_enough_stock), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    // The invoice may not exist yet at this point, so either no invoice or one without items
    // counts as refused.
    assertTrue(incoming.getInvoice() == null || incoming.getInvoice().getInvoiceItems().isEmpty());
  }

  @Test
  public void theDeliveredSwitchSavesTheNewInvoice() throws Exception {
    android.app.Activity home = Robolectric.buildActivity(android.app.Activity.class).setup().get();
    IncomingInvoiceActivity.startNewInvoice(home, DocumentType2.INCOMING_INVOICE, null);
    IncomingInvoiceActivity incoming = Robolectric.buildActivity(IncomingInvoiceActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
    settle();
    incoming.findViewById(R.id.delivered).performClick();
    settle();

    // Nothing saves an invoice before the switch, so the first queried invoice is the one the
    // switch created.
    assertTrue(Invoice.query().get(0).is_delivered);
  }
}
