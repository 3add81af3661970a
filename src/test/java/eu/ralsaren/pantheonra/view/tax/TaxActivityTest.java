/*
 * Tests the tax, tax group and payment type screens with one pattern. Each test builds the screen,
 * presses button_new, types into fields and saves with menu item 2, then reads the entity back
 * from the database. Each test starts with a signed-in admin and master data holding one tax, and
 * the tax and tax group lists are expected to start with one row. Editing selects the stored
 * entity with selectEntityAt at its index in the screen's entities list, changes one field and
 * saves again.
 */
package eu.ralsaren.pantheonra.view.tax;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import app.enums.PaymentMethod3;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.view.paymenttype.PaymentTypeActivity;
import eu.ralsaren.pantheonra.view.CatalogState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import si.a1.blagajna.R;

/** Taxes, tax groups and payment types are listed, added, edited and saved. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class TaxActivityTest {

  @Before
  public void setUp() throws Exception {
    CatalogState.signedInAdmin();
    CatalogState.masterData(); // holds the tax V22
  }

  /**
   * Ten rounds of idling with a 30 ms sleep, then one more idle, so work posted during the last
   * sleep still runs.
   */
  static void settle() throws InterruptedException {
    for (int i = 0; i < 10; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(30);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  /**
   * Casts the view to EditText; an id of another view type throws ClassCastException.
   */
  static void type(android.app.Activity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  @Test
  public void listsAddsAndEditsTaxes() throws Exception {
    TaxActivity a = Robolectric.buildActivity(TaxActivity.class).setup().get();
    settle();
    assertEquals(1, ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount());
    a.findViewById(R.id.button_new).performClick();
    settle();
    type(a, R.id.code, "V95");
    type(a, R.id.tax_ref, "VAT 9.5%");
    // The factor is typed as a percent, 9.5, and is expected to be stored as the fraction 0.095.
    type(a, R.id.factor, "9.5");
    shadowOf(a).clickMenuItem(2);
    settle();
    Tax reduced = Tax.getByTaxRef("VAT 9.5%");
    assertEquals("VAT 9.5%", reduced.tax_ref);
    // compareTo ignores BigDecimal scale, so 0.095 and 0.0950 both pass, where equals would tell
    // them apart.
    assertEquals(0, new java.math.BigDecimal("0.095").compareTo(reduced.factor));

    // findEntity gets the saved tax by id and indexOf gives its row, which loads it into the form.
    a.selectEntityAt(a.entities.indexOf(a.findEntity(reduced.id)));
    settle();
    type(a, R.id.tax_ref, "Reduced VAT");
    shadowOf(a).clickMenuItem(2);
    settle();
    assertEquals("Reduced VAT", Tax.get(reduced.id).tax_ref);
  }

  @Test
  public void addsTaxGroupWithItsTax() throws Exception {
    TaxGroupActivity a = Robolectric.buildActivity(TaxGroupActivity.class).setup().get();
    settle();
    assertEquals(1, ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount());
    a.findViewById(R.id.button_new).performClick();
    settle();
    type(a, R.id.code, "G2");
    type(a, R.id.tax_group_ref, "Food");
    ((CheckBox) ((LinearLayout) a.findViewById(R.id.tax_list)).getChildAt(0)).setChecked(true);
    shadowOf(a).clickMenuItem(2);
    settle();
    TaxGroup food = null;
    // The new group is found by its code; if it was not saved, food stays null and the next line
    // throws.
    for (TaxGroup g : TaxGroup.query()) if ("G2".equals(g.code)) food = g;
    assertEquals("Food", food.tax_group_ref);
    // The group's tax ids must be exactly the one ticked tax.
    assertEquals(java.util.Collections.singleton(Tax.getByTaxRef("VAT 22%").id), food.getTaxIds());
  }

  @Test
  public void addsAndEditsPaymentType() throws Exception {
    PaymentTypeActivity a = Robolectric.buildActivity(PaymentTypeActivity.class).setup().get();
    settle();
    a.findViewById(R.id.button_new).performClick();
    settle();
    type(a, R.id.code, "P9");
    type(a, R.id.name, "Voucher");
    ((Spinner) a.findViewById(R.id.payment_method)).setSelection(PaymentMethod3.SVOUCHER.ordinal());
    shadowOf(a).clickMenuItem(2);
    settle();
    PaymentType voucher = PaymentType.getByCode("P9");
    assertEquals(PaymentMethod3.SVOUCHER, voucher.payment_method);

    a.selectEntityAt(a.entities.indexOf(a.findEntity(voucher.id)));
    settle();
    type(a, R.id.name, "Gift voucher");
    shadowOf(a).clickMenuItem(2);
    settle();
    assertEquals("Gift voucher", PaymentType.get(voucher.id).name);
  }
}
