/*
 * Stores, per invoice, a copy of a partner's name, formatted address and tax number, plus a
 * payment reference, in table tRA_MoveSubject. from and changePartner fill a subject from an
 * Invoice and a Partner. updateTransactionCallNumber derives the reference from the invoice number
 * and issue year. electronicReferenceForInvoice turns whichever reference is available into an
 * SI-led string of at most 26 characters. save copies the owning invoice's sync status at save
 * time. loadData and saveData are the single reader and writer for every storage format.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

public class MoveSubject extends SyncableEntity implements IJsonifiable {

    public static final String TABLE = "tRA_MoveSubject";
    public static final String ID = "move_subject_id";
    public static final String LOG = "MoveSubject";
    /**
     * Column and key name of the random UUID that saveData writes and loadData reads for each
     * subject.
     */
    public static final String UID = "move_subject_uid";

    public String move_subject_uid;

    public Long invoice_id;
    public Long partner_id;

    public String name;
    public String address;
    public String vat_number;
    public String transaction_reference_number;

    public static MoveSubject get(long id) {
        return _get(TABLE, ID, MoveSubject.class, id);
    }

    public static MoveSubject getMoveSubjectByUid(String moveSubjectUid) {
        return _queryFirst(TABLE, ID, MoveSubject.class,
                "SELECT * FROM tRA_MoveSubject WHERE move_subject_uid = ?",
                moveSubjectUid);
    }

    /**
     * Draws up to ten random UUIDs and returns the first one that no stored row already uses. Each
     * try costs one database query. After ten collisions it reports the failure and returns null,
     * so callers must handle null.
     */
    public static String generateUniqueUid() {
        String moveSubjectUid = null;
        final int maxTriesCount = 10;
        int count = 0;
        do {
            count += 1;
            moveSubjectUid = FormatUtils.randomUuid();
            if (getMoveSubjectByUid(moveSubjectUid) == null) {
                return moveSubjectUid;
            }
        } while (count < maxTriesCount);
        ErrorReporter.reportMessage("Failed to generate unique UID for MoveSubject after " +
                maxTriesCount + " attempts.");
        return null;
    }

    @Override
    public void save() {
        // A subject without an invoice is saved as WORK. Otherwise the invoice is loaded and its
        // sync status is copied, so the subject takes the same status as its invoice when saved.
        final Long invoiceId = invoice_id;
        if (invoiceId == null) {
            save(DocumentStatus.WORK);
        } else {
            Invoice invoice = Invoice.get(invoiceId);
            save(invoice.sync_status);
        }
    }

    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
    }

    /**
     * With a status, any "syncStatus" key from putContentValues is replaced by the "sync_status"
     * column holding the status code. With null, the values are saved unchanged.
     */
    public void save(DocumentStatus workStatus) {
        ContentValues v = new ContentValues();
        putContentValues(v, false);
        if (workStatus != null) {
            v.remove("syncStatus");

            v.put("sync_status", workStatus.code);
        }
        _save(TABLE, ID, v);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    /**
     * Without an ORDER BY, if several rows share one invoice_id, which one comes back depends on
     * database order.
     */
    public static MoveSubject queryInvoiceSubjectForInvoice(long invoiceId) {
        MoveSubject invoiceSubject = _queryFirst(TABLE, ID, MoveSubject.class,
                "SELECT * FROM tRA_MoveSubject WHERE invoice_id = ?", String.valueOf(invoiceId));
        return invoiceSubject;

    }

    public static ArrayList<MoveSubject> queryBySyncStatus(DocumentStatus syncStatus) {
        return _queryAll(TABLE, ID, MoveSubject.class,
                "SELECT * FROM tRA_MoveSubject WHERE sync_status = ?",
                FormatUtils.valueToString(syncStatus));
    }

    //region CONSTRUCTORS

    public static StringBuilder generateTransactionCallNumber(Invoice invoice) {
        // step1: fixed prefix "00 ".
        StringBuilder refno = new StringBuilder("00 ");

        // step2: append transaction number, zero-padded to five digits.
        refno.append(String.format(Locale.US, "%05d", invoice.invoice_num));

        // step3: append the year of issuing.
        Calendar calendar = Calendar.getInstance();
        // Calendar.getInstance uses the device's default time zone, so the year is taken in that
        // zone. For example, invoice_num 42 gives "00 00042" followed by the year digits. Numbers
        // above 99999 are not cut, because %05d only pads.
        calendar.setTime(invoice.invoice_uts);
        refno.append(calendar.get(Calendar.YEAR));
        return refno;
    }

    /**
     * Returns null when either argument is null. The new subject takes a UUID straight from
     * FormatUtils.randomUuid, and getOrMakeId on the invoice supplies the link id.
     */
    public static MoveSubject from(Invoice invoice, Partner partner) {
        if (invoice == null) {
            return null;
        }
        if (partner == null) {
            return null;
        }
        MoveSubject invoiceSubject = new MoveSubject();
        invoiceSubject.move_subject_uid = FormatUtils.randomUuid();
        invoiceSubject.invoice_id = invoice.getOrMakeId();
        invoiceSubject.changePartner(partner);
        // Sets transaction_reference_number only for transaction invoices; for others it stays
        // null.
        invoiceSubject.updateTransactionCallNumber(invoice);

        return invoiceSubject;
    }

    /**
     * Removes whitespace and upper-cases the input. Input already led by SI is only trimmed, so
     * other characters after SI stay. All-digit input gets an SI prefix. Anything else loses every
     * non-alphanumeric character and, if it then lacks SI at the start, gets SI00. Example:
     * "12-34/ab" becomes "12-34/AB", is neither SI-led nor all digits, is stripped to "1234AB" and
     * returns "SI001234AB". A call number "00 00042…" loses its space, is all digits, and becomes
     * "SI0000042…".
     */
    public static String toElectronicSiReference(String invoiceRef) {
        if (invoiceRef == null || invoiceRef.trim().isEmpty()) {
            return "";
        }
        String siPart = invoiceRef.replaceAll("\\s+", "").toUpperCase(Locale.US);
        if (siPart.startsWith("SI")) {
            return trimSiReference(siPart);
        }
        if (siPart.matches("[0-9]+")) {
            String prefix = "SI";
            return trimSiReference(prefix.concat(siPart));
        }
        // Stripping can bring SI to the front. For example, "s.i.5" becomes "S.I.5", is stripped
        // to "SI5", and gets no SI00 prefix.
        siPart = siPart.replaceAll("[^A-Z0-9]", "");
        if (siPart.isEmpty()) {
            return "";
        }
        if (!siPart.startsWith("SI")) {
            String prefix = "SI00";
            siPart = prefix.concat(siPart);
        }
        return trimSiReference(siPart);
    }

    /**
     * Takes the first available source: the subject's stored transaction reference if non-blank,
     * else a call number generated from invoice_num, else the invoice's own invoice_ref. With none
     * of these it returns "". The chosen text is then normalized by toElectronicSiReference.
     */
    public static String electronicReferenceForInvoice(Invoice invoice) {
        if (invoice == null) {
            return "";
        }

        MoveSubject invoiceSubject = invoice.getInvoiceSubject();
        String invoiceRef;
        if (invoiceSubject != null && invoiceSubject.transaction_reference_number != null
                && !invoiceSubject.transaction_reference_number.trim().isEmpty()) {
            invoiceRef = invoiceSubject.transaction_reference_number;
        } else if (invoice.invoice_num != null) {
            invoiceRef = generateTransactionCallNumber(invoice).toString();
        } else if (invoice.invoice_ref != null && !invoice.invoice_ref.trim().isEmpty()) {
            invoiceRef = invoice.invoice_ref;
        } else {
            return "";
        }
        return toElectronicSiReference(invoiceRef);
    }

    private static String trimSiReference(String reference) {
        // Keeps the first 26 characters, and shorter references pass unchanged. Every non-empty
        // result of toElectronicSiReference goes through here.
        int maxLength = 26;
        if (reference.length() <= maxLength) {
            return reference;
        }
        return reference.substring(0, maxLength);
    }

    /**
     * Only transaction invoices get a reference; for other invoices the current value is left as
     * is, not cleared.
     */
    private void updateTransactionCallNumber(Invoice invoice) {
        if (invoice.isTransaction()) {
            StringBuilder refno = generateTransactionCallNumber(invoice);
            this.transaction_reference_number = refno.toString();
        }
    }

    /**
     * Looks up the linked invoice by invoice_id and applies the same transaction-only rule.
     */
    public void updateTransactionCallNumber() {
        Invoice invoice = Invoice.get(invoice_id);
        updateTransactionCallNumber(invoice);
    }

    /**
     * Overwrites the partner id, name, address and vat_number, taking vat_number from the
     * partner's oib field. The address has up to three lines: street with an optional number, then
     * zip and town or town alone, then region. Each later line starts with a newline, so a missing
     * street makes the text begin with one. Example: street S, number 5, zip Z, town T and no
     * region give "S 5\nZ T".
     */
    public void changePartner(Partner partner) {

        this.partner_id = partner.id;

        this.name = partner.name;

        StringBuilder addressBldr = new StringBuilder();
        if (partner.street != null) {
            addressBldr.append(partner.street);
            if (partner.street_num != null) {
                addressBldr.append(" ").append(partner.street_num);
            }
        }
        if (partner.town != null) {
            if (partner.zip_code != null) {
                addressBldr.append("\n")
                        .append(partner.zip_code)
                        .append(" ")
                        .append(partner.town);
            } else {
                addressBldr.append("\n").append(partner.town);
            }
        }
        if (partner.region != null) {
            addressBldr.append("\n").append(partner.region);
        }

        // An address with no parts is stored as null, not as an empty string.
        this.address = (addressBldr.length() > 0) ? addressBldr.toString() : null;

        this.vat_number = partner.oib;
    }

    //endregion

    ////////////////////////////////////////////////////////////////
    // load/save data from/to databases, bundles and other containers
    ////////////////////////////////////////////////////////////////
    @SuppressWarnings("ConstantConditions")
    private void loadData(RecordAccessor recordAccessor, boolean fromDB,
                          boolean loadSyncStatus) throws AppException {
        // The id is taken only from database sources; JSON loads keep the local id.
        if (fromDB) {
            id = recordAccessor.getLong(id, ID, false);
        }
        String moveSubjectUid = recordAccessor.getString(move_subject_uid, UID, false);
        move_subject_uid = moveSubjectUid;

        Long invoiceId = recordAccessor.getLong(invoice_id, "invoice_id", false);
        this.invoice_id = invoiceId;

        Long partnerId = recordAccessor.getLong(partner_id, "partner_id", true);
        this.partner_id = partnerId;

        String name = recordAccessor.getString(this.name, "name", true);
        this.name = name;

        String address = recordAccessor.getString(this.address, "address", true);
        this.address = address;

        vat_number = recordAccessor.getString(vat_number, "vat_number", true);

        transaction_reference_number = recordAccessor.getString(transaction_reference_number, "transaction_reference_number", true);

        final String SYNCSTATUS = "sync_status";
        // Here the status is read as a raw code string with null as the fallback and mapped
        // through DocumentStatus.fromCode, whereas Measure uses getSyncStatus.
        if (loadSyncStatus) {
            String code = recordAccessor.getString(null, SYNCSTATUS, false);
            sync_status = DocumentStatus.fromCode(code);
        }
    }

    @Override
    public void loadFromBundle(Bundle b, boolean fromDB) {
        try {
            // An AppException is only logged, so the fields read before the failure stay in place.
            loadData(new RecordAccessor(b), fromDB, true);
        } catch (AppException ex) {
            Log.d(LOG, ex.getMessage(), ex);
        }
    }

    //Cursor
    @Override
    public void loadFromCursor(Cursor cursor) {
        // Cursor rows come from the database, so both the id and the sync status are read.
        RecordAccessor sobj = new RecordAccessor(cursor);
        try {
            loadData(sobj, true, true);
        } catch (AppException ex) {
            Log.d(LOG, ex.getMessage(), ex);
        }
    }

    @Override
    public MoveSubject get(String uid) {
        return _queryFirst(TABLE, ID, MoveSubject.class,
                "SELECT * FROM tRA_MoveSubject WHERE move_subject_uid = ?",
                uid);
    }

    private RecordAccessor saveData(RecordAccessor recordAccessor, boolean toDB,
                                    boolean saveSyncstatus) throws JSONException {
        // The id is written only for database targets; JSON output carries the UUID and the linked
        // invoice and partner ids instead.
        if (toDB) {
            recordAccessor.put(ID, id);
        }
        recordAccessor.put(UID, this.move_subject_uid);
        recordAccessor.put("invoice_id", this.invoice_id);
        recordAccessor.put("partner_id", this.partner_id);
        recordAccessor.put("name", name);
        recordAccessor.put("address", address);
        recordAccessor.put("vat_number", vat_number);
        recordAccessor.put("transaction_reference_number", transaction_reference_number);
        if (saveSyncstatus) {
            recordAccessor.put("sync_status", sync_status);
        }
        return recordAccessor;
    }

    //region JSON
    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        try {
            loadData(new RecordAccessor(json), false, false);//without id, without sync_status
        } catch (AppException ex) {
            // Rethrows the failure wrapped in a cloud-load error that carries the inner message,
            // whereas the Bundle and Cursor loaders only log.
            throw new AppException(R.string.error_cloud_entity_load_arg, ex, ex.getMessage());
        }
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public JSONObject putToJson() {
        // A JSONException is reported and the method returns null, so callers get either a full
        // object or null.
        JSONObject json = null;
        try {
            RecordAccessor recordAccessor = saveData(new RecordAccessor(new JSONObject()), false, false);
            json = recordAccessor.json;
        } catch (JSONException ex) {
            ErrorReporter.reportError(ex,
                    R.string.error_cloud_entity_save);
        }
        return json;
    }
    //endregion

    //Container (ArrayList etc.)
    @Override
    public void putToContainer(RecordAccessor sh, boolean toDB, boolean toJSON) {
        try {
            // Always writes sync_status, and writes the id only when toDB is set.
            saveData(sh, toDB, true);
        } catch (JSONException ex) {
            Log.d(LOG, ex.getMessage(), ex);
        }
    }

    @Override
    public String toString() {
        // Falls back to the tax number and then to the fixed text "Partner". Only the name is
        // checked for blank text; the tax number is checked only for being empty.
        if (name != null && !name.trim().isEmpty()) {
            return name;
        } else if (vat_number != null && !vat_number.isEmpty()) {
            return vat_number;
        }
        return "Partner";
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Covers the inherited hash and all seven fields compared in equals, so equal subjects
        // hash alike.
        int result = super.hashCode();
        result = prime * result + ((move_subject_uid == null) ? 0 : move_subject_uid.hashCode());
        result = prime * result + ((invoice_id == null) ? 0 : invoice_id.hashCode());
        result = prime * result + ((partner_id == null) ? 0 : partner_id.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((address == null) ? 0 : address.hashCode());
        result = prime * result + ((vat_number == null) ? 0 : vat_number.hashCode());
        result = prime * result + ((transaction_reference_number == null) ? 0 : transaction_reference_number.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // An exact class match is required, so a subclass instance never equals a MoveSubject,
        // unlike Measure, which uses instanceof.
        if (getClass() != obj.getClass())
            return false;
        if (!super.equals(obj))
            return false;
        MoveSubject other = (MoveSubject) obj;
        if (this.move_subject_uid == null ? other.move_subject_uid != null
                : !this.move_subject_uid.equals(other.move_subject_uid)) {
            return false;
        }

        if (this.invoice_id == null ? other.invoice_id != null
                : !this.invoice_id.equals(other.invoice_id)) {
            return false;
        }

        if (this.partner_id == null ? other.partner_id != null
                : !this.partner_id.equals(other.partner_id)) {
            return false;
        }

        if (this.name == null ? other.name != null
                : !this.name.equals(other.name)) {
            return false;
        }

        if (this.address == null ? other.address != null
                : !this.address.equals(other.address)) {
            return false;
        }

        if (this.vat_number == null ? other.vat_number != null
                : !this.vat_number.equals(other.vat_number)) {
            return false;
        }

        if (this.transaction_reference_number == null ? other.transaction_reference_number != null
                : !this.transaction_reference_number.equals(other.transaction_reference_number)) {
            return false;
        }

        return true;
    }

}
