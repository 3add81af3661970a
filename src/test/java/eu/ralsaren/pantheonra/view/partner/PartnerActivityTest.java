/*
 * Drives the partner screen with the country set to "SI", an admin signed in and the stub servers
 * running. One test registers a company with the stub cloud over HTTP, so the screen's VAT check
 * fills the form from it. Other tests check the refusals on save, the right-to-forget delete, and
 * that a user without the partner right is turned away. The helpers type into and read EditTexts
 * by id, and settle the main looper between steps.
 */
package eu.ralsaren.pantheonra.view.partner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.view.CatalogState;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import si.a1.blagajna.R;
import si.a1.blagajna.tools.Servers;

/** Partners are added with the VAT number checked through the vendor cloud, listed and edited. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h1280dp-mdpi")
public class PartnerActivityTest {

  @Before
  public void setUp() throws Exception {
    PantheonRAApplication.getPrefs().edit().putString("country", "SI").commit();
    CatalogState.signedInAdmin();
    Servers.start();
  }

  /**
   * Idles the looper and sleeps 50 ms, 20 times, then idles once more, giving background work such
   * as the VAT lookup time to post back.
   */
  static void settle() throws InterruptedException {
    for (int i = 0; i < 20; i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    shadowOf(Looper.getMainLooper()).idle();
  }

  static String text(PartnerActivity a, int id) {
    return ((EditText) a.findViewById(id)).getText().toString();
  }

  static void type(PartnerActivity a, int id, String text) {
    ((EditText) a.findViewById(id)).setText(text);
  }

  /** A company that registered with the vendor cloud (its seat's address with it), so that its VAT check knows the number. */
  static void companyKnownToTheCloud(String taxNumber, String name) throws Exception {
    String check = System.getProperty("companyregistry.url");
    // The lead endpoint is found by swapping the VAT check path in the configured URL, so both
    // endpoints must be on the same stub server.
    URL lead = new URL(check.replace("/company/vat_check", "/lead/postlead"));
    HttpURLConnection c = (HttpURLConnection) lead.openConnection();
    c.setDoOutput(true);
    c.setRequestMethod("POST");
    try (OutputStream out = c.getOutputStream()) {
      // The JSON body is built by joining strings, so the tax number and name must hold no quotes
      // or backslashes.
      out.write(("{\"tax_number\":\"" + taxNumber + "\",\"company\":\"" + name + "\",\"vat_prefix\":\"SI\",\"street\":\"Dunajska cesta\","
          + "\"house_no\":\"5\",\"post_code\":\"1000\",\"post\":\"Ljubljana\"}").getBytes("UTF-8"));
    }
    // A 200 answer confirms the stub has stored the company before the screen looks it up.
    assertEquals(200, c.getResponseCode());
  }

  @Test
  public void addsPartnerFromTheVatCheckThenEditsIt() throws Exception {
    companyKnownToTheCloud("12345679", "Kava d.o.o.");
    PartnerActivity a = Robolectric.buildActivity(PartnerActivity.class).setup().get();
    settle();
    a.findViewById(R.id.button_new).performClick();
    settle();
    type(a, R.id.oib, "12345679");
    // The search runs the VAT check on the tax number field and fills the form from the answer.
    a.findViewById(R.id.buttonSearch).performClick();
    settle();
    assertEquals("Kava d.o.o.", text(a, R.id.name));
    // Prefix, street, house number, post code and town all come from the address registered above.
    assertEquals("SI Dunajska cesta 5 1000 Ljubljana", text(a, R.id.oibPrefix) + " " + text(a, R.id.street) + " " + text(a, R.id.street_num)
        + " " + text(a, R.id.zip_code) + " " + text(a, R.id.town));
    shadowOf(a).clickMenuItem(2);
    settle();
    Partner saved = Partner.getPartnerByOib("12345679");
    assertEquals("Kava d.o.o.", saved.name);
    assertEquals(1, ((RecyclerView) a.findViewById(R.id.list)).getAdapter().getItemCount());

    type(a, R.id.town, "Maribor");
    // After the first save the form still shows the stored partner, so saving again updates it
    // instead of adding a second one.
    shadowOf(a).clickMenuItem(2);
    settle();
    assertEquals("Maribor", Partner.getPartnerByOib("12345679").town);
  }

  @Test
  public void refusesMissingNameAndBadOrUsedTaxNumber() throws Exception {
    PartnerActivity a = Robolectric.buildActivity(PartnerActivity.class).setup().get();
    settle();
    a.findViewById(R.id.button_new).performClick();
    settle();
    shadowOf(a).clickMenuItem(2);
    // Each refusal is checked right after its click, without settling, through the latest toast.
    assertEquals(a.getString(R.string.toast_error_no_partner_name), ShadowToast.getTextOfLatestToast());
    type(a, R.id.name, "Shop");
    // A four-digit number is refused as invalid, while "12345679" passes the check.
    type(a, R.id.oib, "1234");
    shadowOf(a).clickMenuItem(2);
    assertEquals(a.getString(R.string.toast_tax_number_not_valid), ShadowToast.getTextOfLatestToast());
    type(a, R.id.oib, "12345679");
    shadowOf(a).clickMenuItem(2);
    settle();
    a.findViewById(R.id.button_new).performClick();
    settle();
    type(a, R.id.name, "Other");
    type(a, R.id.oib, "12345679");
    shadowOf(a).clickMenuItem(2);
    // A second partner with the same tax number is refused, and the first partner keeps its name.
    assertEquals(a.getString(R.string.toast_tax_number_already_used), ShadowToast.getTextOfLatestToast());
    assertTrue(Partner.getPartnerByOib("12345679").name.equals("Shop"));
  }

  @Test
  public void deletesAPrivatePartnerByTheRightToForget() throws Exception {
    // Sets the flag on the user object the session holds, so the screen sees a user who may handle
    // personal data.
    app.print.PrinterSession.getOrLoadUser().is_gdpr = true; // a user who may handle personal data
    PartnerActivity a = Robolectric.buildActivity(PartnerActivity.class).setup().get();
    settle();
    a.findViewById(R.id.button_new).performClick();
    settle();
    type(a, R.id.name, "Janez Novak");
    type(a, R.id.code, "P001");
    type(a, R.id.town, "Kranj");
    shadowOf(a).clickMenuItem(2);
    settle();
    shadowOf(a).clickMenuItem(10); // Delete: only for a stored private person (no tax number) with a code
    settle();
    ((android.app.AlertDialog) org.robolectric.shadows.ShadowDialog.getLatestDialog()).getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
    settle();
    Partner forgotten = Partner.queryPartner().get(0);
    // After the delete the row remains, but its name is replaced by its former code, code and town
    // are cleared, and it is marked inactive and forgotten.
    assertEquals("P001", forgotten.name);
    assertTrue(forgotten.right_to_forget && !forgotten.is_active && forgotten.town == null && forgotten.code == null);
  }

  @Test
  public void withoutPartnerPermissionTheScreenCloses() throws Exception {
    // A fresh User with no group has no partner right, so the screen finishes during setup.
    app.print.PrinterSession.setCachedUser(new eu.ralsaren.pantheonra.entity.User()); // a user of no group
    PartnerActivity screen = Robolectric.buildActivity(PartnerActivity.class).setup().get();
    assertTrue(screen.isFinishing());
    assertEquals("You may not edit partners", ShadowToast.getTextOfLatestToast());
  }
}
