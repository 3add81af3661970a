package eu.ralsaren.pantheonra.businesslogic;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import si.a1.blagajna.R;
import eu.ralsaren.pantheonra.config.Config;
import eu.ralsaren.pantheonra.database.DbQuery;
import eu.ralsaren.pantheonra.database.DbSession;
import eu.ralsaren.pantheonra.entity.CompanyUnit;
import eu.ralsaren.pantheonra.entity.PosDevice;
import eu.ralsaren.pantheonra.enums.Country;
import eu.ralsaren.pantheonra.enums.LanbeVelType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.monitor.Monitor;

/**
 * Each row of tRA_RefPosCounter is keyed by device, counter name and business year, so every POS
 * device numbers its documents independently per year.
 */
public class NumberCounter {
    private final static String LOG = "NumberCounter";
    public final static String TABLE = "tRA_RefPosCounter";

    protected long companyUnitId;
    protected long deviceId;
    protected long number;
    protected String companyUnitRef;
    protected int deviceNumber;
    protected int businessYear;
    protected String docType;

    protected NumberCounter(long companyUnitId, long deviceId, long number,
                         String companyUnitRef, int deviceRef, int businessYear,
                         String docType) {
        this.companyUnitId = companyUnitId;
        this.deviceId = deviceId;
        this.number = number;
        this.companyUnitRef = companyUnitRef;
        this.deviceNumber = deviceRef;
        this.businessYear = businessYear;
        this.docType = docType;
    }

