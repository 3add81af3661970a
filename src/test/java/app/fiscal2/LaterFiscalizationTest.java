package app.fiscal2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.config.ConfigStore;
import app.tasks.FiscalizeResult;
import app.tasks.PayTask;

import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.view.bill.BillFiscalizeActivity;
import eu.ralsaren.pantheonra.obvimex.ObvimexBackgroundWorker;
import eu.ralsaren.pantheonra.obvimex.ObvimexBroadcastReceiver;
import eu.ralsaren.pantheonra.obvimex.ObvimexReportWorker;

import java.util.Collections;
import java.util.Date;
import java.util.UUID;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import si.a1.blagajna.stub.cloud.CloudServer;
import si.a1.blagajna.stub.fiscal.SloveniaFiscalServer;
import si.a1.blagajna.tools.Servers;

/**
 * Obvimex: an invoice that the tax authority could not be reached for is fiscalized later by the
 * background worker's receiver or the fiscalize screen, and the cloud is told how many invoices older than two days are still unfiscalized.
 */
@RunWith(RobolectricTestRunner.class)
public class LaterFiscalizationTest {

    private String serviceUrl;
    private Invoice invoice;

    @Before
    public void issueWhileTheServiceIsUnreachable() throws Exception {
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        Servers.start();
        FiscalizeInvoiceTest.setUpRegister("SI", "CN=Fiscal test CA, O=Test");
        serviceUrl = ConfigStore.getString("fiscal_si_url");
        ConfigStore.setString("fiscal_si_url", "https://127.0.0.1:9", true);
        invoice = FiscalizeInvoiceTest.newInvoice("10000008");
        FiscalizeResult result = new PayTask(1, PayTask.lock).issueInvoice(new FiscalizeResult(invoice, false));
        assertNotNull(result.fiscalError);
    }

    @Test
    public void receiverFiscalizesTheInvoiceOnceTheServiceAnswers() throws Exception {
        ConfigStore.setString("fiscal_si_url", serviceUrl, true);

        ConfigStore.setBoolean("fiskal_background_auto", true, true); // Fiscalization: fiscalize later invoices in the background

        // WorkManager runs the background worker at the set time; it sends the receiver its broadcast
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), Data.EMPTY, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        assertEquals(ListenableWorker.Result.success(), new ObvimexBackgroundWorker(RuntimeEnvironment.getApplication(), params).doWork());
        ShadowLooper.idleMainLooper();
        assertFiscalizedOnTheService(() -> !ObvimexBroadcastReceiver.running.get());
    }

    @Test
    public void fiscalizeScreenSendsTheListedInvoiceOnceTheServiceAnswers() throws Exception {
        ConfigStore.setString("fiscal_si_url", serviceUrl, true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BillFiscalizeActivity.class)
                .putExtra(BillFiscalizeActivity.EXTRA_LIST_OF_ID, new long[] {invoice.id}); // as the invoice list's "Fiscalize shown" starts it
        BillFiscalizeActivity screen = Robolectric.buildActivity(BillFiscalizeActivity.class, intent).setup().get();

        org.robolectric.Shadows.shadowOf(screen).clickMenuItem(android.view.Menu.FIRST + 4); // Fiscalize
        assertFiscalizedOnTheService(() -> Invoice.get(invoice.id).jir_code != null);
    }

    /** Waits (in real time, bounded) until done, then the invoice carries the identifier the service gave it. */
    private void assertFiscalizedOnTheService(java.util.function.BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        Invoice stored = Invoice.get(invoice.id);
        assertNotNull(stored.jir_code);
        assertTrue(SloveniaFiscalServer.invoices.containsKey(stored.jir_code));
    }

    @Test
    public void reportWorkerSendsTheCountOfOldUnfiscalizedInvoicesOnceADay() throws Exception {
        Invoice stored = Invoice.get(invoice.id);
        stored.invoice_uts = new Date(System.currentTimeMillis() - 3 * 86_400_000L); // issued three days ago
        stored.saveAndCommit();
        com.bumptech.glide.AppHelpers.registerDevice("12345678903", "secret", false, false, "S-1"); // the device registered with the cloud, whose key signs the report
        int before = CloudServer.fiscalReports.size();

        assertEquals(ListenableWorker.Result.success(), report());
        assertEquals(before + 1, CloudServer.fiscalReports.size());
        assertEquals(1, CloudServer.fiscalReports.get(before).getInt("unfiscalized_invoices"));
        assertNotNull(ConfigStore.getDate("fiskal_report_datetime"));

        report(); // within a day of the last report nothing is sent
        assertEquals(before + 1, CloudServer.fiscalReports.size());
    }

    /** The worker as WorkManager runs it for the home screen's request. */
    private static ListenableWorker.Result report() {
        Data input = new Data.Builder().putString("action", "eu.ralsaren.pantheonra.obvimex.action.CHECK_AND_SEND_REPORT").build();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        return new ObvimexReportWorker(RuntimeEnvironment.getApplication(), params).doWork();
    }
}
