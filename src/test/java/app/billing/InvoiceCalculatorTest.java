package app.billing;

import static org.junit.Assert.assertEquals;

import app.config.ConfigStore;
import app.syratra.CursorUtils;

import eu.ralsaren.pantheonra.entity.Invoice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import report.PrintReceiptTest;

/** The invoice totals of the old partner edition ("SL" mathematics) for a company outside the VAT system. */
@RunWith(RobolectricTestRunner.class)
public class InvoiceCalculatorTest {

    @Before
    public void setUp() throws Exception {
        PrintReceiptTest.setUpRegister();
        ConfigStore.setBoolean("company_vat", false, true); // not a VAT payer
        ConfigStore.setString("mathematics_type", "SL", true);
        CursorUtils.resetCalculator();
    }

    @After
    public void tearDown() {
        CursorUtils.resetCalculator(); // the next test gets the calculator of its own settings
    }

    @Test
    public void itemsOfAVatGroupAddNoVatRowWhenTheCompanyIsNoVatPayer() throws Exception {
        Invoice invoice = PrintReceiptTest.newInvoice(); // two coffees whose tax group holds 22 % VAT

        Invoice stored = Invoice.get(invoice.id);
        assertEquals(0, stored.getInvoiceTaxes().size());
    }
}
