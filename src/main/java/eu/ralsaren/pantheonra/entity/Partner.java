/*
 * Maps a partner record between a local SQLite table, Android cursors and bundles, and JSON, and
 * provides the static queries that read partners back. Every conversion goes through the private
 * saveData and loadData pair over a RecordAccessor, so a new column must be added to both, and to
 * equals and hashCode. Saving fills a missing partner_uid, reuses the row id of a stored record
 * with the same uid, normalizes oib and anCountryId, stamps a sync status and retries once on a
 * uid clash. Most list queries hide partners flagged acWarehouse unless the
 * show_warehouse_subjects setting is on.
 */
package eu.ralsaren.pantheonra.entity;

import util.SoapPropertyHelper;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteConstraintException;
import android.os.Bundle;
import android.text.TextUtils;

import app.util.FormatUtils;
import app.util.RecordAccessor;

import app.config.ConfigStore;

import app.core.AppException;

import app.enums.DocumentStatus;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.monitor.Log;

import app.fiscal2.MoneyAmount;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

public class Partner extends SyncableEntity implements IJsonifiable {
    public static final String TABLE = "tRA_SetSubj";
	public static final String ID = "partner_id";
    public static final String UID = "partner_uid";
    
    /**
     * Stored either trimmed or as null: loadData and save both turn a blank value into null, so
     * queries and equals never see whitespace-only values.
     */
    public String oib;  // OIB
    public String fiscal_number;
    public String code;
    public String name; // Naziv firme ili ime osobe
    public String first_name;
    public String last_name;
    public String street;
    public String street_num;
    public String zip_code;
    public String town;
    public String region;
    public boolean is_vat;
    public boolean is_active;
    /**
     * A value of 0 is turned into null by save before writing, so no row is stored with a zero
     * country id.
     */
    public Long anCountryId;
    public boolean acBuyer;
    public boolean acSupplier;
    public boolean acWarehouse;
    public boolean acDept;
    public MoneyAmount margin;
    public String email;
    public boolean right_to_forget;
    /**
     * Globally unique key used to match records across sync; save generates one when it is blank,
     * so a saved partner always has one.
     */
    public String partner_uid;

    public Partner() {
    }

    /**
     * Returns true only when oib is blank; any partner with a non-blank oib is refused.
     */
    public boolean checkGDPRPermission() {
        if (!FormatUtils.isBlank(oib))
            return false;
        return true;
    }

