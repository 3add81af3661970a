/*
 * Maps one row of table tRA_CompanyUnit (a company unit's identifiers, address, activity flags,
 * cadastral data and premise type) onto public fields, and moves those fields in and out of
 * bundles, cursors, content values and JSON. All loading goes through loadData and all writing
 * through saveData. Both take a RecordAccessor plus two flags: the first decides whether the id is
 * read or written, the second whether sync_status is. The public load, put and JSON methods only
 * pick the accessor and the flag values. The static finders and save, delete and markSent hand the
 * table and key names to inherited helpers.
 */
package eu.ralsaren.pantheonra.entity;

import util.SoapPropertyHelper;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.BaseBundle;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import app.core.AppException;

import app.util.FormatUtils;
import app.util.RecordAccessor;

import app.syratra.CursorUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;
import app.enums.PremiseType;

/**
 * Most fields use their own name as the column and JSON key; the cadastral and premise fields use
 * keys with an "ac" prefix, so loadData, saveData, equals, hashCode and copyFrom must all be
 * edited together when a field is added.
 */
public class CompanyUnit extends SyncableEntity implements IJsonifiable {
    /**
     * Key column name passed to every inherited lookup, save and delete helper together with
     * TABLE.
     */
    public static final String ID = "company_unit_id";
    public static final String TABLE = "tRA_CompanyUnit";

    public String company_unit_uid ;
    public String company_unit_ref ;
    public String description ;
    public String street ;
    public String street_num ;
    public String zip_code ;
    public String town ;
    public String region ;
    public String other_types_of_unit_desc ;
    public String working_hours ;

    public java.util.Date activation_uts ;
    public boolean         is_active ;
    public boolean         has_pending_requests ;

    /**
     * Stored under acCadastralNumber, acBuildingNumber and acBuildingSectionNumber rather than
     * under the field names.
     */
    public String cadastral_number;
    public String building_number;
    public String building_section_number;
    public PremiseType premise_type;

    public CompanyUnit() {}


    /**
     * Primary-key lookup through the inherited _get helper.
     */
    public static CompanyUnit get(long id) {
        return _get(TABLE, ID, CompanyUnit.class, id);
    }

    /**
     * The uid is bound as a query parameter rather than concatenated into the SQL, and only the
     * first matching row is returned; the state of the instance it is called on is not used.
     */
    @Override
    public CompanyUnit get(String uid) {
        String[] args = {uid};

        return _queryFirst(TABLE, ID, CompanyUnit.class, "SELECT * FROM " + TABLE + " WHERE company_unit_uid = ?", args);
    }

    public static ArrayList<CompanyUnit> query() {
        return _queryAll(TABLE, ID, CompanyUnit.class, "SELECT * FROM " + TABLE, null);
    }

    /**
     * The status is turned into its stored text by FormatUtils.valueToString and matched against
     * the sync_status column.
     */
    public static ArrayList<CompanyUnit> queryBySyncStatus(DocumentStatus status) {
        String[] args = {FormatUtils.valueToString(status)};

        return _queryAll(TABLE, ID, CompanyUnit.class, "SELECT * FROM " + TABLE + " WHERE sync_status = ?", args);
    }


