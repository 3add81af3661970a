/*
 * Drives several configuration and tool screens under Robolectric on a device whose site settings
 * are written before each test, and checks what each screen shows or starts. The SQL editor gets
 * queries through its input box and is read back from the HTML its WebView last loaded. The print
 * text screen must store a new row when paused and list it again on a fresh instance. The menu
 * screens lay out their list and click its first row, then the test inspects the next started
 * activity or the latest toast.
 */
package eu.ralsaren.pantheonra.view.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.test.SqlEditorActivity;
import eu.ralsaren.pantheonra.view.MasterDataActivity;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import si.a1.blagajna.R;

/** The SQL editor, the print texts, the master data menu and the processes. */
@RunWith(RobolectricTestRunner.class)
public class ToolScreensTest {

    /**
     * Runs before each test so the screens find a loaded site and the country preference set to
     * "SI"; the settings file must be written before loadSites reads it.
     */
    @Before
    public void registeredSite() {
        // a registered device: the screens are opened by name behind the licence check
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        PantheonRAApplication.getPrefs().edit().putString("country", "SI").commit();
    }

    private static void idle() {
        // Runs every task queued on the main looper, because Robolectric holds posted work until
        // the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Types the query, presses send and returns the data of the output WebView's last loadData
     * call, which is the HTML or text the editor rendered.
     */
    private static String sql(SqlEditorActivity editor, String query) {
        ((EditText) editor.findViewById(R.id.input)).setText(query);
        editor.findViewById(R.id.send).performClick();
        return shadowOf((WebView) editor.findViewById(R.id.output)).getLastLoadData().data;
    }

    @Test
    public void theSqlEditorShowsTheRowsOfAQueryOrItsError() {
        SqlEditorActivity editor = Robolectric.buildActivity(SqlEditorActivity.class).setup().get();
        String rows = sql(editor, "SELECT 1 AS one, '<b>' AS two");
        // The second column's "<b>" comes back escaped as &lt;b&gt;, so cell values are shown as
        // text, not as markup.
        assertTrue(rows, rows.startsWith("<table><tr><th>one</th><th>two</th></tr><tr><td>1</td><td>&lt;b&gt;</td>"));
        // A query that returns no rows yields just "OK" instead of an empty table.
        assertEquals("OK", sql(editor, "SELECT 1 WHERE 0"));
        assertTrue(sql(editor, "SELECT * FROM no_such_table").startsWith("<b>no such table"));
    }

    @Test
    public void aNewPrintTextIsSavedOnPauseAndShownAgain() throws Exception {
        ActivityController<ConfigPrintTextActivity> ac = Robolectric.buildActivity(ConfigPrintTextActivity.class).setup();
        idle();
        ConfigPrintTextActivity screen = ac.get();
        // The screen handles menu item 1 by adding a new row, and the test then fills in that
        // row's first child.
        screen.onOptionsItemSelected(new org.robolectric.fakes.RoboMenuItem(1));
        ((EditText) screen.mainLayout.getChildAt(0).findViewById(R.id.orderNumber)).setText("Thank you");
        // Pausing triggers the save, and the loop waits at most 100 × 50 ms = 5 s for the toast
        // that the background save posts.
        ac.pause();
        for (int i = 0; i < 100 && org.robolectric.shadows.ShadowToast.getLatestToast() == null; i++) { // saved in the background
            Thread.sleep(50);
            idle();
        }
        assertEquals("Thank you", PrintText.query().get(0).text);
        assertEquals("Saved", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());

        // A new instance reads from storage, so its single row shows the text was persisted and
        // not only kept in memory.
        ConfigPrintTextActivity again = Robolectric.buildActivity(ConfigPrintTextActivity.class).setup().get();
        idle();
        assertEquals(1, again.rowViews.size());
        assertEquals("Thank you", app.util.ViewUtil.getViewText((android.view.View) again.rowViews.get(0), R.id.orderNumber));
    }

    private static Activity clickFirstRow(Class<? extends Activity> c) {
        Activity screen = Robolectric.buildActivity(c).setup().get();
        RecyclerView list = screen.findViewById(R.id.section_list);
        assertTrue(list.getAdapter().getItemCount() > 1);
        // A RecyclerView creates no view holders until it is measured and laid out, so without
        // these calls findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 800, 1280);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();
        return screen;
    }

    @Test
    public void theMasterDataMenuOpensItsEntryAndTheProcessesAskForTheRight() {
        assertEquals(eu.ralsaren.pantheonra.view.partner.PartnerActivity.class.getName(),
                shadowOf(clickFirstRow(MasterDataActivity.class)).getNextStartedActivity().getComponent().getClassName());
        // nobody is signed in: the invoices entry is refused with the right it needs
        Activity processes = clickFirstRow(ProcessesActivity.class);
        assertEquals(processes.getString(R.string.sec_invoice_err), org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        // With the right missing, the screen must start no activity at all.
        assertEquals(null, shadowOf(processes.getApplication()).getNextStartedActivity());
    }
}
