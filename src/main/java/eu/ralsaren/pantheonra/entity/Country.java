/*
 * Maps rows of the tRA_SetCountry table to Country objects and converts them to and from cursors,
 * Bundles, JSON and RecordAccessor containers. Each source is wrapped in a RecordAccessor, so
 * every read goes through loadData and every write through saveData. Their flags choose whether
 * the id and sync_status travel with the data: cursors carry both, Bundles carry the id on
 * request, and JSON carries neither. Saving follows the same pattern as the other syncable
 * entities: save marks the row READY, saveJson marks it SENT, and markSent goes through the
 * inherited baseMarkSent.
 */
package eu.ralsaren.pantheonra.entity;

import util.SoapPropertyHelper;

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

public class Country extends SyncableEntity implements IJsonifiable
{
    public static final String TABLE = "tRA_SetCountry";
    /**
     * Rows are keyed by anCountryId, while acCountryUid is the identifier used by get(String) for
     * records coming from sync.
     */
    public static final String ID = "anCountryId";
    public static final String UID = "acCountryUid";
    public static final String LOG = "CountryEntity";

//--------------------------------------------------------------------------------------------------------------------------

    public String acCountryUid;
    public String acCountry;
    public String acCountryCode;
    public String acCountryCode2;
    public Date adTimeIns;
    public Long anUserIns;
    public Date adTimeChg;
    public Long anUserChg;

//--------------------------------------------------------------------------------------------------------------------------

    public static Country getByCode(String code)
    {
        // Matches the code exactly and returns the first matching row, or whatever _queryFirst
        // gives when no row matches.
        final String sql = "SELECT * FROM tRA_SetCountry WHERE acCountryCode = ?";
        final String[] args = {code};
        return _queryFirst(TABLE, ID, Country.class, sql, args);
    }

    public static Country getByName(String name)
    {
        // A substring match, so "ven" can match several countries, and which one comes first is
        // unspecified because there is no ORDER BY. Any % or _ inside name acts as a LIKE
        // wildcard.
        final String sql = "SELECT * FROM tRA_SetCountry WHERE acCountry LIKE ?";
        final String[] args = {SoapPropertyHelper.concat("%", name, "%")};
        return _queryFirst(TABLE, ID, Country.class, sql, args);
    }

//--------------------------------------------------------------------------------------------------------------------------

    private void loadData(RecordAccessor r, boolean includeId, boolean includeSync) throws AppException
    {
        // Each getter is given the field's current value together with the key. The uid, name and
        // code are read with false, while the second code, the timestamps and the user ids are
        // read with true.
        if (includeId)
            id = r.getLong(id, ID, false);
        acCountryUid = r.getString(acCountryUid, UID, false);
        acCountry = r.getString(acCountry, "acCountry", false);
        acCountryCode = r.getString(acCountryCode, "acCountryCode", false);
        acCountryCode2 = r.getString(acCountryCode2, "acCountryCode2", true);
        adTimeIns = r.getDate(adTimeIns, "adTimeIns", true);
        anUserIns = r.getLong(anUserIns, "anUserIns", true);
        adTimeChg = r.getDate(adTimeChg, "adTimeChg", true);
        anUserChg = r.getLong(anUserChg, "anUserChg", true);
        if (includeSync)
        {
            // sync_status is read with a null current value and then decoded, so with includeSync
            // it is always replaced by the stored code.
            sync_status = DocumentStatus.fromCode(r.getString(null, "sync_status", false));
        }
    }

//--------------------------------------------------------------------------------------------------------------------------

    public static ArrayList<Country> queryAll()
    {
        final String sql = "SELECT * FROM " + TABLE;
        return _queryAll(TABLE, ID, Country.class, sql, null);
    }

    public static ArrayList<Country> queryAllSortByName()
    {
        // Sorts by acCountry using SQLite's default collation, so the order is by byte value
        // rather than locale.
        final String sql = "SELECT * FROM " + TABLE + " ORDER BY acCountry ASC";
        return _queryAll(TABLE, ID, Country.class, sql, null);
    }

    public static ArrayList<Country> queryBySyncStatus(DocumentStatus status)
    {
        final String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        final String[] args = {FormatUtils.valueToString(status)};
        return _queryAll(TABLE, ID, Country.class, sql, args);
    }

//--------------------------------------------------------------------------------------------------------------------------

    private RecordAccessor saveData(RecordAccessor r, boolean includeId, boolean includeSync) throws JSONException
    {
        // The put order mirrors loadData, and the same accessor is returned so that callers can
        // chain .json or read the container directly.
        if (includeId)
            r.put(ID, id);
        r.put(UID, acCountryUid);
        r.put("acCountry", acCountry);
        r.put("acCountryCode", acCountryCode);
        r.put("acCountryCode2", acCountryCode2);
        r.put("adTimeIns", adTimeIns);
        r.put("anUserIns", anUserIns);
        r.put("adTimeChg",adTimeChg);
        r.put("anUserChg",anUserChg);
        if (includeSync)
        {
            r.put("sync_status", sync_status);
        }
        return r;
    }

//--------------------------------------------------------------------------------------------------------------------------

