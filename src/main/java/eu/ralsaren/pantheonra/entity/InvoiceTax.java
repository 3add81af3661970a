/*
 * Maps one tax line of an invoice (base and tax amount for one tax) to rows of tRA_MoveTax and to
 * JSON, and tracks its sync status. loadData and saveData hold the field mapping, and their
 * isLocal flag decides whether sync_status is included, so local rows carry it and JSON does not.
 * save() derives the status from the owning invoice's type and its delivered or paid flag.
 * save(DocumentStatus) first reuses the id of an existing row for the same invoice and tax, then
 * writes.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;

import app.core.AppException;

import app.fiscal2.MoneyAmount;

import app.util.FormatUtils;
import app.util.RecordAccessor;

import app.enums.DocumentStatus;
import app.enums.DocumentType2;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class InvoiceTax extends SyncableEntity implements IJsonifiable {

    private static final String LOG = "InvoiceTax";

    public static final String TABLE = "tRA_MoveTax";
    public static final String ID = "invoice_tax_id";

    public String invoice_tax_uid;
    public Long invoice_id;
    public Long tax_id;
    public MoneyAmount base_amount;
    public MoneyAmount tax_amount;

    /**
     * Cached Tax for tax_id, filled lazily by getTax; the copy constructor does not copy it.
     */
    private Tax _tax;

    public InvoiceTax() {}

    /**
     * Copies the fields and sync status but not the id or the cached Tax. With no id, saving the
     * copy reuses the row of any existing entry with the same invoice_id and tax_id.
     */
    public InvoiceTax(InvoiceTax it) {
        invoice_tax_uid = it.invoice_tax_uid;
        invoice_id = it.invoice_id;
        tax_id = it.tax_id;
        base_amount = it.base_amount;
        tax_amount = it.tax_amount;
        sync_status = it.sync_status;
    }

    public static InvoiceTax get(long invoice_tax_id) {
        return _get(TABLE, ID, InvoiceTax.class, invoice_tax_id);
    }

    /**
     * Both ids are passed as bound arguments, and the first matching row is returned;
     * save(DocumentStatus) uses this to find a row whose id it can reuse.
     */
    public static InvoiceTax getByInvoiceAndTax(long invoiceId, long taxId) {
        String sql = "SELECT * FROM " + TABLE + " WHERE invoice_id = ? AND tax_id = ?";
        String[] args = new String[] { String.valueOf(invoiceId), String.valueOf(taxId) };
        return _queryFirst(TABLE, ID, InvoiceTax.class, sql, args);
    }

    /**
     * The id is read only when full is true. sync_status is read only when isLocal is true,
     * starting from null and converted from its string code, so JSON loads leave the current
     * sync_status untouched.
     */
    private void loadData(RecordAccessor container, boolean full, boolean isLocal) throws AppException {
        if (full) {
            id = container.getLong(id, ID, false);
        }
        invoice_tax_uid = container.getString(invoice_tax_uid, "invoice_tax_uid", false);
        invoice_id = container.getLong(invoice_id, "invoice_id", false);
        tax_id = container.getLong(tax_id, "tax_id", false);
        base_amount = container.getDecimal(base_amount, "base_amount", false);
        tax_amount = container.getDecimal(tax_amount, "tax_amount", false);

        if (isLocal) {
            sync_status = DocumentStatus.fromCode(container.getString(null, "sync_status", false));
        }
    }

    public static ArrayList<InvoiceTax> query() {
        String sql = "SELECT * FROM " + TABLE;
        return _queryAll(TABLE, ID, InvoiceTax.class, sql, null);
    }

    /**
     * The status is bound as text converted by FormatUtils.valueToString.
     */
    public static ArrayList<InvoiceTax> queryBySyncStatus(DocumentStatus syncStatus) {
        String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        String[] args = new String[] { FormatUtils.valueToString(syncStatus) };
        return _queryAll(TABLE, ID, InvoiceTax.class, sql, args);
    }

    public static ArrayList<InvoiceTax> queryInvoiceTaxesForInvoice(long invoiceId) {
        String sql = "SELECT * FROM " + TABLE + " WHERE invoice_id = ?";
        String[] args = new String[] { String.valueOf(invoiceId) };
        return _queryAll(TABLE, ID, InvoiceTax.class, sql, args);
    }

    /**
     * Writes under the keys loadData reads. sync_status is added only for local containers, which
     * putToContainer requests and putToJson does not.
     */
    private RecordAccessor saveData(RecordAccessor json, boolean full, boolean isLocal)
            throws JSONException {
        if (full) {
            json.put(ID, id);
        }
        json.put("invoice_tax_uid", invoice_tax_uid);
        json.put("invoice_id", invoice_id);
        json.put("tax_id", tax_id);
        json.put("base_amount", base_amount);
        json.put("tax_amount", tax_amount);
        if (isLocal) {
            json.put("sync_status", sync_status);
        }
        return json;
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    /**
     * Uses instanceof, so an instance of a subclass can compare equal; for each field, two nulls
     * count as equal.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof InvoiceTax))
            return false;
        InvoiceTax other = (InvoiceTax) obj;
        if (base_amount == null) {
            if (other.base_amount != null)
                return false;
        } else if (!base_amount.equals(other.base_amount))
            return false;
        if (invoice_id == null) {
            if (other.invoice_id != null)
                return false;
        } else if (!invoice_id.equals(other.invoice_id))
            return false;
        if (invoice_tax_uid == null) {
            if (other.invoice_tax_uid != null)
                return false;
        } else if (!invoice_tax_uid.equals(other.invoice_tax_uid))
            return false;
        if (tax_amount == null) {
            if (other.tax_amount != null)
                return false;
        } else if (!tax_amount.equals(other.tax_amount))
            return false;
        if (tax_id == null) {
            if (other.tax_id != null)
                return false;
        } else if (!tax_id.equals(other.tax_id))
            return false;
        return true;
    }

    /**
     * Ignores this object's own fields and returns the first row whose invoice_tax_uid matches the
     * given uid.
     */
    @Override
    public InvoiceTax get(String uid) {
        String sql = "SELECT * FROM " + TABLE + " WHERE invoice_tax_uid = ?";
        String[] args = new String[] { uid };
        return _queryFirst(TABLE, ID, InvoiceTax.class, sql, args);
    }

    /**
     * Re-fetches only when nothing is cached or the cached Tax's id differs from tax_id, and a
     * null tax_id resets the cache to null. Example: after tax_id changes from 3 to 5, the next
     * call loads Tax 5 and later calls reuse it.
     */
    public Tax getTax() {
        if (_tax == null || !_tax.id.equals(tax_id)) {
            _tax = (tax_id == null) ? null : Tax.get(tax_id);
        }
        return _tax;
    }

    /**
     * Combines the inherited hash with the five fields that equals compares, using multiplier 31
     * and counting null as 0. With every field null the result is the super hash times 31^5.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((base_amount == null) ? 0 : base_amount.hashCode());
        result = prime * result + ((invoice_id == null) ? 0 : invoice_id.hashCode());
        result = prime * result + ((invoice_tax_uid == null) ? 0 : invoice_tax_uid.hashCode());
        result = prime * result + ((tax_amount == null) ? 0 : tax_amount.hashCode());
        result = prime * result + ((tax_id == null) ? 0 : tax_id.hashCode());
        return result;
    }

    /**
     * Cursor loads pass full and local as true, so both the id and sync_status are read.
     */
    @Override
    public void loadFromCursor(Cursor cursor) {
        RecordAccessor accessor = new RecordAccessor(cursor);
        try {
            loadData(accessor, true, true);
        } catch (AppException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    /**
     * JSON loads read neither the id nor sync_status. Any read failure is rethrown wrapped with
     * the error_cloud_entity_load_arg message, with the original as cause and its message as
     * argument.
     */
    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        try {
            loadData(new RecordAccessor(json), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    /**
     * Delegates to the inherited baseMarkSent with this table and id column.
     */
    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    /**
     * Always writes as local, so the container includes sync_status; JSON errors are logged, not
     * thrown.
     */
    @Override
    public void putToContainer(RecordAccessor container, boolean full, boolean synced) {
        try {
            saveData(container, full, true);
        } catch (JSONException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public JSONObject putToJson() {
        try {
            return saveData(new RecordAccessor(new JSONObject()), false, false).json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
        }
        return null;
    }

    /**
     * READY is chosen when an INCOMING_INVOICE or INCOMING_RETURN is delivered, or an INVOICE or
     * VKR is paid; WORK is chosen otherwise. Example: an unpaid INVOICE saves as WORK, and once
     * is_paid is true the same call saves as READY.
     */
    @Override
    public void save() {
        if (invoice_id == null) {
            Log.log(5, LOG, "save: invoice_id is null, skipping save");
            return;
        }
        Invoice invoice = Invoice.get(invoice_id);
        if (invoice == null) {
            Log.log(5, LOG, "save: invoice not found id=" + invoice_id + ", skipping save");
            return;
        }

        DocumentType2 type = invoice.invoice_type;
        if ((type == DocumentType2.INCOMING_INVOICE && invoice.is_delivered) ||
                (type == DocumentType2.INCOMING_RETURN && invoice.is_delivered) ||
                (type == DocumentType2.INVOICE && invoice.is_paid) ||
                (type == DocumentType2.VKR && invoice.is_paid)) {
            save(DocumentStatus.READY);
        } else {
            save(DocumentStatus.WORK);
        }
    }

    /**
     * Rows written through this path are stored with SENT status.
     */
    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
    }

    /**
     * Saves with the given sync status. When no id is set, reuses the id of an
     * existing row for the same invoice and tax.
     */
    public void save(DocumentStatus saveWithSyncStatus) {
        // Repeats save()'s guard, so this overload can also be called directly: nothing is written
        // without an invoice_id whose invoice loads.
        if (invoice_id == null) {
            Log.log(5, LOG, "save: invoice not found id=" + invoice_id + ", skipping save");
            return;
        }
        if (Invoice.get(invoice_id) == null) {
            Log.log(5, LOG,
                    "save: invoice not found id=" + invoice_id + ", skipping save");
            return;
        }

        // Reuse the id of an existing row with the same invoice_id and tax_id
        if (id == null && invoice_id != null && tax_id != null) {
            Entity existingByCombo = getByInvoiceAndTax(invoice_id, tax_id);
            if (existingByCombo != null) {
                id = existingByCombo.id;
            }
        }

        ContentValues cv = new ContentValues();
        putContentValues(cv, false);
        // A non-null status overwrites the sync_status value in the ContentValues with that
        // status's code; with null, the values from putContentValues are saved unchanged.
        if (saveWithSyncStatus != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", saveWithSyncStatus.code);
        }
        _save(TABLE, ID, cv);
    }

    /**
     * Shows the two ids and both amounts, without the row id.
     */
    @Override
    public String toString() {
        return "InvoiceTax invoice_id=" + invoice_id + ", tax_id=" + tax_id +
                ", base=" + base_amount + ", tax=" + tax_amount;
    }

}
