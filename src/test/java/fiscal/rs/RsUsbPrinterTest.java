/*
 * Tests the Serbian USB fiscal printer under Robolectric, with FiscalUsbLink's shadows in place of
 * the USB connection and manager. Each test sets the country to RS, plugs in a printer, and resets
 * the printer's static instance and the adapter's ready flag so that neither carries over from an
 * earlier test. One test connects, finishes, uploads a product to PLU 12 and reads it back. The
 * other powers the printer off first and expects no open journal.
 */
package fiscal.rs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.fiscal4.CashRegisterContract;
import app.fiscal4.PrinterModel;

import eu.ralsaren.pantheonra.PantheonRAApplication;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import si.a1.blagajna.tools.FiscalUsbLink;

/** Serbia: the USB fiscal printer is found, prints its test page and reads back a programmed item; switched off, the test print fails. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {FiscalUsbLink.Connection.class, FiscalUsbLink.Manager.class})
public class RsUsbPrinterTest {

    @Before
    public void setUp() throws Exception {
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        PantheonRAApplication.getPrefs().edit().putString("country", "RS").commit();
        FiscalUsbLink.plugIn("100000001");
        RsUsbPrinter.instance = null; // one printer a process (the program keeps it in a static field)
        // Reset with the instance so each test starts with the adapter not ready.
        RsPrinterAdapter.ready = false;
    }

    @Test
    public void printerPrintsItsTestPageAndKeepsItsItems() throws Exception {
        CashRegisterContract printer = RsPrinterAdapter.createPrinter(PrinterModel.GALEB);
        // The connection must succeed before finish; after finish the journal is expected to be
        // open.
        assertTrue(printer.connect());
        printer.finish();
        assertTrue(printer.isOpenJournal());
        app.background.ProductSearchTask bread = new app.background.ProductSearchTask();
        bread.mode = 12; // the PLU
        bread.wrapper = app.codes.ByteCode.A;
        bread.categoryId = new java.math.BigDecimal("2.50");
        bread.searchText = "Bread";
        ((RsUsbPrinter) ((RsPrinterAdapter) printer).delegate).uploadProduct(bread);
        assertNotNull(printer.getItem(12));
        // Only the uploaded PLU reads back; 13 gives null.
        assertNull(printer.getItem(13));
    }

    @Test
    public void testPrintOnAPrinterSwitchedOffFails() {
        FiscalUsbLink.printer.power(false);
        CashRegisterContract printer = RsPrinterAdapter.createPrinter(PrinterModel.GALEB);
        // No connect here; with the power off, finish leaves isOpenJournal false.
        printer.finish();
        assertFalse(printer.isOpenJournal());
    }
}
