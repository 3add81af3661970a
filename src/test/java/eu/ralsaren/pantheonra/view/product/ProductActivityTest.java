/*
 * Exercises ProductActivity on a large-screen configuration. setUp signs in an admin, loads master
 * data (keeping the tax group it returns), turns on company_vat and adds a Drinks category. Tests
 * type into fields, save with menu item 2 and read back through Product.query and Product.get.
 * settle lets work that finishes off the main thread post back between steps. The tests cover
 * adding and then editing a product, refusing an empty name or price, and searching after the
 * screen is recreated.
 */
package eu.ralsaren.pantheonra.view.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import app.config.ConfigStore;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.view.CatalogState;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import si.a1.blagajna.R;

/** Products are listed, searched, added with price, tax group, measure and barcode, and edited. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class ProductActivityTest {
  /**
   * The tax group the price checks rely on: 2.44 with tax gives 2.00 net, and 3.00 net gives 3.66.
   */
  private TaxGroup taxGroup;

  @Before
  public void setUp() throws Exception {
    CatalogState.signedInAdmin();
    taxGroup = CatalogState.masterData();
    ConfigStore.setBoolean("company_vat", true, true);
    ProductCategory drinks = new ProductCategory();
    drinks.name = "Drinks";
    // Saved before any screen is built; the saved product ends up with a category id, which is
    // checked later.
    drinks.saveAndCommit();
  }

  /**
   * Ten rounds of idle and a 30 ms real sleep, then a final idle. The sleeps let other threads
   * finish, and the last idle runs whatever they posted during the final sleep.
   * ProductCategoryActivityTest also uses this.
   */
  static void settle() throws InterruptedException {
    for (int i = 0; i < 10; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(30);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Sets the text directly, which runs the field's text watchers. Setting priceWithTax updates
   * price at once, which is why the net price is checked without a settle.
   */
  static void type(ProductActivity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  @Test
  public void addsProductWithPriceTaxMeasureAndBarcodeThenFindsAndEditsIt() throws Exception {
    ProductActivity a = Robolectric.buildActivity(ProductActivity.class).setup().get();
    settle();
    a.findViewById(R.id.button_new).performClick();
    settle();
    type(a, R.id.name, "Espresso");
    // The surrounding spaces are trimmed on save, as the upc_code assertion below shows.
    type(a, R.id.upc, " 3830000000012 ");
    type(a, R.id.priceWithTax, "2.44"); // the net price follows from the tax group's 22 %
    assertEquals("2.00", ((EditText) a.findViewById(R.id.price)).getText().toString());
    // Menu item 2 is the save action on these screens.
    shadowOf(a).clickMenuItem(2);
    settle();

    List<Product> products = Product.query(true);
    assertEquals(1, products.size());
    Product saved = Product.get(products.get(0).id);
    assertEquals("Espresso", saved.name);
    assertEquals("3830000000012", saved.upc_code);
    // Net 2 is 2.44 divided by 1.22.
    assertEquals(0, saved.price.compareTo(new app.fiscal2.MoneyAmount(2)));
    assertEquals(0, saved.price_with_tax.compareTo(new app.fiscal2.MoneyAmount("2.44")));
    assertEquals(taxGroup.id, saved.tax_group_id);
    // Neither the measure nor the category was entered on the form, yet both are set on the saved
    // product.
    assertTrue(saved.measure_id != null && saved.product_category_id != null);

    // a second activity finds it by search (200 ms after the last key) and edits its price
    Product tea = new Product();
    tea.name = "Tea";
    tea.is_active = true;
    tea.tax_group_id = taxGroup.id;
    tea.measure_id = saved.measure_id;
    tea.product_category_id = saved.product_category_id;
    tea.price = new app.fiscal2.MoneyAmount(1);
    tea.price_with_tax = new app.fiscal2.MoneyAmount("1.22");
    tea.saveAndCommit();
    ProductActivity b = Robolectric.buildActivity(ProductActivity.class).setup().get();
    settle();
    type(b, R.id.editTextSearch, "espr");
    // Advancing the looper clock by 200 ms passes the search delay, so the delayed query runs.
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    settle();
    RecyclerView list = b.findViewById(R.id.list);
    assertEquals(1, list.getAdapter().getItemCount());
    // Opens the single match in the editor.
    b.selectEntityAt(0);
    settle();
    assertEquals("Espresso", ((EditText) b.findViewById(R.id.name)).getText().toString());
    type(b, R.id.price, "3.00");
    // 3.00 × 1.22 = 3.66.
    assertEquals("3.66", ((EditText) b.findViewById(R.id.priceWithTax)).getText().toString());
    shadowOf(b).clickMenuItem(2);
    settle();
    // The edit changed the existing row, read back by saved.id.
    assertEquals(0, Product.get(saved.id).price_with_tax.compareTo(new app.fiscal2.MoneyAmount("3.66")));
  }

  @Test
  public void refusesEmptyNameOrPrice() throws Exception {
    ProductActivity a = Robolectric.buildActivity(ProductActivity.class).setup().get();
    settle();
    a.findViewById(R.id.button_new).performClick();
    settle();
    type(a, R.id.priceWithTax, "2.44");
    // No settle before the assertion: the toast is already shown when the click returns.
    shadowOf(a).clickMenuItem(2);
    assertEquals(a.getString(R.string.toast_name_required), ShadowToast.getTextOfLatestToast());
    type(a, R.id.name, "Tea");
    type(a, R.id.priceWithTax, "");
    shadowOf(a).clickMenuItem(2);
    assertEquals(a.getString(R.string.toast_price_required), ShadowToast.getTextOfLatestToast());
    // Neither refused save stored anything.
    assertTrue(Product.query(true).isEmpty());
  }

  @Test
  public void aScreenTurnedWhileTheListIsEmptyStillFindsProductsAddedLater() throws Exception {
    // The controller is kept so that the same activity can be recreated.
    org.robolectric.android.controller.ActivityController<ProductActivity> c = Robolectric.buildActivity(ProductActivity.class).setup();
    settle();
    c.recreate(); // the screen is turned while no product exists yet
    settle();
    // Added after the recreation, straight through the entity, with no measure or category.
    for (String name : new String[] {"Black tea", "Green tea"}) {
      Product tea = new Product();
      tea.name = name;
      tea.is_active = true;
      tea.tax_group_id = taxGroup.id;
      tea.price = new app.fiscal2.MoneyAmount(1);
      tea.price_with_tax = new app.fiscal2.MoneyAmount("1.22");
      tea.saveAndCommit();
    }
    ProductActivity a = c.get();
    type(a, R.id.editTextSearch, "tea");
    shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
    settle();
    // Both names contain "tea", so the recreated screen's search returns 2.
    assertEquals(2, ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount());
  }
}
