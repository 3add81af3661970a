/*
 * Stores a link between an exchange package id and an invoice id as one row of its table, with
 * static factory and query helpers that return the first or all matching rows. All loading from a
 * Bundle, Cursor or JSON goes through loadData, and all writing to a RecordAccessor goes through
 * saveData, so both fields are handled the same way whatever the source. The primary id is read or
 * written only when the caller asks for it, so JSON round trips never carry the local id. Saving
 * as SENT also marks the row sent.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import app.core.AppException;
import app.util.RecordAccessor;
import app.enums.DocumentStatus;
import app.holder.ErrorReporter;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import app.text.StringUtils;

import si.a1.blagajna.R;

public class InvoiceDocumentLink extends SyncableEntity implements IJsonifiable {

    public static final String ID = "link_package_invoice_id";
    public static final String TABLE = "tRA_LinkPackageInvoice";
    public static final String UID = "link_package_invoice_uid";
    public static final String LOG = "LinkPackageInvoice";
    // column link_package_invoice_id = id
    public Long invoice_id;
    public Long exchange_package_id;


    public static InvoiceDocumentLink createInvoiceDocumentLink(long exchangePackageId, long invoiceId) {
        InvoiceDocumentLink linkpackageinvoice = new InvoiceDocumentLink();
        linkpackageinvoice.exchange_package_id = exchangePackageId;
        linkpackageinvoice.invoice_id = invoiceId;
        // The link is persisted and committed at once, so the returned object already has a stored
        // row.
        linkpackageinvoice.saveAndCommit();
        return linkpackageinvoice;
    }

    public static InvoiceDocumentLink getInvoiceDocumentLink(long exchangePackageId, long invoiceId) {
        // Both ids are long primitives appended directly, and only the first matching row is
        // returned if duplicates exist.
        String sql = "SELECT * FROM " +TABLE+  " WHERE exchange_package_id = "+ exchangePackageId +" AND invoice_id = " + invoiceId;
        return _queryFirst(TABLE, ID, InvoiceDocumentLink.class, sql, null);
    }

    private void loadData(RecordAccessor accessor, boolean isPrimaryLoad, boolean isLocalLoad) throws AppException {
        if(isPrimaryLoad){
            // The id is taken only on a primary load; otherwise the existing local id is kept.
            this.id = accessor.getLong(id,ID,false);
        }
        this.invoice_id = accessor.getLong(invoice_id, "invoice_id", true );
        this.exchange_package_id = accessor.getLong(exchange_package_id, "exchange_package_id", true);
    }

    public static ArrayList<InvoiceDocumentLink> queryByDocumentId(long documentId) {
    
        // The document id is matched against exchange_package_id, so this returns every invoice
        // link of one package.
        String sql = StringUtils.concat("SELECT * FROM " + TABLE + " WHERE exchange_package_id = ", documentId);

        return _queryAll(TABLE, ID, InvoiceDocumentLink.class, sql, null);
    }

    public static ArrayList<InvoiceDocumentLink> queryByInvoiceId(long invoiceId) {
    
        String sql = StringUtils.concat("SELECT * FROM " + TABLE + " WHERE invoice_id = ", invoiceId);
        return _queryAll(TABLE, ID, InvoiceDocumentLink.class, sql, null);
    }

    public static InvoiceDocumentLink queryFirstByDocumentId(long documentId) {
        String sql = StringUtils.concat("SELECT * FROM " + TABLE + " WHERE exchange_package_id = ", documentId);

        return _queryFirst(TABLE, ID, InvoiceDocumentLink.class, sql, null);
    }

    private RecordAccessor saveData(RecordAccessor accessor, boolean includeId, boolean putPrimaryId) throws JSONException {
        // save id
        if(includeId){
            accessor.put(ID, this.id);
        }
        accessor.put("invoice_id", this.invoice_id);
        accessor.put("exchange_package_id", this.exchange_package_id);
    
        return accessor;
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Equality also requires the superclass fields to match, and then both ids are compared
        // null-safely, so two null invoice_id values count as equal.
        if (!super.equals(o)) return false;

        InvoiceDocumentLink that = (InvoiceDocumentLink) o;

        if (invoice_id != null ? !invoice_id.equals(that.invoice_id) : that.invoice_id != null)
            return false;
        return exchange_package_id != null ? exchange_package_id.equals(that.exchange_package_id) : that.exchange_package_id == null;

    }

    @Override
    public InvoiceDocumentLink get(String uid) {    
        String sql = "SELECT * FROM "+ TABLE +" WHERE "+ UID +" = ?";
        String[] args = {uid};
        return _queryFirst(TABLE, ID, InvoiceDocumentLink.class, sql, args);
    }

    @Override
    public int hashCode() {
        // This mixes the same fields that equals compares, keeping equal objects on equal hashes.
        int result = super.hashCode();
        result = 31 * result + (invoice_id != null ? invoice_id.hashCode() : 0);
        result = 31 * result + (exchange_package_id != null ? exchange_package_id.hashCode() : 0);
        return result;
    }

    @Override 
    public void loadFromBundle(Bundle src, boolean updatingPrimary) {
        try {
            // A failed load is only logged, so fields set before the failure keep their new
            // values.
            loadData(new RecordAccessor(src), updatingPrimary, true);
        } catch (AppException ex) {
            Log.d(LOG, ex.getMessage(), ex);
        }
    }

    @Override 
    public void loadFromCursor(Cursor src) {
        RecordAccessor accessor = new RecordAccessor(src);
        try {
            // Cursor rows always load the id, since they come from this table.
            loadData(accessor, true, true);
        } catch (AppException ex) {
            Log.d(LOG, ex.getMessage(), ex);
        }
    }

    @Override 
    public void loadFromJson(JSONObject src) throws AppException {
        try {
            loadData(new RecordAccessor(src), false, false);
        } catch (AppException ex) {
            // The original message is passed as an argument to the resource string so the cause
            // stays visible.
            throw new AppException(R.string.error_cloud_entity_load_arg, ex, new Object[]{ex.getMessage()});
        }
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void putToContainer(RecordAccessor accessor, boolean updatingPrimary, boolean allowNull) {
        try {
            // The id goes into the container only when updatingPrimary is true.
            saveData(accessor, updatingPrimary, true);
        } catch (JSONException ex) {
            Log.d(LOG, ex.getMessage(), ex);
        }
    }

    @Override
    public JSONObject putToJson() {
        try {
            // The JSON never contains the local id, so receivers see only the two link ids.
            return saveData(new RecordAccessor(new JSONObject()), false, false).json;
        } catch (JSONException ex) {
            ErrorReporter.report(ex, R.string.error_cloud_entity_save);
            // On a JSON failure the error is reported and null is returned, so callers must check
            // for null.
            return null;
        }
    }


    @Override
    public void save() {
        ContentValues cv = new ContentValues();
        putContentValues(cv, false);
        _save(TABLE, ID, cv);
    }

    @Override
    public void saveJson() {
        // Records saved from JSON are marked sent, so they are not queued to be sent back.
        save(DocumentStatus.SENT);
    }

    public void save(DocumentStatus status) {
        ContentValues cv = new ContentValues();
        putContentValues(cv, false);
        _save(TABLE, ID, cv);
        // Only SENT triggers markSent; any other status leaves the sent state as _save left it.
        if (status == DocumentStatus.SENT) {
            markSent();
        }
    }


    public static InvoiceDocumentLink get(long id) {
        return _get(TABLE, ID, InvoiceDocumentLink.class, id);
    }
}
