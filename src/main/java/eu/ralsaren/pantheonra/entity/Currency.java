/*
 * Maps one currency row of tRA_SetCurrency to public fields and moves it between that table, JSON,
 * Android bundles and cursors. Every source is wrapped in a RecordAccessor and read by loadData,
 * and saveData writes the same keys back. Because they share that key list, a column added to one
 * must be added to the other. Saving goes through putContentValues and the inherited _save, with
 * save() stamping sync_status READY and saveJson() stamping SENT. Two static helpers pick a
 * default currency sign from the configured country's enum position, and a null country falls back
 * to the euro forms.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import eu.ralsaren.pantheonra.monitor.Log;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.config.FiscalConfig;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;
import app.core.AppException;

public class Currency extends SyncableEntity implements IJsonifiable {
    // Database
    public static final String TABLE = "tRA_SetCurrency";
    /**
     * Primary-key column name. loadData and saveData touch it only when withId is true, so a JSON
     * round trip leaves id unchanged.
     */
    public static final String ID = "anCurrencyId";
    public static final String LOG = "CurrencyEntity";
    public static final String UID = "acCurrencyUid";

    public String acCurrencyUid;
    public String acCurrency;
    public String acName;

    public Date adTimeIns;
    public Long anUserIns;
    public Date adTimeChg;
    public Long anUserChg;


    /**
     * Ordinal 2 yields the code "RSD". Every other ordinal, and a null country, yields the euro
     * symbol.
     */
    public static String getDefaultCurrencySign() {
        if(FiscalConfig.getCountry() == null)
            return "€";

        // countries are told apart by their position in the enum
        switch (FiscalConfig.getCountry().ordinal()) {
            case 2:
                return "RSD";
            default:
                return "€";
        }
    }

    /**
     * The print form differs from getDefaultCurrencySign only outside ordinals 0 and 2. For
     * example, ordinal 1 prints "EUR" here but "€" from getDefaultCurrencySign, while ordinal 0
     * prints the symbol in both.
     */
    public static String getDefaultCurrencySignForPrint() {
        if(FiscalConfig.getCountry() == null)
            return "EUR";

        switch (FiscalConfig.getCountry().ordinal()) {
            case 0:
                return "€";
            case 2:
                return "RSD";
            default:
                return "EUR";
        }
    }

    /**
     * Assigns the fields one by one, passing each field's current value as the getter's first
     * argument. Text columns pass false as the last flag and the four audit columns pass true. If
     * a getter throws, the fields already assigned keep their new values.
     */
    private void loadData(RecordAccessor rec, boolean withId, boolean withSyncStatus) throws AppException {
        if (withId)
            id = rec.getLong(id, ID, false);
        acCurrencyUid = rec.getString(acCurrencyUid, "acCurrencyUid", false);
        acCurrency = rec.getString(acCurrency, "acCurrency", false);
        acName = rec.getString(acName, "acName", false);

        adTimeIns = rec.getDate(adTimeIns, "adTimeIns", true);
        anUserIns = rec.getLong(anUserIns, "anUserIns", true);
        adTimeChg = rec.getDate(adTimeChg, "adTimeChg", true);
        anUserChg = rec.getLong(anUserChg, "anUserChg", true);
        if (withSyncStatus) {
            // sync_status is read as text with no prior value and turned into the enum by
            // DocumentStatus.fromCode.
            String sync = rec.getString(null, "sync_status", false);
            this.sync_status = DocumentStatus.fromCode(sync);
        }
    }

    // Queries
    public static ArrayList<Currency> queryBySyncStatus(DocumentStatus status) {
        // The status is bound as a parameter in the text form produced by
        // FormatUtils.valueToString, and _queryAll builds one Currency per matching row.
        String qry = "SELECT * FROM " + TABLE + " WHERE sync_status = ?";
        String[] args = new String[]{FormatUtils.valueToString(status)};
        return _queryAll(TABLE, ID, Currency.class, qry, args);
    }

    //ABstract methods
    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public Currency get(String uid) {
        // Exact, case-sensitive match on the uid, unlike DocType.get, which adds COLLATE NOCASE.
        // _queryFirst gives the first row found. This instance method ignores the fields of the
        // object it is called on.
        String qry = "SELECT * FROM " + TABLE + " WHERE acCurrencyUid = ?";
        String[] args = new String[]{uid};
        return _queryFirst(TABLE, ID, Currency.class, qry, args);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    @Override
    public void save() {
        save(DocumentStatus.READY);
    }

    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
    }

    /**
     * putContentValues fills the values without id. When a status is given, any "syncStatus" key
     * is dropped and the status code is written under "sync_status". A null status leaves whatever
     * putContentValues wrote.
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
     * Writes keys in the same order loadData reads them and returns the same accessor, so
     * putToJson can take rec.json from it.
     */
    private RecordAccessor saveData(RecordAccessor rec, boolean withId, boolean withSyncStatus) throws JSONException {
        if (withId)
            rec.put(ID, id);
        rec.put("acCurrencyUid", acCurrencyUid);
        rec.put("acCurrency", acCurrency);
        rec.put("acName", acName);

        rec.put("adTimeIns", adTimeIns);
        rec.put("anUserIns", anUserIns);
        rec.put("adTimeChg", adTimeChg);
        rec.put("anUserChg", anUserChg);

        // Here the enum object itself is put, whereas save(DocumentStatus) writes docStatus.code.
        if (withSyncStatus)
            rec.put("sync_status", this.sync_status);

        return rec;
    }

    // IJsonifiable methods

    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        try {
            // Both flags are false, so id and sync_status keep their current values after a JSON
            // load.
            loadData(new RecordAccessor(json), false, false);
        } catch (AppException e) {
            // Rewraps the failure with a cloud-load message resource, keeping the cause and
            // passing its message as the argument.
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }

    }

    @Override
    public JSONObject putToJson() {
        // On a JSONException the error is reported and null is returned, so callers must handle a
        // null result.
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
            saveData(rec, withId, true);
        } catch (JSONException e) {
            // Write errors are only logged at debug level, so rec may be left partly filled.
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void loadFromBundle(Bundle bundle, boolean withId) {
        try {
            // Bundles carry sync_status, and id only when withId is set. A load error is logged
            // and swallowed, leaving the object partly updated.
            loadData(new RecordAccessor(bundle), withId, true);
        } catch (AppException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        // Inherited state is compared first. Each field is then compared null-safely, with two
        // nulls counting as equal.
        if (!super.equals(o)) return false;

        Currency that = (Currency) o;

        if (acCurrencyUid != null ? !acCurrencyUid.equals(that.acCurrencyUid) : that.acCurrencyUid != null) return false;
        if (acCurrency != null ? !acCurrency.equals(that.acCurrency) : that.acCurrency != null) return false;
        if (acName != null ? !acName.equals(that.acName) : that.acName != null) return false;
        if (adTimeIns != null ? !adTimeIns.equals(that.adTimeIns) : that.adTimeIns != null) return false;
        if (anUserIns != null ? !anUserIns.equals(that.anUserIns) : that.anUserIns != null) return false;
        if (adTimeChg != null ? !adTimeChg.equals(that.adTimeChg) : that.adTimeChg != null) return false;
        if (anUserChg != null ? !anUserChg.equals(that.anUserChg) : that.anUserChg != null) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Folds in the same seven fields as equals, seeded with super.hashCode, so equal objects
        // hash alike. A null field adds 0.
        int result = super.hashCode();
        result = 31 * result + (acCurrencyUid != null ? acCurrencyUid.hashCode() : 0);
        result = 31 * result + (acCurrency != null ? acCurrency.hashCode() : 0);
        result = 31 * result + (acName != null ? acName.hashCode() : 0);
        result = 31 * result + (adTimeIns != null ? adTimeIns.hashCode() : 0);
        result = 31 * result + (anUserIns != null ? anUserIns.hashCode() : 0);
        result = 31 * result + (adTimeChg != null ? adTimeChg.hashCode() : 0);
        result = 31 * result + (anUserChg != null ? anUserChg.hashCode() : 0);
        return result;
    }

    public static Currency get(long id) {
        // Static lookup by primary key, separate from the instance get(String), which matches the
        // uid.
        return _get(TABLE, ID, Currency.class, id);
    }

    @Override
    public void loadFromCursor(Cursor c) {
        // Cursor rows carry both id and sync_status, so both flags are true. Errors are only
        // logged.
        RecordAccessor rec = new RecordAccessor(c);
        try {
            loadData(rec, true, true);
        } catch (AppException e) {
            Log.d(LOG, e.getMessage(), e);
        }
    }
}
