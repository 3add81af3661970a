/*
 * Stores and reads rows of tRA_ExchangeStreams, each naming a file by its url. Items are attached
 * to packages through tRA_LinkPackageStreams. createNewScannedDocument builds an item with type
 * "I", a random uid and a name guessed from the path, then saves it at once. The private loadData
 * and saveData pair mirrors Document, but no sync_status is read or written here. putToJson leaves
 * out the url. save(status) marks the row sent only for SENT.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.webkit.URLUtil;

import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import app.text.StringUtils;

import app.enums.DocumentStatus;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

/**
 * Read through Document.queryAll-style joins and deleted by Document.deleteCascade once no package
 * link remains.
 */
public class DocumentItem extends SyncableEntity implements IJsonifiable {
    public static final String TABLE = "tRA_ExchangeStreams";
    public static final String ID = "exchange_streams_id";
    public static final String UID = "exchange_streams_uid";
    public static final String LOG = "DocumentItem";

    public String exchange_streams_uid;
    public String name;
    public String url;
    public String type;
    public Date creation_time;

    public DocumentItem() {
    }

    /**
     * Saves the item but does not link it to any package, so the caller must add the
     * tRA_LinkPackageStreams row. URLUtil.guessFileName derives the name from the path, with no
     * content disposition and no MIME type.
     */
    public static DocumentItem createNewScannedDocument(String file) {
        DocumentItem newDocumentItem = new DocumentItem();
        newDocumentItem.exchange_streams_uid = FormatUtils.randomUuid();
        newDocumentItem.creation_time = new Date();
        newDocumentItem.name = URLUtil.guessFileName(file, null, null);
        newDocumentItem.url = file;
        // representing scanned image
        newDocumentItem.type = "I";
        newDocumentItem.saveAndCommit();
        return newDocumentItem;
    }

    /**
     * Looks the item up by exchange_streams_id.
     */
    public static DocumentItem get(long invoiceId) {
        return _get(TABLE, ID, DocumentItem.class, invoiceId);
    }

    @Override
    public DocumentItem get(String uid) {
        return _queryFirst(TABLE, ID, DocumentItem.class, "SELECT * FROM " + TABLE + " WHERE exchange_streams_uid = ?", new String[]{uid});
    }

    /**
     * Returns the items of one package. The package id is appended into the SQL text, and the
     * result columns come only from the stream table.
     */
    public static ArrayList<DocumentItem> queryAll(long documentId) {

        // The query starts from the link table. Because of the inner JOIN, a link whose stream row
        // is missing yields no result row.
        String query = StringUtils.append("SELECT i.* FROM tRA_LinkPackageStreams AS l" +
                        " JOIN tRA_ExchangeStreams AS i ON l.exchange_streams_id = i.exchange_streams_id" +
                        " WHERE l.exchange_package_id =  "
                , documentId);

        return _queryAll(TABLE, ID, DocumentItem.class, query, null);
    }

    public static String queryOne(int id) {
        String query = "SELECT * FROM tRA_ExchangeStreams WHERE exchange_streams_id =  " + id;
        return (String) _queryOne(query);
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        RecordAccessor ra = new RecordAccessor(cursor);

        try {
            // Reads the local id; a failure is only logged.
            loadData(ra, true, true);
        } catch (AppException aE) {
            Log.d(LOG, aE.getMessage(), aE);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean readId) {
        RecordAccessor accessor = new RecordAccessor(bundle);

        try {
            loadData(accessor, readId, true);

        } catch (AppException aE) {
            Log.d(LOG, aE.getMessage(), aE);
        }
    }

    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        RecordAccessor ra = new RecordAccessor(json);

        try {
            // Never reads the id, so JSON cannot change which local row the object maps to.
            loadData(ra, false, false);
        } catch (AppException aE) {
            throw new AppException(R.string.error_cloud_entity_load_arg, aE, aE.getMessage());
        }
    }

    /**
     * fromClient is accepted for the same call shape as Document, but no field depends on it.
     */
    private void loadData(RecordAccessor accessor, boolean isLocalSource, boolean fromClient)
            throws AppException {

        if (isLocalSource) {
            //access local ID field
            this.id = accessor.getLong(this.id, ID, false);
        }

        this.exchange_streams_uid = accessor.getString(this.exchange_streams_uid, UID, false);
        this.creation_time = accessor.getDate(this.creation_time, "creation_time", false);
        this.type = accessor.getString(this.type, "type", false);
        this.name = accessor.getString(this.name, "name", true);
        this.url = accessor.getString(this.url, "url", true);
    }

    @Override
    public JSONObject putToJson() {
        try {
            JSONObject json = saveData(new RecordAccessor(new JSONObject()), false, false).json;
            // the local file location is not sent
            json.remove("url");
            return json;

        } catch (JSONException jE) {
            ErrorReporter.report(jE, R.string.error_cloud_entity_save);
            return null;
        }
    }

    @Override
    public void putToContainer(RecordAccessor accessor, boolean isForLocalDatabase, boolean isServerUpdate) {
        try {
            saveData(accessor, isForLocalDatabase, true);
        } catch (JSONException jE) {
            Log.d(LOG, jE.getMessage(), jE);
        }
    }

    private RecordAccessor saveData(RecordAccessor ra, boolean isLocal, boolean fromClient)
            throws JSONException {

        if (isLocal) {
            ra.put(ID, this.id);
        }

        ra.put(UID, this.exchange_streams_uid);
        ra.put("creation_time", this.creation_time);
        ra.put("type", this.type);
        ra.put("name", this.name);
        ra.put("url", this.url);

        return ra;
    }

    /**
     * Combines the superclass hash with the same five fields that equals compares, so equal items
     * hash equally.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (exchange_streams_uid != null ? exchange_streams_uid.hashCode() : 0);
        result = 31 * result + (creation_time != null ? creation_time.hashCode() : 0);
        result = 31 * result + (type != null ? type.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (url != null ? url.hashCode() : 0);
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        DocumentItem invoice = (DocumentItem) o;

        if (exchange_streams_uid != null ? !exchange_streams_uid.equals(invoice.exchange_streams_uid) : invoice.exchange_streams_uid != null)
            return false;
        if (creation_time != null ? !creation_time.equals(invoice.creation_time) : invoice.creation_time != null)
            return false;
        if (type != null ? !type.equals(invoice.type) : invoice.type != null) return false;
        if (name != null ? !name.equals(invoice.name) : invoice.name != null) return false;
        return url != null ? url.equals(invoice.url) : invoice.url == null;
    }

    /**
     * Unlike Document.save, this method never touches any sync status column.
     */
    @Override
    public void save() {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        _save(TABLE, ID, values);
    }

    @Override
    public void saveJson() {
        // Saves the row and then marks it sent through save(DocumentStatus).
        save(DocumentStatus.SENT);
    }

    /**
     * The status is not stored in the values. Only SENT has an effect, calling markSent after the
     * row is written; any other value, including null, just saves.
     */
    public void save(DocumentStatus status) {
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        _save(TABLE, ID, values);
        if (status == DocumentStatus.SENT) {
            markSent();
        }
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }
}
