/*
 * Tests that a site's database file appears on the first entity save, and that products and
 * partners written through their own save and delete methods come back by id, uid, OIB and list
 * queries once the session is closed. Each test first writes a settings file that names a site and
 * reloads the sites, so Site.getDatabasePath resolves to that site's file. The restart helper only
 * closes the session, so every read after it goes back to the file and not to objects held in
 * memory. A second test checks that a refused insert leaves earlier committed rows in place.
 */
package app.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.database.sqlite.SQLiteConstraintException;
import app.core.Site;
import app.fiscal2.MoneyAmount;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The program's database: created on first use of a site, entities stored and read back through their own API. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    @Before
    public void registeredSite() {
        // a registered device's site (the licence server grants none: the test begins behind that check)
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        Site.loadSites();
    }

    /** What a restart of the program leaves: the database file, no open session and no cached rows. */
    private static void restart() {
        DbSession.close();
    }

    /**
     * Builds an active product with a fresh uid and the same amount as both its net price and its
     * price with tax. It commits at once, so a later restart cannot lose it, and it returns the
     * instance whose id the save filled in.
     */
    private static Product product(String code, String name, String price) {
        Product product = new Product();
        product.product_uid = app.util.FormatUtils.generateUid();
        product.code = code;
        product.name = name;
        product.price = new MoneyAmount(price);
        product.price_with_tax = new MoneyAmount(price);
        product.is_active = true;
        product.saveAndCommit();
        return product;
    }

    /**
     * Unlike products, partners get no generated uid here; they are looked up later by id and by
     * OIB only.
     */
    private static Partner partner(String code, String name, String oib) {
        Partner partner = new Partner();
        partner.code = code;
        partner.name = name;
        partner.oib = oib;
        partner.is_active = true;
        partner.saveAndCommit();
        return partner;
    }

    @Test
    public void entitiesSaveLoadQueryUpdateAndDelete() {
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(Site.getDatabasePath()).length() == 0
                || !RuntimeEnvironment.getApplication().getDatabasePath(Site.getDatabasePath()).exists());
        Product coffee = product("P1", "Coffee", "1.20");
        Product tea = product("P2", "Tea", "1.50");
        Partner ana = partner("K1", "Ana d.o.o.", "12345678");
        Partner bor = partner("K2", "Bor s.p.", "87654321");
        assertTrue(RuntimeEnvironment.getApplication().getDatabasePath(Site.getDatabasePath()).exists());

        restart();
        Product loaded = Product.get(coffee.id);
        // The object is read fresh from the file after the restart, so it must be a different
        // instance from the one that was saved.
        assertNotSame(coffee, loaded);
        assertEquals("Coffee", loaded.name);
        assertEquals(new MoneyAmount("1.20"), loaded.price);
        // Lookup by uid goes through an instance method, unlike the static lookup by id, and must
        // reach the same row.
        assertEquals(tea.id, new Product().get(tea.product_uid).id);
        assertEquals(2, Product.query(true).size());
        assertEquals("Bor s.p.", Partner.getPartnerByOib("87654321").name);
        ArrayList<Partner> partners = Partner.queryPartner();
        assertEquals(2, partners.size());

        loaded.name = "Espresso";
        loaded.saveAndCommit();
        bor.deleteAndCommit();
        restart();
        assertEquals("Espresso", Product.get(coffee.id).name);
        // Saving the renamed product updates its row, so the count stays at two and no third row
        // appears.
        assertEquals(2, Product.query(true).size());
        assertNull(Partner.get(bor.id));
        assertNotNull(Partner.get(ana.id));
        assertEquals(1, Partner.queryPartner().size());
    }

    @Test
    public void aProductWithoutItsMandatoryNameIsRefused() {
        product("P1", "Coffee", "1.20");
        try {
            // A null name makes saveAndCommit throw the constraint exception out of the helper,
            // before the helper can return.
            product("P2", null, "1.50");
            fail("a product without a name was stored");
        } catch (SQLiteConstraintException expected) {
            // the name column is NOT NULL
        }
        restart();
        // Only the first product remains, so the refused insert left no partial row behind.
        assertEquals(1, Product.query(true).size());
    }
}