    /**
     * Reads the row, raises or increments it and writes it back, all against the configured
     * device. A missing company unit or device throws before any database access.
     */
    protected static NumberCounter getNextNumber(int businessYear, String counterName, String docType) throws BusinessError {
        CompanyUnit cu = Config.getCompanyUnit();
        PosDevice dev = Config.getPosDevice();
        if (cu == null || dev == null || cu.id == null || dev.id == null)
            throw new BusinessError(R.string.error_company_missing);

        // Croatia supports two fiscal counter modes: continue from last year or start from a specific number
        if (Config.getCountry() == Country.CROATIA && businessYear >= 2026) {
            // The fiscal counter type is read only for Croatia from 2026 on. Any other type, a
            // null type or an unusable setting falls through to the default numbering below.
            LanbeVelType fiscalType = Config.getLanbeVelType(businessYear);
            
            if (fiscalType == LanbeVelType.CONTINUE) {
                // Continue counter from last year (uninterrupted numbering)
                // Get the last number from previous year for this counter
                Long lastYearNumber = getCurrentNumber(businessYear - 1, counterName);
                // If last year has no positive value, this branch is skipped and numbering
                // restarts from the default path, so the first number is 1.
                if (lastYearNumber != null && lastYearNumber > 0) {
                    // Initialize or update counter for current year to continue from last year's number
                    String where = "device_id = ? AND counter_name = ? AND business_year = ?";
                    String[] args = new String[] { ""+dev.id, counterName, ""+businessYear };
                    String q = "SELECT counter_value FROM " + TABLE + " WHERE " + where;
                SQLiteDatabase db = DbSession.getDb();
                Cursor c = db.rawQuery(q, args);
                    try {
                        if (!c.moveToFirst()) {
                            // Counter doesn't exist for current year, initialize it with last year's number
                            c.close();
                            // The new row starts at last year's final value and is incremented
                            // below. For example, last year at 57 gives 58 as the first number
                            // this year.
                            initCounterWithValue(dev.id, businessYear, counterName, lastYearNumber);
                            // Re-query to get the value
                            c = db.rawQuery(q, args);
                            c.moveToFirst();
                        }
                        long counterValue = c.getLong(0);
                        // If counter value is less than last year's number, update it
                        if (counterValue < lastYearNumber) {
                            counterValue = lastYearNumber;
                        }
                        
                        // Increment and save
                        counterValue++;
                        ContentValues cv = new ContentValues();
                        cv.put("counter_value", counterValue);
                        // counter_value is left holding the number just issued, the same meaning
                        // as in the default path.
                        db.update(TABLE, cv, where, args);
                        
                        return new NumberCounter(cu.id, dev.id, counterValue, cu.company_unit_ref, dev.device_number, businessYear, docType);
                    } catch (Exception ex) {
                        Monitor.signal(ex);
                        throw new BusinessError(R.string.error_generating_invoice_number, ex);
                    } finally {
                        c.close();
                    }
                }
            } else if (fiscalType == LanbeVelType.START_NUMBER) {
            // Start counting from a specific number
            Long startNumber = Config.getLanbeVelStartNumber(businessYear);
            // A missing or non-positive start number skips this branch, and the default numbering
            // applies.
            if (startNumber != null && startNumber > 0) {
                // Check if counter exists for current year
                String where = "device_id = ? AND counter_name = ? AND business_year = ?";
                String[] args = new String[] { ""+dev.id, counterName, ""+businessYear };
                String q = "SELECT counter_value FROM " + TABLE + " WHERE " + where;
                SQLiteDatabase db = DbSession.getDb();
                Cursor c = db.rawQuery(q, args);
                try {
                    if (!c.moveToFirst()) {
                        // Counter doesn't exist for current year, initialize it with start number
                        c.close();
                        initCounterWithValue(dev.id, businessYear, counterName, startNumber);
                        // Re-query to get the value
                        c = db.rawQuery(q, args);
                        c.moveToFirst();
                    }
                    long counterValue = c.getLong(0);
                    // If counter value is less than start number, update it
                    if (counterValue < startNumber) {
                        counterValue = startNumber;
                        ContentValues cv = new ContentValues();
                        cv.put("counter_value", counterValue);
                        db.update(TABLE, cv, where, args);
                    }
                    
                    // Increment and save
                    // If counter value equals start number, we should use start number (not increment yet)
                    // Otherwise increment
                    long nextNumber;
                    // A stored value equal to the start number means the start number itself has
                    // not been issued yet. It is returned as is, and start+1 is stored, so start
                    // 100 issues 100 and leaves 101.
                    if (counterValue == startNumber) {
                        // This is the first invoice of the year, use start number
                        nextNumber = startNumber;
                        counterValue = startNumber + 1;
                    } else {
                        // This is not the first invoice, issue the stored number and store the next
                        nextNumber = counterValue;
                        counterValue++;
                    }
                    
                    ContentValues cv = new ContentValues();
                    cv.put("counter_value", counterValue);
                    db.update(TABLE, cv, where, args);
                    
                    return new NumberCounter(cu.id, dev.id, nextNumber, cu.company_unit_ref, dev.device_number, businessYear, docType);
                } catch (Exception ex) {
                    Monitor.signal(ex);
                    throw new BusinessError(R.string.error_generating_invoice_number, ex);
                } finally {
                    c.close();
                }
                }
            }
        }

        // Default behavior (for non-Croatian countries or if fiscal settings not configured)
        String where = "device_id = ? AND counter_name = ? AND business_year = ?";
        String[] args = new String[] { ""+dev.id, counterName, ""+businessYear };
        String q = "SELECT counter_value FROM " + TABLE + " WHERE " + where;
        SQLiteDatabase db = DbSession.getDb();
        Cursor c = db.rawQuery(q, args);
        try {
            // The cursor is closed and the row re-read after inserting, because the first cursor
            // holds no row to read the value from.
            if (!c.moveToFirst()) {
                // Counter doesn't exist for current year, initialize it with 0
                c.close();
                initCounter(dev.id, businessYear, counterName);
                // Re-query to get the value
                c = db.rawQuery(q, args);
                c.moveToFirst();
            }
            // In the default path, counter_value is the last issued number, so a fresh row (0)
            // gives 1 as the first number.
            long number = c.getLong(0) + 1; // Increment
            ContentValues cv = new ContentValues();
            cv.put("counter_value", number);
            db.update(TABLE, cv, where, args);
            return new NumberCounter(cu.id, dev.id, number, cu.company_unit_ref, dev.device_number, businessYear, docType);
        } catch (Exception ex) {
            Monitor.signal(ex);
            throw new BusinessError(R.string.error_generating_invoice_number, ex);
        } finally {
            c.close();
        }
    }

