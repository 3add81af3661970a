/*
 * Maps a row of the tRA_SetPostCode table to a syncable entity that moves between the local
 * database, Android bundles and JSON. Loads from a bundle, cursor or JSON all go through loadData,
 * and writes to a container or JSON all go through saveData, so each direction lists the columns
 * in one place. Queries and persistence are passed to SyncableEntity helpers keyed by TABLE and
 * ID. The sync_status column records the row's sync state: save() stores it as READY and
 * saveJson() stores it as SENT.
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
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

public class PostCode extends SyncableEntity implements IJsonifiable {
    /**
     * Tag used when load or container-write failures are logged at debug level.
     */
    public final static String LOG = "PostCodeEntity";

    /**
     * TABLE and ID are passed to every base-class query, save, delete and mark-sent helper, so
     * they must match the real table and key column.
     */
    public final static String TABLE = "tRA_SetPostCode";
    public final static String ID = "anPostId";
    /**
     * Column that get(String) searches on, as opposed to the numeric ID used by get(long).
     */
    public final static String UID = "acPostUid";
    private final static String COUNTRY_ID = "acCountryId";
    private final static String POST = "acPost";
    private final static String NAME = "acName";
    private final static String TIME_INS = "adTimeIns";
    private final static String USER_INS = "anUserIns";
    private final static String TIME_CHG = "adTimeChg";
    private final static String USER_CHG = "anUserChg";

    public String acPostUid;
    /**
     * Read with getLong in loadData and written as a long in saveData.
     */
    public Long acCountryId;
    public String acPost;
    public String acName;
    public java.util.Date adTimeIns;
    public Long anUserIns;
    public java.util.Date adTimeChg;
    public Long anUserChg;


    /**
     * Returns every row whose stored sync_status matches. The status is first turned into its
     * stored string form by FormatUtils, so it compares equal to what save wrote.
     */
    public static ArrayList<PostCode> queryBySyncStatus(DocumentStatus syncStatus) {
        String query = "SELECT * FROM tRA_SetPostCode WHERE sync_status = ?";
        String[] args = new String[] { FormatUtils.valueToString(syncStatus) };

        return PostCode._queryAll(TABLE, ID, PostCode.class, query, args);
    }

    @Override
    public PostCode get(String uid) {
        String query = "SELECT * FROM tRA_SetPostCode WHERE acPostUid = ?";
        String[] args = new String[] { uid };

        return PostCode._queryFirst(TABLE, ID, PostCode.class, query, args);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Base-class equality is checked first. Each column field is then compared in turn, and
        // two nulls count as equal.
        if (!super.equals(o)) return false;

        PostCode postCode = (PostCode) o;

        if (acPostUid != null ? !acPostUid.equals(postCode.acPostUid) : postCode.acPostUid != null) return false;
        if (acCountryId != null ? !acCountryId.equals(postCode.acCountryId) : postCode.acCountryId != null)
            return false;
        if (acPost != null ? !acPost.equals(postCode.acPost) : postCode.acPost != null) return false;
        if (acName != null ? !acName.equals(postCode.acName) : postCode.acName != null) return false;
        if (adTimeIns != null ? !adTimeIns.equals(postCode.adTimeIns) : postCode.adTimeIns != null) return false;
        if (anUserIns != null ? !anUserIns.equals(postCode.anUserIns) : postCode.anUserIns != null) return false;
        if (adTimeChg != null ? !adTimeChg.equals(postCode.adTimeChg) : postCode.adTimeChg != null) return false;
        return anUserChg != null ? anUserChg.equals(postCode.anUserChg) : postCode.anUserChg == null;

    }

    @Override
    public int hashCode() {
        // Mixes in the same fields that equals compares, with a null adding 0, so objects that are
        // equal always get equal hashes.
        int result = super.hashCode();
        result = 31 * result + (acPostUid != null ? acPostUid.hashCode() : 0);
        result = 31 * result + (acCountryId != null ? acCountryId.hashCode() : 0);
        result = 31 * result + (acPost != null ? acPost.hashCode() : 0);
        result = 31 * result + (acName != null ? acName.hashCode() : 0);
        result = 31 * result + (adTimeIns != null ? adTimeIns.hashCode() : 0);
        result = 31 * result + (anUserIns != null ? anUserIns.hashCode() : 0);
        result = 31 * result + (adTimeChg != null ? adTimeChg.hashCode() : 0);
        result = 31 * result + (anUserChg != null ? anUserChg.hashCode() : 0);
        return result;
    }

    /**
     * Each getter receives the field's current value along with the column name. The last flag is
     * true only for the four insert and change audit columns. Fields are assigned in order, so an
     * exception leaves the earlier fields already overwritten.
     */
    private void loadData(RecordAccessor r, boolean withId, boolean withSyncStatus) throws AppException {
        // JSON loads pass withId false, so the local numeric id is not replaced by incoming data.
        if (withId) this.id = r.getLong(this.id, ID, false);
        this.acPostUid = r.getString(this.acPostUid, UID, false);
        this.acCountryId = r.getLong(this.acCountryId, COUNTRY_ID, false);
        this.acPost = r.getString(this.acPost, POST, false);
        this.acName = r.getString(this.acName, NAME, false);
        this.adTimeIns = r.getDate(this.adTimeIns, TIME_INS, true);
        this.anUserIns = r.getLong(this.anUserIns, USER_INS, true);
        this.adTimeChg = r.getDate(this.adTimeChg, TIME_CHG, true);
        this.anUserChg = r.getLong(this.anUserChg, USER_CHG, true);

        // Only bundle and cursor loads take the sync status from the record. JSON loads keep the
        // status already in memory.
        if (withSyncStatus) this.sync_status = r.getSyncStatus();
    }

    @Override
    public void loadFromBundle(Bundle b, boolean withId) {
        try {
            loadData(new RecordAccessor(b), withId, true);
        } catch (AppException ae) {
            // The exception is logged and swallowed, so the caller gets a partly loaded object
            // with no error signal.
            Log.d(LOG, ae.getMessage(), ae);
        }
    }

    @Override
    public void loadFromCursor(Cursor c) {
        RecordAccessor ra = new RecordAccessor(c);
        try {
            loadData(ra, true, true);
        } catch (AppException ae) {
            Log.d(LOG, ae.getMessage(), ae);
        }
    }

    @Override
    public void loadFromJson(JSONObject j) throws AppException {
        try {
            // Skips both id and sync status. A failure is rethrown, wrapped in a localized message
            // that carries the original message.
            loadData(new RecordAccessor(j), false, false);
        } catch (AppException ae) {
            throw new AppException(R.string.error_cloud_entity_load_arg, ae, new Object[] { ae.getMessage() });
        }
    }

    @Override
    public void markSent() {
        this.baseMarkSent(TABLE, ID);
    }

    /**
     * Writes the same columns in the same order as loadData. It returns the accessor it was given
     * so putToJson can take its json directly.
     */
    private RecordAccessor saveData(RecordAccessor r, boolean withId, boolean withSyncStatus) throws JSONException {
        if (withId) r.put(ID, this.id);

        r.put(UID, this.acPostUid);
        r.put(COUNTRY_ID, this.acCountryId);
        r.put(POST, this.acPost);
        r.put(NAME, this.acName);
        r.put(TIME_INS, this.adTimeIns);
        r.put(USER_INS, this.anUserIns);
        r.put(TIME_CHG, this.adTimeChg);
        r.put(USER_CHG, this.anUserChg);

        if (withSyncStatus) r.put("sync_status", this.sync_status);

        return r;
    }

    @Override
    public void putToContainer(RecordAccessor r, boolean exportId, boolean withSyncStatus) {
        try {
            // A JSONException is logged and dropped, leaving the accessor with only the columns
            // put before the failure.
            this.saveData(r, exportId, true);
        } catch (JSONException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public JSONObject putToJson() {
        try {
            // JSON output leaves out id and sync status. On failure the error is reported and null
            // is returned, so callers must check for null.
            return this.saveData(new RecordAccessor(new JSONObject()), false, false).json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
            return null;
        }
    }

    /**
     * Builds ContentValues through the base putContentValues. When a status is given, any
     * "syncStatus" key is replaced by "sync_status" holding the status code. A null status keeps
     * whatever putContentValues wrote.
     */
    public void save(DocumentStatus syncStatus) {
        ContentValues values = new ContentValues();
        this.putContentValues(values, false);

        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", syncStatus.code);
        }

        this._save(PostCode.TABLE, ID, values);
    }

    /**
     * Static lookup by the local numeric key, unlike the instance get(String) that searches by
     * UID.
     */
    public static PostCode get(long id) {
        return PostCode._get(PostCode.TABLE, PostCode.ID, PostCode.class, id);
    }

    @Override
    public void save() {
        // Local saves are stored as READY, so queryBySyncStatus(READY) returns them.
        this.save(DocumentStatus.READY);
    }

    @Override
    public void saveJson() {
        // Rows stored through saveJson are marked SENT, so a READY query does not return them.
        this.save(DocumentStatus.SENT);
    }

    @Override
    public void delete() {
        // Deletes by the local numeric ID column.
        this._delete(PostCode.TABLE, PostCode.ID);
    }
}
