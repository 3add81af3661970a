/*
 * Exercises the scanned-document screens. A menu item on the list opens a detail activity for a
 * new document, and that activity at once starts the image cropper for a result. The tests play
 * the cropper's part by writing a file into the cache directory and delivering a
 * CropImage.ActivityResult that points at it. They then check the stored DocumentItem rows, the
 * saved Document and the list. The document id travels in the "documentId" extra of the intent the
 * list started, and settle drains the main looper between steps.
 */
package eu.ralsaren.pantheonra.view.scan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import app.enums.DocumentStatus;
import com.canhub.cropper.CropImage;
import eu.ralsaren.pantheonra.entity.Document;
import eu.ralsaren.pantheonra.entity.DocumentItem;
import eu.ralsaren.pantheonra.view.CatalogState;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import si.a1.blagajna.R;

/** A new scanned document gets its scanned page, is saved with its note and is listed. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class DocumentScanListActivityTest {

  /**
   * Runs 20 rounds of idling plus a 30 ms sleep, about 600 ms, with no condition to stop on; work
   * that takes longer is not waited for.
   */
  static void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(30);
    }
  }

  @Test
  public void scansSavesAndListsADocument() throws Exception {
    // An administrator is signed in before any screen is built.
    CatalogState.signedInAdmin();
    ActivityController<DocumentScanListActivity> listController = Robolectric.buildActivity(DocumentScanListActivity.class).setup();
    DocumentScanListActivity list = listController.get();
    // Menu item 1 starts the detail screen for a new document. Robolectric only records the
    // started intent, so the test reads it back and builds the detail activity itself.
    shadowOf(list).clickMenuItem(1);
    settle();
    Intent opened = shadowOf(list).getNextStartedActivity();
    ActivityController<DocumentScanDetailActivity> detailController = Robolectric.buildActivity(DocumentScanDetailActivity.class, opened).setup();
    DocumentScanDetailActivity detail = detailController.get();
    settle();
    // a new document opens the camera's cropper at once; it hands back the scanned page
    ShadowActivity.IntentForResult toCropper = shadowOf(detail).getNextStartedActivityForResult();
    // Fails if the detail screen did not start the cropper for a result.
    assertNotNull(toCropper);
    File page = new File(detail.getCacheDir(), "page1.jpg");
    try (FileOutputStream out = new FileOutputStream(page)) {
      // A real 40x60 JPEG is written so the returned Uri points at an image that can be decoded.
      Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
    }
    // Delivers RESULT_OK to the same request intent; the crop result carries the page file's Uri,
    // and its other arguments are empty values.
    shadowOf(detail).receiveResult(toCropper.intent, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
        new CropImage.ActivityResult(null, Uri.fromFile(page), null, new float[0], new Rect(), 0, new Rect(), 1)));
    settle();
    // With the -1 default, a missing extra would query no document and make the size check fail.
    long documentId = opened.getLongExtra("documentId", -1);
    assertEquals(1, DocumentItem.queryAll(documentId).size());

    ((EditText) detail.findViewById(R.id.Note)).setText("Delivery note 17");
    // Saving is expected to store the typed note and move the document to READY.
    shadowOf(detail).clickMenuItem(24); // confirm
    settle();
    Document saved = Document.get(documentId);
    assertEquals("Delivery note 17", saved.note);
    assertEquals(DocumentStatus.READY, saved.status());

    // The detail screen is torn down and the list is paused and resumed, so the list reloads its
    // rows on resume and shows the one saved document.
    detailController.pause().stop().destroy();
    listController.pause().resume();
    settle();
    assertEquals(1, ((RecyclerView) list.findViewById(R.id.scannedDocList)).getAdapter().getItemCount());
  }

  @Test
  public void eachScannedPageKeepsItsOwnPicture() throws Exception {
    CatalogState.signedInAdmin();
    DocumentScanListActivity list = Robolectric.buildActivity(DocumentScanListActivity.class).setup().get();
    shadowOf(list).clickMenuItem(1);
    settle();
    Intent opened = shadowOf(list).getNextStartedActivity();
    DocumentScanDetailActivity detail = Robolectric.buildActivity(DocumentScanDetailActivity.class, opened).setup().get();
    settle();
    for (String colour : new String[] {"red", "blue"}) { // the cropper hands back each page
      ShadowActivity.IntentForResult toCropper = shadowOf(detail).getNextStartedActivityForResult();
      File page = new File(detail.getCacheDir(), colour + ".jpg");
      // Each page file holds only its colour name as bytes, so the stored copy can be matched by
      // content.
      java.nio.file.Files.write(page.toPath(), colour.getBytes());
      shadowOf(detail).receiveResult(toCropper.intent, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
          new CropImage.ActivityResult(null, Uri.fromFile(page), null, new float[0], new Rect(), 0, new Rect(), 1)));
      settle();
      // addNewScan starts the cropper again, which gives the next loop round its pending request.
      detail.findViewById(R.id.addNewScan).performClick();
      settle();
    }
    // The assertions expect queryAll to return pages in the order they were scanned, each with a
    // url to a file holding that page's own bytes.
    java.util.ArrayList<DocumentItem> pages = DocumentItem.queryAll(opened.getLongExtra("documentId", -1));
    assertEquals("red", new String(java.nio.file.Files.readAllBytes(new File(pages.get(0).url).toPath())));
    assertEquals("blue", new String(java.nio.file.Files.readAllBytes(new File(pages.get(1).url).toPath())));
  }

  @Test
  public void deletingADocumentRemovesItsScannedPage() throws Exception {
    CatalogState.signedInAdmin();
    DocumentScanListActivity list = Robolectric.buildActivity(DocumentScanListActivity.class).setup().get();
    shadowOf(list).clickMenuItem(1);
    settle();
    Intent opened = shadowOf(list).getNextStartedActivity();
    DocumentScanDetailActivity detail = Robolectric.buildActivity(DocumentScanDetailActivity.class, opened).setup().get();
    settle();
    ShadowActivity.IntentForResult toCropper = shadowOf(detail).getNextStartedActivityForResult();
    File page = new File(detail.getCacheDir(), "page.jpg");
    java.nio.file.Files.write(page.toPath(), "page".getBytes());
    shadowOf(detail).receiveResult(toCropper.intent, Activity.RESULT_OK, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT,
        new CropImage.ActivityResult(null, Uri.fromFile(page), null, new float[0], new Rect(), 0, new Rect(), 1)));
    settle();
    // The page's id is kept so it can be looked up again after the delete.
    long pageId = DocumentItem.queryAll(opened.getLongExtra("documentId", -1)).get(0).id;
    shadowOf(detail).clickMenuItem(10); // delete
    settle();
    // Deleting the document must also remove its page row.
    assertEquals(null, DocumentItem.get(pageId));
  }

  /** The scanned pages' pane given no document shows why and closes its screen. */
  @Test
  public void thePagesPaneWithoutADocumentClosesItsScreen() throws Exception {
    CatalogState.signedInAdmin();
    DocumentScanListActivity list = Robolectric.buildActivity(DocumentScanListActivity.class).setup().get();
    // The fragment is added straight to the list activity with no arguments, so it has no document
    // id.
    list.getSupportFragmentManager().beginTransaction().add(android.R.id.content, new app.document.scan.DocumentScanFragment()).commitNow(); // no document id
    list.invalidateOptionsMenu();
    settle();
    // The missing-id toast must show and the hosting activity must be finishing.
    assertEquals(list.getString(R.string.label_missing_document_id), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    assertTrue(list.isFinishing());
  }
}
