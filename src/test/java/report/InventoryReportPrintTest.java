/*
 * Prints a new inventory count on NetworkPrinter, which records each job as a list of lines. The
 * test stores the register, a user for printing, master data, one warehouse and one tracked
 * product with a stock of 5. It then creates a count from the list screen and presses the print
 * item on the count's detail screen. It polls for a job beyond those recorded before and checks
 * the job's title and the product row with a blank to fill in.
 */
package report;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import app.fiscal2.MoneyAmount;
import app.print.PrinterSession;

import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import eu.ralsaren.pantheonra.view.CatalogState;
import eu.ralsaren.pantheonra.view.warehouse.inventory.InventoryActivity;
import eu.ralsaren.pantheonra.view.warehouse.inventory.InventoryDetailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import si.a1.blagajna.stub.printer.NetworkPrinter;

/** The inventory count of a warehouse is printed with its products. */
@RunWith(RobolectricTestRunner.class)
public class InventoryReportPrintTest {

    @Test
    public void inventoryCountIsPrinted() throws Exception {
        PrintReceiptTest.setUpRegister();
        User admin = new User();
        admin.setUserName("admin");
        admin.is_active = true;
        // The print session's user is set here directly instead of by signing in.
        PrinterSession.setCachedUser(admin);
        eu.ralsaren.pantheonra.entity.TaxGroup taxGroup = CatalogState.masterData();
        Partner warehouse = new Partner();
        warehouse.name = "Main warehouse";
        warehouse.acWarehouse = true;
        warehouse.saveAndCommit();
        Product flour = new Product();
        flour.name = "Flour";
        flour.code = "F1";
        flour.is_active = true;
        flour.is_track_warehouse = true;
        flour.tax_group_id = taxGroup.id;
        flour.measure_id = eu.ralsaren.pantheonra.entity.Measure.query().get(0).id;
        flour.price = new MoneyAmount(1);
        // Only the name, code and stock matter to the printout; no category or price with tax is
        // set.
        flour.saveAndCommit();
        WarehouseItem stock = new WarehouseItem();
        stock.warehouse_id = warehouse.id;
        stock.product_id = flour.id;
        stock.quantity = new MoneyAmount(5);
        stock.saveAndCommit();
        // Menu.FIRST creates a count and starts its detail screen; the intent is caught and the
        // detail screen is built from it.
        InventoryActivity list = Robolectric.buildActivity(InventoryActivity.class).setup().get();
        shadowOf(list).clickMenuItem(android.view.Menu.FIRST);
        shadowOf(Looper.getMainLooper()).idle();
        Intent opened = shadowOf(list).getNextStartedActivity();
        assertNotNull(opened);
        InventoryDetailActivity detail = Robolectric.buildActivity(InventoryDetailActivity.class, opened).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // Jobs recorded before printing; the new job is expected at this index.
        int before = NetworkPrinter.jobs().size();

        shadowOf(detail).clickMenuItem(android.view.Menu.FIRST + 5); // print

        // Idles the looper and sleeps, up to 100 × 50 ms = 5 s, until a job appears.
        for (int i = 0; i < 100 && NetworkPrinter.jobs().size() == before; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // If no job came, get(before) throws an IndexOutOfBoundsException instead of failing an
        // assertion.
        String printed = String.join("\n", NetworkPrinter.jobs().get(before));
        assertTrue(printed, printed.contains("INVENTORY") && printed.matches("(?s).*\nFlour +_____\n.*")); // an open count: a line to write each count on
    }
}
