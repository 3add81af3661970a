/*
 * Drives the table screens through Robolectric. TableListActivity's list fragment creates a table
 * through a name dialog, and tapping the table starts TableActivity, whose intent builds the table
 * screen. Products are tapped into the table, moved to a partial charge and invoiced. settle()
 * follows every step so queued UI and storage work completes before the checks. drinksCoffee is
 * also used by IncomingInvoiceTest to build its Coffee product.
 */
package eu.ralsaren.pantheonra.view.register;

import static eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.find;
import static eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.settle;
import static eu.ralsaren.pantheonra.view.register.CashRegisterActivityTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import app.dialog.NoteDialogFragment;
import app.fiscal2.MoneyAmount;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.entity.TableItem;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.view.CatalogState;
import eu.ralsaren.pantheonra.view.tables.list.TableListActivity;
import eu.ralsaren.pantheonra.view.tables.table.TableActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;
import si.a1.blagajna.R;

/** A table is opened, items are added and moved to the charge, and the invoice is made from the table. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class TableTest {
  @Before
  public void setUp() throws Exception {
    CatalogState.signedInAdmin();
    // drinksCoffee leaves its changes unsaved, so the whole-quantity flag is set and everything is
    // committed here.
    Product coffee = drinksCoffee(CatalogState.masterData());
    coffee.is_whole = true;
    coffee.saveAndCommit();
  }

  /** Coffee, goods in the category Drinks, as the register's product list shows it. */
  static Product drinksCoffee(TaxGroup group) {
    Product coffee = CashRegisterActivityTest.product("C1", "Coffee", "1.22", null, group, Measure.query().get(0));
    eu.ralsaren.pantheonra.entity.ProductCategory drinks = new eu.ralsaren.pantheonra.entity.ProductCategory();
    drinks.code = "D";
    drinks.name = "Drinks";
    drinks.saveAndCommit();
    coffee.product_category_id = drinks.id;
    coffee.setItemType_id = eu.ralsaren.pantheonra.entity.ItemType.query().get(0).id; // goods
    return coffee;
  }

  @Test
  public void tableIsOpenedFilledAndInvoiced() throws Exception {
    org.robolectric.android.controller.ActivityController<TableListActivity> listScreen = Robolectric.buildActivity(TableListActivity.class).setup();
    TableListActivity list = listScreen.get();
    // The table list is a fragment looked up by tag, so its options menu is invoked on the
    // fragment rather than on the activity.
    Fragment tables = list.getSupportFragmentManager().findFragmentByTag("tag_table_list");
    tables.onOptionsItemSelected(new RoboMenuItem(1)); // New table
    settle();
    // The new-table name dialog is also found by tag; its note field holds the name and its OK
    // button creates the table.
    NoteDialogFragment name = (NoteDialogFragment) list.getSupportFragmentManager().findFragmentByTag("tag_create_new_table");
    ((EditText) name.getView().findViewById(R.id.note)).setText("Table 1");
    name.getView().findViewById(R.id.buttonOk).performClick();
    settle();
    tap(find(list.findViewById(R.id.list), "Table 1"));
    settle();
    TableActivity table = Robolectric.buildActivity(TableActivity.class, shadowOf(list).getNextStartedActivity()).setup().get();
    settle();
    assertEquals("Table 1", String.valueOf(table.getTitle()));
    tap(find(table.findViewById(R.id.container2), "Coffee")); // the product search adds to the table
    settle();
    // Two taps on Coffee raise one table item to a total quantity of 2.
    tap(find(table.findViewById(R.id.container2), "Coffee"));
    settle();
    TableItem item = TableItem.queryByTable(table.table.id).get(0);
    assertEquals(new MoneyAmount("2"), item.total_quantity);
    listScreen.pause().resume(); // back on the list: the table's amount
    settle();
    // The row shows the table's open amount, 2 × 1.22 = 2.44.
    assertNotNull(find(list.findViewById(R.id.list), "2.44"));

    table.findViewById(R.id.createParitalInvoice).performClick(); // the charge opens beside the table's items
    settle();
    tap(find(table.findViewById(R.id.container1), "Coffee")); // one coffee moves to the charge
    settle();
    // The charge holds one coffee, so the table gets one unpaid invoice of 1.22 and its item keeps
    // 2 − 1 = 1 remaining.
    table.findViewById(R.id.createInvoice).performClick();
    settle();
    java.util.List<Invoice> invoices = Table.get(table.table.id).getRelatedInvoicesNotPayed();
    assertEquals(1, invoices.size());
    assertEquals(new MoneyAmount("1.22"), invoices.get(0).total_amount_with_tax);
    // remainingQuantity is read through a TableItemRow built from the reloaded item, so the one
    // coffee already invoiced is taken off.
    assertEquals(new MoneyAmount("1"), new app.tables2.TableItemRow(TableItem.queryByTable(table.table.id).get(0)).remainingQuantity());
    assertNotNull(shadowOf(table).getNextStartedActivity()); // the invoice opens
  }

  /** A table needs a name; a table with items left is not closed. */
  @Test
  public void tableWithoutNameOrWithItemsLeftIsRefused() throws Exception {
    TableListActivity list = Robolectric.buildActivity(TableListActivity.class).setup().get();
    Fragment tables = list.getSupportFragmentManager().findFragmentByTag("tag_table_list");
    tables.onOptionsItemSelected(new RoboMenuItem(1));
    settle();
    ((NoteDialogFragment) list.getSupportFragmentManager().findFragmentByTag("tag_create_new_table")).getView().findViewById(R.id.buttonOk).performClick();
    settle();
    assertEquals(list.getString(R.string.toast_new_table_name_warning), ShadowToast.getTextOfLatestToast());
    // The refused name leaves no table stored.
    assertEquals(0, Table.queryAll().size());

    // A table with one item of quantity 1, none of it partly charged, is stored directly rather
    // than through the screens, so the close check has an item left.
    Table open = new Table();
    open.table_uid = "t2";
    open.table_name = "Table 2";
    open.saveAndCommit();
    TableItem item = new TableItem();
    item.table_item_uid = "i1";
    item.table_id = open.id;
    item.product_id = Product.query().get(0).id;
    item.total_quantity = MoneyAmount.ONE;
    item.partial_quantity = MoneyAmount.ZERO;
    item.saveAndCommit();
    // The table screen opens straight from an intent that carries the table id as a long extra.
    org.robolectric.android.controller.ActivityController<TableActivity> screen = Robolectric.buildActivity(TableActivity.class, new Intent().putExtra("tableId", open.id.longValue())).setup();
    TableActivity table = screen.get();
    table.onOptionsItemSelected(new RoboMenuItem(10)); // Close
    settle();
    assertEquals(table.getString(R.string.toast_close_table_warning), ShadowToast.getTextOfLatestToast());
    // The refused close leaves the item in place.
    assertEquals(1, TableItem.queryByTable(open.id).size());
    screen.pause().stop().destroy(); // its fragments leave the event bus
  }
}