    /**
     * Uses the configured business year.
     */
    protected static void setCurrentNumber(long number, String counterName) throws BusinessError {
        setCurrentNumber(Config.getBusinessYear(), number, counterName);
    }

    /**
     * Save last counter value for invoice in selected business year
     *
     * @param year The year for the counter
     * @param number The counter value to set
     * @param counterName The name of the counter
     */
    protected static void setCurrentNumber(int year, long number, String counterName) throws BusinessError {
        setCurrentNumber(year, number, counterName, false);
    }

    /**
     * Missing counters count as 0 during validation, so a negative number is refused unless
     * skipValidation is true. An equal number is accepted, and only skipValidation lets the
     * counter go down.
     */
    protected static void setCurrentNumber(int year, long number, String counterName, boolean skipValidation) throws BusinessError {
        Log.i(LOG,"setting counter "+counterName+": "+number+" year:"+year);
        CompanyUnit cu = Config.getCompanyUnit();
        PosDevice dev = Config.getPosDevice();
        if (cu == null || dev == null || cu.id == null || dev.id == null)
            throw new BusinessError(R.string.error_company_missing);
        
        // Validate: new number must be >= old number (unless skipValidation is true)
        if (!skipValidation) {
            Long oldNumber = getCurrentNumber(year, counterName);
            long oldNum = (oldNumber == null) ? 0 : oldNumber;
            if (number < oldNum) {
                throw new BusinessError(R.string.error_invoice_number_not_bigger);
            }
        }
        
        String where = "device_id = ? AND counter_name = ? AND business_year = ?";
        String[] args = new String[] { ""+dev.id, counterName, ""+year };
        String q = "SELECT counter_value FROM " + TABLE + " WHERE " + where;
        SQLiteDatabase db = DbSession.getDb();
        Cursor c = db.rawQuery(q, args);
        try {
            // The row must exist before update, because update on a missing row changes nothing.
            if (!c.moveToFirst())
                initCounter(dev.id, year, counterName);
            ContentValues cv = new ContentValues();
            cv.put("counter_value", number);
            db.update(TABLE, cv, where, args);
        } finally {
            c.close();
        }
    }

    protected static void initCounter(long deviceId, int businessYear, String counterName) throws BusinessError {
        initCounterWithValue(deviceId, businessYear, counterName, 0L);
    }

    /**
     * Creates the row without checking for an existing one. Callers in this class call it only
     * after their SELECT found no row for the key.
     */
    protected static void initCounterWithValue(long deviceId, int businessYear, String counterName, long initialValue) throws BusinessError {
        try {
            SQLiteDatabase db = DbSession.getDb();
            ContentValues cv = new ContentValues();
            cv.put("device_id", deviceId);
            cv.put("counter_name", counterName);
            cv.put("business_year", businessYear);
            cv.put("counter_value", initialValue);
            db.insert(TABLE, null, cv);
        } catch (RuntimeException e) {
            Monitor.signal(e);
            throw new BusinessError(R.string.error_initing_invoice_number, e);
        }
    }

    protected static Long getCurrentNumber(String counterName) throws BusinessError {
        return getCurrentNumber(Config.getBusinessYear(), counterName);
    }

    /**
     * Get current number for specific counter
     *
     * @return current counter value, or null if the counter does not exist
     */
    protected static Long getCurrentNumber(int year, String counterName) throws BusinessError {
        CompanyUnit cu = Config.getCompanyUnit();
        PosDevice dev = Config.getPosDevice();
        if (cu == null || dev == null || cu.id == null || dev.id == null)
            throw new BusinessError(R.string.error_company_missing);
        String where = "device_id = ? AND counter_name = ? AND business_year = ?";
        String[] args = new String[] { ""+dev.id, counterName, ""+year };
        String q = "SELECT counter_value FROM " + TABLE + " WHERE " + where;
        // Returns null when no row exists for this device, counter and year, which callers treat
        // differently from a stored 0.
        return DbQuery.queryLong(q,args);
    }
    
