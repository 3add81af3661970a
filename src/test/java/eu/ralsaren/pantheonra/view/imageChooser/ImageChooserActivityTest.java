/*
 * Takes a product's picture through the whole chain: a product is saved on the product screen, its
 * image opens the chooser, the chooser starts the cropper, a crop result built by the test comes
 * back, and the chooser's result goes to the product screen. Robolectric records started
 * activities instead of running them, so each hop reads the recorded intent for result and replays
 * an answer with receiveResult. At the end the test checks the stored picture file and the colour
 * of the product's bitmap.
 */
package eu.ralsaren.pantheonra.view.imageChooser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import app.config.ConfigStore;
import com.canhub.cropper.CropImage;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.view.CatalogState;
import eu.ralsaren.pantheonra.view.product.ProductActivity;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import si.a1.blagajna.R;

/** A picture file is chosen and cropped for a product, which stores it and shows its thumbnail. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class ImageChooserActivityTest {

  /**
   * Idles the main looper and sleeps 30 ms, 20 times, so that work finished on background threads
   * can post back and run.
   */
  static void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(30);
    }
  }

  @Test
  public void choosesAPictureForAProductAndShowsItsThumbnail() throws Exception {
    CatalogState.signedInAdmin();
    CatalogState.masterData();
    // Turns on the company VAT setting before the product screen is built, so the screen reads it
    // during setup.
    ConfigStore.setBoolean("company_vat", true, true);
    ProductCategory drinks = new ProductCategory();
    drinks.name = "Drinks";
    drinks.saveAndCommit();
    ProductActivity products = Robolectric.buildActivity(ProductActivity.class).setup().get();
    settle();
    products.findViewById(R.id.button_new).performClick();
    settle();
    ((EditText) products.findViewById(R.id.name)).setText("Juice");
    ((EditText) products.findViewById(R.id.priceWithTax)).setText("1.22");
    // Menu item 2 saves the product, which must be stored before a picture is chosen for it.
    shadowOf(products).clickMenuItem(2);
    settle();

    // the product's picture opens the chooser
    products.findViewById(R.id.image).performClick();
    ShadowActivity.IntentForResult toChooser = shadowOf(products).getNextStartedActivityForResult();
    assertEquals(ImageChooserActivity.class.getName(), toChooser.intent.getComponent().getClassName());
    ImageChooserActivity chooser = Robolectric.buildActivity(ImageChooserActivity.class, toChooser.intent).setup().get();
    chooser.findViewById(R.id.button1).performClick();
    ShadowActivity.IntentForResult toCropper = shadowOf(chooser).getNextStartedActivityForResult();
    assertNotNull(toCropper);

    // the cropper hands back the picture file it wrote
    File cropped = new File(chooser.getCacheDir(), "cropped.jpg");
    // A solid red 64×48 JPEG is written where the cropper would put its output, so its colour can
    // be looked for at the end.
    Bitmap red = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
    red.eraseColor(Color.RED);
    try (FileOutputStream out = new FileOutputStream(cropped)) {
      red.compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // Of the crop result, only the file Uri matters here; the other fields are null, empty, zero
    // or 1.
    Intent croppedResult = new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
        new CropImage.ActivityResult(null, Uri.fromFile(cropped), null, new float[0], new android.graphics.Rect(), 0, new android.graphics.Rect(), 1));
    shadowOf(chooser).receiveResult(toCropper.intent, Activity.RESULT_OK, croppedResult);
    settle();
    // Receiving the crop puts the chooser in its "state2" state, where the crop button confirms
    // the picture and finishes the chooser.
    assertEquals("state2", chooser.state);
    chooser.findViewById(R.id.buttonCrop).performClick();
    assertTrue(chooser.isFinishing());

    // Forwards the chooser's recorded result code and intent to the product screen under the
    // request that opened the chooser.
    shadowOf(products).receiveResult(toChooser.intent, shadowOf(chooser).getResultCode(), shadowOf(chooser).getResultIntent());
    settle();
    // Reloads the product by id so that picture_id is read from storage and not from an in-memory
    // copy.
    Product juice = Product.get(Product.query(true).get(0).id);
    assertNotNull(juice.picture_id);
    File stored = juice.getPictureFile();
    assertTrue(stored.exists());
    Bitmap thumbnail = juice.getBitmap();
    int pixel = thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2);
    // JPEG is lossy, so the centre pixel is checked against thresholds (red above 200, green and
    // blue below 50) and not against exact red.
    assertTrue(Color.red(pixel) > 200 && Color.green(pixel) < 50 && Color.blue(pixel) < 50);
  }
}
