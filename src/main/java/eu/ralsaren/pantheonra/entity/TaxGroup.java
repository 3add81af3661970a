/*
 * Maps one tax group row (uid, code, reference text, active flag, sync status) between the
 * database, Android bundles and JSON, and keeps its set of tax ids in a separate relation table.
 * The tax id set is held in memory and filled either lazily from the database, from a bundle's
 * long array, or by resolving tax uids from JSON. Saving writes the group row first and then
 * brings the relation table in line with the in-memory set by adding missing links and removing
 * stale ones. JSON output lists the member taxes by uid, read from the database rather than from
 * the in-memory set.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;
import app.holder.TypedHolder;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import app.core.AppException;
import app.syratra.CursorUtils;
import app.enums.DocumentStatus;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class TaxGroup extends SyncableEntity implements IJsonifiable {
    // database table name
    public static final String TABLE = "tRA_BillTaxGroup";

    // database table column names
    public static final String ID = "tax_group_id";

    // other tables
    public static final String TAX_REL_TABLE = "tRA_BillTaxGroupTax";

    public String tax_group_uid;
    public String code;
    public String tax_group_ref;
    /**
     * Stored as a Y/N text value in containers (booleanToYn) and read back with isYes or
     * CursorUtils, not as a number.
     */
    public boolean is_active;

    // list of ids from different table(s)
    private HashSet<Long> taxes;

    /**
     * Compares the inherited state plus every field, including the tax id set, so two groups are
     * equal only if both have loaded (or both lack) the same taxes; calling getTaxIds on one turns
     * a null set into a filled one and can change the result.
     */
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        if (!(obj instanceof TaxGroup)) {
            return false;
        }
        TaxGroup other = (TaxGroup) obj;
        if (is_active != other.is_active) {
            return false;
        }
        if (code == null) {
            if (other.code != null) {
                return false;
            }
        } else if (!code.equals(other.code)) {
            return false;
        }
        if (tax_group_ref == null) {
            if (other.tax_group_ref != null) {
                return false;
            }
        } else if (!tax_group_ref.equals(other.tax_group_ref)) {
            return false;
        }
        if (tax_group_uid == null) {
            if (other.tax_group_uid != null) {
                return false;
            }
        } else if (!tax_group_uid.equals(other.tax_group_uid)) {
            return false;
        }
        if (taxes == null) {
            if (other.taxes != null) {
                return false;
            }
        } else if (!taxes.equals(other.taxes)) {
            return false;
        }
        return true;
    }

    /**
     * Looks up the row id by code through the shared query helper, passing the 'G' marker used for
     * this table's codes, as getNextCode does.
     */
    public static Long getIdFromCode(String code) {
        return QueryHelpers.findIdByCode(TABLE, ID, code, 'G');
    }

    /**
     * Instance method so it can be called through any TaxGroup object, as loadFromJson does with
     * Tax; returns the first row whose uid matches, or whatever _queryFirst gives when none does.
     */
    public TaxGroup get(String uid) {
        return _queryFirst(TABLE, ID, TaxGroup.class, "SELECT * FROM " + TABLE + " WHERE tax_group_uid = ?",
                new String[] { uid });
    }

    public static TaxGroup get(long id) {
        return _get("tRA_BillTaxGroup", ID, TaxGroup.class, id);
    }

    public static String getNextCode(Character prefix) {
        return QueryHelpers.nextCode(TABLE, prefix, 'G');
    }

    /**
     * If tax group id is set, returns all tax ids of tax group
     */
    public HashSet<Long> getTaxIds() {
        // Lazy load happens only once; an unsaved group (id null) gets an empty set, and later
        // database changes are not seen until the set is replaced.
        if (taxes == null) {
            taxes = new HashSet<>();
            if (id != null) {
                for (Tax tax: Tax.queryByTaxGroupId(id)) {
                    taxes.add(tax.id);
                }
            }
        }
        return taxes;
    }

    public int hashCode() {
        int prime = 31;
        int result = super.hashCode();
        // 1231 and 1237 are the values Boolean.hashCode uses for true and false, keeping the hash
        // consistent with the field-by-field equals.
        result = prime * result + (is_active ? 1231 : 1237);
        result = prime * result + ((code == null) ? 0 : code.hashCode());
        result = prime * result + ((tax_group_ref == null) ? 0 : tax_group_ref.hashCode());
        result = prime * result + ((tax_group_uid == null) ? 0 : tax_group_uid.hashCode());
        result = prime * result + ((taxes == null) ? 0 : taxes.hashCode());
        return result;
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean saveId) {
        // Id is taken from the bundle only when saveId is true, so a copied bundle can become a
        // new record.
        TypedHolder dataBundle = new TypedHolder(bundle, 16);

        if (saveId) id = dataBundle.getLong(ID);
        tax_group_uid = dataBundle.getString("tax_group_uid");
        code = dataBundle.getString("code");
        tax_group_ref = dataBundle.getString("tax_group_ref");
        is_active = FormatUtils.isYes(dataBundle.getString("is_active"));
        sync_status = DocumentStatus.fromCode(dataBundle.getString("sync_status"));

        // The set is always replaced, so a bundle without "taxes" yields an empty set, and a later
        // save then removes every saved relation of this group.
        taxes = new HashSet<>();
        if (bundle.containsKey("taxes")) {
            long[] ids = bundle.getLongArray("taxes");
            if (ids != null) {
                for (long id : ids) {
                    taxes.add(id);
                }
            }
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // Every column is read by name, so the cursor must come from a SELECT that includes all of
        // them, as the SELECT * queries here do; the tax set is left alone and loaded lazily.
        id = cursor.getLong(cursor.getColumnIndex(ID));
        tax_group_uid = cursor.getString(cursor.getColumnIndex("tax_group_uid"));
        code = cursor.getString(cursor.getColumnIndex("code"));
        tax_group_ref = cursor.getString(cursor.getColumnIndex("tax_group_ref"));
        is_active = CursorUtils.getBooleanFromCursor(cursor, "is_active");
        sync_status = DocumentStatus.fromCode(cursor.getString(cursor.getColumnIndex("sync_status")));
    }

    @Override
    public void loadFromJson(JSONObject jsonObject) throws AppException {
        try {
            // The current field value is passed in alongside the key, and each read error is
            // rewrapped with the table name below.
            tax_group_uid = CursorUtils.getStringFromJson(tax_group_uid, "tax_group_uid", jsonObject, false);
            code = CursorUtils.getStringFromJson(code, "code", jsonObject, false);
            tax_group_ref = CursorUtils.getStringFromJson(tax_group_ref, "tax_group_ref", jsonObject, false);
            is_active = CursorUtils.getBooleanFromJson(is_active, "is_active", jsonObject);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg2, e, new Object[] { TABLE, e.getMessage() });
        }

        // An absent or null "taxes" key leaves the set null, which makes saveTaxRelations skip and
        // keep the stored relations as they are.
        taxes = null;
        try {
            if (jsonObject.has("taxes") && !jsonObject.isNull("taxes")) {
                taxes = new HashSet<>();
                JSONArray list = jsonObject.getJSONArray("taxes");
                // Empty Tax used only to call its instance uid lookup.
                Tax o = new Tax();
                for (int i = 0; i < list.length(); i++) {
                    if (list.isNull(i)) {
                        // A null entry fails the whole load rather than being skipped.
                        throw new AppException(R.string.error_cloud_entity_load_arg2, TABLE, "Null porez u listi poreza");
                    }

                    String taxUid = list.getString(i);
                    Tax tax = o.get(taxUid);
                    if (tax == null) {
                        // Any uid with no local Tax row aborts the load, so referenced taxes must
                        // be stored before their group; ids already added stay in the partly
                        // filled set.
                        throw new AppException(R.string.error_cloud_entity_load_bad_uid_arg3, TABLE, "tax_uid", taxUid);
                    }
                    taxes.add(tax.id);
                }
            }
        } catch (JSONException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg2, e, new Object[] { TABLE, e.getMessage() });
        }
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void putToContainer(RecordAccessor ra, boolean putId, boolean putRelations) {
        try {
            // Containers built for a new record omit the id so the store can assign one.
            if (putId) ra.put(ID, id);
            ra.put("tax_group_uid", tax_group_uid);
            ra.put("code", code);
            ra.put("tax_group_ref", tax_group_ref);
            ra.put("is_active", FormatUtils.booleanToYn(is_active));
            ra.put("sync_status", FormatUtils.valueToString(sync_status));

            // Relations are written only when asked for and non-empty; getTaxIds may hit the
            // database on its first call here.
            if (putRelations && getTaxIds().size() > 0) {
                long[] ids = new long[getTaxIds().size()];
                int i = 0;
                for (Long id : getTaxIds()) {
                    ids[i++] = id;
                }
                // only bundle containers support arrays
                if (ra.storageType == 1 && ra.bundle != null) {
                    // Storage type 1 with a bundle is the only case that takes arrays; any other
                    // container with relations requested and taxes present gets a
                    // RuntimeException.
                    ra.bundle.putLongArray("taxes", ids);
                } else {
                    throw new RuntimeException("Arrays not supported for current container");
                }
            }
        } catch (JSONException e) {
            // JSON errors from put are only logged, leaving the container partly filled.
            Log.d("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public JSONObject putToJson() {
        JSONObject jsonObject = new JSONObject();

        try {
            // Null fields are written as explicit JSON nulls so the keys are always present.
            jsonObject.put("tax_group_uid", tax_group_uid != null ? tax_group_uid : JSONObject.NULL);
            jsonObject.put("code", code != null ? code : JSONObject.NULL);
            jsonObject.put("tax_group_ref", tax_group_ref != null ? tax_group_ref : JSONObject.NULL);
            jsonObject.put("is_active", is_active);

            JSONArray taxUids = new JSONArray();

            // Uses the relations already in the database for this id, so unsaved changes to the
            // in-memory set are not included; a null id is passed through to the query as is.
            for (Tax tax : Tax.queryByTaxGroupId(this.id)) {
                taxUids.put(tax.tax_uid);
            }

            jsonObject.put("taxes", taxUids);
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_put);
            // On failure the error is reported and null is returned, so callers must handle a null
            // object.
            return null;
        }

        return jsonObject;
    }

    @Override
    public void save() {
        // A local save marks the row READY, while saveJson marks it SENT.
        save(DocumentStatus.READY);
    }

    public void save(DocumentStatus status) {
        ContentValues cv = new ContentValues();
        putContentValues(cv, false);

        // A non-null status overrides whatever status putContentValues wrote; with null the values
        // from putContentValues are kept.
        if (status != null) {
            cv.remove("syncStatus");
            cv.put("sync_status", status.code);
        }

        _save(TABLE, ID, cv);
        // Relations are synced after the group row is written, using the id held after _save.
        saveTaxRelations();
    }

    @Override
    public void saveJson() {
        // Data arriving as JSON is stored as SENT so it is not queued to go out again.
        save(DocumentStatus.SENT);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public void saveRelation(Long Id) {
        // Links this group's id and the given tax id in the relation table; the second name is
        // passed to the shared helper as given.
        _saveRelation(TAX_REL_TABLE, "tRA_SetTax", ID,
                "tax_id", Id);
    }

    @Override
    public void deleteRelation(Long Id) {
        _deleteRelation(TAX_REL_TABLE, "tRA_SetTax", ID,
                "tax_id", Id);
    }

    public TaxGroup(boolean newRecord) {
        // Creates a group with a freshly generated uid; the no-arg constructor leaves it null for
        // loading.
        tax_group_uid = FormatUtils.generateUid();
    }

    public TaxGroup() {
    }

    public void saveTaxRelations() {
        // A null set means relations were never loaded or set, so the stored links are left
        // unchanged.
        if (taxes == null) {
            return;
        }

        // Diffs the wanted set against the stored one; for example stored {1, 2} and wanted {2, 3}
        // adds tax 3 and removes tax 1, leaving 2 untouched.
        HashSet<Long> savedTaxes = new HashSet<>();

        if (id != null) {
            for (Tax tax : Tax.queryByTaxGroupId(id)) {
                savedTaxes.add(tax.id);
            }
        }

        // save relations
        for (Long taxId : taxes) {
            if (!savedTaxes.contains(taxId)) {
                saveRelation(taxId);
            }
        }

        // delete relations
        for (Long taxId : savedTaxes) {
            if (!taxes.contains(taxId)) {
                deleteRelation(taxId);
            }
        }
    }

    public void setTaxIds(HashSet<Long> taxes) {
        this.taxes = taxes;
    }

    public String toString() {
        // A blank or whitespace-only reference shows the localized new-group label.
        if (tax_group_ref==null || tax_group_ref.trim().isEmpty())
            return PantheonRAApplication.context.getString(R.string.label_new_tax_group);
        return tax_group_ref;
    }

    /**
     * Results are sorted by code
     */
    public static EntityList<TaxGroup> query() {
        return _queryAll(TABLE, ID, TaxGroup.class, "SELECT * FROM " + TABLE + " ORDER BY code", null);
    }

    /**
     * Results are sorted by code
     */
    public static EntityList<TaxGroup> queryActive() {
        // Compares with the same Y/N text that putToContainer stores for true.
        return _queryAll(TABLE, ID, TaxGroup.class, "SELECT * FROM " + TABLE + " WHERE is_active='"
                + FormatUtils.booleanToYn(true) + "' ORDER BY code", null);
    }

    public static EntityList<TaxGroup> queryBySyncStatus(DocumentStatus status) {
        return _queryAll(TABLE, ID, TaxGroup.class, "SELECT * FROM " + TABLE + " WHERE sync_status = ?", new String[] { FormatUtils.valueToString(status) });
    }

    public static ArrayList<TaxGroup> querySearch(String text) {
        String[] searchNeedles = QueryHelpers.searchArgument(text);
        String query = QueryHelpers.searchClause(text, "tax_group_ref", "code");

        // With no search clause (for example empty text) every group is returned, still ordered by
        // code.
        String statement = !TextUtils.isEmpty(query) ? ("SELECT * FROM " + TABLE + " WHERE " + query) : ("SELECT * FROM " + TABLE);
        statement += " ORDER BY code";

        // The search needles are combined by concatArrays before being bound to the placeholders
        // in the clause built from tax_group_ref and code.
        return _queryAll(TABLE, ID, TaxGroup.class, statement, FormatUtils.concatArrays(searchNeedles, new String[][] { searchNeedles }));
    }

    public static TaxGroup getTaxGroupByRef(String code) {
        return _queryFirst(TABLE, ID, TaxGroup.class,
                "SELECT * FROM " + TABLE + " WHERE tax_group_ref = ?", new String[]{code});
    }

    public static TaxGroup getTaxGroupByName() {
        // Looks up the group whose reference equals this fixed text; returns the first match only.
        String uje="PDV 15%";
        return _queryFirst(TABLE, ID, TaxGroup.class,
                "SELECT * FROM " + TABLE + " WHERE tax_group_ref = ?", new String[]{uje});
    }
}
