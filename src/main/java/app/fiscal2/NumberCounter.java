/*
 * Keeps per-device document counters in table tRA_RefPosCounter, one row per device, counter name
 * and business year. It hands out numbers as NumberCounter values that also carry the unit and
 * device details needed to format them. nextNumber reads a row, creates it when missing,
 * increments it and writes it back under a shared lock; setCounterValue and deleteYearCounters
 * change rows directly, and initYearCounters prepares every listed counter for a year. For Croatia
 * from business year 2026, the year's counter mode decides where a new row starts: at last year's
 * value, at the configured start number minus one, or at zero. Each method that looks up the
 * device first checks that a company unit and POS device with ids are configured, and otherwise
 * shows an error and returns.
 */
package app.fiscal2;

import app.holder.ErrorReporter;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.config.FiscalConfig;
import app.enums.Country2;
import app.enums.LanbeVelType;
import app.database.DbSession;
import prirazo.CrashReporter;

import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.monitor.Log;

import si.a1.blagajna.R;

public final class NumberCounter {

    /**
     * The counters initYearCounters creates or adjusts; other names are created on demand by
     * nextNumber or setCounterValue.
     */
    public static final String[] counterNames = new String[]{
            "invoice_output_number",
            "invoice_input_number",
            "invoice_return_number",
            "issue_slip_number",
            "internal_document_number",
            "cash_receipt_number",
            "vkr_number",
            "order_output_number",
            "order_input_number",
            "journal_number",
            "inventory_number",
            "document_scan_number",
    };

    /**
     * Year the number belongs to; NumberLabel prints its last two digits.
     */
    public final int businessYear;
    /**
     * Unit reference printed by InvoiceNumbering.toString.
     */
    public final String companyUnitRef;
    public final int deviceNumber;
    /**
     * When created by nextNumber, the value just issued and already written back to the table.
     */
    public final long number;
    public final long companyUnitId;
    public final long deviceId;
    /**
     * Passed through unchanged from the caller for use in labels.
     */
    public final String prefix;

    public NumberCounter(long companyUnitId, long deviceId, long number, String companyUnitRef,
                         int deviceNumber, int businessYear, String prefix) {
        this.companyUnitId = companyUnitId;
        this.deviceId = deviceId;
        this.number = number;
        this.companyUnitRef = companyUnitRef;
        this.deviceNumber = deviceNumber;
        this.businessYear = businessYear;
        this.prefix = prefix;
    }

    /** Guards reading and advancing the counters. */
    public static final Object lock = new Object();

    /**
     * Deletes this device's counters for the given business year.
     *
     * @param bYear the year
     */
    public static void deleteYearCounters(int bYear) {
        // Rows are matched by device and year only, so every counter name for this device is
        // removed, whatever the company unit.
        CompanyUnit unit = FiscalConfig.getCompanyUnit();
        PosDevice device = FiscalConfig.getPosDevice();
        if (unit == null || device == null || unit.id == null || device.id == null) {
            ErrorReporter.showError(R.string.error_company_missing);
            return;
        }

        SQLiteDatabase db = DbSession.getDatabase();
        int c = db.delete("tRA_RefPosCounter", "device_id = ? AND business_year = ?", new String[]{
                device.id + "", bYear + ""});
        // c is the number of deleted rows, zero when the year had none.
        Log.log(4, "NumberCounter", "Deleted " + c + " counters for year " + bYear);
    }

    /**
     * Returns null after showing an error when unit or device is missing; otherwise whatever
     * queryLong gives for the device, name and year row.
     */
    public static Long readCounter(int businessYear, String counterName) {
        CompanyUnit unit = FiscalConfig.getCompanyUnit();
        PosDevice device = FiscalConfig.getPosDevice();
        if (unit == null || device == null || unit.id == null || device.id == null) {
            ErrorReporter.showError(R.string.error_company_missing);
            return null;
        }
        final String query = "SELECT counter_value FROM tRA_RefPosCounter WHERE device_id = ?"
                + " AND counter_name = ? AND business_year = ?";
        final String[] values = new String[]{device.id + "", counterName, businessYear + ""};
        return com.bumptech.glide.QueryHelpers.queryLong(query, values);
    }

