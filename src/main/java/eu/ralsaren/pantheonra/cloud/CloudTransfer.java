package eu.ralsaren.pantheonra.cloud;

import android.database.Cursor;

import app.config.ConfigStore;
import app.core.AppException;
import app.core.Site;
import app.database.DbSession;
import app.enums.DocumentStatus;
import app.holder.TypedHolder2;
import app.json.JsonMapper;
import app.sync.ApiClient;
import app.sync.ApiException;

import eu.ralsaren.pantheonra.CloudException;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.cloud.types.BackupStatus;
import eu.ralsaren.pantheonra.cloud.types.DevicesInfo;
import eu.ralsaren.pantheonra.cloud.types.LicenseCheck;
import eu.ralsaren.pantheonra.cloud.types.UsersiteUser;
import eu.ralsaren.pantheonra.config.ConfigEntity;
import eu.ralsaren.pantheonra.entity.Announcement;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Clerk;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.Configuration;
import eu.ralsaren.pantheonra.entity.Country;
import eu.ralsaren.pantheonra.entity.Currency;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.entity.EnuDevice;
import eu.ralsaren.pantheonra.entity.FiskalLog;
import eu.ralsaren.pantheonra.entity.IJsonifiable;
import eu.ralsaren.pantheonra.entity.Inventory;
import eu.ralsaren.pantheonra.entity.InventoryItem;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceChange;
import eu.ralsaren.pantheonra.entity.InvoiceCopy;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.InvoiceTax;
import eu.ralsaren.pantheonra.entity.InvoiceVetInsurance;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.MoveSubject;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;
import eu.ralsaren.pantheonra.entity.OrderItemLink;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PartnerDataLog;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.entity.PostCode;
import eu.ralsaren.pantheonra.entity.PrintText;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.ProductCategory;
import eu.ralsaren.pantheonra.entity.RSItemData;
import eu.ralsaren.pantheonra.entity.RSMoveData;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.entity.UserLog;
import eu.ralsaren.pantheonra.entity.WarehouseItem;
import eu.ralsaren.pantheonra.monitor.Log;