    /**
     * Each getter receives the current field value as its first argument along with the key, so
     * the caller's existing value is handed over for every field read.
     */
    private void loadData(RecordAccessor ra, boolean fromJson, boolean fromDb) throws AppException {
        // Only loadFromCursor and loadFromBundle with withId set pass true here; loadFromJson
        // never reads the id.
        if (fromJson)
            id = ra.getLong(id, ID, false);

        company_unit_uid = ra.getString(company_unit_uid, "company_unit_uid", false);
        company_unit_ref = ra.getString(company_unit_ref, "company_unit_ref", false);
        description = ra.getString(description, "description", true);
        street = ra.getString(street, "street", true);
        street_num = ra.getString(street_num, "street_num", true);
        zip_code = ra.getString(zip_code, "zip_code", true);
        town = ra.getString(town, "town", true);
        region = ra.getString(region, "region", true);
        other_types_of_unit_desc = ra.getString(other_types_of_unit_desc, "other_types_of_unit_desc", true);
        working_hours = ra.getString(working_hours, "working_hours", true);
        activation_uts = ra.getDate(activation_uts, "activation_uts", true);
        // The flags are read through SoapPropertyHelper rather than the accessor's own getters,
        // again passing the current value.
        is_active = SoapPropertyHelper.getBoolean(is_active, ra, "is_active");
        has_pending_requests = SoapPropertyHelper.getBoolean(has_pending_requests, ra, "has_pending_requests");

        cadastral_number = ra.getString(cadastral_number, "acCadastralNumber", true);
        building_number = ra.getString(building_number, "acBuildingNumber", true);
        building_section_number = ra.getString(building_section_number, "acBuildingSectionNumber", true);

        // Source types: 1 = bundle, 2 = cursor, 3 = content values, 4 = JSON
        PremiseType premiseType = premise_type;
        // The premise type is stored as a code string and mapped back through PremiseType.byCode,
        // which the generic accessor getters do not do, so each storage type is handled by hand.
        BaseBundle bundle = ra.bundle;
        int sourceType = ra.storageType;
        ContentValues contentValues;
        Cursor cursor;
        JSONObject json;
        // A bundle without the acPremiseType key matches no branch and lands in the final else,
        // which clears the premise type.
        if (sourceType == 1 && bundle != null && bundle.containsKey("acPremiseType")) {
            premiseType = PremiseType.byCode.get(bundle.getString("acPremiseType"));
        } else if (sourceType == 3 && (contentValues = ra.values) != null) {
            premiseType = PremiseType.byCode.get(contentValues.getAsString("acPremiseType"));
        } else if (sourceType == 2 && (cursor = ra.cursor) != null) {
            premiseType = PremiseType.byCode.get(cursor.getString(cursor.getColumnIndex("acPremiseType")));
        } else if (sourceType == 4 && (json = ra.json) != null) {
            // In JSON a missing key keeps the previous premise_type, an explicit null clears it,
            // and a code with no match in byCode throws an AppException carrying the key and the
            // raw value.
            try {
                if (json.has("acPremiseType")) {
                    if (!json.isNull("acPremiseType")) {
                        premiseType = PremiseType.byCode.get(json.getString("acPremiseType"));
                        if (premiseType == null)
                            throw new AppException(R.string.error_cloud_entity_load_enum_arg2, "acPremiseType",
                                    json.getString("acPremiseType"));
                    } else {
                        premiseType = null;
                    }
                }
            } catch (JSONException e) {
                // A JSON read failure is rethrown as an AppException that names the key.
                throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{"acPremiseType"});
            }
            CursorUtils.checkValue("acPremiseType", premiseType, true);
        } else {
            // Any other storage type, or a source object that is null, clears the premise type.
            premiseType = null;
        }
        premise_type = premiseType;

