package eu.ralsaren.pantheonra.cloud;

import android.database.Cursor;

import app.database.DbSession;
import app.enums.DocumentStatus;
import app.sync.ApiClient;

import eu.ralsaren.pantheonra.CloudException;
import eu.ralsaren.pantheonra.cloud.types.BackupStatus;
import eu.ralsaren.pantheonra.entity.Country;
import eu.ralsaren.pantheonra.entity.IJsonifiable;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.monitor.Log;

import java.io.File;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Moves data between the database and the vendor cloud: the rows that wait to be sent (sync_status READY) go
 * up and are marked sent, the cloud's rows come down into the database, and the backup copy goes up and
 * comes back.
 */
public final class CloudTransfer {

    private interface PendingQuery {
        List<? extends IJsonifiable> pending();
    }

    /** One synced table: its name in the cloud, entity class, database table, uid column and rows to send. */
    private static final class Table {
        final String label;
        final Class<? extends IJsonifiable> type;
        final String table;
        final String uidColumn;
        final PendingQuery query;

        Table(String label, Class<? extends IJsonifiable> type, String table, String uidColumn, PendingQuery query) {
            this.label = label;
            this.type = type;
            this.table = table;
            this.uidColumn = uidColumn;
            this.query = query;
        }
    }

    private static final Table[] TABLES = {
        new Table("country", Country.class, Country.TABLE, Country.UID, () -> Country.queryBySyncStatus(DocumentStatus.READY)),
        new Table("measure", Measure.class, Measure.TABLE, "measure_uid", () -> Measure.queryBySyncStatus(DocumentStatus.READY)),
        new Table("product_category", ProductCategory.class, ProductCategory.TABLE, "product_category_uid", () -> ProductCategory.queryBySyncStatus(DocumentStatus.READY)),
        new Table("product", Product.class, Product.TABLE, Product.UID, () -> Product.queryBySyncStatus(DocumentStatus.READY)),
        new Table("payment_type", PaymentType.class, PaymentType.TABLE, "payment_type_uid", () -> PaymentType.queryBySyncStatus(DocumentStatus.READY)),
        new Table("partner", Partner.class, Partner.TABLE, Partner.UID, () -> Partner.queryPartnerBySyncStatus(DocumentStatus.READY)),
    };

    private CloudTransfer() {
    }

    /**
     * Sends every row waiting to be sent, table by table, and marks a table's rows sent once the cloud has
     * taken them. Returns false when a table could not be sent; its rows stay waiting.
     */
    public static boolean upload(SyncProgressListener listener) {
        boolean uploaded = true;
        for (Table t : TABLES) {
            uploaded &= uploadRows(t.label, t.uidColumn, t.query.pending(), listener);
        }
        return uploaded;
    }

    /** Sends the rows of one table and marks them sent once the cloud has taken them; false when it failed. */
    static boolean uploadRows(String label, String uidColumn, List<? extends IJsonifiable> rows, SyncProgressListener listener) {
        if (rows.isEmpty()) {
            return true;
        }
        try {
            JSONArray json = new JSONArray();
            for (IJsonifiable row : rows) {
                json.put(row.putToJson());
            }
            JSONObject body = new JSONObject().put("table", label).put("key", uidColumn).put("rows", json);
            if (new ApiClient().postJson(body, true, false) == null) {
                return false;
            }
            for (IJsonifiable row : rows) {
                row.markSent();
            }
            if (listener != null) {
                listener.onSent(label, rows.size());
            }
            return true;
        } catch (Exception e) {
            Log.warnWithException("CloudTransfer", "Upload of " + label + " failed", e);
            return false;
        }
    }

    /**
     * Brings every synced table from the cloud into the database. A row changed here and not sent yet is
     * kept, unless restore or force asks for the cloud's copy.
     */
    public static void download(boolean restore, boolean force) throws CloudException {
        for (Table t : TABLES) {
            downloadTable(restore || force, t.label, t.type, t.table, t.uidColumn);
        }
    }

    public static void downloadTable(boolean restore, String label, Class<? extends IJsonifiable> type, String table, String uidColumn) throws CloudException {
        try {
            ApiClient client = new ApiClient();
            client.addQueryParam("table", label);
            JSONArray rows = client.fetchJson().getJSONArray("rows");
            for (int i = 0; i < rows.length(); i++) {
                JSONObject row = rows.getJSONObject(i);
                String uid = row.optString(uidColumn, null);
                if (!restore && isWaiting(table, uidColumn, uid)) {
                    continue;
                }
                IJsonifiable entity = type.newInstance();
                IJsonifiable existing = uid == null ? null : entity.get(uid);
                if (existing != null) {
                    entity = existing;
                }
                entity.loadFromJson(row);
                entity.saveJson();
            }
            Log.debug("CloudTransfer", "Downloaded " + rows.length() + " rows of " + label);
        } catch (Exception e) {
            throw new CloudException(e);
        }
    }

    /** True when the row with this uid was changed here and not sent yet. */
    private static boolean isWaiting(String table, String uidColumn, String uid) {
        if (uid == null) {
            return false;
        }
        Cursor c = DbSession.getDatabase().rawQuery("SELECT sync_status FROM " + table + " WHERE " + uidColumn + " = ?", new String[]{uid});
        try {
            return c.moveToFirst() && DocumentStatus.READY.code.equals(c.getString(0));
        } finally {
            c.close();
        }
    }

    public static void uploadBackup(String path) throws CloudException {
        try {
            new ApiClient("backup/upload", true).uploadZip(new File(path));
        } catch (Exception e) {
            throw new CloudException(e);
        }
    }

    /** Writes the backup the cloud keeps to out. */
    public static void downloadBackup(OutputStream out) throws CloudException {
        try {
            ApiClient client = new ApiClient("backup/download", true);
            out.write(client.executeBytes(client.buildGetRequest(true)));
        } catch (Exception e) {
            throw new CloudException(e);
        }
    }

    public static BackupStatus getBackupStatus() throws CloudException {
        try {
            return new BackupStatus(new ApiClient("backup/status", true).fetchJson());
        } catch (Exception e) {
            throw new CloudException(e);
        }
    }

    public static boolean isCertificateUploaded() {
        return eu.ralsaren.pantheonra.PantheonRAApplication.getPrefs().getBoolean("certificate_uploaded", false);
    }

    public static void uploadCertificate(String name, String password, byte[] certificate) throws CloudException {
        try {
            JSONObject body = new JSONObject().put("name", name).put("password", password)
                .put("certificate", android.util.Base64.encodeToString(certificate, android.util.Base64.NO_WRAP));
            new ApiClient("certificate/upload", true).postJson(body, true, false);
            eu.ralsaren.pantheonra.PantheonRAApplication.getPrefs().edit().putBoolean("certificate_uploaded", true).apply();
        } catch (Exception e) {
            throw new CloudException(e);
        }
    }
}
