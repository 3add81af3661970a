/*
 * Drives the inventory screens end to end under Robolectric on a tablet-sized configuration. Setup
 * stores a signed-in admin, master data, one warehouse, one tracked product and a stock of 5. The
 * test then opens a new count from the list screen and enters 3 for the only row through the
 * quantity dialog. It closes the count through its confirmation and checks the stored count, the
 * warehouse stock and the warehouse screen. The package-visible helper settle must follow each
 * action whose effect is posted to the main looper or done off it; otherwise the next view lookup
 * sees the old state.
 */
package eu.ralsaren.pantheonra.view.warehouse.inventory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;
import app.fiscal2.MoneyAmount;
import eu.ralsaren.pantheonra.entity.Inventory;
import eu.ralsaren.pantheonra.entity.InventoryItem;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import eu.ralsaren.pantheonra.view.CatalogState;
import eu.ralsaren.pantheonra.view.warehouse.WarehouseActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import si.a1.blagajna.R;

/** An inventory count is made with its items and closed; the warehouse then shows the counted stock. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class InventoryActivityTest {
  /**
   * Kept as a field so the stock lookup at the end can use its id.
   */
  private Product flour;

  @Before
  public void setUp() throws Exception {
    CatalogState.signedInAdmin();
    // masterData returns the tax group given to the product below.
    eu.ralsaren.pantheonra.entity.TaxGroup taxGroup = CatalogState.masterData();
    Partner warehouse = new Partner();
    warehouse.name = "Main warehouse";
    // The stock row below points at this partner, the only warehouse, so the closed count's
    // warehouse_id must match it for the final stock lookup.
    warehouse.acWarehouse = true;
    warehouse.saveAndCommit();
    ProductCategory food = new ProductCategory();
    food.name = "Food";
    food.saveAndCommit();
    flour = new Product();
    flour.name = "Flour";
    flour.code = "F1";
    flour.is_active = true;
    flour.is_track_warehouse = true;
    flour.product_category_id = food.id;
    flour.tax_group_id = taxGroup.id;
    // Takes the first stored measure, so the master data must hold at least one; an empty result
    // fails here.
    flour.measure_id = eu.ralsaren.pantheonra.entity.Measure.query().get(0).id;
    flour.price = new MoneyAmount(1);
    // The price with tax is what the warehouse total is built from at the end: 3 × 1.22 = 3.66.
    flour.price_with_tax = new MoneyAmount("1.22");
    flour.saveAndCommit();
    WarehouseItem stock = new WarehouseItem();
    stock.warehouse_id = warehouse.id;
    stock.product_id = flour.id;
    // Book stock before counting: 5, so a count of 3 gives a deficit of 5 − 3 = 2.
    stock.quantity = new MoneyAmount(5);
    stock.saveAndCommit();
  }

  /**
   * Runs 20 rounds of idling the main looper and sleeping 30 ms, giving other threads about 600 ms
   * to post results; the last idle runs whatever they posted during the final sleep.
   */
  static void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(30);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Depth-first search for a TextView whose text equals text exactly; partial matches do not
   * count, and only views attached when it runs are seen.
   */
  static boolean shows(View v, String text) {
    if (v instanceof TextView && text.equals(String.valueOf(((TextView) v).getText()))) return true;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
    }
    return false;
  }

  @Test
  public void countsAndClosesAnInventoryThenTheWarehouseShowsTheCount() throws Exception {
    // Menu.FIRST on the list screen creates a count; the detail screen it starts is caught as an
    // intent rather than launched.
    InventoryActivity list = Robolectric.buildActivity(InventoryActivity.class).setup().get();
    shadowOf(list).clickMenuItem(android.view.Menu.FIRST);
    settle();
    Intent opened = shadowOf(list).getNextStartedActivity();
    assertNotNull(opened);
    // Built from that intent, so the screen gets the inventoryId extra that is read back at the
    // end.
    InventoryDetailActivity detail = Robolectric.buildActivity(InventoryDetailActivity.class, opened).setup().get();
    settle();
    RecyclerView items = detail.findViewById(R.id.listViewInventoryItems);
    assertEquals(1, items.getAdapter().getItemCount());
    // A RecyclerView outside a window has no children until it is measured and laid out; without
    // this, getChildAt(0) is null.
    items.measure(0, 0);
    items.layout(0, 0, 800, 600);
    items.getChildAt(0).performClick();
    settle();
    // The row click is expected to show the quantity dialog under the tag product_quantity; the
    // display text is set directly, then OK is pressed.
    DialogFragment numpad = (DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("product_quantity");
    ((TextView) numpad.getView().findViewById(R.id.textDisplay)).setText("3");
    numpad.getView().findViewById(R.id.buttonOk).performClick();
    settle();
    // Laid out again so the rebound row is read.
    items.measure(0, 0);
    items.layout(0, 0, 800, 600);
    assertEquals("3", ((TextView) items.getChildAt(0).findViewById(R.id.itemQuantity)).getText().toString()); // the row shows the count

    shadowOf(detail).clickMenuItem(android.view.Menu.FIRST + 22); // the stock and the surplus or deficit beside the count
    settle();
    // Menu.FIRST + 23 asks to close the count and shows a confirmation under confirm_tag; passing
    // that dialog to onDateRangeConfirmed answers it as confirmed.
    shadowOf(detail).clickMenuItem(android.view.Menu.FIRST + 23);
    settle();
    detail.onDateRangeConfirmed((DialogFragment) detail.getSupportFragmentManager().findFragmentByTag("confirm_tag"));
    settle();
    // Reloaded by the intent's id (-1 if absent), so the assertions check what was stored.
    Inventory inventory = Inventory.get(opened.getLongExtra("inventoryId", -1));
    assertNotNull(inventory.inventory_date_confirm);
    InventoryItem counted = inventory.getItems().get(0);
    assertEquals(0, counted.quantity.compareTo(new MoneyAmount(3)));
    // Deficit = 5 in stock − 3 counted = 2.
    assertEquals(0, counted.deficit.compareTo(new MoneyAmount(2)));
    // Closing the count replaced the warehouse stock with the counted 3.
    assertEquals(0, WarehouseItem.getWarehouseItem(inventory.warehouse_id, flour.id).quantity.compareTo(new MoneyAmount(3)));

    WarehouseActivity warehouse = Robolectric.buildActivity(WarehouseActivity.class).setup().get();
    settle();
    View stock = warehouse.findViewById(R.id.listview);
    stock.measure(0, 0);
    stock.layout(0, 0, 800, 600);
    assertTrue(shows(stock, "Flour"));
    // the stock's value: 3 counted at 1.22
    assertEquals(app.util.FormatUtils.formatMoneyWithCurrency(new MoneyAmount("3.66")), ((TextView) warehouse.findViewById(R.id.total)).getText().toString());
  }
}
