package app.fenrator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.ConfigStore;
import app.fiscal4.BluetoothConnection;
import app.fiscal4.CashRegisterContract;
import app.fiscal4.ObvimexException;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.print.ObvimexPrinterContainerService;

import fiscal.rs.RsPrinterAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import si.a1.blagajna.tools.FiscalPrinterLink;

/**
 * Kosovo: the fiscal printer of the printer settings is reached over Bluetooth, prints its test
 * page, reports its status and makes the daily report; a printer switched off is not connected, and one
 * fiscalized to another company's tax number is refused.
 */
@RunWith(RobolectricTestRunner.class)
public class RksFiscalPrinterTest {

    private CashRegisterContract printer;

    @Before
    public void setUp() throws Exception {
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"810000001\"}".getBytes());
        app.core.Site.loadSites();
        PantheonRAApplication.getPrefs().edit().putString("country", "XK").commit();
        ConfigStore.setString("company_oib", "810000001", true);
        ConfigStore.setString("printer_address", FiscalPrinterLink.ADDRESS, true);
        FiscalPrinterLink.pair("810000001");
        // one printer connection a process (the program keeps them in static fields)
        RsPrinterAdapter.instance = null;
        BluetoothConnection.instance = null;
        ObvimexPrinterContainerService.printer = null;
        RksFiscalPrinter.dailyReportPrinted = false;
        printer = new RsPrinterAdapter(20).getPrinter(); // as the printer settings make it
    }

    @Test
    public void printerPrintsItsTestPageStatusAndDailyReport() {
        assertTrue(printer.connect());
        printer.finish();
        assertTrue(printer.isOpenJournal());
        assertTrue(printer.getItems().contains("serialNumber: DT000001"));
        printer.refresh();

        ConfigStore.setString("company_oib", "810000002", true);
        try {
            printer.refresh();
            throw new AssertionError("another company's printer was used");
        } catch (ObvimexException e) {
            assertEquals("Printer and Application VAT numbers are not the same", e.getMessage());
        }
    }

    @Test
    public void printerSwitchedOffIsNotConnected() {
        FiscalPrinterLink.printer.power(false);
        assertFalse(printer.connect());
        assertFalse(printer.isValid());
    }
}
