/*
 * Checks with Robolectric that the announcement screen lists only announcements whose date window
 * covers the present moment. One announcement arrives from the cloud stub through a synchronize
 * POST and a download. Another is saved locally with a window that has already ended. After the
 * list is laid out, the test expects exactly one row showing the synced text, with that visible
 * announcement marked read.
 */
package eu.ralsaren.pantheonra.view.announcement;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import eu.ralsaren.pantheonra.entity.Announcement;
import eu.ralsaren.pantheonra.view.CatalogState;
import java.util.Date;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import si.a1.blagajna.R;

/** The announcements that are current are listed with their text, and opening the list reads them. */
@RunWith(RobolectricTestRunner.class)
public class AnnouncementActivityTest {

  /**
   * Builds and commits an INFO announcement whose start and end are offsets in milliseconds from
   * now, so negative offsets give a past window; -7_200_000 and -3_600_000 place it between two
   * hours ago and one hour ago.
   */
  static Announcement announcement(String text, long startMs, long endMs) {
    Announcement a = new Announcement();
    a.acText = text;
    a.acType = "INFO";
    a.adStartDate = new Date(System.currentTimeMillis() + startMs);
    a.adEndDate = new Date(System.currentTimeMillis() + endMs);
    a.saveAndCommit();
    return a;
  }

  /**
   * Depth-first walk of the view tree that returns true at the first TextView whose text contains
   * the given text. A non-matching leaf, or a group with no matching descendant, gives false.
   */
  static boolean shows(View v, String text) {
    if (v instanceof TextView && String.valueOf(((TextView) v).getText()).contains(text)) return true;
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
    }
    return false;
  }

  @Test
  public void listsCurrentAnnouncementsAndMarksThemRead() throws Exception {
    CatalogState.signedInAdmin();
    // the vendor publishes a current announcement in its cloud; the sync brings it
    si.a1.blagajna.tools.Servers.start();
    // Starting an hour back and ending an hour ahead keeps the synced row current when the screen
    // opens.
    String now = app.util.FormatUtils.formatSqlDateTime(new Date(System.currentTimeMillis() - 3_600_000));
    String end = app.util.FormatUtils.formatSqlDateTime(new Date(System.currentTimeMillis() + 3_600_000));
    java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
        si.a1.blagajna.stub.cloud.CloudServer.start() + "/api/1.1/synchronize").openConnection();
    c.setDoOutput(true);
    c.setRequestMethod("POST");
    c.getOutputStream().write(("{\"table\":\"announcement\",\"key\":\"acAnnouncementUid\",\"rows\":[{\"acAnnouncementUid\":\"A1\","
        + "\"acType\":\"INFO\",\"acText\":\"New prices from Monday\",\"adStartDate\":\"" + now + "\",\"adEndDate\":\"" + end + "\"}]}").getBytes("UTF-8"));
    // A 200 confirms the cloud stub stored the row before the download below pulls it into the
    // local table.
    assertEquals(200, c.getResponseCode());
    eu.ralsaren.pantheonra.cloud.CloudTransfer.download(false, false);
    announcement("Last year's notice", -7_200_000, -3_600_000);
    AnnouncementActivity a = Robolectric.buildActivity(AnnouncementActivity.class).setup().get();
    RecyclerView list = a.findViewById(R.id.fragmentContainer); // the fragment tag gives its id to the list
    // Measuring and laying out the list creates its item views; without this, shows() finds no
    // TextView to match.
    list.measure(0, 0);
    list.layout(0, 0, 800, 1200);
    // Only one row is expected, because the locally saved notice ended an hour ago and falls
    // outside the visible window.
    assertEquals(1, list.getAdapter().getItemCount());
    assertTrue(shows(list, "New prices from Monday"));
    assertTrue(Announcement.queryVisible().get(0).isRead);
  }
}
