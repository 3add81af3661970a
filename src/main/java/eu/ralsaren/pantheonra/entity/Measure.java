/*
 * Maps one unit-of-measure record of table tRA_SetUM to fields and back. Static finders build SQL
 * for this table and hand it to the inherited _get, _queryFirst and _queryAll helpers. loadData is
 * the single reader for Bundle, Cursor, ContentValues and JSON sources, and saveData is the single
 * writer, so a new column must be added to both and to hashCode and equals. save and saveJson
 * stamp a sync status, and queryBySyncStatus selects on that status.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.Bundle;
import android.text.TextUtils;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.fiscal2.MoneyAmount;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;
import app.enums.UnitOfMeasure;

import app.core.AppException;
import app.syratra.CursorUtils;

public class Measure extends SyncableEntity implements IJsonifiable {

    public static final String TABLE = "tRA_SetUM";
    public static final String ID = "measure_id";

    public String code;
    public String measure_uid;
    public String measure_ref;
    public String name;
    /**
     * Stored as a code string through FormatUtils.valueToString and read back through
     * UnitOfMeasure.byCode. loadData resolves it by hand for each storage type instead of through
     * a generic RecordAccessor getter.
     */
    public UnitOfMeasure unit;
    public MoneyAmount quantity;

    /**
     * Both code helpers pass the same fixed 'M' argument to QueryHelpers for this table, so a
     * change to one should be made in the other too.
     */
    public static String getNextCode(Character type) {
        return QueryHelpers.nextCode(TABLE, type, 'M');
    }

    public static Long getIdFromCode(String code) {
        return QueryHelpers.findIdByCode(TABLE, ID, code, 'M');
    }

    /**
     * A local save marks the row READY, while saveJson marks it SENT, so records taken in through
     * JSON are stored as already sent.
     */
    @Override
    public void save() {
        save(DocumentStatus.READY);
    }

    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
    }

    /**
     * Builds column values with the inherited putContentValues. When a status is given, any
     * "syncStatus" key is dropped and the status code is written under the "sync_status" column.
     * With null, the values are saved exactly as putContentValues produced them.
     */
    public void save(DocumentStatus syncStatus) {
        ContentValues v = new ContentValues();
        putContentValues(v, false);
        if (syncStatus != null) {
            v.remove("syncStatus");

            v.put("sync_status", syncStatus.code);
        }
        _save(TABLE, ID, v);

    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    public static Measure get(long id) {
        return _get(TABLE, ID, Measure.class, id);
    }

    public static Measure getByMeasureRef(String measure_ref) {
        return _queryFirst(TABLE, ID, Measure.class,
                "SELECT * FROM tRA_SetUM where measure_ref = ?",
                measure_ref);
    }

    ////////////////////////////////////////////////////////////////
    // load/save data from/to databases, bundles and other containers
    ////////////////////////////////////////////////////////////////
    @SuppressWarnings("ConstantConditions")
    private void loadData(RecordAccessor recordAccessor, boolean fromDB,
                          boolean loadSyncStatus) throws AppException {

        if (fromDB) {
            // Only database sources carry the row id; JSON loads pass fromDB false, so the local
            // id is kept.
            id = recordAccessor.getLong(id, ID, false);
        }
        measure_uid = recordAccessor.getString(measure_uid, "measure_uid", false);
        code = recordAccessor.getString(code, "code", true);
        measure_ref = recordAccessor.getString(measure_ref, "measure_ref", false);
        name = recordAccessor.getString(name, "name", false);
        // Each getter above receives the current value as its first argument. The unit is instead
        // resolved here from its code string per storage type, starting from the current unit as
        // the default.
        final String unitName = "unit";
        UnitOfMeasure unitNew = unit;
        BaseBundle bundle = recordAccessor.bundle;
        int storageType = recordAccessor.storageType;
        // A Bundle changes the unit only when it has the key. ContentValues and Cursor sources
        // always replace the unit with the lookup result, and no error is raised for an unmatched
        // code.
        if (storageType == 1 && bundle != null && bundle.containsKey(unitName)) {//Bundle
            String s = bundle.getString(unitName);
            unitNew = UnitOfMeasure.byCode.get(s);
        } else if (storageType == 3 && recordAccessor.values != null) {//ContentValues
            String s = recordAccessor.values.getAsString(unitName);
            unitNew = UnitOfMeasure.byCode.get(s);
        } else if (storageType == 2 && recordAccessor.cursor != null) {//Cursor
            Cursor c = recordAccessor.cursor;
            String s = c.getString(c.getColumnIndex(unitName));
            unitNew = UnitOfMeasure.byCode.get(s);
        } else if (storageType == 4 && recordAccessor.json != null) {//json
            // JSON keeps three cases apart. A missing key keeps the current unit, an explicit null
            // clears it, and a code with no UnitOfMeasure match is rejected with an AppException
            // naming the key and the code.
            try {
                if (recordAccessor.json.has(unitName)) {
                    if (recordAccessor.json.isNull(unitName)) {
                        unitNew = null;
                    } else {
                        String s = recordAccessor.json.getString(unitName);
                        unitNew = UnitOfMeasure.byCode.get(s);
                        if (unitNew == null) {
                            throw new AppException(R.string.error_cloud_entity_load_enum_arg2, unitName, recordAccessor.json.getString(unitName));
                        }
                    }
                }
            } catch (JSONException ex) {
                throw new AppException(R.string.error_cloud_entity_load_get_arg, ex, unitName);
            }
            // Runs on every JSON load, including when the key was absent, and receives the final
            // unit value.
            CursorUtils.checkValue(unitName, unitNew, false);
        } else if (storageType != 1 || bundle == null) {
            unitNew = null;
        }
        unit = unitNew;
        quantity = recordAccessor.getDecimal(quantity, "quantity", false);
        // JSON loads pass false here, so the status stored locally by save is not replaced by
        // incoming data.
        if (loadSyncStatus) {
            sync_status = recordAccessor.getSyncStatus();
        }
    }

    public static ArrayList<Measure> query() {
        return _queryAll(TABLE, ID, Measure.class,
                "SELECT * FROM tRA_SetUM order by code", (String[]) null);
    }

    /**
     * The unit is bound as the same string that saveData stores, so the filter matches rows
     * written by this class.
     */
    public static ArrayList<Measure> queryByUnit(UnitOfMeasure unit) {
        return _queryAll(TABLE, ID, Measure.class,
                "SELECT * FROM tRA_SetUM where unit = ? order by name",
                FormatUtils.valueToString(unit));
    }

    public static ArrayList<Measure> queryBySyncStatus(DocumentStatus syncStatus) {
        return _queryAll(TABLE, ID, Measure.class,
                "SELECT * FROM tRA_SetUM WHERE sync_status = ?",
                FormatUtils.valueToString(syncStatus));
    }

    /**
     * searchClause builds the condition over name, measure_ref and code from the search text. When
     * it returns an empty clause, the statement selects all rows, still ordered by name.
     */
    public static ArrayList<Measure> querySearch(String search) {
        String whereClause = QueryHelpers.searchClause(search, "name", "measure_ref", "code");
        String sql = "SELECT * FROM tRA_SetUM";
        if (!TextUtils.isEmpty(whereClause)) {
            sql += " WHERE " + whereClause;
        }

        // The bound arguments come from FormatUtils.concatArrays of the search arguments and a
        // two-element array holding them again. Their count must match the placeholders that
        // searchClause produced.
        String[] args = QueryHelpers.searchArgument(search);
        String[][] all = {
                args,
                args,
        };

        sql += " order by name";
        return _queryAll(TABLE, ID, Measure.class, sql,
                FormatUtils.concatArrays(args, all));
    }

    //Bundle-etc.
    @Override
    public void loadFromBundle(Bundle b, boolean fromDB) {
        // An AppException is only logged at debug level, so the entity keeps the fields that were
        // read before the failing one.
        try {
            loadData(new RecordAccessor(b), fromDB, true);
        } catch (AppException ex) {
            Log.d("SyncableEntity", ex.getMessage(), ex);
        }
    }

    //Cursor
    @Override
    public void loadFromCursor(Cursor cursor) {
        // Cursor rows always come from the database, so both the id and the sync status are read.
        RecordAccessor sobj = new RecordAccessor(cursor);
        try {
            loadData(sobj, true, true);
        } catch (AppException ex) {
            Log.d("SyncableEntity", ex.getMessage(), ex);
        }
    }

    @Override
    public Measure get(String uid) {
        return _queryFirst(TABLE, ID, Measure.class,
                "SELECT * FROM tRA_SetUM WHERE measure_uid = ?",
                uid);
    }

    private RecordAccessor saveData(RecordAccessor recordAccessor, boolean toDB,
                                    boolean saveSyncstatus) throws JSONException {
        // The id is written only for database targets, mirroring loadData, so JSON output carries
        // no local id.
        if (toDB) {
            recordAccessor.put(ID, id);
        }
        recordAccessor.put("measure_uid", measure_uid);
        recordAccessor.put("code", code);
        recordAccessor.put("measure_ref", measure_ref);
        recordAccessor.put("name", name);
        recordAccessor.put("unit", FormatUtils.valueToString(unit));
        recordAccessor.put("quantity", quantity);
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
        // A JSONException is reported rather than thrown, and the method then returns null, so
        // callers must handle a null result.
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
            Log.d("SyncableEntity", ex.getMessage(), ex);
        }
    }

    @Override
    public String toString() {
        // A null or blank name falls back to the localized new-measure label.
        if (name == null || name.trim().isEmpty()) {
            return PantheonRAApplication.context.getString(R.string.label_new_measure);
        }
        return name;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        // Mixes the inherited hash with every field that equals compares, so equal objects get
        // equal hashes.
        int result = super.hashCode();
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        result = prime * result + ((measure_ref == null) ? 0 : measure_ref.hashCode());
        result = prime * result + ((measure_uid == null) ? 0 : measure_uid.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((quantity == null) ? 0 : quantity.hashCode());
        result = prime * result + ((unit == null) ? 0 : unit.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        // The superclass check runs first; the instanceof test after it lets subclass instances
        // pass the type check.
        if (!super.equals(obj))
            return false;
        if (!(obj instanceof Measure))
            return false;
        Measure other = (Measure) obj;
        if (code == null) {
            if (other.code != null)
                return false;
        } else if (!code.equals(other.code))
            return false;
        if (measure_ref == null) {
            if (other.measure_ref != null)
                return false;
        } else if (!measure_ref.equals(other.measure_ref))
            return false;
        if (measure_uid == null) {
            if (other.measure_uid != null)
                return false;
        } else if (!measure_uid.equals(other.measure_uid))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (quantity == null) {
            if (other.quantity != null)
                return false;
        } else if (!quantity.equals(other.quantity))
            return false;
        // Units are compared by reference, and two null units count as equal.
        return unit == other.unit;
    }

}
