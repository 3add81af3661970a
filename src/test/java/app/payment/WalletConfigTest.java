/*
 * Drives the config activity's wallet sections through Robolectric. Each test opens a section and
 * imports a newly created empty PKCS12 store through the file picker. It then answers the
 * password, PIN or terminal-name dialogs and checks what the screen shows and what ConfigStore
 * keeps. Service answers finish off the main thread, so the helpers alternate draining the main
 * looper with short sleeps and stop after a fixed number of rounds without failing, leaving the
 * assertions that follow to report a timeout. The two failure tests point a system property at a
 * closed local port and restore its earlier value in finally.
 */
package app.payment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import app.config.ConfigStore;

import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.view.CatalogState;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.security.KeyStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.a1.blagajna.R;
import si.a1.blagajna.tools.Servers;

/** The Moneta config section loads the client certificate, logs the cashier in as the service answers and keeps the wallet's payment type. */
@RunWith(RobolectricTestRunner.class)
public class WalletConfigTest {

    /**
     * Polls up to 600 rounds of about 50 ms (roughly 30 seconds) until the name or error label
     * shows untilShown, draining the main looper each round so results posted from the background
     * thread reach the views. An empty untilShown returns after the first drain, which is how
     * callers simply flush pending work. On timeout it returns quietly and the caller's assertion
     * fails instead.
     */
    private static void settle(ConfigActivity config, String untilShown) throws Exception {
        for (int i = 0; i < 600; i++) { // the service answers on a background thread
            shadowOf(Looper.getMainLooper()).idle();
            TextView name = config.findViewById(R.id.textName), error = config.findViewById(R.id.error);
            // contentEquals compares the label's CharSequence directly, and a view that cannot be
            // found (null) counts as not yet showing the text.
            if (untilShown.isEmpty() || (name != null && untilShown.contentEquals(name.getText()))
                    || (error != null && untilShown.contentEquals(error.getText()))) return;
            Thread.sleep(50);
        }
    }

