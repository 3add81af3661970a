/*
 * Runs SyncDataWorker on the test thread through sync(), which passes the transfer direction as
 * the EXTRA_PARAM_DIRECTION string, against the servers started in startCloud. The tests seed rows
 * locally and on the cloud, run an upload, a download or both, and then check three things: local
 * rows have left the READY state, the cloud's rows have arrived, and an unreachable server leaves
 * local rows READY. The cloud side is seeded either with ApiClient.postJson or with
 * CloudServer.hold and holdSite.
 */
package eu.ralsaren.pantheonra.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import androidx.work.Data;
import androidx.work.ListenableWorker;
import androidx.work.WorkerParameters;

import app.enums.DocumentStatus;
import app.sync.ApiClient;
import app.sync.TransferDirection;

import eu.ralsaren.pantheonra.entity.Partner;

import java.util.Collections;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import si.a1.blagajna.tools.Servers;

/** Cloud sync: what changed goes up and is marked sent, the cloud's rows come down, and an unreachable cloud leaves them waiting. */
@RunWith(RobolectricTestRunner.class)
public class SyncDataWorkerTest {

    @Before
    public void startCloud() {
        // a registered device's site (the licence server grants none: the test begins behind that check)
        app.util.AppUtils.writeFile("settings.json", "{\"site_ref\":\"shop.test\"}".getBytes());
        app.core.Site.loadSites();
        Servers.start();
    }

    private static ListenableWorker.Result sync(TransferDirection direction) {
        // direction.toString() is the value the worker reads back from its input.
        Data input = new Data.Builder().putString("EXTRA_PARAM_DIRECTION", direction.toString()).build();
        WorkerParameters params = new WorkerParameters(UUID.randomUUID(), input, Collections.emptyList(),
                new WorkerParameters.RuntimeExtras(), 0, 0, Runnable::run, null, null, null, null);
        // doWork is called directly on the test thread, so the assertions run only after it
        // returns.
        return new SyncDataWorker(RuntimeEnvironment.getApplication(), params).doWork();
    }

    private static Partner newPartner(String code, String name) {
        Partner partner = new Partner();
        partner.code = code;
        partner.name = name;
        partner.save();
        return partner;
    }

    @Test
    public void changedRowsGoUpAndTheCloudsRowsComeDown() throws Exception {
        // A freshly saved partner waits in READY, and after the sync none remain in that state.
        newPartner("P1", "Ana");
        // a row another device sent to the cloud
        JSONObject row = new JSONObject().put("partner_uid", "other-device-1").put("code", "P2").put("name", "Bojan");
        // Posts Bojan to the partner table keyed by partner_uid, as another device's sync would
        // leave him.
        new ApiClient().postJson(new JSONObject().put("table", "partner").put("key", "partner_uid").put("rows", new JSONArray().put(row)), true, false);

        assertEquals(ListenableWorker.Result.success(), sync(TransferDirection.BOTH));

        assertTrue(Partner.queryPartnerBySyncStatus(DocumentStatus.READY).isEmpty());
        assertEquals("Bojan", Partner.getByUid("other-device-1").name);
    }

    @Test
    public void theSitesConfigurationComesDownAndNamesItsUsers() {
        si.a1.blagajna.stub.cloud.CloudServer.holdSite("shop.test"); // the site the device was registered for
        // Before the download, the site part of a normalized user name is null, giving admin@null.
        assertEquals("admin@null", eu.ralsaren.pantheonra.entity.User.normalizeUserName("admin")); // settings read before the sync

        sync(TransferDirection.DOWNLOAD);

        // After the download, the held site's configuration supplies shop.test as the suffix.
        assertEquals("admin@shop.test", eu.ralsaren.pantheonra.entity.User.normalizeUserName("admin"));
    }

    @Test
    public void aPaidInvoiceGoesUpAndTheCloudsUserComesDown() throws Exception {
        eu.ralsaren.pantheonra.entity.Invoice sale = new eu.ralsaren.pantheonra.entity.Invoice();
        sale.invoice_uid = "sale-1";
        sale.invoice_type = app.enums.DocumentType2.INVOICE;
        sale.is_paid = true;
        sale.save(); // a paid sale waits to be sent
        // the cloud's user, and a payment type without a discount, as another device's sync left them ("Y"/"N", null: no value)
        si.a1.blagajna.stub.cloud.CloudServer.hold("user", "user_uid", new JSONObject().put("user_uid", "cloud-user-1")
                .put("user_name", "ana@shop.test").put("is_active", "Y").put("is_gdpr", "N").put("email", JSONObject.NULL));
        si.a1.blagajna.stub.cloud.CloudServer.hold("payment_type", "payment_type_uid", new JSONObject().put("payment_type_uid", "cloud-cash")
                .put("code", "G").put("name", "Cash").put("payment_method", "G").put("discount_factor", JSONObject.NULL));

        // BOTH runs the upload of sale-1 and the download of the held user and payment type in one
        // worker call.
        assertEquals(ListenableWorker.Result.success(), sync(TransferDirection.BOTH));

        // No invoice remains READY, and the cloud's invoice table returns sale-1 as its first row.
        assertTrue(eu.ralsaren.pantheonra.entity.Invoice.queryBySyncStatus(DocumentStatus.READY, null).isEmpty());
        ApiClient cloud = new ApiClient();
        cloud.addQueryParam("table", "invoice");
        assertEquals("sale-1", cloud.fetchJson().getJSONArray("rows").getJSONObject(0).getString("invoice_uid"));
        eu.ralsaren.pantheonra.entity.User ana = new eu.ralsaren.pantheonra.entity.User().get("cloud-user-1");
        // The strings Y and N are read as true and false. The JSON null email and discount_factor
        // do not stop the rows from loading.
        assertTrue(ana.is_active && !ana.is_gdpr);
        assertEquals("Cash", new eu.ralsaren.pantheonra.entity.PaymentType().get("cloud-cash").name);
    }

    @Test
    public void unreachableCloudLeavesRowsWaiting() {
        RuntimeEnvironment.getApplication().getSharedPreferences("PantheonRA", 0).edit()
                .putString("cloud_server_url", "http://127.0.0.1:9").commit();
        newPartner("P3", "Cene");

        // The result is not asserted; only the waiting row is checked.
        sync(TransferDirection.UPLOAD);

        // Exactly one READY partner, Cene, who is still waiting to be sent.
        assertEquals(1, Partner.queryPartnerBySyncStatus(DocumentStatus.READY).size());
    }
}
