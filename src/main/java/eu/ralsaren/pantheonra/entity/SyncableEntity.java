package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;

import org.json.JSONObject;

import app.core.AppException;
import app.database.DbSession;
import app.enums.DocumentStatus;

/**
 * An entity that is synced with the cloud: it carries its sync status and is written to and read
 * from JSON. Subclasses override the methods that throw here.
 */
public class SyncableEntity extends Entity implements IJsonifiable {

    /** WORK, READY (saved locally, still to send) or SENT. */
    public DocumentStatus sync_status;

    @Override
    @SuppressWarnings("unchecked")
    public <E extends IJsonifiable> E get(String uid) {
        throw new RuntimeException("Entity must override get(uid) method");
    }

    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        throw new RuntimeException("Entity must override loadFromJson() method");
    }

    @Override
    public JSONObject putToJson() throws AppException {
        throw new RuntimeException("Entity must override putToJson() method");
    }

    @Override
    public void saveJson() {
        throw new RuntimeException("Entity must override saveJson() method");
    }

    @Override
    public void markSent() {
        throw new RuntimeException("Entity must override markSent() method");
    }

    /**
     * Marks this row SENT, in memory and in the table, without touching its other columns.
     */
    public void baseMarkSent(String table, String idColumn) {
        sync_status = DocumentStatus.SENT;
        if (id == null)
            return;
        ContentValues cv = new ContentValues();
        cv.put("sync_status", DocumentStatus.SENT.getCode());
        DbSession.getInstance().getOpenDatabase().update(table, cv, idColumn + "=?", new String[]{String.valueOf(id)});
    }
}
