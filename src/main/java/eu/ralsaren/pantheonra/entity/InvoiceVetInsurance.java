/*
 * Maps one vet-insurance row tied to an invoice between an SQLite table, JSON, cursors and
 * bundles, using the SyncableEntity base helpers for queries, saving, deleting and sync marking.
 * Each input path (cursor, bundle, JSON) goes through loadData, and each output path goes through
 * saveData or putContentValues, so column names stay in step. The row's sync_status is copied from
 * its parent invoice on a plain save, or set to SENT when the row comes from JSON.
 * cleanVetInsurance decides whether the row is kept or deleted, based on its amounts and whether
 * the invoice is canceled.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;

import app.core.AppException;

import eu.ralsaren.pantheonra.monitor.Log;

import app.fiscal2.MoneyAmount;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

public class InvoiceVetInsurance extends SyncableEntity implements IJsonifiable {

    public static final String TABLE = "tRA_MoveVetInsurance";
    public static final String ID = "move_vet_insurance_id";
    public static final String UID = "move_vet_insurance_uid";

    /**
     * Random UUID set by the main constructor; together with the other fields it takes part in
     * equals and hashCode.
     */
    private String move_vet_insurance_uid;

    public Long invoice_id;
    public String insurance_name;
    public String insurance_policy_number;
    public MoneyAmount insurance_amount;
    public MoneyAmount insurance_factor;

    /**
     * Both amounts start at MoneyAmount.ZERO rather than null, so a fresh record fails the
     * positive-amount check in cleanVetInsurance and is deleted unless it is filled in first.
     */
    public InvoiceVetInsurance(long invoice_id){
        this.move_vet_insurance_uid = FormatUtils.randomUuid();
        this.insurance_amount = this.insurance_factor = MoneyAmount.ZERO;
        this.invoice_id = invoice_id;
    }

    /**
     * Shared reader for cursor, bundle and JSON input: withId controls whether the local primary
     * key is read (JSON input passes false), and withSyncStatus controls whether the status column
     * is read.
     */
    private void loadData(RecordAccessor ra, boolean withId, boolean withSyncStatus) throws AppException {
        if (withId) {
            id = ra.getLong(id, ID, false);
        }

        move_vet_insurance_uid = ra.getString(move_vet_insurance_uid, UID, false);
        invoice_id = ra.getLong(invoice_id,"invoice_id", false);
        insurance_name = ra.getString(insurance_name, "insurance_name", true);
        insurance_policy_number = ra.getString(insurance_policy_number, "insurance_policy_number", true);
        insurance_amount = ra.getDecimal(insurance_amount, "insurance_amount", true);
        insurance_factor = ra.getDecimal(insurance_factor, "insurance_factor", true);

        if (withSyncStatus) {
            // The status is stored as its code string and mapped back through
            // DocumentStatus.fromCode.
            sync_status = DocumentStatus.fromCode(ra.getString(null, "sync_status", false));
        }
    }

    public static ArrayList<InvoiceVetInsurance> query(SQLiteDatabase db){
        return _queryAll(TABLE, ID, InvoiceVetInsurance.class, "SELECT * FROM "+ TABLE, null);
    }

    /**
     * Only the first matching row is returned, so if several rows share an invoice_id the others
     * are ignored here.
     */
    public static InvoiceVetInsurance queryByInvoiceId(long invoice_id){
        final String sql = "SELECT * FROM "+ TABLE +" WHERE invoice_id = ?";
        String[] args = {String.valueOf(invoice_id)};
        return _queryFirst(TABLE, ID, InvoiceVetInsurance.class, sql, args);
    }

    public static ArrayList<InvoiceVetInsurance> queryBySyncStatus(DocumentStatus status) {
        final String sql = "SELECT * FROM "+ TABLE +" WHERE sync_status = ?";
        final String[] args = {FormatUtils.valueToString(status)};

        return _queryAll(TABLE, ID, InvoiceVetInsurance.class, sql, args);
    }

    /**
     * Writes the same keys that loadData reads, so a record written with a given pair of flags can
     * be read back with the same flags.
     */
    private RecordAccessor saveData(RecordAccessor ra, boolean withId, boolean withSyncStatus) throws JSONException {
        if (withId) {
            ra.put(ID, id);
        }

        ra.put(UID, move_vet_insurance_uid);
        ra.put("invoice_id", invoice_id);
        ra.put("insurance_name", insurance_name);
        ra.put("insurance_policy_number", insurance_policy_number);
        ra.put("insurance_amount", insurance_amount);
        ra.put("insurance_factor", insurance_factor);

        if (withSyncStatus) {
            ra.put("sync_status", sync_status);
        }

        return ra;
    }

    public static InvoiceVetInsurance get(long id) {
        return _get(TABLE, ID, InvoiceVetInsurance.class, id);
    }

    @Override
    public InvoiceVetInsurance get(String uid) {
        final String sql = "SELECT * FROM "+ TABLE +" WHERE " + UID + " = ?";
        String[] args = {uid};

        return _queryFirst(TABLE, ID, InvoiceVetInsurance.class, sql, args);
    }

    public InvoiceVetInsurance(){}

    /**
     * Copies only invoice_id, name, amount and factor; the uid, policy number, id and sync status
     * keep their defaults.
     */
    public InvoiceVetInsurance(InvoiceVetInsurance insurance){
        this.invoice_id = insurance.invoice_id;
        this.insurance_name = insurance.insurance_name;
        this.insurance_amount = insurance.insurance_amount;
        this.insurance_factor = insurance.insurance_factor;
    }

    /**
     * For example, factor 0.5 and amount 20.00 saves the row; factor 0 on a canceled invoice with
     * amount -20.00 also saves it; factor 0 with amount 20.00 deletes it.
     */
    public void cleanVetInsurance(){
        if(this.insurance_factor != null && this.insurance_factor.isGreaterThan(MoneyAmount.ZERO)
                && this.insurance_amount != null && this.insurance_amount.isGreaterThan(MoneyAmount.ZERO)){
                saveAndCommit();
                return;
        }

        // Reached when either value is null, zero or negative; for a canceled invoice, only a
        // negative amount keeps the row.
        if(Invoice.get(this.invoice_id).is_canceled){
            if(this.insurance_amount != null && this.insurance_amount.isLessThan(MoneyAmount.ZERO)){
                saveAndCommit();
                return;
            }
        }
        deleteAndCommit();
    }


    @Override
    public void save() {
        // The row inherits its sync status from the parent invoice, so it syncs together with that
        // invoice.
        Invoice invoice = Invoice.get(invoice_id);
        save(invoice.sync_status);
    }

    public void save(DocumentStatus sync_status) {
        this.sync_status = sync_status;

        ContentValues values = new ContentValues();
        putContentValues(values, false);

        // Replaces any syncStatus key that putContentValues may have written with the status code
        // under the sync_status column; with a null status, the values are saved as
        // putContentValues left them.
        if (sync_status != null) {
            values.remove("syncStatus");
            values.put("sync_status", sync_status.code);
        }

        _save(TABLE, ID, values);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void saveJson() {
        // Rows loaded from JSON are stored as already SENT, so markSent-based upload logic does
        // not send them back.
        save(DocumentStatus.SENT);
    }

    @Override
    public void putToContainer(RecordAccessor ra, boolean withId, boolean withSyncStatus) {
        try {
            saveData(ra, withId, true);
        } catch (JSONException e) {
            Log.d("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public JSONObject putToJson() {
        try {
            // The JSON carries neither the local id nor sync_status; on failure the error is
            // reported and null is returned, so callers must handle null.
            return saveData(new RecordAccessor(new JSONObject()), false, false).json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
            return null;
        }
    }

    @Override
    public void loadFromCursor(Cursor c) {
        final RecordAccessor ra = new RecordAccessor(c);

        try {
            // A failed read is only logged, so the object may be left partly filled from the
            // cursor.
            loadData(ra, true, true);
        } catch (AppException e) {
            Log.d("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        try {
            loadData(new RecordAccessor(json), false, false);
        } catch (AppException e) {
            // Rewraps the failure with a cloud-load message resource, keeping the cause and its
            // message.
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public void loadFromBundle(Bundle b, boolean withId) {
        try {
            loadData(new RecordAccessor(b), withId, true);
        } catch (AppException e) {
            Log.d("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        if (!super.equals(o)) {
            return false;
        }

        InvoiceVetInsurance that = (InvoiceVetInsurance) o;

        if (invoice_id != null ? !invoice_id.equals(that.invoice_id) : that.invoice_id != null) {
            return false;
        }

        if (move_vet_insurance_uid != null ? !move_vet_insurance_uid.equals(that.move_vet_insurance_uid) : that.move_vet_insurance_uid != null) {
            return false;
        }

        if (insurance_name != null ? !insurance_name.equals(that.insurance_name) : that.insurance_name != null) {
            return false;
        }

        if (insurance_policy_number != null ? !insurance_policy_number.equals(that.insurance_policy_number) : that.insurance_policy_number != null) {
            return false;
        }

        if (insurance_amount != null ? !insurance_amount.equals(that.insurance_amount) : that.insurance_amount != null) {
            return false;
        }

        return insurance_factor != null ? insurance_factor.equals(that.insurance_factor) : that.insurance_factor == null;
    }

    @Override
    public int hashCode() {
        // Folds in the same fields that equals compares, so objects that are equal produce the
        // same hash.
        int result = super.hashCode();

        result = 31 * result + (invoice_id != null ? invoice_id.hashCode() : 0);
        result = 31 * result + (move_vet_insurance_uid != null ? move_vet_insurance_uid.hashCode() : 0);
        result = 31 * result + (insurance_name != null ? insurance_name.hashCode() : 0);
        result = 31 * result + (insurance_policy_number != null ? insurance_policy_number.hashCode() : 0);
        result = 31 * result + (insurance_amount != null ? insurance_amount.hashCode() : 0);
        result = 31 * result + (insurance_factor != null ? insurance_factor.hashCode() : 0);

        return result;
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