    /**
     * Writes every field plus sync_status into the container; withId decides whether partner_id is
     * written, while sync fields are always included.
     */
    @Override
    public void putToContainer(RecordAccessor ra, boolean withId, boolean includeSyncFields) {
        try {
            // A JSONException here is only logged, so a caller cannot tell that the container may
            // be partly filled.
            saveData(ra, withId, true);
        } catch (JSONException e) {
            Log.d("SyncableEntity",e.getMessage(),e);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        RecordAccessor ra = new RecordAccessor(cursor);
        try {
            loadData(ra, true, true);
        } catch (AppException e) {
            Log.d("SyncableEntity",e.getMessage(),e);
        }
    }

    @Override
    public void loadFromBundle(Bundle extras, boolean copy_id) {
        try {
            loadData(new RecordAccessor(extras), copy_id, true);
        } catch (AppException e) {
            Log.d("SyncableEntity",e.getMessage(),e);
        }
    }

    @Override
    public JSONObject putToJson() {
        try {
            RecordAccessor ra = new RecordAccessor(new JSONObject());
            saveData(ra, false, false);
            return ra.json;
        } catch (JSONException e) {
            // On failure the error is reported and null is returned, so callers must handle a null
            // result.
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
        }
        return null;
    }

    @Override
    public void loadFromJson(JSONObject obj) throws AppException {
        try {
            RecordAccessor ra = new RecordAccessor(obj);
            loadData(ra, false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg,e,e.getMessage());
        }
    }

    /**
     * Writes the same keys that loadData reads; a key renamed in one method but not the other is
     * silently lost on the round trip.
     */
    private RecordAccessor saveData(RecordAccessor ra, boolean withId, boolean includeSyncFields) throws JSONException {
        if (withId)
            ra.put(ID, id);
        ra.put("oib", oib);
        ra.put(UID, partner_uid);
        ra.put("fiscal_number",fiscal_number);
        ra.put("code", code);
        ra.put("name", name);
        ra.put("first_name", first_name);
        ra.put("last_name", last_name);
        ra.put("street", street);
        ra.put("street_num", street_num);
        ra.put("zip_code", zip_code);
        ra.put("town", town);
        ra.put("region", region);
        ra.put("is_vat", is_vat);
        ra.put("margin", margin);
        ra.put("email", email);
        ra.put("is_active", is_active);
        ra.put("acBuyer", acBuyer);
        ra.put("acSupplier", acSupplier);
        ra.put("acWarehouse", acWarehouse);
        ra.put("acDept", acDept);
        ra.put("anCountryId", anCountryId);
        ra.put("right_to_forget", right_to_forget);
        if (includeSyncFields)
            ra.put("sync_status", sync_status);
        return ra;
    }
    /**
     * Each getter receives the current field value first, so a missing key keeps what the object
     * already held instead of clearing it.
     */
    private void loadData(RecordAccessor ra, boolean copy_id, boolean includeSyncFields) throws AppException {
        if (copy_id)
            id = ra.getLong(id, ID, false);
        partner_uid = ra.getString(partner_uid, UID, false);
        oib = ra.getString(oib, "oib", true);
        fiscal_number = ra.getString(fiscal_number, "fiscal_number", true);
        code = ra.getString(code, "code", false);
        name = ra.getString(name, "name", false);
        first_name = ra.getString(first_name, "first_name", true);
        last_name = ra.getString(last_name, "last_name", true);
        street = ra.getString(street, "street", true);
        street_num = ra.getString(street_num, "street_num", true);
        zip_code = ra.getString(zip_code, "zip_code", true);
        town = ra.getString(town, "town", true);
        region = ra.getString(region, "region", true);
        is_vat = SoapPropertyHelper.readBoolean(is_vat, ra, "is_vat");
        margin = ra.getDecimal(margin, "margin", true);
        email = ra.getString(email, "email", true);
        is_active = SoapPropertyHelper.readBoolean(is_active, ra, "is_active");
        acBuyer = SoapPropertyHelper.readBoolean(acBuyer, ra, "acBuyer");
        acSupplier = SoapPropertyHelper.readBoolean(acSupplier, ra, "acSupplier");
        acWarehouse = SoapPropertyHelper.readBoolean(acWarehouse, ra, "acWarehouse");
        acDept = SoapPropertyHelper.readBoolean(acDept, ra, "acDept");
        anCountryId = ra.getLong(anCountryId,"anCountryId", true);
        // Runs after all fields are read so oib is normalized the same way as in save: for example
        // "  123 " becomes "123" and "   " becomes null.
        if (FormatUtils.isBlank(oib))
            oib=null;
        else
            oib = oib.trim();
        right_to_forget = SoapPropertyHelper.readBoolean(right_to_forget, ra, "right_to_forget");
        if (includeSyncFields)
            sync_status = DocumentStatus.fromCode(ra.getString(null, "sync_status", true));
    }

    @Override
    public void save() {
        save(DocumentStatus.READY);
    }

    @Override
    public void saveJson() {
        save(DocumentStatus.SENT); // A synced entity is always SENT
    }

    /**
     * A null newState leaves whatever status putContentValues put into the values unchanged.
     */
    public void save(DocumentStatus newState) {
        if (FormatUtils.isBlank(partner_uid))
            partner_uid = FormatUtils.generateUid();

        // Without a row id, a record that already exists under this uid would be inserted a second
        // time; reusing its id lets _save target the stored row.
        if (id == null) {
            // Set id of an existing entry based on the record globally unique ID
            Partner existingRecord = getByUid(partner_uid);
            if (existingRecord != null) {
                id =existingRecord.id;
            }
        }

        if (FormatUtils.isBlank(oib))
            oib = null;
        else
            oib = oib.trim();
        // The null check comes first because unboxing a null Long in the comparison would throw.
        if (anCountryId != null && anCountryId==0L)
            anCountryId = null;

        ContentValues values = new ContentValues();
        putContentValues(values, false);

        if (newState != null) {
            // Both spellings of the status key may be present, so the stale one is removed before
            // the new sync_status is set.
            values.remove("syncStatus"); // Remove syncStatus if previously set
            values.put("sync_status", newState.code);
        }
        try {
            _save(TABLE, ID, values);
        }
        catch (SQLiteConstraintException e) {
            // In case of an insertion fail related to non-unique uid field, generate a new uid and try again
            String uids = e.getMessage();
            // The retry happens only for a new row, when no stored record was found by uid and the
            // constraint message names partner_uid; it is attempted once, and a second clash
            // escapes to the caller.
            if (id==null && uids!=null && uids.contains(UID)) {
                partner_uid = FormatUtils.generateUid();
                values.put(UID,partner_uid);
                _save(TABLE, ID, values);
            }
            else {
                // Any other constraint failure, or any clash while updating an existing row, is
                // passed to the caller unchanged.
                throw e;
            }
        }
    }

    public static Partner get(long id) {
        return Entity._get(TABLE, ID, Partner.class, id);
    }

    @Override
    public Partner get(String uid) {
        return getByUid(uid);
    }

    /**
     * A blank uid returns null without querying, so save never matches a record with an empty uid.
     */
    public static Partner getByUid(String uid) {
        if (FormatUtils.isBlank(uid))
            return null;
        else {
            String query = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
            return Entity._queryFirst(TABLE, ID, Partner.class, query, new String[]{uid});
        }
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    public static ArrayList<Partner> queryPartner() {
        String query;
        String[] args;
        // With the setting on, every partner is listed; otherwise rows whose acWarehouse equals
        // the true flag are left out.
        if (ConfigStore.getBooleanOrDefault("show_warehouse_subjects", false)) { // Include also warehouse subjects
            query = "SELECT * FROM " + TABLE + " ORDER BY code";
            args = null;
        } else {
            query = "SELECT * FROM " + TABLE + " WHERE " + "acWarehouse <> ?" + " ORDER BY code";
            args = new String[] {FormatUtils.booleanToYn(true)};
        }
        return Entity._queryAll(TABLE, ID, Partner.class, query, args);
    }

    /**
     * Same warehouse rule as queryPartner, restricted to rows where is_active holds the true flag.
     */
    public static ArrayList<Partner> queryActivePartner() {
        String query;
        String[] args;
        if (ConfigStore.getBooleanOrDefault("show_warehouse_subjects", false)) { //  Include also warehouse subjects
            query = "SELECT * FROM " + TABLE + " WHERE " + "is_active = ? " + "ORDER BY code";
            args = new String[] {FormatUtils.booleanToYn(true)};
        } else {
            query = "SELECT * FROM " + TABLE + " WHERE " + "is_active = ? " + "AND acWarehouse <> ? " + "ORDER BY code";
            args = new String[] {FormatUtils.booleanToYn(true),FormatUtils.booleanToYn(true)};
        }
        return Entity._queryAll(TABLE, ID, Partner.class, query, args);
    }

    /**
     * Unlike the other list queries, this one always leaves out warehouse partners, whatever
     * show_warehouse_subjects says.
     */
    public static ArrayList<Partner> queryPartnerBySyncStatus(DocumentStatus status) {
        String query = "SELECT * FROM " + TABLE + " WHERE sync_status = ? AND acWarehouse <> ?";
        String[] args = new String[] {FormatUtils.valueToString(status),FormatUtils.booleanToYn(true)};
        return Entity._queryAll(TABLE, ID, Partner.class, query, args);
    }

    public static ArrayList<Partner> querySearchPartner(String searchKey) {
        return querySearchPartner(searchKey, false);
    }

    /**
     * onlySaleSubjects only adds the is_active filter; the warehouse rule still follows the
     * show_warehouse_subjects setting.
     */
    public static ArrayList<Partner> querySearchPartner(String searchKey, boolean onlySaleSubjects) {
        String query;

        if (ConfigStore.getBooleanOrDefault("show_warehouse_subjects", false)) //  Include also warehouse subjects
            query = "SELECT * FROM " + TABLE + " WHERE 1=1";
        else
            query = "SELECT * FROM " + TABLE + " WHERE 1=1 AND acWarehouse <> 'Y'";

        String condition =  QueryHelpers.searchClause(searchKey,"name", "first_name", "last_name", "oib", "code");
        if (onlySaleSubjects)
            query += " AND is_active='Y'";
        if (!TextUtils.isEmpty(condition))
            query += " AND " + condition;

        // One set of search arguments for each searched column
        String[] patternSearch = QueryHelpers.searchArgument(searchKey);

        // Five copies of the search arguments match the five columns passed to searchClause in
        // order (name, first_name, last_name, oib, code); adding or removing a column means
        // changing both.
        return Entity._queryAll(TABLE, ID, Partner.class, query, FormatUtils.concatArrays(patternSearch,patternSearch,patternSearch,patternSearch,patternSearch));
    }
    public static Partner getPartnerByOib(String oib) {
        // SQLite SUBSTR is 1-based, so SUBSTR(oib,3) drops the first two characters: a stored
        // value with a two-character prefix still matches the bare number. If both forms match
        // different rows, the first row returned wins.
        String query = "SELECT * FROM " + TABLE + " WHERE oib = ? or " + "SUBSTR(oib,3) = ? ";
        return Entity._queryFirst(TABLE, ID, Partner.class, query, new String[]{oib,oib});
    }

    public static String getNextCode(Character prefix) {
        return QueryHelpers.nextCode(TABLE, prefix, 'S');
    }

    public static Partner getMainWarehouse() {
        // Among all partners flagged acWarehouse, the one with the lowest partner_id counts as the
        // main warehouse; null is returned if there is none.
        String query = "SELECT * FROM " + TABLE + " WHERE acWarehouse=? ORDER BY " + "partner_id" + " LIMIT 1";
        Partner warehouse = Entity._queryFirst(TABLE, ID, Partner.class, query,  new String[]{FormatUtils.booleanToYn(true)});
        return warehouse;
    }
    /**
     * Runs the same query as getMainWarehouse and returns only its id, or null when no warehouse
     * exists.
     */
    public static Long getMainWarehouseId() {
        String query = "SELECT * FROM " + TABLE + " WHERE acWarehouse=? ORDER BY " + "partner_id" + " LIMIT 1";
        Partner warehouse = Entity._queryFirst(TABLE, ID, Partner.class, query,  new String[]{FormatUtils.booleanToYn(true)});
        if (warehouse==null)
            return null;
        else
            return warehouse.id;
    }



    /**
     * Falls back from name to first and last name, then oib, then a fixed label. With name blank,
     * first_name "X" and last_name null, the result is "X " with a trailing space.
     */
    @Override
    public String toString() {
        if (name != null && !name.trim().isEmpty())
            return name;
        if ((first_name != null && !first_name.trim().isEmpty()) || (last_name != null && !last_name.trim().isEmpty())) {
            return (first_name == null ? "" : first_name) + " " + (last_name == null ? "" : last_name);
        }
        if (oib != null && !oib.isEmpty())
            return oib;
        return "Partner";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass rather than instanceof means a subclass instance never equals a Partner, which
        // keeps equals symmetric.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Partner obj = (Partner) o;

        if (is_vat != obj.is_vat) return false;
        if (is_active != obj.is_active) return false;
        if (acBuyer != obj.acBuyer) return false;
        if (acSupplier != obj.acSupplier) return false;
        if (acWarehouse != obj.acWarehouse) return false;
        if (acDept != obj.acDept) return false;

        if (right_to_forget != obj.right_to_forget) return false;
        if (partner_uid != null ? !partner_uid.equals(obj.partner_uid) : obj.partner_uid != null)
            return false;
        if (oib != null ? !oib.equals(obj.oib) : obj.oib != null) return false;
        if (fiscal_number != null ? !fiscal_number.equals(obj.fiscal_number) : obj.fiscal_number != null)
            return false;
        if (code != null ? !code.equals(obj.code) : obj.code != null) return false;
        if (name != null ? !name.equals(obj.name) : obj.name != null) return false;
        if (first_name != null ? !first_name.equals(obj.first_name) : obj.first_name != null)
            return false;
        if (last_name != null ? !last_name.equals(obj.last_name) : obj.last_name != null)
            return false;
        if (street != null ? !street.equals(obj.street) : obj.street != null) return false;
        if (street_num != null ? !street_num.equals(obj.street_num) : obj.street_num != null)
            return false;
        if (zip_code != null ? !zip_code.equals(obj.zip_code) : obj.zip_code != null) return false;
        if (town != null ? !town.equals(obj.town) : obj.town != null) return false;
        if (region != null ? !region.equals(obj.region) : obj.region != null) return false;
        if (margin != null ? !margin.equals(obj.margin) : obj.margin != null) return false;
        if (email != null ? !email.equals(obj.email) : obj.email != null) return false;
        // Compares every field that hashCode mixes in, so equal partners always produce equal hash
        // codes.
        return anCountryId != null ? anCountryId.equals(obj.anCountryId) : obj.anCountryId == null;

    }

    @Override
    public int hashCode() {
        // Each field is folded in with the usual multiply-by-31 step in a fixed order; reordering
        // the lines changes hash values but not correctness.
        int result = super.hashCode();
        result = 31 * result + (partner_uid != null ? partner_uid.hashCode() : 0);
        result = 31 * result + (oib != null ? oib.hashCode() : 0);
        result = 31 * result + (fiscal_number != null ? fiscal_number.hashCode() : 0);
        result = 31 * result + (code != null ? code.hashCode() : 0);
        result = 31 * result + (name != null ? name.hashCode() : 0);
        result = 31 * result + (first_name != null ? first_name.hashCode() : 0);
        result = 31 * result + (last_name != null ? last_name.hashCode() : 0);
        result = 31 * result + (street != null ? street.hashCode() : 0);
        result = 31 * result + (street_num != null ? street_num.hashCode() : 0);
        result = 31 * result + (zip_code != null ? zip_code.hashCode() : 0);
        result = 31 * result + (town != null ? town.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        result = 31 * result + (is_vat ? 1 : 0);
        result = 31 * result + (margin != null ? margin.hashCode() : 0);
        result = 31 * result + (email != null ? email.hashCode() : 0);
        result = 31 * result + (is_active ? 1 : 0);
        result = 31 * result + (acBuyer ? 1 : 0);
        result = 31 * result + (acSupplier ? 1 : 0);
        result = 31 * result + (acWarehouse ? 1 : 0);
        result = 31 * result + (acDept ? 1 : 0);
        result = 31 * result + (right_to_forget ? 1 : 0);
        result = 31 * result + (anCountryId != null ? anCountryId.hashCode() : 0);
        return result;
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE,ID);
    }
}
