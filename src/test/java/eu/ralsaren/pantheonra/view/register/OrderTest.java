/*
 * Exercises the order screens through Robolectric. OrderActivity's New menu item starts
 * OrderDetailActivity, and that intent builds the detail screen. Products are then added from the
 * browse fragment, edited in the item editor and delivered into an invoice. Every UI action is
 * followed by settle() so pending work completes, and checks reload the order from storage with
 * Order.get. setUp saves one Coffee at 1.22 in the master data's tax group; the large-total test
 * adds more products of its own.
 */
package eu.ralsaren.pantheonra.view.register;

import static eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.find;
import static eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.settle;
import static eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import app.fiscal2.MoneyAmount;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.view.CatalogState;
import eu.ralsaren.pantheonra.view.order.orderdetail.OrderDetailActivity;
import eu.ralsaren.pantheonra.view.order.orders.OrderActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import si.a1.blagajna.R;

/** An order is made from products, its items edited, and it is turned into an invoice. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class OrderTest {
  @Before
  public void setUp() throws Exception {
    CatalogState.signedInAdmin();
    TaxGroup group = CatalogState.masterData();
    Measure piece = Measure.query().get(0);
    eu.ralsaren.pantheonra.entity.Product coffee = CashRegisterActivityTest.product("C1", "Coffee", "1.22", null, group, piece);
    coffee.setItemType_id = eu.ralsaren.pantheonra.entity.ItemType.query().get(0).id; // goods
    coffee.saveAndCommit();
  }

  @Test
  public void orderIsMadeEditedAndInvoiced() throws Exception {
    OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
    orders.onOptionsItemSelected(new RoboMenuItem(1)); // New
    Intent toDetail = shadowOf(orders).getNextStartedActivity();
    // The detail screen is built from the intent the New item started, so it opens on the newly
    // created order.
    OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, toDetail).setup().get();
    settle();
    detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_browse));
    settle();
    tap(find(detail.findViewById(R.id.invoiceBrowseFragment), "Coffee"));
    settle();
    // Two taps on Coffee give one order item of quantity 2, so the shown total is 2 × 1.22 = 2.44.
    tap(find(detail.findViewById(R.id.invoiceBrowseFragment), "Coffee"));
    settle();
    Order order = Order.get(detail.order.id);
    assertEquals(1, order.getOrderItems().size());
    assertEquals(new MoneyAmount("2"), ((OrderItem) order.getOrderItems().get(0)).quantity);
    assertEquals("2.44", String.valueOf(((android.widget.TextView) detail.findViewById(R.id.total)).getText()));

    detail.onFragmentSelected(null); // leave browsing: back to the items
    settle();
    tap(find(detail.findViewById(R.id.listViewItems), "Coffee")); // the item's editor
    settle();
    // The item editor is shown in the detail screen's fragment container, so its keypad buttons
    // are looked up under that view.
    android.view.View editor = detail.findViewById(R.id.fragmentContainer);
    // the editor opens on the quantity
    editor.findViewById(R.id.buttonN5).performClick();
    // Typing 5 and Enter replaces the quantity 2 rather than adding to it, so the item becomes 5
    // and the total 5 × 1.22 = 6.10.
    editor.findViewById(R.id.buttonEnter).performClick();
    settle();
    order = Order.get(detail.order.id);
    assertEquals(new MoneyAmount("5"), ((OrderItem) order.getOrderItems().get(0)).quantity);
    assertEquals("6.10", String.valueOf(((android.widget.TextView) detail.findViewById(R.id.total)).getText()));

    detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_deliver));
    settle();
    // Delivery asks for confirmation; button1 is the dialog's positive button.
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    settle();
    order = Order.get(detail.order.id);
    assertTrue(order.isDelivered());
    OrderItem item = (OrderItem) order.getOrderItems().get(0);
    // The invoice made from the order is found through the link kept for the order item, and it
    // carries the edited quantity and total.
    Invoice invoice = eu.ralsaren.pantheonra.entity.OrderItemLink.getInvoicesByOrderItemId(item.id).get(0);
    assertEquals(new MoneyAmount("6.10"), invoice.total_amount_with_tax);
    assertEquals(new MoneyAmount("5"), invoice.getInvoiceItems().get(0).quantity);
    assertNotNull(shadowOf(detail).getNextStartedActivity()); // the new invoice opens
    android.view.Menu menu = shadowOf(detail).getOptionsMenu(); // a delivered order is neither delivered again nor deleted
    // All three visibilities are checked in one assertion: deliver and delete hidden, the invoices
    // entry shown.
    assertTrue(!menu.findItem(R.id.menu_deliver).isVisible() && !menu.findItem(R.id.menu_delete).isVisible() && menu.findItem(R.id.menu_invoices).isVisible());
  }

  @Test
  public void orderInfoShowsTheClerk() throws Exception {
    app.fiscal2.FiscalizeInvoiceTest.signIn("ana"); // a new order's clerk is the signed-in user
    OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
    orders.onOptionsItemSelected(new RoboMenuItem(1)); // New
    OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, shadowOf(orders).getNextStartedActivity()).setup().get();
    settle();
    detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_orderInfo));
    settle();
    android.widget.Spinner clerk = ShadowDialog.getLatestDialog().findViewById(R.id.clerk_spinner);
    // The spinner's selected entry must equal the user the order reports as its clerk.
    assertEquals(detail.order.getClerkUser(), clerk.getSelectedItem());
  }
  /** The order info of an order whose clerk is not among the users keeps that clerk until one is picked. */
  @Test
  public void orderInfoKeepsAClerkMissingFromTheUsers() throws Exception {
    app.fiscal2.FiscalizeInvoiceTest.signIn("ana");
    OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
    orders.onOptionsItemSelected(new RoboMenuItem(1)); // New
    OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, shadowOf(orders).getNextStartedActivity()).setup().get();
    settle();
    // The clerk id is saved before the dialog opens, so the dialog reads a clerk that is absent
    // from its user list.
    detail.order.clerk_id = 987654L; // a clerk this device has no user for
    detail.order.saveAndCommit();
    detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_orderInfo));
    settle();
    // Closing without choosing a clerk must not write the spinner's default back; reloading the
    // order shows that the unknown id was kept.
    ShadowDialog.getLatestDialog().findViewById(R.id.closeButton).performClick();
    settle();
    assertEquals(Long.valueOf(987654L), Order.get(detail.order.id).clerk_id);
  }
  /** The large-total question comes past a million, not at a total of some ten thousand. */
  @Test
  public void theLargeTotalQuestionComesOnlyPastAMillion() throws Exception {
    TaxGroup group = TaxGroup.query().get(0);
    // Two Safes at 6100 total 12,200.00, well under a million, while one Vault at 1,220,000 then
    // lifts the total to 1,232,200.00, past it.
    CashRegisterActivityTest.product("S1", "Safe", "6100", null, group, Measure.query().get(0));
    CashRegisterActivityTest.product("V1", "Vault", "1220000", null, group, Measure.query().get(0));
    OrderActivity orders = Robolectric.buildActivity(OrderActivity.class).setup().get();
    orders.onOptionsItemSelected(new RoboMenuItem(1)); // New
    OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, shadowOf(orders).getNextStartedActivity()).setup().get();
    settle();
    detail.onOptionsItemSelected(new RoboMenuItem(R.id.menu_browse));
    settle();
    tap(find(detail.findViewById(R.id.invoiceBrowseFragment), "Safe"));
    settle();
    tap(find(detail.findViewById(R.id.invoiceBrowseFragment), "Safe"));
    settle();
    assertEquals("12,200.00", String.valueOf(((android.widget.TextView) detail.findViewById(R.id.total)).getText()));
    // No dialog may have appeared yet, so a question asked at a total of some ten thousand fails
    // the test here.
    assertEquals(null, ShadowDialog.getLatestDialog());
    tap(find(detail.findViewById(R.id.invoiceBrowseFragment), "Vault"));
    settle();
    assertEquals("1,232,200.00", String.valueOf(((android.widget.TextView) detail.findViewById(R.id.total)).getText()));
    // The alert shown after the Vault is added must carry the question asking whether the number
    // is correct.
    android.app.AlertDialog asked = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
    assertNotNull(asked);
    assertEquals(detail.getString(R.string.label_number_is_correct), String.valueOf(shadowOf(asked).getMessage()));
  }
}
