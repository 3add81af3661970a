/*
 * Maps one row of the cash register journal table to fields and back, and counts or looks up the
 * tRA_Move documents linked to it by journal_id. The static query methods build SQL and pass it to
 * the _queryAll, _queryFirst and _get helpers inherited from the base class, which return Journal
 * instances. loadFromCursor and loadFromJson both fill fields through loadData; only the cursor
 * path reads the id and the sync status. Writing goes the other way through saveData, into
 * ContentValues in save() or a JSON object in putToJson(). A journal counts as open while end_uts
 * is null, and the per-journal counts and lookups filter on the id field, so they only find rows
 * once id has been loaded or set.
 */
package eu.ralsaren.pantheonra.entity;

import app.config.FiscalConfig;
import app.core.AppException;
import app.syratra.CursorUtils;
import app.database.DbSession;
import app.enums.Country2;
import app.enums.DocumentStatus;
import app.enums.PositionRank;
import app.fiscal2.MoneyAmount;
import app.holder.ErrorReporter;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.BaseBundle;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

/**
 * cash register
 */
public class Journal extends SyncableEntity implements IJsonifiable {

    public static final String TABLE = "tRA_CashReg";
    public static final String ID = "journal_id";

    /**
     * Lookup key for get(String); unlike id, it is read from and written to JSON.
     */
    public String       journal_uid;
    public Integer      tz;
    /**
     * Sort key for queryDescending and for the first/last document lookups, and the timestamp used
     * in getPrintFilename and toString.
     */
    public Date         start_uts;
    /**
     * Null while the journal is open; isOpen, queryOpenJournals and getOpenJournal all test this
     * column for null.
     */
    public Date         end_uts;
    public MoneyAmount  initial_amount;
    public MoneyAmount  cash_left_in_register;  // koncno stanje blagajne
    public MoneyAmount total_revenue;           // skupna prodaja (celotna vrednost vseh dotacunov)
    public MoneyAmount cash_revenue;            // prodaja gotovina (gotovinska vrednost vseh dokumentov v sistemu Gotovina)
    /**
     * Stored and loaded by code; loadData turns the stored code back into a PositionRank through
     * PositionRank.BY_CODE.
     */
    public PositionRank shift;
    public Long         anDocTypeId;
    public Long         anJournalNum;
    public String       acDocType;
    public String       acKey;

    /**
     * Returns every row with no ORDER BY, so callers must not rely on the order.
     */
    public static EntityList<Journal> query() {
        return _queryAll(Journal.TABLE, ID, Journal.class, "SELECT * FROM "+Journal.TABLE, null);
    }

    /**
     * The status goes in as a bound argument after FormatUtils converts it to its stored text
     * form.
     */
    public static EntityList<Journal> queryBySyncStatus( DocumentStatus sync_status ) {
        String[] selectionArgs = new String[]{ FormatUtils.valueToString(sync_status)};
        return _queryAll(Journal.TABLE, ID, Journal.class, "SELECT * FROM " + Journal.TABLE + " WHERE sync_status = ?", selectionArgs );
    }

    /**
     * @return list of journals sorted in descending order
     */
    public static EntityList<Journal> queryDescending() {
        String sql = "SELECT * FROM "+Journal.TABLE+" ORDER BY start_uts DESC";
        return _queryAll(Journal.TABLE, ID, Journal.class, sql, null );
    }

    /**
     * Can return more than one journal if several rows have a null end_uts; getOpenJournal picks
     * only the first of them.
     */
    public static EntityList<Journal> queryOpenJournals() {
        String sql = "SELECT * FROM "+Journal.TABLE+" WHERE end_uts is NULL";
        return Journal._queryAll(Journal.TABLE, ID, Journal.class, sql, null );
    }

    public static Journal get(long id_register) {
        return _get(Journal.TABLE, ID, Journal.class, id_register );
    }

    /**
     * Instance override that ignores this object's own fields and returns the first row with the
     * given uid, or whatever _queryFirst returns when none matches.
     */
    @Override
    public Journal get(String journal_uid) {
        String sql = "SELECT * FROM "+Journal.TABLE+" WHERE journal_uid = ?";
        String[] selectionArgs = new String[]{journal_uid};
        return Journal._queryFirst(Journal.TABLE, ID, Journal.class, sql, selectionArgs );
    }

