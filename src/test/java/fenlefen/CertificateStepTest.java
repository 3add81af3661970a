/*
 * Checks the certificate page of the fiscal wizard under Robolectric. Setup writes and loads a
 * site file, starts the servers and sets up a register with its certificate. It then clears the
 * stored certificate password, signs a cashier in and opens the wizard on the certificate page.
 * The test waits for the page to hide the demo hint. It then checks that validatePassword rejects
 * "wrong" without storing it, and accepts "secret", storing it and clearing the field's error.
 */
package fenlefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import app.config.ConfigStore;
import app.fiscal2.FiscalizeInvoiceTest;

import eu.ralsaren.pantheonra.view.fenleFen.FenleFenActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import si.a1.blagajna.R;
import si.a1.blagajna.tools.Servers;

/** The certificate page of the fiscal wizard opens the installed certificate with its password; a wrong one is refused. */
@RunWith(RobolectricTestRunner.class)
public class CertificateStepTest {

    /**
     * Found among the wizard's fragments; if the page is not attached it stays null and setup
     * fails.
     */
    private CertificateStepFragment page;

    @Before
    public void openCertificatePage() throws Exception {
        // The site file must exist before loadSites reads it.
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        Servers.start();
        FiscalizeInvoiceTest.setUpRegister("SI", "CN=Fiscal test CA, O=Test");
        ConfigStore.setString("fiskal_password", null, true); // the wizard asks for it
        FiscalizeInvoiceTest.signIn("ana@shop.test");
        // the certificate page is the wizard's second page for a cashier
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FenleFenActivity.class).putExtra("IndexTag", 1);
        ActivityController<FenleFenActivity> controller = Robolectric.buildActivity(FenleFenActivity.class, intent).setup();
        // Runs pending fragment transactions so the page is attached before the search.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // If several CertificateStepFragments were attached, the last one is kept.
        for (Fragment fragment : controller.get().getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CertificateStepFragment) {
                page = (CertificateStepFragment) fragment;
            }
        }
        assertNotNull(page);
    }

    @Test
    public void wrongPasswordIsRefusedAndTheRightOneKept() throws Exception {
        android.view.View demoVat = page.getView().findViewById(R.id.demoCertificateVAT); // shown only for a test certificate whose password is known
        // The hint's visibility is settled after setup, so await idles the looper until the view
        // is no longer visible, for up to 10 s.
        report.JournalReportPrintTest.await(() -> demoVat.getVisibility() != android.view.View.VISIBLE);
        assertEquals(android.view.View.GONE, page.getView().findViewById(R.id.textDemoCertificateVAT).getVisibility()); // its label with it

        page.passwordField.setText("wrong");
        assertEquals(false, page.validatePassword());
        assertEquals(page.getString(R.string.invalid_certificate_password), page.passwordField.getError().toString());
        // A refused password leaves the setting unset, as setup left it.
        assertNull(ConfigStore.getString("fiskal_password"));

        page.passwordField.setText("secret");
        assertEquals(true, page.validatePassword());
        assertNull(page.passwordField.getError());
        // The accepted password is the one stored.
        assertEquals("secret", ConfigStore.getString("fiskal_password"));
    }
}