import android.os.Build;
import android.util.Base64;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.ResponseBody;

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

    /** In an order in which a row comes after the rows it refers to; documents go through DocumentSync. */
    private static final Table[] TABLES = {
        // the site's basic configuration (group BizComp: site_ref, identifier, ...), as Site.getSiteConfigJson reads it; user names carry its site_ref
        new Table("configuration", Configuration.class, Configuration.TABLE, "device_uid", () -> Configuration.getByConfigGroup("BizComp", DocumentStatus.READY)),
        new Table("config_entity", ConfigEntity.class, ConfigEntity.TABLE, ConfigEntity.UID, () -> ConfigEntity.queryBySyncStatus(DocumentStatus.READY)),
        new Table("country", Country.class, Country.TABLE, Country.UID, () -> Country.queryBySyncStatus(DocumentStatus.READY)),
        new Table("post_code", PostCode.class, PostCode.TABLE, PostCode.UID, () -> PostCode.queryBySyncStatus(DocumentStatus.READY)),
        new Table("currency", Currency.class, Currency.TABLE, Currency.UID, () -> Currency.queryBySyncStatus(DocumentStatus.READY)),
        new Table("measure", Measure.class, Measure.TABLE, "measure_uid", () -> Measure.queryBySyncStatus(DocumentStatus.READY)),
        new Table("tax_group", TaxGroup.class, TaxGroup.TABLE, "tax_group_uid", () -> TaxGroup.queryBySyncStatus(DocumentStatus.READY)),
        new Table("company_unit", CompanyUnit.class, CompanyUnit.TABLE, "company_unit_uid", () -> CompanyUnit.queryBySyncStatus(DocumentStatus.READY)),
        new Table("doc_type", DocType.class, DocType.TABLE, DocType.UID, () -> DocType.queryBySyncStatus(DocumentStatus.READY)),
        new Table("enu_device", EnuDevice.class, EnuDevice.TABLE, EnuDevice.UID, () -> EnuDevice.queryBySyncStatus(DocumentStatus.READY)),
        new Table("user", User.class, User.TABLE, User.UID, () -> User.queryBySyncStatus(DocumentStatus.READY)),
        new Table("clerk", Clerk.class, Clerk.TABLE, Clerk.UID, () -> Clerk.queryBySyncStatus(DocumentStatus.READY)),
        new Table("user_log", UserLog.class, UserLog.TABLE, UserLog.UID, () -> UserLog.queryBySyncStatus(DocumentStatus.READY)),
        new Table("print_text", PrintText.class, PrintText.TABLE, "print_text_uid", () -> PrintText.queryBySyncStatus(DocumentStatus.READY)),
        new Table("picture", Picture.class, Picture.TABLE, "picture_uid", () -> Picture.queryBySyncStatus(DocumentStatus.READY)),
        new Table("product_category", ProductCategory.class, ProductCategory.TABLE, "product_category_uid", () -> ProductCategory.queryBySyncStatus(DocumentStatus.READY)),
        new Table("product", Product.class, Product.TABLE, Product.UID, () -> Product.queryBySyncStatus(DocumentStatus.READY)),
        new Table("rs_item_data", RSItemData.class, RSItemData.TABLE, RSItemData.UID, () -> RSItemData.queryBySyncStatus(DocumentStatus.READY)),
        new Table("payment_type", PaymentType.class, PaymentType.TABLE, "payment_type_uid", () -> PaymentType.queryBySyncStatus(DocumentStatus.READY)),
        new Table("partner", Partner.class, Partner.TABLE, Partner.UID, () -> Partner.queryPartnerBySyncStatus(DocumentStatus.READY)),
        new Table("partner_data_log", PartnerDataLog.class, PartnerDataLog.TABLE, PartnerDataLog.UID, () -> PartnerDataLog.queryBySyncStatus(DocumentStatus.READY)),
        new Table("announcement", Announcement.class, Announcement.TABLE, Announcement.UID, () -> Announcement.queryBySyncStatus(DocumentStatus.READY)),
        new Table("warehouse_item", WarehouseItem.class, WarehouseItem.TABLE, WarehouseItem.UID, () -> WarehouseItem.queryBySyncStatus(DocumentStatus.READY)),
        new Table("inventory", Inventory.class, Inventory.TABLE, Inventory.UID, () -> Inventory.queryBySyncStatus(DocumentStatus.READY)),
        new Table("inventory_item", InventoryItem.class, InventoryItem.TABLE, InventoryItem.UID, () -> InventoryItem.queryBySyncStatus(DocumentStatus.READY)),
        new Table("journal", Journal.class, Journal.TABLE, "journal_uid", () -> Journal.queryBySyncStatus(DocumentStatus.READY)),
        new Table("cash_deposit", CashDeposit.class, CashDeposit.TABLE, CashDeposit.UID, () -> CashDeposit.queryBySyncStatus(DocumentStatus.READY)),
        new Table("order", Order.class, Order.TABLE, Order.UID, () -> Order.queryBySyncStatus(DocumentStatus.READY)),
        new Table("order_item", OrderItem.class, OrderItem.TABLE, OrderItem.UID, () -> OrderItem.queryBySyncStatus(DocumentStatus.READY)),
        new Table("invoice", Invoice.class, Invoice.TABLE, Invoice.UID, () -> Invoice.queryBySyncStatus(DocumentStatus.READY, null)),
        new Table("invoice_item", InvoiceItem.class, InvoiceItem.TABLE, "invoice_item_uid", () -> InvoiceItem.queryBySyncStatus(DocumentStatus.READY)),
        new Table("invoice_tax", InvoiceTax.class, InvoiceTax.TABLE, "invoice_tax_uid", () -> InvoiceTax.queryBySyncStatus(DocumentStatus.READY)),
        new Table("move_subject", MoveSubject.class, MoveSubject.TABLE, MoveSubject.UID, () -> MoveSubject.queryBySyncStatus(DocumentStatus.READY)),
        new Table("invoice_copy", InvoiceCopy.class, InvoiceCopy.TABLE, InvoiceCopy.UID, () -> InvoiceCopy.queryBySyncStatus(DocumentStatus.READY)),
        new Table("invoice_change", InvoiceChange.class, InvoiceChange.TABLE, "invoice_change_uid", () -> InvoiceChange.queryBySyncStatus(DocumentStatus.READY)),
        new Table("invoice_vet_insurance", InvoiceVetInsurance.class, InvoiceVetInsurance.TABLE, InvoiceVetInsurance.UID, () -> InvoiceVetInsurance.queryBySyncStatus(DocumentStatus.READY)),
        new Table("order_item_link", OrderItemLink.class, OrderItemLink.TABLE, OrderItemLink.UID, () -> OrderItemLink.queryBySyncStatus(DocumentStatus.READY)),
        new Table("rs_move_data", RSMoveData.class, RSMoveData.TABLE, RSMoveData.UID, () -> RSMoveData.queryBySyncStatus(DocumentStatus.READY)),
        new Table("fiskal_log", FiskalLog.class, FiskalLog.TABLE, FiskalLog.UID, () -> FiskalLog.queryBySyncStatus(DocumentStatus.READY, null)),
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
            ConfigStore.loaded = false; // configuration rows may have come into the table: the settings are read anew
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
            if (new ApiClient("certificate/upload", true).postJson(body, true, false) == null) {
                throw new AppException("Certificate upload failed");
            }
            eu.ralsaren.pantheonra.PantheonRAApplication.getPrefs().edit().putBoolean("certificate_uploaded", true).apply();
        } catch (Exception e) {
            throw new CloudException(e);
        }
    }

    /** Whether the cloud answered the last server check (v). */
    public static boolean serverAvailable;

    /**
     * Registers this device for the tax number (as a lead or a demo when asked) and keeps the device's
     * identity the cloud gives: device_uid and device_code, with a new key pair whose private half signs
     * later requests and whose public half goes with the registration; the licence serial number given
     * with it is kept too.
     */
    public static void registerDevice(String taxNumber, String password, boolean lead, boolean demo, String serialNo) throws AppException {
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair keys = generator.generateKeyPair();
            JSONObject request = new JSONObject().put("tax_number", taxNumber).put("password", password)
                .put("serial_no", serialNo).put("lead", lead).put("demo", demo).put("description", Build.MODEL)
                .put("public_key", Base64.encodeToString(keys.getPublic().getEncoded(), Base64.NO_WRAP));
            JSONObject answer = new ApiClient("device/register", true).postJson(request, false, false);
            if (answer == null) {
                throw new AppException("Empty answer from the cloud");
            }
            if (Site.hasNoSites()) { // the first registration makes the device's site, named by the tax number (the form's site identifier)
                byte[] settings = new JSONObject().put("site_ref", answer.optString("site_ref", taxNumber)).toString().getBytes("UTF-8");
                app.util.AppUtils.writeFile("settings.json", settings);
                java.security.Signature signer = java.security.Signature.getInstance("SHA256withRSA"); // and its signature beside it, which the backup carries
                signer.initSign(keys.getPrivate());
                signer.update(settings);
                app.util.AppUtils.writeFile("settings.sig", signer.sign());
                Site.loadSites();
            }
            ConfigStore.setString("device_uid", answer.getString("device_uid"), false);
            ConfigStore.setString("device_code", answer.getString("device_code"), false);
            ConfigStore.setString("device_private_key", Base64.encodeToString(keys.getPrivate().getEncoded(), Base64.NO_WRAP), false);
            ConfigStore.setString("company_oib", taxNumber, false);
            if (serialNo != null && !serialNo.isEmpty()) {
                ConfigStore.setString("license_serial_number", serialNo, false);
            }
        } catch (AppException e) {
            throw e;
        } catch (Exception e) {
            throw new AppException("Device registration failed", e);
        }
    }

    /** Sets a new password for the cloud user user_name. */
    public static void resetPassword(String userName, String password) throws AppException {
        try {
            if (new ApiClient("user/reset_password", true).postJson(new JSONObject().put("user_name", userName).put("password", password), true, false) == null) {
                throw new AppException("Password reset failed");
            }
        } catch (org.json.JSONException e) {
            throw new AppException("Password reset failed", e);
        }
    }

    /**
     * Asks the licence server about this device's licence (op: check, deactivate or trial) and keeps its
     * answer (setting license_json, also when it refuses); a refusal is thrown.
     */
    public static void licence(String op) throws AppException {
        try {
            storeLicence(new ApiClient("license/" + op, true).postJson(new JSONObject().put("device_uid", ConfigStore.getString("device_uid")), true, false));
        } catch (ApiException e) {
            storeLicence(e.responseBody);
            throw e;
        } catch (org.json.JSONException e) {
            throw new AppException("Licence request failed", e);
        }
    }

    private static void storeLicence(JSONObject answer) {
        if (answer != null && answer.has("license_valid")) {
            ConfigStore.setString("license_json", new LicenseCheck(answer).toJson().toString(), false);
        }
    }

    /** Writes a backup of the database to path (a new file when null) and sends it to the cloud. */
    public static void sendBackup(String path) throws AppException {
        try {
            File target = path != null ? new File(path) : File.createTempFile("backup", ".zip", PantheonRAApplication.instance.getCacheDir());
            TypedHolder2.writeShrunkDatabase(PantheonRAApplication.instance.getDatabasePath(Site.getDatabasePath()), target);
            uploadBackup(target.getPath());
            if (path == null) {
                target.delete();
            }
        } catch (IOException | CloudException e) {
            throw new AppException("Backup upload failed", e);
        }
    }

    /** Asks the cloud for its time; true when it answered it, false when it answered an error. */
    public static boolean checkServer() throws AppException, ConnectException {
        ApiClient client = new ApiClient("info/server_time", true);
        ResponseBody body = client.execute(client.buildGetRequest(true));
        if (body == null) {
            serverAvailable = false;
            throw new ConnectException("No answer from " + client.baseUrl);
        }
        body.close();
        serverAvailable = client.responseCode / 100 == 2;
        return serverAvailable;
    }

    /** Fetches the fiscal certificate kept in the cloud and installs it; false when the cloud keeps none. */
    public static boolean downloadCertificate() throws AppException {
        try {
            JSONObject answer = new ApiClient("certificate/download", true).fetchJson();
            if (answer == null || !answer.has("certificate")) {
                return false;
            }
            String name = answer.getString("name");
            try (FileOutputStream out = new FileOutputStream(new File(PantheonRAApplication.instance.getFilesDir(), name))) {
                out.write(Base64.decode(answer.getString("certificate"), Base64.NO_WRAP));
            }
            ConfigStore.setString("fiskal_keystore", name, false);
            ConfigStore.setString("fiskal_password", answer.optString("password"), false);
            return true;
        } catch (IOException | org.json.JSONException e) {
            throw new AppException("Certificate download failed", e);
        }
    }

    /** The devices registered for this company and its licence count. */
    public static DevicesInfo listDevices() throws AppException {
        ApiClient client = new ApiClient("device/list", true);
        client.addQueryParam("tax_number", ConfigStore.getString("company_oib"));
        return new DevicesInfo(client.fetchJson());
    }

    /** Creates (method user/create) or updates (user/update) the cloud user; the cloud's copy comes back. */
    public static UsersiteUser saveUser(String method, UsersiteUser user) throws AppException {
        JsonMapper mapper = new JsonMapper();
        try {
            JSONObject answer = new ApiClient(method, true).postJson(new JSONObject(mapper.toJson(user)), true, false);
            return answer == null ? null : mapper.fromJson(answer.toString(), UsersiteUser.class);
        } catch (org.json.JSONException e) {
            throw new AppException("User not saved", e);
        }
    }
}