    /**
     * Delete all counters for a specific year (for resetting)
     * 
     * @param businessYear The year to delete counters for
     */
    public static void deleteAllCountersForYear(int businessYear) throws BusinessError {
        CompanyUnit cu = Config.getCompanyUnit();
        PosDevice dev = Config.getPosDevice();
        if (cu == null || dev == null || cu.id == null || dev.id == null)
            throw new BusinessError(R.string.error_company_missing);
        
        SQLiteDatabase db = DbSession.getDb();
        // Removes every counter name for this device and year, and leaves other devices' rows
        // untouched.
        String where = "device_id = ? AND business_year = ?";
        String[] args = new String[] { ""+dev.id, ""+businessYear };
        int deleted = db.delete(TABLE, where, args);
        Log.i(LOG, "Deleted " + deleted + " counters for year " + businessYear);
    }
    
    /**
     * Check if there are any counters for a specific year that have values > 0
     * 
     * @param businessYear The year to check
     * @return true if any counter has a value > 0, false otherwise
     */
    public static boolean hasAnyCounterInYear(int businessYear) throws BusinessError {
        CompanyUnit cu = Config.getCompanyUnit();
        PosDevice dev = Config.getPosDevice();
        if (cu == null || dev == null || cu.id == null || dev.id == null)
            throw new BusinessError(R.string.error_company_missing);
        
        // All possible counter names
        String[] counterNames = {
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
            "document_scan_number"
        };
        
        // Only the names listed here are checked, and the loop stops at the first positive value.
        // Missing rows and rows at 0 both count as unused.
        for (String counterName : counterNames) {
            Long value = getCurrentNumber(businessYear, counterName);
            if (value != null && value > 0) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Get maximum counter value for a specific year
     * 
     * @param businessYear The year to check
     * @return Maximum counter value, or null if no counters exist
     */
    public static Long getMaxCounterValueForYear(int businessYear) throws BusinessError {
        CompanyUnit cu = Config.getCompanyUnit();
        PosDevice dev = Config.getPosDevice();
        if (cu == null || dev == null || cu.id == null || dev.id == null)
            throw new BusinessError(R.string.error_company_missing);
        
        // All possible counter names
        String[] counterNames = {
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
            "document_scan_number"
        };
        
        // Zero values are ignored, so the result is null both when no rows exist and when all rows
        // are 0.
        Long maxValue = null;
        for (String counterName : counterNames) {
            Long value = getCurrentNumber(businessYear, counterName);
            if (value != null && value > 0) {
                if (maxValue == null || value > maxValue) {
                    maxValue = value;
                }
            }
        }
        return maxValue;
    }
    
    /**
     * Check if a specific invoice number is already used in the year
     * 
     * @param businessYear The year to check
     * @param invoiceNumber The invoice number to check
     * @return true if number is already used, false otherwise
     */
    public static boolean isNumberAlreadyUsed(int businessYear, long invoiceNumber) throws BusinessError {
        // Check all counters for this year
        CompanyUnit cu = Config.getCompanyUnit();
        PosDevice dev = Config.getPosDevice();
        if (cu == null || dev == null || cu.id == null || dev.id == null)
            throw new BusinessError(R.string.error_company_missing);
        
        String[] counterNames = {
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
            "document_scan_number"
        };
        
        for (String counterName : counterNames) {
            Long currentValue = getCurrentNumber(businessYear, counterName);
            // A number counts as used when any listed counter of the year has reached or passed
            // it, not only on an exact match. With invoice_output_number at 40, both 35 and 40 are
            // used, while 41 is not.
            if (currentValue != null && currentValue >= invoiceNumber) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Initialize all counters for a new year
     * For CONTINUE mode: inherits value from previous year
     * For START_NUMBER mode: initializes with start number if not already set
     * 
     * @param businessYear The year to initialize counters for
     */
    public static void initializeAllCountersForYear(int businessYear) throws BusinessError {
        // Only for Croatia
        if (Config.getCountry() != Country.CROATIA || businessYear < 2026) {
            // Outside Croatia, or for years before 2026, nothing is created here, and
            // getNextNumber creates rows on first use.
            return;
        }
        
        CompanyUnit cu = Config.getCompanyUnit();
        PosDevice dev = Config.getPosDevice();
        if (cu == null || dev == null || cu.id == null || dev.id == null)
            throw new BusinessError(R.string.error_company_missing);
        
        LanbeVelType fiscalType = Config.getLanbeVelType(businessYear);
        // With no fiscal type set, no rows are created, and getNextNumber later initialises them
        // with 0.
        if (fiscalType == null) {
            return; // No fiscal settings, will initialize on first use
        }
        
        String[] counterNames = {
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
            "document_scan_number"
        };
        
        for (String counterName : counterNames) {
            String where = "device_id = ? AND counter_name = ? AND business_year = ?";
            String[] args = new String[] { ""+dev.id, counterName, ""+businessYear };
            String q = "SELECT counter_value FROM " + TABLE + " WHERE " + where;
            SQLiteDatabase db = DbSession.getDb();
            Cursor c = db.rawQuery(q, args);
            try {
                // An existing row is never recreated. In START_NUMBER mode it is set to the start
                // number when at or below it, and in CONTINUE mode it is left as it is.
                if (c.moveToFirst()) {
                    // Counter already exists
                    long currentValue = c.getLong(0);
                    // The cursor is closed early, and the finally block checks isClosed before
                    // closing again.
                    c.close();
                    
                    // For START_NUMBER mode, check if we need to update start number
                    if (fiscalType == LanbeVelType.START_NUMBER) {
                        Long startNumber = Config.getLanbeVelStartNumber(businessYear);
                        if (startNumber != null && startNumber > 0) {
                            // Only update if current value is <= start number
                            if (currentValue <= startNumber) {
                                ContentValues cv = new ContentValues();
                                cv.put("counter_value", startNumber);
                                db.update(TABLE, cv, where, args);
                            }
                        }
                    }
                    continue;
                }
                
                // Counter doesn't exist, initialize it
                c.close();
                
                if (fiscalType == LanbeVelType.CONTINUE) {
                    // Inherit value from previous year
                    Long lastYearValue = getCurrentNumber(businessYear - 1, counterName);
                    // A missing or zero value from the previous year starts the counter at 0.
                    if (lastYearValue != null && lastYearValue > 0) {
                        initCounterWithValue(dev.id, businessYear, counterName, lastYearValue);
                    } else {
                        initCounterWithValue(dev.id, businessYear, counterName, 0L);
                    }
                } else if (fiscalType == LanbeVelType.START_NUMBER) {
                    // Initialize with start number if set, otherwise 0
                    Long startNumber = Config.getLanbeVelStartNumber(businessYear);
                    // These rows start at the start number itself, which getNextNumber reads as
                    // "start number not yet issued".
                    if (startNumber != null && startNumber > 0) {
                        initCounterWithValue(dev.id, businessYear, counterName, startNumber);
                    } else {
                        initCounterWithValue(dev.id, businessYear, counterName, 0L);
                    }
                }
            } catch (Exception ex) {
                // A failure on one counter is logged and the loop goes on with the rest, so the
                // method can return with only some rows created. Only a missing company unit or
                // device makes it throw.
                Monitor.signal(ex);
                Log.e(LOG, "Error initializing counter " + counterName + " for year " + businessYear, ex);
                // Continue with other counters
            } finally {
                if (c != null && !c.isClosed()) {
                    c.close();
                }
            }
        }
    }
}
