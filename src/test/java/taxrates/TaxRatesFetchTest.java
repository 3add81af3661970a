package taxrates;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.config.ConfigStore;
import app.enums.TaxType;
import app.enums.VatCategory;
import app.fiscal2.FiscalizeInvoiceTest;
import app.fiscal2.MoneyAmount;

import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.view.config.ConfigActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import sections.ConfigSection;
import si.a1.blagajna.R;
import si.a1.blagajna.tools.Servers;

/** The Serbian tax rates are fetched from the tax authority's stand-in and stored as the taxes' rates. */
@RunWith(RobolectricTestRunner.class)
public class TaxRatesFetchTest {

    @Before
    public void setUp() throws Exception {
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        Servers.start();
        FiscalizeInvoiceTest.setUpRegister("RS", "CN=Fiscal CA, O=Tax administration");
        app.print.PrinterSession.setCachedUser(FiscalizeInvoiceTest.signIn("admin")); // the signed-in user's permissions, not an earlier test's
    }

    /**
     * Saves a PDV tax whose code also serves as its tax_ref, then sets its VAT category. The test
     * below shows the matching: category D goes from 0.18 to 0.20, E from 0.08 to 0.10, and K
     * keeps 0.05.
     */
    private static Tax tax(String code, String factor, VatCategory type) {
        Tax tax = new Tax();
        tax.code = code;
        tax.tax_ref = code;
        tax.factor = new MoneyAmount(factor);
        tax.tax_type = TaxType.PDV;
        tax.save();
        tax.setCustomEnumTaxType(type);
        return tax;
    }

    /**
     * Selects every section equal to RS_FISKAL. If none matches, the button is not found and
     * performClick fails with a NullPointerException.
     */
    private static ConfigActivity tapFetchInTheSerbianTaxSection() {
        ConfigActivity config = Robolectric.buildActivity(ConfigActivity.class).setup().get();
        for (int i = 0; i < config.sectionAdapter.getItemCount(); i++) {
            if (config.sectionAdapter.getItem(i) == ConfigSection.RS_FISKAL) {
                config.selectSection(i);
            }
        }
        // Runs the pending main-thread work so that the selected section's views exist before the
        // button is looked up.
        ShadowLooper.idleMainLooper();
        config.findViewById(R.id.fetch_tax_rate_button).performClick();
        return config;
    }

    @Test
    public void fetchedRatesAreStoredOnTheTaxesOfTheirLabel() throws Exception {
        Tax general = tax("T1", "0.18", VatCategory.D);
        Tax reduced = tax("T2", "0.08", VatCategory.E);
        Tax other = tax("T3", "0.05", VatCategory.K);

        ConfigActivity config = tapFetchInTheSerbianTaxSection();
        // Polls at most 200 times with 50 ms pauses (about 10 s) while either tax still has its
        // old factor. Each pass reads the tax again through Tax.get, because the local objects are
        // not updated.
        for (int i = 0; i < 200 && (Tax.get(general.id).factor.compareTo(new MoneyAmount("0.18")) == 0 || Tax.get(reduced.id).factor.compareTo(new MoneyAmount("0.08")) == 0); i++) { // the taxes are stored one after another
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertTrue(Tax.get(general.id).factor.compareTo(new MoneyAmount("0.20")) == 0);
        assertTrue(Tax.get(reduced.id).factor.compareTo(new MoneyAmount("0.10")) == 0);
        // K matches no fetched label, so its factor stays as saved.
        assertTrue(Tax.get(other.id).factor.compareTo(new MoneyAmount("0.05")) == 0);
    }

    @Test
    public void aFailedFetchIsReportedAsFailed() throws Exception {
        // Nothing listens on loopback port 1, so the fetch fails to connect.
        ConfigStore.setString("fiscal_tax_url_rs", "http://127.0.0.1:1/api/v3/tax-rates", true); // the tax service is unreachable

        ConfigActivity config = tapFetchInTheSerbianTaxSection();
        // Waits up to about 10 s for any toast. The assertion then checks that it is the failure
        // text rather than some other message.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }

        assertEquals(config.getString(R.string.toast_tax_rates_fetch_failed), ShadowToast.getTextOfLatestToast());
    }
}
