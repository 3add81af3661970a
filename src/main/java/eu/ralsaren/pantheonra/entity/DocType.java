/*
 * Maps one document-type row of tRA_SetDocType to fields and moves it between that table, JSON,
 * bundles and cursors, following the same load, save and sync pattern as Currency. The acType
 * field is private and stores a DocumentType code. setAcType writes d.code, and getAcType resolves
 * the code through DocumentType.BY_CODE. getByType finds a row by that column, and save stamps
 * sync_status READY or SENT before the inherited _save.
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

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentType;
import app.enums.DocumentStatus;

public class DocType extends SyncableEntity implements IJsonifiable {
    // Database
    public static final String TABLE = "tRA_SetDocType";
    public static final String ID = "anDocTypeId";
    public static final String LOG = "DocTypeEntity";
    public static final String UID = "acDocTypeUid";

    public String acDocTypeUid;
    public String acDocType;
    public String acDept;
    public Long anDevice_id;
    /**
     * Kept as raw code text so it loads and saves like the other columns, while callers go through
     * setAcType and getAcType.
     */
    private String acType;
    public String acName;

    public static DocType getByType(DocumentType docType) {
        // Binds FormatUtils.valueToString(docType), so a row is found only when that text equals
        // the stored acType. Only the first match is returned.
        String qry = "SELECT * FROM " + TABLE + " WHERE acType = ?";
        String[] args = new String[]{FormatUtils.valueToString(docType)};
        return _queryFirst(TABLE, ID, DocType.class, qry, args);
    }

    /**
     * Same scheme as Currency.loadData. anDevice_id is the only column read with the last flag
     * true, and fields assigned before a failing getter keep their new values.
     */
    private void loadData(RecordAccessor rec, boolean withId, boolean withSyncStatus) throws AppException {
        if (withId)
            id = rec.getLong(id, ID, false);
        acDocTypeUid = rec.getString(acDocTypeUid, "acDocTypeUid", false);
        acDocType = rec.getString(acDocType, "acDocType", false);
        acDept = rec.getString(acDept, "acDept", false);
        anDevice_id = rec.getLong(anDevice_id, "anDevice_id", true);
        acType = rec.getString(acType, "acType", false);
        acName = rec.getString(acName, "acName", false);
        if (withSyncStatus) {
            String sync = rec.getString(null, "sync_status", false);
            this.sync_status = DocumentStatus.fromCode(sync);
        }
    }

    // Queries
    public static ArrayList<DocType> query() {
        // An empty argument array is passed because the query has no placeholders, so every row is
        // loaded.
        String qry = "SELECT * FROM " + TABLE;
        String[] args = new String[0];
        return _queryAll(TABLE, ID, DocType.class, qry, args);
    }

    public static ArrayList<DocType> queryBySyncStatus(DocumentStatus status) {
        // The status is bound as text from FormatUtils.valueToString, and _queryAll returns every
        // matching row.
        String qry = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        String[] args = new String[]{FormatUtils.valueToString(status)};
        return _queryAll(TABLE, ID, DocType.class, qry, args);
    }

    //ABstract methods
    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public DocType get(String uid) {
        // COLLATE NOCASE makes the uid match ignore case. For example, "ab" finds a row stored as
        // "AB".
        String qry = "SELECT * FROM " + TABLE + " WHERE acDocTypeUid = ? COLLATE NOCASE";
        String[] args = new String[]{uid};
        return _queryFirst(TABLE, ID, DocType.class, qry, args);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void save() {
        // Local saves are stamped READY.
        save(DocumentStatus.READY);
    }

    @Override
    public void saveJson() {
        // Saves are stamped SENT.
        save(DocumentStatus.SENT);
    }

    /**
     * When a status is given, any "syncStatus" key from putContentValues is replaced by
     * "sync_status" holding the status code. A null status leaves the values as put.
     */
    public void save(DocumentStatus docStatus) {
        ContentValues content = new ContentValues();
        putContentValues(content, false);

        if (docStatus != null) {
            content.remove("syncStatus");
            content.put("sync_status", docStatus.code);
        }

        _save(TABLE, ID, content);
    }

    /**
     * Writes the same six keys loadData reads. Adding a column means editing both methods, plus
     * equals and hashCode.
     */
    private RecordAccessor saveData(RecordAccessor rec, boolean withId, boolean withSyncStatus) throws JSONException {
        if (withId)
            rec.put(ID, id);
        rec.put("acDocTypeUid", acDocTypeUid);
        rec.put("acDocType", acDocType);
        rec.put("acDept", acDept);
        rec.put("anDevice_id", anDevice_id);
        rec.put("acType", acType);
        rec.put("acName", acName);
        if (withSyncStatus)
            rec.put("sync_status", this.sync_status);

        return rec;
    }

    // IJsonifiable methods

    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        try {
            // id and sync_status are not read from JSON and keep their current values.
            loadData(new RecordAccessor(json), false, false);
        } catch (AppException e) {
            // Rewraps the failure with the cloud-load message resource, keeping the cause and its
            // message.
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }

    }

    @Override
    public JSONObject putToJson() {
        // Returns null after reporting a JSONException, so callers must check for it.
        try {
            RecordAccessor rec = new RecordAccessor(new JSONObject());
            saveData(rec, false, false);
            return rec.json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
            return null;
        }
    }


    @Override
    public void putToContainer(RecordAccessor rec, boolean withId, boolean withSyncStatus) {
        try {
            // Failures are logged at debug level and otherwise ignored.
            saveData(rec, withId, true);
        } catch (JSONException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean withId) {
        try {
            // Any load error is swallowed after logging, so the object may be partly updated.
            loadData(new RecordAccessor(bundle), withId, true);
        } catch (AppException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Fields are compared null-safely after the inherited state. The last comparison is
        // returned directly.
        if (!super.equals(o)) return false;

        DocType docType = (DocType) o;

        if (acDocTypeUid != null ? !acDocTypeUid.equals(docType.acDocTypeUid) : docType.acDocTypeUid != null)
            return false;
        if (acDocType != null ? !acDocType.equals(docType.acDocType) : docType.acDocType != null)
            return false;
        if (acDept != null ? !acDept.equals(docType.acDept) : docType.acDept != null) return false;
        if (anDevice_id != null ? !anDevice_id.equals(docType.anDevice_id) : docType.anDevice_id != null)
            return false;
        if (acType != null ? !acType.equals(docType.acType) : docType.acType != null) return false;
        return acName != null ? acName.equals(docType.acName) : docType.acName == null;

    }

    @Override
    public int hashCode() {
        // Combines the same fields as equals, in the same order, so equal objects share a hash. A
        // null field adds 0.
        int result = super.hashCode();
        result = 31 * result + (acDocTypeUid != null ? acDocTypeUid.hashCode() : 0);
        result = 31 * result + (acDocType != null ? acDocType.hashCode() : 0);
        result = 31 * result + (acDept != null ? acDept.hashCode() : 0);
        result = 31 * result + (anDevice_id != null ? anDevice_id.hashCode() : 0);
        result = 31 * result + (acType != null ? acType.hashCode() : 0);
        result = 31 * result + (acName != null ? acName.hashCode() : 0);
        return result;
    }

    public static DocType get(long id) {
        // Static lookup by numeric primary key, separate from the instance uid lookup.
        return _get(TABLE, ID, DocType.class, id);
    }

    public void setAcType(DocumentType d) {
        // A null d throws NullPointerException when .code is read.
        acType = d.code;
    }

    public DocumentType getAcType() {
        // Looks up the stored text in DocumentType.BY_CODE. acType is not checked on load, so the
        // text from a row or JSON is looked up as is.
        return DocumentType.BY_CODE.get(acType);
    }

    @Override
    public void loadFromCursor(Cursor c) {
        // Cursor rows include id and sync_status, so both flags are true. Failures are only
        // logged.
        RecordAccessor rec = new RecordAccessor(c);
        try {
            loadData(rec, true, true);
        } catch (AppException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }
}
