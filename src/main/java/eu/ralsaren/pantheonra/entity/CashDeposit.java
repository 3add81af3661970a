/*
 * Persists cash deposit rows of table tRA_FiscalWorkPlaceCash and answers queries about initial
 * deposits (acOperation 'I'). These queries split the deposits by whether acFCDC is set.
 * getNextPendingAutoFiscalizeDeposit picks the next unfiscalized initial deposit to handle. It
 * first scans unfiscalized ones from earlier days that are still inside their deadline window,
 * then falls back to today's, and skips any ids the caller blocks. Day boundaries come from
 * startOfCalendarDay in the default time zone, and the deadline test combines it with
 * MessageUtils.isSameBillingPeriod. Rows are written through save(DocumentStatus) and read through
 * the shared saveData/loadData pair, which serves cursors, bundles and JSON.
 */
package eu.ralsaren.pantheonra.entity;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;

import com.bumptech.glide.QueryHelpers;

import eu.ralsaren.pantheonra.monitor.Log;

import app.fiscal2.MoneyAmount;

import app.util.RecordAccessor;
import app.util.FormatUtils;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

import app.enums.DocumentStatus;

import app.protocol.MessageUtils;

import util.SoapPropertyHelper;

import app.core.AppException;

public class CashDeposit extends SyncableEntity implements IJsonifiable {
    public static final int ME_OBVIMEX_LOOKBACK_DAYS = 15;

    public static final String ID = "cash_deposit_id";
    public static final String TABLE = "tRA_FiscalWorkPlaceCash";
    public static final String UID = "cash_deposit_uid";

    public Long device_id;
    public String cash_deposit_uid;
    public MoneyAmount anAmount;
    /**
     * 'I' marks an initial deposit, the only operation the queries here select on;
     * getOperationForFiscal also maps 'W'.
     */
    public String acOperation;
    /**
     * Queries that split deposits by fiscal state test only whether this is null: null means
     * unfiscalized, and any non-null value counts as fiscalized.
     */
    public String acFCDC;
    public String acSubseqDelivType;
    public Date adDateTime;
    public boolean is_registered;

    /**
     * Runs the full eligibility scan on each call, including one reload per unfiscalized row.
     */
    public static boolean hasUnfiscalizedInitialDepositsEligibleBeforeToday() {
        return !getUnfiscalizedInitialDepositsEligibleBeforeToday().isEmpty();
    }

    /**
     * Uses the selection with no blocked ids, so it is true exactly when
     * getNextPendingAutoFiscalizeDeposit() would return a deposit.
     */
    public static boolean hasPendingAutoFiscalizeDeposit() {
        return getNextPendingAutoFiscalizeDeposit() != null;
    }

    public static boolean hasTodaysUnfiscalizedInitialDeposit() {
        return getTodaysUnfiscalizedInitialDeposit() != null;
    }

    /**
     * Fiscalized initial deposits ordered oldest first by adDateTime.
     */
    public static EntityList<CashDeposit> getFiscalizedInitialDepositsChronological() {
        return _queryAll(TABLE, ID, CashDeposit.class,
                "SELECT * FROM " + TABLE + " WHERE acOperation = 'I' AND acFCDC IS NOT NULL ORDER BY adDateTime ASC",
                null);
    }

    /**
     * Newest fiscalized initial deposit by adDateTime; LIMIT 1 keeps only that row.
     */
    public static CashDeposit getLastFiscalizedInitialDeposit() {
        return _queryFirst(
                TABLE,
                ID,
                CashDeposit.class,
                "SELECT * FROM " + TABLE + " WHERE acOperation = 'I' AND acFCDC IS NOT NULL ORDER BY adDateTime DESC LIMIT 1",
                null);
    }

    /**
     * Returns a list of all unfiscalized initial deposits, oldest first;
     * getUnfiscalizedInitialDepositsEligibleBeforeToday filters it further.
     */
    public static EntityList<CashDeposit> getUnfiscalizedInitialDeposit() {
        return _queryAll(TABLE, ID, CashDeposit.class,
                "SELECT * FROM " + TABLE + " WHERE acOperation = 'I' AND acFCDC IS NULL ORDER BY adDateTime ASC",
                null);
    }