    public void save(DocumentStatus statusAfterSave)
    {
        ContentValues cv = new ContentValues();
        putContentValues(cv, false);
        // A null status saves the values produced by putContentValues unchanged.
        if (statusAfterSave != null)
        {
            cv.remove("syncStatus");		// the status is stored under the sync_status column
            cv.put("sync_status", statusAfterSave.code);
        }
        _save(TABLE, ID, cv);
    }

    @Override
    public void save()
    {
        save(DocumentStatus.READY);
    }

//--------------------------------------------------------------------------------------------------------------------------

    @Override
    public void delete()
    {
        _delete(TABLE, ID);
    }

    @Override
    public void markSent()
    {
        baseMarkSent(TABLE, ID);
    }

    public static Country get(long id)
    {
        return Entity._get(TABLE, ID, Country.class, id);
    }

    @Override
    public Country get(String cloudUid)
    {
        // Looks up by acCountryUid; the argument, not this instance, decides the result.
        final String sql = "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?";
        String args[] = new String[]{cloudUid};
        return _queryFirst(TABLE, ID, Country.class, sql, args);
    }

//--------------------------------------------------------------------------------------------------------------------------

    @Override
    public JSONObject putToJson()
    {
        try
        {
            // Omits both the id and sync_status, so the JSON carries only the country's own data
            // fields.
            return saveData(new RecordAccessor(new JSONObject()), false, false).json;
        }
        catch (JSONException e)
        {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
        }
        return null;
    }

    @Override
    public void loadFromCursor(Cursor r)
    {
        RecordAccessor ra = new RecordAccessor(r);
        try
        {
            // A read failure is only logged: fields read before the failure keep their new values,
            // and the later ones keep their old ones.
            loadData(ra, true, true);
        }
        catch (AppException e)
        {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean includeId)
    {
        try
        {
            // sync_status is always taken from the Bundle, while the id is taken only when
            // includeId is true.
            loadData(new RecordAccessor(bundle), includeId, true);
        }
        catch (AppException e)
        {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void putToContainer(RecordAccessor recordAccessor, boolean fromBundle, boolean includeSyncStatus)
    {
        try
        {
            // The second argument decides whether the id is written, and sync_status is always
            // included.
            saveData(recordAccessor, fromBundle, true);
        }
        catch (JSONException e)
        {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromJson(JSONObject jobj) throws AppException
    {
        try
        {
            loadData(new RecordAccessor(jobj), false, false);
        }
        catch (AppException e)
        {
            // Wraps any read failure in an AppException for error_cloud_entity_load_arg, passing
            // the cause's message as its argument.
            throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // getClass() is compared, so a subclass instance is never equal to a Country.
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Country country = (Country) o;

        // All eight data fields are compared null-safely after the inherited check, including the
        // timestamps and user ids.
        if (acCountryUid != null ? !acCountryUid.equals(country.acCountryUid) : country.acCountryUid != null)
            return false;
        if (acCountry != null ? !acCountry.equals(country.acCountry) : country.acCountry != null)
            return false;
        if (acCountryCode != null ? !acCountryCode.equals(country.acCountryCode) : country.acCountryCode != null)
            return false;
        if (acCountryCode2 != null ? !acCountryCode2.equals(country.acCountryCode2) : country.acCountryCode2 != null)
            return false;
        if (adTimeIns != null ? !adTimeIns.equals(country.adTimeIns) : country.adTimeIns != null)
            return false;
        if (anUserIns != null ? !anUserIns.equals(country.anUserIns) : country.anUserIns != null)
            return false;
        if (adTimeChg != null ? !adTimeChg.equals(country.adTimeChg) : country.adTimeChg != null)
            return false;
        return anUserChg != null ? anUserChg.equals(country.anUserChg) : country.anUserChg == null;

    }

    @Override
    public int hashCode() {
        // Hashes the same eight fields on top of super.hashCode, in step with equals.
        int result = super.hashCode();
        result = 31 * result + (acCountryUid != null ? acCountryUid.hashCode() : 0);
        result = 31 * result + (acCountry != null ? acCountry.hashCode() : 0);
        result = 31 * result + (acCountryCode != null ? acCountryCode.hashCode() : 0);
        result = 31 * result + (acCountryCode2 != null ? acCountryCode2.hashCode() : 0);
        result = 31 * result + (adTimeIns != null ? adTimeIns.hashCode() : 0);
        result = 31 * result + (anUserIns != null ? anUserIns.hashCode() : 0);
        result = 31 * result + (adTimeChg != null ? adTimeChg.hashCode() : 0);
        result = 31 * result + (anUserChg != null ? anUserChg.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        // Returns the country name and may be null when the name was never set.
        return acCountry;
    }

    @Override
    public void saveJson()
    {
        // A country received through JSON is stored as SENT, so it is not queued again for upload.
        save(DocumentStatus.SENT);
    }
}