    /**
     * Writes an empty key store to a temp file, saved with the same password that load later types
     * into the certificate password dialog, so the app can open it with that password.
     */
    private static File keyStoreFile(String name) throws Exception {
        File file = File.createTempFile(name, ".p12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        // KeyStore.load(null, null) initializes an empty store; store would throw
        // KeyStoreException on an uninitialized one.
        store.load(null, null);
        try (FileOutputStream out = new FileOutputStream(file)) {
            store.store(out, "secret".toCharArray());
        }
        return file;
    }

    /**
     * Clicks the load button, takes the picker intent the activity started for a result, and
     * returns the temp file's file: URI as if the user had picked it. settle with an empty text
     * lets the import run, and then the certificate password dialog is answered with the store's
     * password.
     */
    private static void load(ConfigActivity config, File certificate) throws Exception {
        config.findViewById(R.id.buttonLoadCertificate).performClick();
        // getNextStartedActivityForResult consumes the recorded request, and receiveResult needs
        // that same intent to route the result back to the code that asked for it.
        Intent picker = shadowOf(config).getNextStartedActivityForResult().intent;
        shadowOf(config).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(certificate)));
        settle(config, "");
        answer(config, "tag_certificate_password", "secret");
    }

    /**
     * Waits up to 200 rounds of 50 ms for the error label to become visible, then requires both
     * visibility and non-empty text, so a visible but blank label still fails.
     */
    private static void assertErrorShown(ConfigActivity config) throws Exception {
        TextView error = config.findViewById(R.id.error);
        for (int i = 0; i < 200 && error.getVisibility() != View.VISIBLE; i++) { // shown once the call has failed
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertEquals(View.VISIBLE, error.getVisibility());
        assertNotEquals("", error.getText().toString());
    }

    /**
     * Waits for the DialogFragment with the given tag to be added and to have created its Dialog,
     * types the text into its note field and presses OK. It then drains the looper twenty more
     * times so the work that OK posts gets run before the caller checks anything. If the dialog
     * never appears within 200 rounds, the next dereference throws NullPointerException and the
     * test fails there.
     */
    private static void answer(ConfigActivity config, String tag, String text) throws Exception {
        DialogFragment dialog = null;
        for (int i = 0; i < 200 && (dialog == null || dialog.getDialog() == null); i++) { // it opens once the work before it is done
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = (DialogFragment) config.getSupportFragmentManager().findFragmentByTag(tag);
        }
        ((EditText) dialog.getDialog().findViewById(R.id.note)).setText(text);
        dialog.getDialog().findViewById(R.id.buttonOk).performClick();
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    @Test
    public void certificateLoginAndPaymentTypeAreSetInTheWalletSection() throws Exception {
        CatalogState.signedInAdmin();
        eu.ralsaren.pantheonra.PantheonRAApplication.getPrefs().edit().putString("country", "SI").commit(); // Moneta serves Slovenia
        Servers.start();
        PaymentType moneta = eu.ralsaren.pantheonra.view.CatalogState.cardPaymentType("MON", "Moneta");
        File certificate = keyStoreFile("moneta");

        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        RecyclerView sections = config.findViewById(R.id.section_list);
        // RecyclerView binds view holders only during a layout pass, so measuring and laying it
        // out in a tall 800 by 4000 box binds every section row and makes
        // findViewHolderForAdapterPosition non-null.
        sections.measure(0, 0);
        sections.layout(0, 0, 800, 4000);
        for (int i = 0; i < sections.getAdapter().getItemCount(); i++) {
            View row = sections.findViewHolderForAdapterPosition(i).itemView;
            // Rows are matched by their displayed title, and the loop goes on past a match, so
            // every row titled Wallets is clicked.
            if ("Wallets".contentEquals(((TextView) row.findViewById(R.id.text1)).getText())) row.performClick();
        }
        settle(config, "");
        load(config, certificate);
        // The password typed into the certificate dialog is what gets stored under moneta_pass.
        assertEquals("secret", ConfigStore.getString("moneta_pass"));

        config.findViewById(R.id.buttonLogin).performClick();
        settle(config, "");
        // 9999 is not the PIN the service accepts here, so the error label must end up showing
        // Wrong PIN.
        answer(config, "tag_pin", "9999");
        settle(config, "Wrong PIN");
        assertEquals("Wrong PIN", ((TextView) config.findViewById(R.id.error)).getText().toString());

        config.findViewById(R.id.buttonLogin).performClick();
        settle(config, "");
        answer(config, "tag_pin", "1234");
        // settle watches both labels, so here it waits for the name label to show Cashier, the
        // name the service answers with for the accepted PIN.
        settle(config, "Cashier");
        assertEquals("Cashier", ((TextView) config.findViewById(R.id.textName)).getText().toString());

        Spinner types = config.findViewById(R.id.spinPaymentType);
        // Selection goes by each item's String.valueOf text; settle then drains the looper so the
        // selection handler runs before the stored code MON is checked.
        for (int i = 0; i < types.getCount(); i++) if ("Moneta".equals(String.valueOf(types.getItemAtPosition(i)))) types.setSelection(i);
        settle(config, "");
        assertEquals("MON", ConfigStore.getString("moneta_payment_type"));
    }

    /** A Moneta login that cannot reach the service shows the connection's error. */
    @Test
    public void monetaLoginShowsTheErrorOfAnUnreachableService() throws Exception {
        CatalogState.signedInAdmin();
        eu.ralsaren.pantheonra.PantheonRAApplication.getPrefs().edit().putString("country", "SI").commit();
        Servers.start();
        // The previous value is kept so that finally can put it back.
        String url = System.getProperty("moneta.url");
        System.setProperty("moneta.url", "http://127.0.0.1:1/mpay.mgw.public/public.asmx"); // nothing listens there
        try {
            ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
            // Selecting by the section's index in the adapter's list avoids the layout pass and
            // row click that the first test needs.
            config.selectSection(config.sectionAdapter.items.indexOf(sections.ConfigSection.VALU_MONETA));
            settle(config, "");
            load(config, keyStoreFile("moneta"));
            config.findViewById(R.id.buttonLogin).performClick();
            settle(config, "");
            answer(config, "tag_pin", "1234");
            // Only that some error is shown is checked, not its text, which comes from the failed
            // connection.
            assertErrorShown(config);
        } finally {
            System.setProperty("moneta.url", url);
        }
    }

    /** The Valu section (opened by name: the program never lists it) registers the terminal and keeps its payment type. */
    @Test
    public void valuSectionRegistersTheTerminalAndKeepsItsPaymentType() throws Exception {
        CatalogState.signedInAdmin();
        Servers.start();
        PaymentType valu = eu.ralsaren.pantheonra.view.CatalogState.cardPaymentType("VAL", "Valu");

        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        // Appending must come before indexOf, which would otherwise return -1.
        config.sectionAdapter.items.add(sections.ConfigSection.VALU);
        config.selectSection(config.sectionAdapter.items.indexOf(sections.ConfigSection.VALU));
        settle(config, "");
        load(config, keyStoreFile("valu"));
        // For Valu the imported certificate's password is stored under valu_initial_pass rather
        // than a key like Moneta's.
        assertEquals("secret", ConfigStore.getString("valu_initial_pass"));

        config.findViewById(R.id.buttonRegister).performClick();
        // An empty terminal name must bring the service's Serial number missing error and leave
        // valu_tid unset.
        answer(config, "tag_terminal_name", "");
        settle(config, "Serial number missing");
        assertEquals("Serial number missing", ((TextView) config.findViewById(R.id.error)).getText().toString());
        assertNull(ConfigStore.getString("valu_tid"));

        config.findViewById(R.id.buttonRegister).performClick();
        answer(config, "tag_terminal_name", "SN-VALU");
        // Waits up to 600 rounds of 50 ms for valu_tid to be stored, because the label check below
        // uses that id as its expected text.
        for (int i = 0; i < 600 && ConfigStore.getString("valu_tid") == null; i++) { // saved once the service has answered
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // After a successful registration the name label shows the issued terminal id.
        settle(config, ConfigStore.getString("valu_tid"));
        assertEquals(ConfigStore.getString("valu_tid"), ((TextView) config.findViewById(R.id.textName)).getText().toString());
        assertNotNull(PaymentProcessor.openValuKeyStore(ConfigStore.getString("valu_pass"))); // the issued client certificate opens with the saved password

        Spinner types = config.findViewById(R.id.spinPaymentType);
        // Same selection by item text as for Moneta; the code VAL must land under
        // valu_payment_type.
        for (int i = 0; i < types.getCount(); i++) if ("Valu".equals(String.valueOf(types.getItemAtPosition(i)))) types.setSelection(i);
        settle(config, "");
        assertEquals("VAL", ConfigStore.getString("valu_payment_type"));
    }
    /** A Valu registration that cannot reach the service shows the connection's error. */
    @Test
    public void valuRegistrationShowsTheErrorOfAnUnreachableService() throws Exception {
        CatalogState.signedInAdmin();
        Servers.start();
        // Kept so that finally can restore it.
        String url = System.getProperty("valu.url");
        System.setProperty("valu.url", "http://127.0.0.1:1/PaymentAPI.svc/soap"); // nothing listens there
        try {
            ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
            config.sectionAdapter.items.add(sections.ConfigSection.VALU);
            config.selectSection(config.sectionAdapter.items.indexOf(sections.ConfigSection.VALU));
            settle(config, "");
            load(config, keyStoreFile("valu"));
            config.findViewById(R.id.buttonRegister).performClick();
            // The registration goes to the closed port, and assertErrorShown waits for the failure
            // to reach the error label.
            answer(config, "tag_terminal_name", "SN-VALU");
            assertErrorShown(config);
        } finally {
            System.setProperty("valu.url", url);
        }
    }
}
