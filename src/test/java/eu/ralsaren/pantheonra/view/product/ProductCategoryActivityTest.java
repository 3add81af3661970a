/*
 * Checks ProductCategoryActivity after an admin sign-in. Saving with menu item 2 and no name shows
 * the name-required toast, and saving Drinks adds one list row. Saving again with a new name
 * renames the same category. A new category that reuses an existing name is refused with a toast.
 * The test borrows ProductActivityTest.settle so list loads can post back.
 */
package eu.ralsaren.pantheonra.view.product;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.view.CatalogState;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import si.a1.blagajna.R;

/** Categories: added, listed and edited; an empty or used name is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class ProductCategoryActivityTest {

  @Test
  public void addsListsAndEditsCategories() throws Exception {
    CatalogState.signedInAdmin();
    ProductCategoryActivity a = Robolectric.buildActivity(ProductCategoryActivity.class).setup().get();
    ProductActivityTest.settle();
    a.findViewById(R.id.button_new).performClick();
    ProductActivityTest.settle();
    shadowOf(a).clickMenuItem(2);
    assertEquals(a.getString(R.string.toast_name_required), ShadowToast.getTextOfLatestToast());
    ((EditText) a.findViewById(R.id.name)).setText("Drinks");
    shadowOf(a).clickMenuItem(2);
    ProductActivityTest.settle();
    // Looked up by name so the rename below can be checked by its id.
    ProductCategory drinks = ProductCategory.getByName("Drinks");
    assertEquals(1, ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount());

    ((EditText) a.findViewById(R.id.name)).setText("Cold drinks");
    shadowOf(a).clickMenuItem(2);
    ProductActivityTest.settle();
    assertEquals("Cold drinks", ProductCategory.get(drinks.id).name);

    // A new, empty entry whose name collides with the renamed category.
    a.findViewById(R.id.button_new).performClick();
    ProductActivityTest.settle();
    ((EditText) a.findViewById(R.id.name)).setText("Cold drinks");
    shadowOf(a).clickMenuItem(2);
    assertEquals(a.getString(R.string.toast_name_category_already_used), ShadowToast.getTextOfLatestToast());
  }
}