    /**
     * Keeps the unfiscalized initial deposits dated before today's local midnight whose deadline
     * has not expired, in oldest-first order. Example: a deposit from yesterday in the same
     * billing period as now is kept, one from today is skipped, and one from an earlier billing
     * period is skipped as expired.
     */
    public static EntityList<CashDeposit> getUnfiscalizedInitialDepositsEligibleBeforeToday() {
        Date todayStart = startOfCalendarDay(new Date());
        EntityList<CashDeposit> eligibleDeposits = new EntityList<>();
        for (CashDeposit unfiscalizedDeposit : getUnfiscalizedInitialDeposit()) {
            // Each row is re-read by id and acFCDC is checked again, so a deposit that gained
            // acFCDC after the list query is dropped.
            CashDeposit deposit = CashDeposit.get(unfiscalizedDeposit.id.longValue());
            if (deposit != null && deposit.acFCDC == null) {
                Date depositDateTime = deposit.adDateTime;
                // A null date is skipped outright; isObvimexDeadlineExpired would also report a
                // null date as expired.
                if (depositDateTime == null
                        || depositDateTime.getTime() >= todayStart.getTime()
                        || isObvimexDeadlineExpired(deposit.adDateTime)) {
                    continue;
                }
                eligibleDeposits.add(deposit);
            }
        }
        return eligibleDeposits;
    }

