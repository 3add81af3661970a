package com.bumptech.glide;

import android.database.Cursor;
import android.os.Trace;
import android.text.TextUtils;
import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.SecretKeySpec;

import app.config.ConfigStore;
import app.core.Site;
import app.enums.DocumentType;
import app.enums.DocumentType2;
import app.util.FormatUtils;
import eu.ralsaren.pantheonra.entity.DocType;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.cloud.types.LicenseCheck;
import licensing.LicenseType;
import org.json.JSONObject;
import app.database.DbSession;
import app.syratra.CursorUtils;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

/**
 * The program's query and setting helpers: single-value queries, search clauses, entity codes
 * and typed reads of the stored settings.
 */
public final class QueryHelpers {

    private QueryHelpers() {
    }

    /** Logs the statement with its arguments and gives the arguments back for the query. */
    public static String[] logQuery(String sql, String[] args) {
        Log.log(3, "SQL", sql + (args == null ? "" : " " + Arrays.toString(args)));
        return args;
    }

    private static String single(String sql, String[] args) {
        Cursor c = DbSession.getDatabase().rawQuery(sql, logQuery(sql, args));
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    /** The first column of the first row as a number; null when there is no row or value. */
    public static Integer queryInteger(String sql, String[] args) {
        String v = single(sql, args);
        return v == null ? null : Integer.valueOf(v);
    }

    public static Long queryLong(String sql, String[] args) {
        String v = single(sql, args);
        return v == null ? null : Long.valueOf(v);
    }

    /** The LIKE argument for one column that search names: "%search%"; none when search is empty. */
    public static String[] searchArgument(String search) {
        return TextUtils.isEmpty(search) ? new String[0] : new String[]{"%" + search + "%"};
    }

    /** "col1 LIKE ? OR col2 LIKE ? ..." in parentheses; empty when search is empty. */
    public static String searchClause(String search, String... columns) {
        if (TextUtils.isEmpty(search))
            return "";
        StringBuilder sb = new StringBuilder("(");
        for (int i = 0; i < columns.length; i++)
            sb.append(i == 0 ? "" : " OR ").append(columns[i]).append(" LIKE ?");
        return sb.append(')').toString();
    }

    /** One LIKE argument for each placeholder of clause. */
    public static String[] searchArguments(String search, String clause) {
        int n = 0;
        for (int i = 0; i < clause.length(); i++)
            if (clause.charAt(i) == '?')
                n++;
        String[] args = new String[n];
        Arrays.fill(args, "%" + search + "%");
        return args;
    }

    /**
     * The next free code of a table: the prefix (or kind when there is none) followed by one more
     * than the highest number among the codes that start with it.
     */
    public static String nextCode(String table, Object prefix, char kind) {
        String p = prefix != null ? prefix.toString() : String.valueOf(kind);
        Cursor c = DbSession.getDatabase().rawQuery("SELECT code FROM " + table + " WHERE code LIKE ?", new String[]{p + "%"});
        long max = 0;
        try {
            while (c.moveToNext()) {
                String code = c.getString(0);
                if (code == null)
                    continue;
                try {
                    max = Math.max(max, Long.parseLong(code.substring(p.length())));
                } catch (NumberFormatException ignored) {
                }
            }
        } finally {
            c.close();
        }
        return p + (max + 1);
    }

    /** The id of the row whose code is code; null when there is none. Item types ('/') are coded by their set of items, as Product's queries read them. */
    public static Long findIdByCode(String table, String idColumn, String code, char kind) {
        return queryLong("SELECT " + idColumn + " FROM " + table + " WHERE " + (kind == '/' ? "acSetOfItem" : "code") + " = ?", new String[]{code});
    }

    /** Setting flags are stored as "Y" / "N". */
    public static boolean H(String name) {
        return "Y".equals(W(name));
    }

    /** The setting of the current site; none before the first registration made a site. */
    public static String W(String name) {
        return Site.hasNoSites() ? null : ConfigStore.getString(name);
    }

    /** The setting as a number; null when it is unset or not a number. */
    public static Integer L(String name) {
        String v = W(name);
        try {
            return v == null ? null : Integer.valueOf(v.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    /** Drops the cached settings-derived objects (the invoice calculator) of the previous site. */
    public static void o() {
        CursorUtils.resetCalculator();
    }

    /** The bytes of a private file of the application; null when it cannot be read. */
    public static byte[] readPrivateFile(String fileName) {
        try (InputStream in = PantheonRAApplication.instance.openFileInput(fileName)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                out.write(buf, 0, n);
            return out.toByteArray();
        } catch (IOException e) {
            Log.log(3, "Settings", "cannot read " + fileName + ": " + e);
            return null;
        }
    }

    /**
     * The type of the stored licence (setting "license_json", written from the licence server's
     * answer) when that licence is valid; null without a valid licence.
     */
    public static LicenseType Q() {
        String json = W("license_json");
        if (TextUtils.isEmpty(json))
            return null;
        try {
            LicenseCheck check = new LicenseCheck(new JSONObject(json));
            return check.license_valid ? check.license_type : null;
        } catch (Exception e) {
            Log.log(5, "License", "stored licence unreadable: " + e);
            return null;
        }
    }

    /**
     * The state of the stored licence (setting "license_json", the licence server's last answer):
     * 0 valid, 1 none stored (the device is not registered yet), 2 expired, 3 refused or unreadable.
     */
    public static int l() {
        String json = W("license_json");
        if (TextUtils.isEmpty(json))
            return 1;
        try {
            LicenseCheck check = new LicenseCheck(new JSONObject(json));
            if (check.license_valid && check.license_type != null)
                return 0;
            return check.expiration_date != null && check.expiration_date.before(new java.util.Date()) ? 2 : 3;
        } catch (Exception e) {
            Log.log(5, "License", "stored licence unreadable: " + e);
            return 3;
        }
    }

    /** The licence tier of this site (setting "license_type": "F" free, "S" standard, "D" demo); null when unset. */
    public static app.enums.LicenseType R() {
        return app.enums.LicenseType.byCode.get(W("license_type"));
    }

    /** The expiration date of the stored licence; null when none is stored or it is unreadable. */
    public static java.util.Date J() {
        String json = W("license_json");
        if (TextUtils.isEmpty(json))
            return null;
        try {
            return new LicenseCheck(new JSONObject(json)).expiration_date;
        } catch (Exception e) {
            return null;
        }
    }

    /** Fiscalization is on: a valid licence and the setting "fiskal_active". */
    public static boolean i() {
        return Q() != null && ConfigStore.getBoolean("fiskal_active");
    }

    /** The child view of view with that id; null when there is none. */
    public static View findChildView(View view, int id) {
        return view.findViewById(id);
    }

    /** The full version: a valid licence that is not the demo one. */
    public static boolean n() {
        LicenseType type = Q();
        return type != null && type != LicenseType.DEMO;
    }

    /** The stored valid licence includes the module (for example "TM", table management). */
    public static boolean m(String module) {
        String json = W("license_json");
        if (TextUtils.isEmpty(json))
            return false;
        try {
            LicenseCheck check = new LicenseCheck(new JSONObject(json));
            return check.license_valid && check.modules != null && check.modules.contains(module);
        } catch (Exception e) {
            return false;
        }
    }

    /** Starts a trace section (ended by Trace.endSection). */
    public static void beginTraceSection(String sectionName) {
        Trace.beginSection(sectionName);
    }

    /** The current site's settings file (written beside its signature settings.sig), for the backup. */
    public static byte[] readSettingsFile() {
        return readPrivateFile(Site.getSitePrefix().concat("settings.json"));
    }

    /** Encrypts the stream with the AES key of a backup. */
    public static void encryptStream(byte[] key, InputStream in, OutputStream out) throws IOException {
        crypt(Cipher.ENCRYPT_MODE, key, in, out);
    }

    /** Decrypts a stream that encryptStream encrypted with the same key. */
    public static void decryptStream(byte[] key, InputStream in, OutputStream out) throws IOException {
        crypt(Cipher.DECRYPT_MODE, key, in, out);
    }

    /** Encrypts the bytes with the AES key of a backup. */
    public static byte[] encryptBytes(byte[] key, byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        crypt(Cipher.ENCRYPT_MODE, key, new ByteArrayInputStream(data == null ? new byte[0] : data), out);
        return out.toByteArray();
    }

    private static void crypt(int mode, byte[] key, InputStream in, OutputStream out) throws IOException {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            CipherOutputStream cipherOut = new CipherOutputStream(out, cipher);
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; )
                cipherOut.write(buf, 0, n);
            cipherOut.close();
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    /** Gives the invoice a fresh uid when it has none or another stored invoice holds its uid. */
    public static void ensureUniqueUid(Invoice invoice) {
        if (invoice.invoice_uid != null) {
            Invoice owner = invoice.get(invoice.invoice_uid);
            if (owner == null || owner.id.equals(invoice.id))
                return;
        }
        invoice.invoice_uid = FormatUtils.randomUuid();
    }

    /**
     * The note of a storno: "Storno of invoice N" with the number of the invoice it cancels; with
     * keepNote the storno's current note (copied from that invoice) follows after a space.
     */
    public static String stornoNote(Invoice storno, boolean keepNote) {
        Invoice canceled = storno.getCanceled();
        String note = PantheonRAApplication.instance.getString(si.a1.blagajna.R.string.note_storno_of,
                canceled != null ? canceled.getInvoiceNumber().toString() : "");
        return keepNote && !TextUtils.isEmpty(storno.note) ? note + ' ' + storno.note : note;
    }

    /** A new, unsaved invoice of the given type for the logged-in user, the open journal and the main warehouse. */
    public static Invoice newInvoice(DocumentType2 type) {
        Invoice invoice = new Invoice();
        invoice.invoice_type = type;
        invoice.invoice_uid = FormatUtils.randomUuid();
        invoice.invoice_uts = new java.util.Date();
        eu.ralsaren.pantheonra.entity.User user = app.print.PrinterSession.getUser();
        invoice.user_id = user == null ? null : user.id;
        eu.ralsaren.pantheonra.entity.Journal journal = eu.ralsaren.pantheonra.entity.Journal.getOpenJournal();
        invoice.journal_id = journal == null ? null : journal.id;
        invoice.warehouse_id = eu.ralsaren.pantheonra.entity.Partner.getMainWarehouseId();
        return invoice;
    }

    /** A new, unsaved customer order of the logged-in user. */
    public static eu.ralsaren.pantheonra.entity.Order newCustomerOrder() throws app.fiscal2.CloudJsonException {
        eu.ralsaren.pantheonra.entity.Order order = new eu.ralsaren.pantheonra.entity.Order();
        order.order_type = app.enums.OrderType.ORDER_CUSTOMER;
        order.order_uid = FormatUtils.randomUuid();
        order.order_uts = new java.util.Date();
        eu.ralsaren.pantheonra.entity.User user = app.print.PrinterSession.getUser();
        order.user_id = user == null ? null : user.id;
        order.clerk_id = order.user_id; // the signed-in user, until a partner brings its clerk (Order.setPartnerID)
        order.warehouse_id = eu.ralsaren.pantheonra.entity.Partner.getMainWarehouseId();
        return order;
    }

    /** Closes the open journal (shift) now, with the given cash left in the register. */
    public static void closeJournal(app.fiscal2.MoneyAmount cashLeft) throws app.fiscal2.CloudJsonException {
        eu.ralsaren.pantheonra.entity.Journal journal = eu.ralsaren.pantheonra.entity.Journal.getOpenJournal();
        if (journal == null)
            return;
        journal.end_uts = new java.util.Date();
        journal.cash_left_in_register = cashLeft;
        journal.save();
    }

    /** Opens a new journal (shift) now, with the given starting cash in the register, numbered by the journal counter. */
    public static void openJournal(app.enums.PositionRank shift, app.fiscal2.MoneyAmount initialAmount) throws app.fiscal2.CloudJsonException {
        eu.ralsaren.pantheonra.entity.Journal journal = new eu.ralsaren.pantheonra.entity.Journal();
        app.fiscal2.NumberCounter number = app.fiscal2.InvoiceNumber.newJournalNumber().number; // the cash-receipt document type's code and the next number
        journal.acDocType = number.prefix;
        journal.anJournalNum = number.number;
        journal.journal_uid = FormatUtils.randomUuid();
        journal.start_uts = new java.util.Date();
        journal.shift = shift;
        journal.initial_amount = initialAmount;
        journal.save();
    }

    /** The document type (tRA_SetDocType) that numbers invoices of the given type. */
    public static DocType getDocType(DocumentType2 type) {
        switch (type) {
            case INCOMING_INVOICE:
            case INCOMING_RETURN:
                return DocType.getByType(DocumentType.ULAZNI);
            case ISSUE_SLIP:
                return DocType.getByType(DocumentType.INTERNA_IZDATNICA);
            case INTERNAL:
                return DocType.getByType(DocumentType.IZDATNICA);
            case CASH_RECEIPT:
                return DocType.getByType(DocumentType.PRIJEM);
            default:
                return DocType.getByType(DocumentType.IZLAZNI_POS);
        }
    }

    /** The certificate of the key store's first entry. */
    public static java.security.cert.X509Certificate getFirstCertificate(java.security.KeyStore store) {
        try {
            return (java.security.cert.X509Certificate) store.getCertificate(store.aliases().nextElement());
        } catch (java.security.KeyStoreException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The private key of the store's first entry (the one getFirstCertificate gives the certificate of), opened with the key password. */
    public static java.security.PrivateKey getFirstPrivateKey(java.security.KeyStore store, String password) {
        try {
            return (java.security.PrivateKey) store.getKey(store.aliases().nextElement(), password == null ? null : password.toCharArray());
        } catch (java.security.GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** This device's private key (setting "device_private_key", kept at registration), which signs cloud requests. */
    public static java.security.PrivateKey getDevicePrivateKey() throws app.core.AppException {
        String key = W("device_private_key");
        if (TextUtils.isEmpty(key))
            throw new app.core.AppException("The device is not registered with the cloud");
        try {
            return java.security.KeyFactory.getInstance("RSA").generatePrivate(
                    new java.security.spec.PKCS8EncodedKeySpec(android.util.Base64.decode(key, android.util.Base64.NO_WRAP)));
        } catch (GeneralSecurityException e) {
            throw new app.core.AppException("The device key is unreadable", e);
        }
    }

    /** Storno of the whole invoice, by the invoice's type; 0 when it is refused. */
    public static long stornoInvoice(Long invoiceId) throws app.fiscal2.CloudJsonException {
        Invoice invoice = Invoice.get(invoiceId);
        switch (invoice.invoice_type) {
            case INVOICE: case VKR: return app.syratra.BillingUtils.cancelOutputInvoice(invoice);
            case INTERNAL: case CASH_RECEIPT: return app.syratra.BillingUtils.cancelFenraTor(invoice);
            case INCOMING_RETURN: return app.syratra.BillingUtils.cancelIncomingReturn(invoice);
            default: return app.syratra.BillingUtils.cancelInputInvoice(invoice);
        }
    }

    /**
     * Partial storno: a storno that references the invoice and holds the listed items (UtsAmount:
     * item id, quantity returned) with negated quantities; the items' returned quantity grows by as
     * much. The invoice itself stays valid. Gives the storno's id.
     */
    public static long partialStorno(Long invoiceId, java.util.List amounts) throws app.fiscal2.CloudJsonException {
        Invoice invoice = Invoice.get(invoiceId);
        app.billing.InvoiceCalculator calculator = CursorUtils.getInvoiceCalculator();
        DbSession.beginTransaction2();
        try {
            Invoice storno = new Invoice(invoice);
            storno.invoice_uid = FormatUtils.generateUid();
            eu.ralsaren.pantheonra.entity.Journal journal = eu.ralsaren.pantheonra.entity.Journal.getOpenJournal();
            storno.journal_id = journal == null ? invoice.journal_id : journal.id;
            storno.user_id = app.print.PrinterSession.getOrLoadUser().id;
            storno.invoice_uts = new java.util.Date();
            storno.invoice_num = null;
            storno.jir_code = null;
            storno.zki_code = null;
            storno.is_warehouse_updated = false;
            storno.is_printed = false;
            storno.is_paid = false;
            storno.referenced_invoice_id = invoice.id;
            storno.makeInvoiceNumber();
            storno.save();
            for (Object each : amounts) {
                app.fiscal2.UtsAmount amount = (app.fiscal2.UtsAmount) each;
                eu.ralsaren.pantheonra.entity.InvoiceItem item = eu.ralsaren.pantheonra.entity.InvoiceItem.get(amount.uts);
                eu.ralsaren.pantheonra.entity.InvoiceItem stornoItem = new eu.ralsaren.pantheonra.entity.InvoiceItem(item);
                stornoItem.invoice_item_uid = FormatUtils.generateUid();
                stornoItem.invoice_id = storno.id;
                stornoItem.returned_quantity = null;
                calculator.applyItemQuantity(stornoItem, amount.amount.negate());
                stornoItem.save();
                item.returned_quantity = (item.returned_quantity == null ? app.fiscal2.MoneyAmount.ZERO : item.returned_quantity).add(amount.amount);
                item.save();
            }
            storno.invalidateInvoiceItemsCache();
            calculator.recalculateInvoice(storno, false);
            storno.is_canceled = true;
            app.syratra.BillingUtils.copyPaymentFromInvoice(invoice, storno);
            app.logic.BusinessHelper.updateWarehouseByOutputInvoice(storno.id);
            DbSession.setTransactionSuccessful2();
            return storno.id;
        } finally {
            DbSession.endTransaction();
        }
    }

    /** A new, saved invoice of the same type and partner with copies of the invoice's items, for the register. */
    public static Invoice copyInvoice(Invoice invoice) throws app.fiscal2.CloudJsonException {
        Invoice copy = newInvoice(invoice.invoice_type);
        copy.partner_id = invoice.partner_id;
        copy.save();
        for (eu.ralsaren.pantheonra.entity.InvoiceItem item : invoice.getInvoiceItems()) {
            eu.ralsaren.pantheonra.entity.InvoiceItem copyItem = new eu.ralsaren.pantheonra.entity.InvoiceItem(item);
            copyItem.invoice_item_uid = FormatUtils.generateUid();
            copyItem.invoice_id = copy.id;
            copyItem.returned_quantity = null;
            copyItem.save();
        }
        copy.invalidateInvoiceItemsCache();
        CursorUtils.getInvoiceCalculator().recalculateInvoice(copy, true);
        return copy;
    }
}