        // sync_status is read with null as the current value and converted with
        // DocumentStatus.fromCode.
        if (fromDb)
            sync_status = DocumentStatus.fromCode(ra.getString(null, "sync_status", true));

    }


    /**
     * Mirror of loadData. It writes the same keys, including the premise type as its enum value,
     * and returns the accessor it was given so putToJson can take the filled JSON back out of it.
     */
    private RecordAccessor saveData(RecordAccessor ra, boolean fromJson, boolean fromDb) throws JSONException {
        if (fromJson)
            ra.put(ID, id);

        ra.put("company_unit_uid", company_unit_uid);
        ra.put("company_unit_ref", company_unit_ref);
        ra.put("description", description);
        ra.put("street", street);
        ra.put("street_num", street_num);
        ra.put("zip_code", zip_code);
        ra.put("town", town);
        ra.put("region", region);
        ra.put("other_types_of_unit_desc", other_types_of_unit_desc);
        ra.put("working_hours", working_hours);
        ra.put("activation_uts", activation_uts);
        ra.put("is_active", is_active);
        ra.put("has_pending_requests", has_pending_requests);

        ra.put("acCadastralNumber", cadastral_number);
        ra.put("acBuildingNumber", building_number);
        ra.put("acBuildingSectionNumber", building_section_number);
        ra.put("acPremiseType", premise_type);

        if (fromDb)
            ra.put("sync_status", sync_status);

        return ra;
    }


    /**
     * Delegates to the superclass first, then compares every field that hashCode mixes in, so
     * equal objects also hash equally.
     */
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CompanyUnit that = (CompanyUnit) o;

        if (is_active != that.is_active) return false;
        if (has_pending_requests != that.has_pending_requests) return false;
        if (company_unit_uid != null ? !company_unit_uid.equals(that.company_unit_uid) : that.company_unit_uid != null)
            return false;
        if (company_unit_ref != null ? !company_unit_ref.equals(that.company_unit_ref) : that.company_unit_ref != null)
            return false;
        if (description != null ? !description.equals(that.description) : that.description != null)
            return false;
        if (street != null ? !street.equals(that.street) : that.street != null) return false;
        if (street_num != null ? !street_num.equals(that.street_num) : that.street_num != null)
            return false;
        if (zip_code != null ? !zip_code.equals(that.zip_code) : that.zip_code != null)
            return false;
        if (town != null ? !town.equals(that.town) : that.town != null) return false;
        if (region != null ? !region.equals(that.region) : that.region != null) return false;
        if (other_types_of_unit_desc != null ? !other_types_of_unit_desc.equals(that.other_types_of_unit_desc) : that.other_types_of_unit_desc != null)
            return false;
        if (working_hours != null ? !working_hours.equals(that.working_hours) : that.working_hours != null)
            return false;
        if (activation_uts != null ? !activation_uts.equals(that.activation_uts) : that.activation_uts != null)
            return false;

        if (cadastral_number != null ? !cadastral_number.equals(that.cadastral_number) : that.cadastral_number != null)
            return false;
        if (building_number != null ? !building_number.equals(that.building_number) : that.building_number != null)
            return false;
        if (building_section_number != null ? !building_section_number.equals(that.building_section_number) : that.building_section_number != null)
            return false;
        // Enum constants are unique, so identity comparison is enough here.
        if (premise_type != that.premise_type)
            return false;

        return true;
    }


    /**
     * Mixes the superclass hash with every compared field using the usual factor 31, counting null
     * as 0 and the booleans as 1 or 0.
     */
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (company_unit_uid != null ? company_unit_uid.hashCode() : 0);
        result = 31 * result + (company_unit_ref != null ? company_unit_ref.hashCode() : 0);
        result = 31 * result + (description != null ? description.hashCode() : 0);
        result = 31 * result + (street != null ? street.hashCode() : 0);
        result = 31 * result + (street_num != null ? street_num.hashCode() : 0);
        result = 31 * result + (zip_code != null ? zip_code.hashCode() : 0);
        result = 31 * result + (town != null ? town.hashCode() : 0);
        result = 31 * result + (region != null ? region.hashCode() : 0);
        result = 31 * result + (other_types_of_unit_desc != null ? other_types_of_unit_desc.hashCode() : 0);
        result = 31 * result + (working_hours != null ? working_hours.hashCode() : 0);
        result = 31 * result + (activation_uts != null ? activation_uts.hashCode() : 0);
        result = 31 * result + (is_active ? 1 : 0);
        result = 31 * result + (has_pending_requests ? 1 : 0);

        result = 31 * result + (cadastral_number != null ? cadastral_number.hashCode() : 0);
        result = 31 * result + (building_number != null ? building_number.hashCode() : 0);
        result = 31 * result + (building_section_number != null ? building_section_number.hashCode() : 0);
        result = 31 * result + (premise_type != null ? premise_type.hashCode() : 0);

        return result;
    }


    /**
     * Copy constructor; see copyFrom for what is shared.
     */
    public CompanyUnit(CompanyUnit source, boolean copyId) {
        copyFrom(source, copyId);
    }

    /**
     * Field assignments copy references, so activation_uts ends up as the same Date object in both
     * units. sync_status is always copied, the id only when copyId is set.
     */
    public void copyFrom(CompanyUnit source, boolean copyId) {
        if (copyId)
            id = source.id;

        company_unit_uid = source.company_unit_uid;
        company_unit_ref = source.company_unit_ref;
        description = source.description;
        street = source.street;
        street_num = source.street_num;
        zip_code = source.zip_code;
        town = source.town;
        region = source.region;
        other_types_of_unit_desc = source.other_types_of_unit_desc;
        working_hours = source.working_hours;
        activation_uts = source.activation_uts;
        is_active = source.is_active;
        has_pending_requests = source.has_pending_requests;

        cadastral_number = source.cadastral_number;
        building_number = source.building_number;
        building_section_number = source.building_section_number;
        premise_type = source.premise_type;

        sync_status = source.sync_status;
    }


    /**
     * Builds "town, street number" while skipping blank parts. For example, town "Springfield",
     * street "Main St" and number "5" give "Springfield, Main St 5"; with a blank town it is "Main
     * St 5"; all blank gives an empty string.
     */
    public String getAddressLine() {
        StringBuilder sb = new StringBuilder();

        if (! FormatUtils.isBlank(town))
            sb.append(town);

        if (! FormatUtils.isBlank(street)) {
            // The separator is only added once the builder already holds text, so the line never
            // starts with ", " or a space.
            if (! FormatUtils.isBlank(sb.toString()))
                sb.append(", ");

            sb.append(street);
        }

        if (! FormatUtils.isBlank(street_num)) {
            if (! FormatUtils.isBlank(sb.toString()))
                sb.append(" ");

            sb.append(street_num);
        }

        return sb.toString();
    }


    /**
     * Returns the reference, which may be null.
     */
    public String toString() {
        return company_unit_ref;
    }


    // Support for the IJsonifiable interface
    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        // Both flags are false, so neither id nor sync_status is taken from JSON. A load error is
        // wrapped again in the generic entity-load message.
        try {
            loadData(new RecordAccessor(json), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    @Override
    public JSONObject putToJson() {
        // On a JSONException the error is reported and null is returned, so callers must handle a
        // null result.
        try {
            RecordAccessor ra = saveData(new RecordAccessor(new JSONObject()), false, false);
            return ra.json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
        }

        return null;
    }


    @Override
    public void loadFromBundle(Bundle data, boolean withId) {
        // An AppException is only logged, so the unit may be left partly loaded; sync_status is
        // always read, the id only when withId is set.
        try {
            loadData(new RecordAccessor(data), withId, true);
        } catch (AppException e) {
            Log.d("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // A cursor row always supplies both id and sync_status.
        RecordAccessor ra = new RecordAccessor(cursor);

        try {
            loadData(ra, true, true);
        } catch (AppException e) {
            Log.d("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * Writes the id when copyId is set, and sync_status in every case.
     */
    @Override
    public void putToContainer(RecordAccessor ra, boolean copyId, boolean withSyncStatus) {
        try {
            saveData(ra, copyId, true);
        } catch (JSONException e) {
            Log.d("SyncableEntity", e.getMessage(), e);
        }
    }


    /**
     * A local save marks the row READY, while saveJson marks it SENT.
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
     * Fills the values from putContentValues, then drops any "syncStatus" entry and writes the
     * given code under sync_status; with a null status the values are saved as produced.
     */
    public void save(DocumentStatus documentStatus) {
        ContentValues values = new ContentValues();
        putContentValues(values,false);

        // Remove old value and replace with the one valid at the time of save
        if (documentStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", documentStatus.code);
        }

        // The write itself is done by the inherited _save, using the table and key column.
        _save(TABLE, ID, values);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    /**
     * Delegates to the inherited helper with this table and key column.
     */
    public void markSent() { baseMarkSent(TABLE, ID); }

}
