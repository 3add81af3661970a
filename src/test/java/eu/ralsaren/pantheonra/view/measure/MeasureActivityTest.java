/*
 * Drives the measure screen with an admin signed in and master data loaded, which already holds
 * one measure. It creates a measure, edits it after selecting it in the list, and then tries a
 * second measure with the same abbreviation. Results are read back from storage or from the latest
 * toast.
 */
package eu.ralsaren.pantheonra.view.measure;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.view.CatalogState;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import si.a1.blagajna.R;

/** Measures are listed, added and edited; a used abbreviation is refused. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class MeasureActivityTest {

  @Before
  public void setUp() throws Exception {
    CatalogState.signedInAdmin();
    CatalogState.masterData(); // holds the measure "kom"
  }

  /**
   * Idles the looper and sleeps 30 ms, ten times, then idles once more to run anything posted
   * during the last sleep.
   */
  static void settle() throws InterruptedException {
    for (int i = 0; i < 10; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(30);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static void type(MeasureActivity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  @Test
  public void listsAddsAndEditsMeasures() throws Exception {
    MeasureActivity a = Robolectric.buildActivity(MeasureActivity.class).setup().get();
    settle();
    // At first only the preloaded measure is listed.
    assertEquals(1, ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount());
    a.findViewById(R.id.button_new).performClick();
    settle();
    type(a, R.id.name, "kilogram");
    type(a, R.id.measure_ref, "kg");
    type(a, R.id.measure_code, "KG");
    type(a, R.id.quantity, "1");
    // Menu item 2 saves the form.
    shadowOf(a).clickMenuItem(2);
    settle();
    Measure kg = Measure.getByMeasureRef("kg");
    assertEquals("kilogram", kg.name);

    // Selects the new measure by looking up its position in the screen's entity list.
    a.selectEntityAt(a.entities.indexOf(a.findEntity(kg.id)));
    settle();
    type(a, R.id.name, "kilo");
    shadowOf(a).clickMenuItem(2);
    settle();
    assertEquals("kilo", Measure.get(kg.id).name);

    a.findViewById(R.id.button_new).performClick();
    settle();
    type(a, R.id.name, "again");
    type(a, R.id.measure_ref, "kg");
    shadowOf(a).clickMenuItem(2);
    // The refusal's toast is already there right after the click, with no settling.
    assertEquals(a.getString(R.string.toast_measure_abbreviation_already_used), ShadowToast.getTextOfLatestToast());
  }
}