    /**
     * Advances the named counter for the year and returns the new number.
     *
     * For Croatia from 2026 on, a missing counter is created according to the year's counter
     * mode: continuing from last year's value or from the configured start number.
     *
     * @param businessYear year to provide counter for.
     * @param counterName name of the counter (e.g. "invoice_output_number").
     */
    public static NumberCounter nextNumber(int businessYear, String counterName, String prefix)
            throws CloudJsonException {
        CompanyUnit unit = FiscalConfig.getCompanyUnit();
        PosDevice device = FiscalConfig.getPosDevice();
        // On missing configuration this returns null instead of throwing, so callers receive no
        // counter.
        if (unit == null || device == null || unit.id == null || device.id == null) {
            ErrorReporter.showError(R.string.error_company_missing);
            return null;
        }

        // Reading, inserting and updating all happen inside the lock, so two threads of this
        // process cannot take the same value.
        synchronized (lock) {
            // Outside Croatia, or before 2026, every counter follows the plain path below.
            boolean croatianYearMode = FiscalConfig.getCountry() == Country2.CROATIA
                    && businessYear >= 2026;
            if (croatianYearMode) {
                // A mode other than CONTINUE or START_NUMBER, including null, also ends on the
                // plain path.
                LanbeVelType type = FiscalConfig.getLanbeVelType(businessYear);
                if (type == LanbeVelType.CONTINUE) {
                    // A newly created counter continues from last year's value.
                    Long lastYearCounter = readCounter(businessYear - 1, counterName);

                    String[] values = new String[]{
                            device.id + "",
                            counterName,
                            businessYear + ""
                    };

                    SQLiteDatabase db = DbSession.getDatabase();
                    String query = "SELECT counter_value FROM tRA_RefPosCounter WHERE "
                            + "device_id = ? AND counter_name = ? AND business_year = ?";

                    Cursor cursor = db.rawQuery(query, values);

                    try {
                        // Example: last year ended at 57, so the new row is inserted as 57 and
                        // re-read, and the first number issued this year is 58; a missing or
                        // non-positive value starts the row at 0.
                        if (!cursor.moveToFirst()) {
                            cursor.close();
                            long startCounter =
                                    lastYearCounter != null && lastYearCounter > 0 ?
                                            lastYearCounter : 0;
                            insertCounter(device.id, businessYear, counterName, startCounter);
                            // The fresh cursor replaces the closed one, and the finally block then
                            // closes it.
                            cursor = db.rawQuery(query, values);
                            cursor.moveToFirst();
                        }

                        // The stored value is the last number issued, so the new one is one more.
                        long value = cursor.getLong(0) + 1;
                        ContentValues vals = new ContentValues();
                        vals.put("counter_value", Long.valueOf(value));
                        db.update("tRA_RefPosCounter", vals,
                                "device_id = ? AND counter_name = ? AND business_year = ?",
                                values);

                        return new NumberCounter(unit.id, device.id, value,
                                unit.company_unit_ref, device.device_number, businessYear, prefix);
                    } catch (Exception e) {
                        CrashReporter.reportException(e);
                        // Any failure, including one from insertCounter, is reported and rethrown
                        // as CloudJsonException with the numbering error message.
                        throw new CloudJsonException(e, R.string.error_generating_invoice_number);
                    } finally {
                        // Closed only when still open, since the first cursor may have been closed
                        // before the insert.
                        if (cursor != null && !cursor.isClosed()) {
                            cursor.close();
                        }
                    }
                } else if (type == LanbeVelType.START_NUMBER) {
                    Long startNumber = FiscalConfig.getLanbeVelStart(businessYear);
                    // Without a valid start number the plain counter below is used.
                    if (startNumber != null && startNumber > 0) {
                        String[] values = new String[]{
                                device.id + "",
                                counterName,
                                businessYear + ""
                        };

                        SQLiteDatabase db = DbSession.getDatabase();
                        String query = "SELECT counter_value FROM tRA_RefPosCounter WHERE "
                                + "device_id = ? AND counter_name = ? AND business_year = ?";

                        Cursor cursor = db.rawQuery(query, values);

                        try {
                            if (!cursor.moveToFirst()) {
                                cursor.close();
                                // Example: start 100 inserts 99, so the first number issued is
                                // 100.
                                insertCounter(device.id, businessYear, counterName,
                                        startNumber - 1);
                                cursor = db.rawQuery(query, values);
                                cursor.moveToFirst();
                            }

                            long value = cursor.getLong(0);

                            // Raise a counter that lies below the start number.
                            if (value < startNumber - 1) {
                                // Example: stored 40 with start 100 is raised to 99 and written,
                                // so the next number is 100; stored values of 99 or more are kept.
                                value = startNumber - 1;
                                ContentValues vals = new ContentValues();
                                vals.put("counter_value", Long.valueOf(value));
                                db.update("tRA_RefPosCounter", vals,
                                        "device_id = ? AND counter_name = ? AND business_year = ?",
                                        values);
                            }

                            // Both branches add one, so the result is the stored value plus one.
                            if (value == startNumber) {
                                value++;
                            } else {
                                value = value + 1;
                            }

                            ContentValues vals = new ContentValues();
                            vals.put("counter_value", Long.valueOf(value));
                            // This write stores the issued number; the one above only applies the
                            // raise.
                            db.update("tRA_RefPosCounter", vals,
                                    "device_id = ? AND counter_name = ? AND business_year = ?",
                                    values);

                            return new NumberCounter(unit.id, device.id, value,
                                    unit.company_unit_ref, device.device_number, businessYear,
                                    prefix);
                        } catch (Exception e) {
                            CrashReporter.reportException(e);
                            throw new CloudJsonException(e, R.string.error_generating_invoice_number);
                        } finally {
                            cursor.close();
                        }
                    }
                }
            }

            // Plain counter: read it, creating it at 0 when missing, and advance it.
            String[] values = new String[]{
                    device.id + "",
                    counterName,
                    businessYear + ""
            };

            SQLiteDatabase db = DbSession.getDatabase();
            String query = "SELECT counter_value FROM tRA_RefPosCounter "
                    + "WHERE device_id = ? AND counter_name = ? AND business_year = ?";
            Cursor cursor = db.rawQuery(query, values);

            try {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    // Example: a missing row is inserted as 0, so the first number issued is 1.
                    insertCounter(device.id, businessYear, counterName, 0);
                    cursor = db.rawQuery(query, values);
                    cursor.moveToFirst();
                }

                long value = cursor.getLong(0) + 1;

                ContentValues vals = new ContentValues();
                vals.put("counter_value", Long.valueOf(value));
                db.update("tRA_RefPosCounter", vals,
                        "device_id = ? AND counter_name = ? AND business_year = ?",
                        values);

                // The returned counter carries the unit's reference and the device's number for
                // formatting.
                return new NumberCounter(unit.id, device.id, value,
                        unit.company_unit_ref, device.device_number, businessYear, prefix);
            } catch (Exception e) {
                CrashReporter.reportException(e);
                throw new CloudJsonException(e, R.string.error_generating_invoice_number);
            } finally {
                cursor.close();
            }
        }
    }

    /**
     * Inserts without checking for an existing row; SQLiteDatabase.insert signals a rejected row
     * by returning -1 rather than throwing, and RuntimeExceptions in this block are reported and
     * wrapped in CloudJsonException.
     */
    public static void insertCounter(long deviceId, int businessYear, String counterName, long counterValue) throws CloudJsonException {
        try {
            SQLiteDatabase db = DbSession.getDatabase();

            ContentValues vals = new ContentValues();
            vals.put("device_id", Long.valueOf(deviceId));
            vals.put("counter_name", counterName);
            vals.put("business_year", Integer.valueOf(businessYear));
            vals.put("counter_value", Long.valueOf(counterValue));

            db.insert("tRA_RefPosCounter", null, vals);
        } catch (RuntimeException e) {
            CrashReporter.reportException(e);
            throw new CloudJsonException(e, R.string.error_initing_invoice_number);
        }
    }

    /**
     * Prepares every name in counterNames for the year, only in Croatian year mode; elsewhere it
     * returns without touching the table. A failure on one counter is reported and logged, and the
     * loop goes on with the next name.
     */
    public static void initYearCounters(int businessYear) {
        boolean croatianYearMode = FiscalConfig.getCountry() == Country2.CROATIA
                && businessYear >= 2026;

        if (!croatianYearMode) {
            return;
        }

        CompanyUnit unit = FiscalConfig.getCompanyUnit();
        PosDevice device = FiscalConfig.getPosDevice();
        if (unit == null || device == null || unit.id == null || device.id == null) {
            ErrorReporter.showError(R.string.error_company_missing);
            return;
        }

        // Read once before the loop, so every counter uses the same mode.
        LanbeVelType type = FiscalConfig.getLanbeVelType(businessYear);

        for (String counterName : counterNames) {
            String[] values = new String[]{
                    device.id + "",
                    counterName,
                    businessYear + ""
            };

            SQLiteDatabase db = DbSession.getDatabase();
            String query = "SELECT counter_value FROM tRA_RefPosCounter WHERE "
                    + "device_id = ? AND counter_name = ? AND business_year = ?";
            // A new cursor per counter, closed before any write and again in finally if still
            // open.
            Cursor cursor = db.rawQuery(query, values);

            try {
                if (!cursor.moveToFirst()) {
                    cursor.close();
                    // A missing row gets last year's value if positive, else the start number
                    // minus one if positive, else 0; with any other mode no row is created here.
                    if (type == LanbeVelType.CONTINUE) {
                        Long lastYearCounter = readCounter(businessYear - 1, counterName);
                        if (lastYearCounter != null && lastYearCounter > 0) {
                            insertCounter(device.id, businessYear, counterName, lastYearCounter);
                        } else {
                            insertCounter(device.id, businessYear, counterName, 0);
                        }
                    } else if (type == LanbeVelType.START_NUMBER) {
                        Long startNumber = FiscalConfig.getLanbeVelStart(businessYear);
                        if (startNumber != null && startNumber > 0) {
                            insertCounter(device.id, businessYear, counterName, startNumber - 1);
                        } else {
                            insertCounter(device.id, businessYear, counterName, 0);
                        }
                    }
                } else {
                    long currentValue = cursor.getLong(0);
                    cursor.close();
                    // An existing row is moved to last year's positive value in either direction,
                    // e.g. 5 and 80 both become 57; without a positive previous value it stays as
                    // it is.
                    if (type == LanbeVelType.CONTINUE) {
                        Long lastYearCounter = readCounter(businessYear - 1, counterName);
                        if (lastYearCounter != null && lastYearCounter > 0) {
                            if (currentValue != lastYearCounter) {
                                ContentValues vals = new ContentValues();
                                vals.put("counter_value", lastYearCounter);
                                // The update matches device, name and year, so rows of other years
                                // stay untouched.
                                db.update("tRA_RefPosCounter", vals,
                                        "device_id = ? AND counter_name = ? AND business_year = ?",
                                        values);
                            }
                        }
                    } else if (type == LanbeVelType.START_NUMBER) {
                        Long startNumber = FiscalConfig.getLanbeVelStart(businessYear);
                        // If current counter value is lower than starting number (- 1 because next
                        // value will be autoIncremented) we will reset it to the starting number
                        if (startNumber != null && startNumber > 0
                                && currentValue < startNumber - 1) {
                            // Example: start 100 with current 40 stores 99; current 120 is left
                            // alone.
                            ContentValues vals = new ContentValues();
                            vals.put("counter_value", Long.valueOf(startNumber - 1));
                            db.update("tRA_RefPosCounter", vals,
                                    "device_id = ? AND counter_name = ? AND business_year = ?",
                                    values);
                        }
                    }
                }
            } catch (Exception e) {
                CrashReporter.reportException(e);
                Log.errorWithException("NumberCounter", "Error initializing counter "
                        + counterName + " for year " + businessYear, e);
            } finally {
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
            }
        }
    }

    /**
     * With ignoreConstraint false, a value below the stored one is refused with an error and
     * nothing is written; an equal value passes, e.g. stored 10 allows 10 but not 9, and a missing
     * counter counts as 0, refusing only negatives.
     */
    public static void setCounterValue(int businessYear, long value, String counterName,
                                       boolean ignoreConstraint) throws CloudJsonException {
        Log.log(4, "NumberCounter", "setting counter " + counterName + ": " + value
                + " year:" + businessYear);

        CompanyUnit unit = FiscalConfig.getCompanyUnit();
        PosDevice device = FiscalConfig.getPosDevice();
        if (unit == null || device == null || unit.id == null || device.id == null) {
            ErrorReporter.showError(R.string.error_company_missing);
            // Configuration errors and refused values both return normally after showing an error;
            // no exception reaches the caller.
            return;
        }
        if (!ignoreConstraint) {
            // The counter may not be moved below its current value.
            Long lastNumber = readCounter(businessYear, counterName);
            long limit = lastNumber == null ? 0 : lastNumber;
            if (value < limit) {
                ErrorReporter.showError(R.string.error_invoice_number_not_bigger);
                return;
            }
        }

        String[] values = new String[]{
                device.id + "",
                counterName,
                businessYear + ""
        };

        SQLiteDatabase db = DbSession.getDatabase();
        String query = "SELECT counter_value FROM tRA_RefPosCounter WHERE "
                + "device_id = ? AND counter_name = ? AND business_year = ?";
        Cursor cursor = db.rawQuery(query, values);

        try {
            // A missing row is first inserted as 0 so the update below has a row to change.
            if (!cursor.moveToFirst()) {
                insertCounter(device.id, businessYear, counterName, 0);
            }

            ContentValues vals = new ContentValues();
            vals.put("counter_value", Long.valueOf(value));

            db.update("tRA_RefPosCounter", vals,
                    "device_id = ? AND counter_name = ? AND business_year = ?",
                    values);
        } finally {
            cursor.close();
        }
    }
}