    /**
     * Newest initial deposit by adDateTime, fiscalized or not.
     */
    public static CashDeposit getLastInitialDeposit() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -1);
        return _queryFirst(
                TABLE,
                ID,
                CashDeposit.class,
                "SELECT * FROM " + TABLE + " WHERE acOperation = 'I' ORDER BY adDateTime DESC LIMIT 1",
                null);
    }

    public static CashDeposit getNextPendingAutoFiscalizeDeposit() {
        return getNextPendingAutoFiscalizeDeposit(null);
    }

    /**
     * Earlier-day eligible deposits come first, oldest first, then today's unfiscalized initial
     * deposit; a null blockedDepositIds blocks nothing. Example: with eligible ids 4 and 7 and
     * blocked {4}, deposit 7 is reloaded and returned. With both blocked, today's deposit is tried
     * instead, and null is returned if it is also blocked or absent.
     */
    public static CashDeposit getNextPendingAutoFiscalizeDeposit(Collection<Long> blockedDepositIds) {
        EntityList<CashDeposit> unfiscalizedInitialDeposits = getUnfiscalizedInitialDepositsEligibleBeforeToday();
        if (unfiscalizedInitialDeposits != null) {
            for (CashDeposit deposit : unfiscalizedInitialDeposits) {
                if (deposit != null
                        && deposit.id != null
                        && (blockedDepositIds == null || !blockedDepositIds.contains(deposit.id))) {
                    // Returns a fresh load by id rather than the list element itself.
                    return CashDeposit.get(deposit.id.longValue());
                }
            }
        }

        CashDeposit todaysUnfiscalizedInitialDeposit = getTodaysUnfiscalizedInitialDeposit();
        if (todaysUnfiscalizedInitialDeposit != null
                && todaysUnfiscalizedInitialDeposit.id != null
                && (blockedDepositIds == null || !blockedDepositIds.contains(todaysUnfiscalizedInitialDeposit.id))) {
            return todaysUnfiscalizedInitialDeposit;
        }

        return null;
    }

    /**
     * Finds an unfiscalized initial deposit whose adDateTime lies in the half-open range from the
     * day's local midnight to the next one. If several match, the lowest cash_deposit_id wins.
     * Both bounds go to the query as strings from FormatUtils.formatSqlDateTime.
     */
    public static CashDeposit getUnfiscalizedInitialDepositForDay(Date day) {
        if (day == null) {
            return null;
        }

        Date dayStart = startOfCalendarDay(day);
        Calendar dayEnd = Calendar.getInstance();
        dayEnd.setTime(dayStart);
        // Adding one calendar day instead of 24 hours keeps the end bound at the next local
        // midnight, even on days with a daylight-saving change.
        dayEnd.add(Calendar.DAY_OF_MONTH, 1);
        return _queryFirst(
                TABLE,
                ID,
                CashDeposit.class,
                "SELECT * FROM " + TABLE + " WHERE acOperation = 'I' AND acFCDC IS NULL AND adDateTime >= ? AND adDateTime < ? ORDER BY cash_deposit_id LIMIT 1",
                new String[]{
                        FormatUtils.formatSqlDateTime(dayStart),
                        FormatUtils.formatSqlDateTime(dayEnd.getTime())
                });
    }

    /**
     * Uses the same day window as getUnfiscalizedInitialDepositForDay, but selects a deposit whose
     * acFCDC is set.
     */
    public static CashDeposit getFiscalizedInitialDepositForDay(Date day) {
        if (day == null) {
            return null;
        }

        Date dayStart = startOfCalendarDay(day);
        Calendar dayEnd = Calendar.getInstance();
        dayEnd.setTime(dayStart);
        dayEnd.add(Calendar.DAY_OF_MONTH, 1);
        return _queryFirst(
                TABLE,
                ID,
                CashDeposit.class,
                "SELECT * FROM " + TABLE + " WHERE acOperation = 'I' AND acFCDC IS NOT NULL AND adDateTime >= ? AND adDateTime < ? ORDER BY cash_deposit_id LIMIT 1",
                new String[]{
                        FormatUtils.formatSqlDateTime(dayStart),
                        FormatUtils.formatSqlDateTime(dayEnd.getTime())
                });
    }

    public static boolean isObvimexDeadlineExpired(Date depositDateTime) {
        return isObvimexDeadlineExpired(depositDateTime, new Date());
    }

    public boolean isObvimexDeadlineExpired() {
        return isObvimexDeadlineExpired(adDateTime);
    }

    /**
     * Null inputs count as expired. A deposit dated today or later never expires. An earlier one
     * expires once now falls outside its billing period as MessageUtils.isSameBillingPeriod
     * decides it. Example: a deposit made yesterday, checked today, is expired only if
     * isSameBillingPeriod returns false.
     */
    public static boolean isObvimexDeadlineExpired(Date depositDateTime, Date now) {
        if (depositDateTime == null || now == null) {
            return true;
        }

        Date depositDay = startOfCalendarDay(depositDateTime);
        Date currentDay = startOfCalendarDay(now);
        // Compares midnights, so a deposit made at any time today counts as today, whatever the
        // hour of now.
        if (depositDay.getTime() >= currentDay.getTime()) {
            return false;
        }

        return !MessageUtils.isSameBillingPeriod(depositDateTime, now);
    }

    /**
     * Formats now with licenseDateFormat and returns the lowest-id initial deposit whose
     * adDateTime is at or after that string. Rows dated after today also match.
     */
    public static CashDeposit getTodaysInitialDepostite() {
        Date date = new Date();
        String dateString = ((SimpleDateFormat) FormatUtils.formats.licenseDateFormat.get()).format(date);

        return _queryFirst(
                TABLE,
                ID,
                CashDeposit.class,
                "SELECT * FROM " + TABLE + " WHERE adDateTime >= ? AND acOperation = 'I' ORDER BY cash_deposit_id LIMIT 1",
                new String[]{dateString}
        );
    }

    /**
     * The result is non-null only if the single row chosen by getTodaysInitialDepostite has a null
     * acFCDC. If that row is fiscalized, null is returned even when another matching initial
     * deposit is not.
     */
    public static CashDeposit getTodaysUnfiscalizedInitialDeposit() {
        CashDeposit deposit = getTodaysInitialDepostite();
        if (deposit != null && deposit.acFCDC == null) {
            return deposit;
        }

        return null;
    }

    /**
     * Counts initial deposits dated at or before date, inclusive; a null query result becomes 0.
     */
    public static int getNumberOfFiscalDays(Date date) {
        Integer count = QueryHelpers.queryInteger("SELECT COUNT(*) FROM " + TABLE + " WHERE adDateTime <= ? AND acOperation = 'I'", new String[] { FormatUtils.formatSqlDateTime(date) });
        if (count == null) {
            return 0;
        }

        return (int) count;
    }

    /**
     * Maps 'I' to INITIAL, 'W' to WITHDRAW and any other code to null; acOperation must be
     * non-null, since equals is called on it.
     */
    public String getOperationForFiscal() {
        if (acOperation.equals("I")) {
            return "INITIAL";
        }

        if (acOperation.equals("W")) {
            return "WITHDRAW";
        }

        return null;
    }

    /**
     * All operations, newest first by adDateTime.
     */
    public static EntityList<CashDeposit> queryDescending() {
        return _queryAll(TABLE, ID, CashDeposit.class, "SELECT * FROM " + TABLE + " ORDER BY adDateTime DESC", null);
    }

    /**
     * FormatUtils.valueToString turns status into the query argument.
     */
    public static EntityList<CashDeposit> queryBySyncStatus(DocumentStatus status) {
        return _queryAll(TABLE, ID, CashDeposit.class, "SELECT * FROM " + TABLE + " WHERE sync_status = ?", new String[]{ FormatUtils.valueToString(status) });
    }

    public static CashDeposit get(long id) {
        return _get(TABLE, ID, CashDeposit.class, id);
    }

    /**
     * Looks the row up by cash_deposit_uid rather than by numeric id.
     */
    @Override
    public CashDeposit get(String uid) {
        return _queryFirst(TABLE, ID, CashDeposit.class, "SELECT * FROM " + TABLE + " WHERE " + UID + " = ?", new String[]{ uid });
    }

    /**
     * Local saves store status READY, while saveJson stores SENT for records taken from JSON.
     */
    @Override
    public void save() {
        save(DocumentStatus.READY);
    }

    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
    }

    @Override
    public void delete() {
        _delete(TABLE, ID);
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    /**
     * Writes the fields under their column names. full adds the primary key and status adds
     * sync_status; putToJson passes false for both, so its JSON carries neither.
     */
    private void saveData(RecordAccessor data, boolean full, boolean status) throws JSONException {
        if (full) {
            data.put(ID, id);
        }

        data.put(UID, cash_deposit_uid);
        data.put("anAmount", anAmount);
        data.put("acOperation", acOperation);
        data.put("acFCDC", acFCDC);
        data.put("acSubseqDelivType", acSubseqDelivType);
        data.put("adDateTime", adDateTime);
        data.put("device_id", device_id);
        data.put("is_registered", is_registered);

        if (status) {
            data.put("sync_status", sync_status);
        }
    }

    /**
     * Reads the keys that saveData writes, giving each getter the current value as its first
     * argument; sync_status is read as a code and converted by DocumentStatus.fromCode.
     * loadFromJson passes false for both flags, so id and sync_status keep their current values.
     */
    private void loadData(RecordAccessor data, boolean full, boolean status) throws AppException {
        if (full) {
            id = data.getLong(id, "cash_deposit_id", false);
        }

        cash_deposit_uid = data.getString(cash_deposit_uid, "cash_deposit_uid", false);
        anAmount = data.getDecimal(anAmount, "anAmount", true);
        acOperation = data.getString(acOperation, "acOperation", true);
        acFCDC = data.getString(acFCDC, "acFCDC", true);
        acSubseqDelivType = data.getString(acSubseqDelivType, "acSubseqDelivType", true);
        adDateTime = data.getDate(adDateTime, "adDateTime", true);
        device_id = data.getLong(device_id, "device_id", true);
        is_registered = SoapPropertyHelper.getBoolean(is_registered, data, "is_registered");

        if (status) {
            sync_status = DocumentStatus.fromCode(data.getString(null, "sync_status", true));
        }
    }

    /**
     * Bundle and cursor loads log an AppException and keep the fields set before the failure;
     * loadFromJson wraps it with error_cloud_entity_load_arg. putToContainer passes true for
     * status to saveData, whatever its own status argument.
     */
    @Override public void loadFromBundle(Bundle data, boolean full) { try { loadData(new RecordAccessor(data),    full, true);  } catch (AppException e) { Log.d("SyncableEntity", e.getMessage(), e); } }
    @Override public void loadFromCursor(Cursor data) { RecordAccessor record = new RecordAccessor(data); try { loadData(record, true, true); } catch (AppException e) { Log.d("SyncableEntity", e.getMessage(), e); } }
    @Override public void loadFromJson(JSONObject data) throws AppException { try { loadData(new RecordAccessor(data),    false, false); } catch (AppException e) { throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{ e.getMessage() }); } }
    @Override public void putToContainer(RecordAccessor data, boolean full, boolean status) { try { saveData(data, full, true); } catch (JSONException e) { Log.d("SyncableEntity", e.getMessage(), e); } }

    /**
     * After a JSONException the error is reported through ErrorReporter and null is returned.
     */
    @Override
    public JSONObject putToJson() {
        RecordAccessor data;
        try {
            data = new RecordAccessor(new JSONObject());
            saveData(data, false, false);
            return data.json;
        } catch (JSONException e) {
            ErrorReporter.report(e, R.string.error_cloud_entity_save);
            return null;
        }
    }

    /**
     * Local midnight of date in the default time zone. Example: 14:35:20.123 on some day becomes
     * 00:00:00.000 of that same day.
     */
    public static Date startOfCalendarDay(Date date) {
        Calendar day = Calendar.getInstance();
        day.setTime(date);
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        return day.getTime();
    }

    /**
     * Midnight daysCount days before today's midnight; with 15, any call during a day returns
     * midnight fifteen days earlier.
     */
    public static Date startOfLookbackDays(int daysCount) {
        Calendar day = Calendar.getInstance();
        day.setTime(startOfCalendarDay(new Date()));
        day.add(Calendar.DAY_OF_MONTH, -daysCount);
        return day.getTime();
    }

    /**
     * Fills values with putContentValues(values, false), then writes status.code under
     * sync_status; a null status keeps what putContentValues wrote. _save stores the result in
     * TABLE keyed by ID.
     */
    public void save(DocumentStatus status) {
        ContentValues values = new ContentValues();

        putContentValues(values, false);

        if (status != null) {
            values.remove("syncStatus");
            DecimalFormat decimalFormat = FormatUtils.decimalFormat;
            values.put("sync_status", status.code);
        }

        _save(TABLE, ID, values);
    }

    @Override
    public String toString() {
        return id + " : " + anAmount;
    }

    /**
     * Compares the superclass state and every own field except device_id.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        CashDeposit that = (CashDeposit) o;

        if (is_registered != that.is_registered) return false;
        if (cash_deposit_uid != null ? !cash_deposit_uid.equals(that.cash_deposit_uid) : that.cash_deposit_uid != null)
            return false;
        if (anAmount != null ? !anAmount.equals(that.anAmount) : that.anAmount != null)
            return false;
        if (acOperation != null ? !acOperation.equals(that.acOperation) : that.acOperation != null)
            return false;
        if (acFCDC != null ? !acFCDC.equals(that.acFCDC) : that.acFCDC != null) return false;
        if (adDateTime != null ? !adDateTime.equals(that.adDateTime) : that.adDateTime != null)
            return false;
        return acSubseqDelivType != null ? acSubseqDelivType.equals(that.acSubseqDelivType) : that.acSubseqDelivType == null;
    }

    /**
     * Hashes the same fields that equals compares, so equal objects get equal hashes.
     */
    @Override
    public int hashCode() {
        int result = super.hashCode();
        result = 31 * result + (cash_deposit_uid != null ? cash_deposit_uid.hashCode() : 0);
        result = 31 * result + (anAmount != null ? anAmount.hashCode() : 0);
        result = 31 * result + (acOperation != null ? acOperation.hashCode() : 0);
        result = 31 * result + (acFCDC != null ? acFCDC.hashCode() : 0);
        result = 31 * result + (adDateTime != null ? adDateTime.hashCode() : 0);
        result = 31 * result + (acSubseqDelivType != null ? acSubseqDelivType.hashCode() : 0);
        result = 31 * result + (is_registered ? 1 : 0);
        return result;
    }

    /**
     * Wraps a single CashDeposit reference.
     */
    public static class CashDepositList {
        public CashDeposit cashDeposit;

        public CashDepositList(CashDeposit cashDeposit) {
            this.cashDeposit = cashDeposit;
        }
    }
}