    /**
     * Reads cash_left_in_register from the closed journal with the highest journal_id; returns 0
     * when there is no closed journal or that column is null, so a first shift starts from zero.
     */
    public static double queryPreviousCashLeftInRegister(){
        String query = "SELECT cash_left_in_register FROM "+Journal.TABLE+" WHERE end_uts IS NOT NULL ORDER BY journal_id DESC";
        Cursor cursor = DbSession.getDatabase().rawQuery(query, null );
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0) ) {
                return cursor.getDouble(0);
            }
        } finally {
            cursor.close();
        }
        return 0d;

    }

    public static Journal getLastJournal() {
        // Ordered by journal_id, not start_uts, so the newest inserted row wins whether it is open
        // or closed.
        final String sql = "SELECT * FROM "+Journal.TABLE+" ORDER BY journal_id DESC";
        Journal journal = _queryFirst(Journal.TABLE, ID, Journal.class, sql, null);
        return journal; // return latest journal or NULL if no journal found
    }

    public static Journal getOpenJournal() {
        // Ascending order makes this the oldest open journal when more than one exists.
        final String sql = "SELECT * FROM "+Journal.TABLE+" WHERE end_uts is NULL ORDER BY journal_id";
        return _queryFirst(Journal.TABLE, ID, Journal.class, sql, null);
    }

    @Override
    public void loadFromCursor(Cursor cursor) {
        // Load errors are only logged here, so a caller can get back a partly filled instance.
        RecordAccessor fromDb = new RecordAccessor(cursor);
        try {
            loadData(fromDb,true, true);
        } catch (AppException e) {
            Log.d("SyncableEntity", e.getMessage(), e);
        }
    }

    /**
     * loading from json ignores journal id
     */
    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        try {
            RecordAccessor fromJson = new RecordAccessor(json);
            // An AppException from loading is wrapped in a new AppException that carries the
            // original message.
            loadData(fromJson, false, false); // never load id from json
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, e.getMessage());
        }
    }

    private void loadData(RecordAccessor container, boolean loadId, boolean loadSync) throws AppException {
        if ( loadId ) id = container.getLong(id, "journal_id", false);
        journal_uid = container.getString(journal_uid, "journal_uid", false);
        tz = container.getInteger(tz, "tz", true);
        start_uts = container.getDate(start_uts, "start_uts", true);
        end_uts = container.getDate(end_uts, "end_uts", true);
        initial_amount = container.getDecimal(initial_amount, "initial_amount", false);
        cash_left_in_register = container.getDecimal(cash_left_in_register, "cash_left_in_register", false);
        total_revenue = container.getDecimal(total_revenue, "total_revenue", true);
        cash_revenue = container.getDecimal(cash_revenue, "cash_revenue", true);
        anDocTypeId = container.getLong(anDocTypeId, "anDocTypeId", true);
        anJournalNum = container.getLong(anJournalNum, "anJournalNum", true);
        acDocType = container.getString(acDocType, "acDocType", true);
        acKey = container.getString(acKey, "acKey", true);

        // source: 1 = bundle, 2 = cursor, 3 = content values, 4 = json
        PositionRank _shift = this.shift;
        BaseBundle bundle = container.bundle;
        int source = container.storageType;
        ContentValues values;
        Cursor cursor;
        JSONObject json;
        if ( source == 1 && bundle != null && bundle.containsKey("shift") ) {
            _shift = (PositionRank) PositionRank.BY_CODE.get(bundle.getString("shift"));
        } else if ( source == 3 && (values = container.values) != null ) {
            _shift = (PositionRank) PositionRank.BY_CODE.get(values.getAsString("shift"));
        } else if ( source == 2 && (cursor = container.cursor) != null ) {
            _shift = (PositionRank) PositionRank.BY_CODE.get(cursor.getString(cursor.getColumnIndex("shift")));
        } else if ( source == 4 && (json = container.json) != null ) {
            try {
                if ( json.has("shift") ) {
                    if ( !json.isNull("shift") ) {
                        _shift = (PositionRank) PositionRank.BY_CODE.get(json.getString("shift"));
                        // When the stored text is not a known code, each PositionRank is tried by
                        // label and then by its toString, both case-insensitively, before failing.
                        if ( _shift == null ) {
                            // fall back to matching label or enum name
                            String label = json.getString("shift");
                            for (PositionRank rank : PositionRank.values()) {
                                if ( rank.label.equalsIgnoreCase(label) || rank.toString().equalsIgnoreCase(label) ) {
                                    _shift = rank;
                                    break;
                                }
                            }
                        }
                        // An unmatched non-null value is an error rather than a silent null; only
                        // an explicit JSON null clears the shift.
                        if ( _shift == null ) {
                            throw new AppException(R.string.error_cloud_entity_load_enum_arg2, "shift", json.getString("shift"));
                        }
                    } else {
                        _shift = null;
                    }
                }
            } catch (JSONException ee) {
                // JSON read errors for this field are rethrown as AppException naming the field,
                // so loadFromJson reports them to its caller.
                throw new AppException(R.string.error_cloud_entity_load_get_arg, ee, "shift");
            }
            CursorUtils.checkValue("shift", _shift, true);
        } else {
            _shift = null;
        }
        this.shift = _shift;
        // Status is read only when loadSync is set; fromCode is given the raw stored text.
        if ( loadSync ) sync_status = DocumentStatus.fromCode( container.getString(null, "sync_status", false));
    }

    @Override
    public void save() {
        // Locally saved journals get READY, while saveJson stores rows built from JSON with SENT.
        save(DocumentStatus.READY);
    }

    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
    }

    /**
     * Passing null keeps whatever status putContentValues put into the values.
     */
    public void save(DocumentStatus newStatus) {
        ContentValues cv = new ContentValues();
        putContentValues(cv, false );
        if ( newStatus != null ) {
            // Any camel-case status key written by putContentValues is dropped so only the
            // sync_status column carries the new status.
            cv.remove("syncStatus");
            cv.put("sync_status", newStatus.code);
        }
        _save(Journal.TABLE, ID, cv );
    }

    @Override
    public void putToContainer(RecordAccessor container, boolean save_id, boolean skip_status) {
        try {
            // save_sync is always true here, so the container receives sync_status; JSON errors
            // are logged and the container is left partly filled.
            saveData(container, save_id, true );
        } catch (JSONException e) {
            Log.d("SyncableEntity", e.getMessage(), e);
        }
    }

    @Override
    public JSONObject putToJson() {
        try {
            JSONObject json = new JSONObject();
            RecordAccessor toJson = new RecordAccessor(json);
            saveData(toJson, false, false);
            return toJson.json;
        } catch (JSONException e) {
            ErrorReporter.reportError(e, R.string.error_cloud_entity_save);
        }
        return null;
    }

    private RecordAccessor saveData(RecordAccessor container, boolean save_id, boolean save_sync) throws JSONException {
        // Uses the ID constant, so the key is journal_id, the same name loadData reads.
        if ( save_id ) container.put(ID, id );
        container.put("journal_uid", journal_uid);
        container.put("tz", tz);
        container.put("start_uts", start_uts);
        container.put("end_uts", end_uts);
        container.put("initial_amount", initial_amount);
        container.put("cash_left_in_register", cash_left_in_register);
        container.put("total_revenue", total_revenue);
        container.put("cash_revenue", cash_revenue);
        container.put("shift", shift);
        container.put("anDocTypeId", anDocTypeId);
        container.put("anJournalNum", anJournalNum);
        container.put("acDocType", acDocType);
        container.put("acKey", acKey);
        if (save_sync) container.put("sync_status", sync_status );
        return container;
    }

    public boolean isOpen() {
        return end_uts == null;
    }

    @Override
    public void delete() {
        _delete(Journal.TABLE, ID);
    }

    public int queryNumberOfInvoices() {
        // Counts every document of this journal regardless of type or payment; QueryHelpers
        // returning null counts as 0.
        String sql = "SELECT COUNT(*) FROM tRA_Move WHERE journal_id="+id;
        Integer count = QueryHelpers.queryInteger( sql, null);
        return count == null ? 0 : count;
    }

    public int queryNumberOfOpenInvoices() {
        // how many invoices are not yet paid?
        String sql = "SELECT COUNT(*) FROM tRA_Move WHERE (is_paid <> 'Y' OR is_paid is null) AND journal_id="+id+" AND invoice_type <> 'B'";
        Integer count = QueryHelpers.queryInteger( sql, null);
        return count == null ? 0 : count;
    }

    public int queryNumberOfOpenCashReceipts() {
        // how many cash receipts are not yet paid?
        String sql = "SELECT COUNT(*) FROM tRA_Move WHERE (is_paid <> 'Y' OR is_paid is null) AND journal_id="+id+" AND invoice_type = 'B'";
        Integer count = QueryHelpers.queryInteger( sql, null);
        return count == null ? 0 : count;
    }

    public int queryNumberOfUnfiskaledInvoices() {
        // how many documents a not fiscalized?
        // ?? what about obvimex error? or in cash register error
        String sql = "SELECT COUNT(*) FROM tRA_Move WHERE jir_code IS NULL AND journal_id="+id+
                     " AND invoice_type = 'I'"; // ne glede na izdan stornobon? do this better somewhere
        // For the checked country, documents count only if issued after the fixed cutoff or if
        // they already carry a zki_code.
        if ( Country2.SLOVENIA == FiscalConfig.getCountry() ) {
            // made issued before switching to fiscal system are not a problem
            sql += " AND (invoice_uts > '2016-01-01 00:00:00' OR zki_code is not null)";
        }

        Integer count = QueryHelpers.queryInteger( sql, null);
        return count == null ? 0 : count;
    }

    /**
     * Returns the ref of the earliest type non-B document by invoice_uts, or null when there is
     * none or its ref is null.
     */
    public String getFirstInvoiceRef() {
        // TODO: test with real numbers
        String sql = "SELECT invoice_ref FROM tRA_Move WHERE journal_id="+id+" AND invoice_type <> 'B' ORDER BY invoice_uts";
        Cursor cursor = DbSession.getDatabase().rawQuery(sql, null );
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0) ) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return null;
    }
    public String getLastInvoiceRef() {
        // TODO: get first and last in one sql
        String sql = "SELECT invoice_ref FROM tRA_Move WHERE journal_id="+id+" AND invoice_type <> 'B' ORDER BY invoice_uts";
        Cursor cursor = DbSession.getDatabase().rawQuery(sql, null );
        try {
            if (cursor.moveToLast() && !cursor.isNull(0) ) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return null;
    }
    public String getFirstCashReceiptRef() {
        // TODO: test with real numbers
        String sql = "SELECT invoice_ref FROM tRA_Move WHERE journal_id="+id+" AND invoice_type == 'B' ORDER BY invoice_uts";
        Cursor cursor = DbSession.getDatabase().rawQuery(sql, null );
        try {
            if (cursor.moveToFirst() && !cursor.isNull(0) ) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    public String getLastCashReceiptRef() {
        // TODO: test with real numbers
        String sql = "SELECT invoice_ref FROM tRA_Move WHERE journal_id="+id+" AND invoice_type == 'B' ORDER BY invoice_uts";
        Cursor cursor = DbSession.getDatabase().rawQuery(sql, null );
        try {
            if (cursor.moveToLast() && !cursor.isNull(0) ) {
                return cursor.getString(0);
            }
        } finally {
            cursor.close();
        }
        return null;
    }

    /** File name for printing register Zapisnik. Name has no file extension */
    public String getPrintFilename() {
        // prepare file name
        String filename;
        try {
            filename = "z_"+ FormatUtils.formatTimestamp(start_uts);
        } catch (Exception e) {
            filename = "z";
        }
        return filename;

    }

    @Override
    public String toString() {
        // Shows only the display date of start_uts after a fixed prefix.
        return "Blagajna " + FormatUtils.formatDisplayDate(start_uts);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Journal that = (Journal) o;

        if (journal_uid != null ? !journal_uid.equals(that.journal_uid) : that.journal_uid != null) return false;
        if (tz != null ? !tz.equals(that.tz) : that.tz != null) return false;
        if (start_uts != null ? !start_uts.equals(that.start_uts) : that.start_uts != null) return false;
        if (end_uts != null ? !end_uts.equals(that.end_uts) : that.end_uts != null) return false;
        if (initial_amount != null ? !initial_amount.equals(that.initial_amount) : that.initial_amount != null)
            return false;
        if (cash_left_in_register != null ? !cash_left_in_register.equals(that.cash_left_in_register) : that.cash_left_in_register != null)
            return false;
        if (total_revenue != null ? !total_revenue.equals(that.total_revenue) : that.total_revenue != null)
            return false;
        if (cash_revenue != null ? !cash_revenue.equals(that.cash_revenue) : that.cash_revenue != null)
            return false;
        if (shift != that.shift) return false;
        if (anDocTypeId != null ? !anDocTypeId.equals(that.anDocTypeId) : that.anDocTypeId != null) return false;
        if (anJournalNum != null ? !anJournalNum.equals(that.anJournalNum) : that.anJournalNum != null) return false;
        if (acDocType != null ? !acDocType.equals(that.acDocType) : that.acDocType != null) return false;
        return acKey != null ? acKey.equals(that.acKey) : that.acKey == null;

    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (journal_uid != null ? journal_uid.hashCode() : 0);
        result = 31 * result + (tz != null ? tz.hashCode() : 0);
        result = 31 * result + (start_uts != null ? start_uts.hashCode() : 0);
        result = 31 * result + (end_uts != null ? end_uts.hashCode() : 0);
        result = 31 * result + (initial_amount != null ? initial_amount.hashCode() : 0);
        result = 31 * result + (cash_left_in_register != null ? cash_left_in_register.hashCode() : 0);
        result = 31 * result + (total_revenue != null ? total_revenue.hashCode() : 0);
        result = 31 * result + (cash_revenue != null ? cash_revenue.hashCode() : 0);
        result = 31 * result + (shift != null ? shift.hashCode() : 0);
        result = 31 * result + (anDocTypeId != null ? anDocTypeId.hashCode() : 0);
        result = 31 * result + (anJournalNum != null ? anJournalNum.hashCode() : 0);
        result = 31 * result + (acDocType != null ? acDocType.hashCode() : 0);
        result = 31 * result + (acKey != null ? acKey.hashCode() : 0);
        return result;
    }

    @Override
    public void markSent() {
        baseMarkSent(Journal.TABLE, ID);
    }
}
