/*
 * Stores and queries invoice-like documents in the tRA_Move table, together with their items,
 * taxes, payment rows, subject, copies and other linked records. Static methods build SQL for
 * lookups, counts and lists of paid 'I' rows that still lack a jir_code, adding country-dependent
 * conditions read from FiscalConfig. For Montenegro reports, beginMeReportExcludeCache must run
 * before the report queries and endMeReportExcludeCache must run in a finally block, because two
 * thread-local flags and a temp table decide which SQL fragments the filter methods return.
 * Instances load and save through RecordAccessor, keep lazy caches of child rows keyed on id, and
 * change items inside optional transactions followed by an InvoiceCalculator recalculation.
 */
package eu.ralsaren.pantheonra.entity;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.BaseBundle;
import android.text.TextUtils;
import android.util.SparseArray;

import app.billing.InvoiceCalculator;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import prirazo.CrashReporter;
import app.database.DbHelper;
import app.database.DbSession;
import app.syratra.BillingUtils;
import app.syratra.CursorUtils;
import app.enums.Country2;
import app.enums.DocumentStatus;
import app.enums.DocumentType;
import app.enums.DocumentType2;
import app.enums.PaymentMethod3;
import app.fiscal2.CloudJsonException;
import app.fiscal2.DateRange;
import app.fiscal2.InvoiceNumbering;
import app.fiscal2.MoneyAmount;
import app.fiscal2.NumberCounter;
import fiscal.TypedInvoiceNumbering;
import util.SoapPropertyHelper;
import app.holder.ErrorReporter;
import app.protocol.MessageUtils;
import app.util.FormatUtils;
import app.util.RecordAccessor;

import eu.ralsaren.pantheonra.monitor.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

/**
 * One row of tRA_Move. The public fields mirror columns of the same name and are mapped both ways
 * by loadData and saveData. The private collections are lazy caches that are filled on first
 * access from the row's id, and they stay empty while id is null. Mutating methods change these
 * caches first; save, savePaymentTypes and saveMoveSubject later write them back to the database.
 */
public class Invoice extends SyncableEntity implements IJsonifiable {

    public static final String TABLE = "tRA_Move";
    public static final String ID = "invoice_id";
    public static final String UID = "invoice_uid";
    public static final String LOG = "Invoice";

    public static final int ME_UNFISCALIZED_LOOKBACK_DAYS = 15;

    /**
     * Name of the temp table that beginMeReportExcludeCache creates and fills with ids to hide
     * from Montenegro reports. sqlExcludeReplacedByCorrectiveForReport reads it while the thread
     * flag is set, and endMeReportExcludeCache drops it.
     */
    private static final String ME_REPORT_EXCLUDED_TEMP = "tmp_me_report_excluded_invoice";

    /**
     * Set while the ME report exclusion temp table is filled on this thread.
     */
    private static final ThreadLocal<Boolean> USE_ME_REPORT_EXCLUDE_TEMP = new ThreadLocal<>();
    /**
     * No corrective filters needed for the date range (pre-corrective SQL).
     */
    private static final ThreadLocal<Boolean> SKIP_ME_CORRECTIVE_REPORT_SQL = new ThreadLocal<>();

    /**
     * Copies of this invoice, loaded by getInvoiceCopy only when id is known. deleteCascade resets
     * the field to null after deleting the rows, so a later call queries again.
     */
    private ArrayList<InvoiceCopy> invoiceCopy;
    /**
     * Cached numbering object. makeInvoiceNumber sets it from a fresh counter, getInvoiceNumber
     * rebuilds it from company_unit_id, device_id and invoice_num, and resetNumber clears it
     * together with those number fields.
     */
    private InvoiceNumbering invoiceNumber;
    /**
     * Item cache shared by the add, set and update methods. getInvoiceItems fills it,
     * invalidateInvoiceItemsCache sets it to null so the next read reloads it, and setInvoiceItems
     * replaces its contents in place.
     */
    private ArrayList<InvoiceItem> items;
    private ArrayList<MoveSubject> jsonMoveSubject;
    /**
     * Payment rows parsed by loadFromJson and written by saveJson. The field is reset to null at
     * the start of every JSON load, so a payload without payment_types leads saveJson to delete
     * all stored payment rows.
     */
    private ArrayList<InvoicePaymentType> jsonPaymentTypes;
    /**
     * Subject of the invoice. getInvoiceSubject reads it lazily, and loadFromJson overwrites it,
     * which is why save and saveJson act on the parsed subject instead of the stored one.
     * setMoveSubject also copies its partner_id onto the invoice.
     */
    private MoveSubject moveSubject;
    private ArrayList<InvoicePaymentType> paymentTypes;
    /**
     * Taxes keyed by tax_id.intValue(). Two taxes with the same tax_id keep only the last one
     * loaded.
     */
    private SparseArray<InvoiceTax> taxesByTaxId;

    public String invoice_uid;
    public String invoice_ref;
    public Long partner_id;
    public Long warehouse_id;
    public Long user_id;
    public Long journal_id;
    public Long company_unit_id;
    public Long device_id;
    public Long canceled_by_invoice_id;
    public Long invoice_num;
    public String paragon_invoice_number;
    public DocumentType2 invoice_type;
    public Date invoice_uts;
    public String zki_code;
    public String jir_code;
    public boolean is_in_pdv;
    public boolean is_paid;
    public boolean is_delivered;
    public boolean is_warehouse_updated;
    public boolean is_canceled;
    public MoneyAmount total_amount;
    public MoneyAmount total_amount_fee;
    public MoneyAmount total_tax;
    public MoneyAmount total_amount_with_tax;
    public MoneyAmount paid_amount;
    public String note;
    public Date delivery_uts;
    public Date payment_uts;
    public String order_number;
    public MoneyAmount discount_factor;
    public String acKey;
    public Long anDocTypeId;
    public String acDept;
    public Long anCurrencyId;
    public MoneyAmount anFxRate;
    public boolean is_printed;
    public Date adVKRInvoiceDate;
    public String acVKRInvoiceNumber;
    public String acVKRSetNumber;
    public String acVKRSerialNumber;
    public String invoice_language;
    public String canceled_invoice_jir_code;
    public String is_archived;

    /**
     * Id of the invoice that this row corrects. When it equals the row's own invoice_id, the row
     * has is_error_corrective set, and corrective_original_uts falls on the same date as
     * invoice_uts, the report SQL treats the row as a same-day self-corrective and keeps it in
     * turnover.
     */
    public Long corrective_of_invoice_id;

    /**
     * The report SQL tests this column against both 1 and 'Y', so stored rows may hold either
     * form.
     */
    public boolean is_error_corrective;

    /**
     * Matched against another row's zki_code to find the original that an error corrective
     * replaces, when corrective_of_invoice_id is not used for that link.
     */
    public String corrective_original_zki_code;

    /**
     * First term of the COALESCE used to order invoice lists. The report SQL compares its date
     * with invoice_uts to tell same-day correctives from later ones.
     */
    public Date corrective_original_uts;

    /**
     * Invoice that this one returns goods against. getLinkedReturnedShare sums the negative item
     * quantities of the rows pointing here, and getReferencedOriginalInvoice follows this link
     * first. saveData writes it only when sync fields are included.
     */
    public Long referenced_invoice_id;

    public Invoice() {
    }

    /**
     * Instantiate a new invoice based on an old one.
     *
     * @param invoice the invoice prototype
     */
    public Invoice(Invoice invoice) {
        // Field-by-field copy. id and the lazy caches are not copied, and Date and MoneyAmount
        // references are shared with the source instead of being cloned. sync_status is the only
        // inherited field that is copied.
        invoice_uid = invoice.invoice_uid;
        invoice_ref = invoice.invoice_ref;
        partner_id = invoice.partner_id;
        warehouse_id = invoice.warehouse_id;
        user_id = invoice.user_id;
        journal_id = invoice.journal_id;
        company_unit_id = invoice.company_unit_id;
        device_id = invoice.device_id;
        canceled_by_invoice_id = invoice.canceled_by_invoice_id;
        invoice_num = invoice.invoice_num;
        paragon_invoice_number = invoice.paragon_invoice_number;
        invoice_type = invoice.invoice_type;
        invoice_uts = invoice.invoice_uts;
        zki_code = invoice.zki_code;
        jir_code = invoice.jir_code;
        is_in_pdv = invoice.is_in_pdv;
        is_paid = invoice.is_paid;
        is_delivered = invoice.is_delivered;
        is_warehouse_updated = invoice.is_warehouse_updated;
        is_canceled = invoice.is_canceled;
        total_amount = invoice.total_amount;
        total_amount_fee = invoice.total_amount_fee;
        total_tax = invoice.total_tax;
        total_amount_with_tax = invoice.total_amount_with_tax;
        paid_amount = invoice.paid_amount;
        note = invoice.note;
        delivery_uts = invoice.delivery_uts;
        payment_uts = invoice.payment_uts;
        order_number = invoice.order_number;
        sync_status = invoice.sync_status;
        discount_factor = invoice.discount_factor;
        acKey = invoice.acKey;
        anDocTypeId = invoice.anDocTypeId;
        acDept = invoice.acDept;
        anCurrencyId = invoice.anCurrencyId;
        anFxRate = invoice.anFxRate;
        is_printed = invoice.is_printed;
        adVKRInvoiceDate = invoice.adVKRInvoiceDate;
        acVKRInvoiceNumber = invoice.acVKRInvoiceNumber;
        acVKRSetNumber = invoice.acVKRSetNumber;
        acVKRSerialNumber = invoice.acVKRSerialNumber;
        invoice_language = invoice.invoice_language;
        canceled_invoice_jir_code = invoice.canceled_invoice_jir_code;
        is_archived = invoice.is_archived;
        corrective_of_invoice_id = invoice.corrective_of_invoice_id;
        is_error_corrective = invoice.is_error_corrective;
        corrective_original_zki_code = invoice.corrective_original_zki_code;
        corrective_original_uts = invoice.corrective_original_uts;
        referenced_invoice_id = invoice.referenced_invoice_id;
    }

    /**
     * Returns whether the query yields at least one row. The finally block closes the cursor on
     * every path, including when moveToFirst throws.
     */
    private static boolean existsRow(SQLiteDatabase db, String sql, String[] selectionArgs) {
        Cursor c = db.rawQuery(sql, selectionArgs);
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Returns null for a null or blank reference. The exact trimmed reference is tried first,
     * among paid rows of type 'I' or 'V' that are not archived, newest id first. Only when that
     * finds nothing does a suffix LIKE match run. For example, "15" then matches "1-1-15", but it
     * also matches a reference ending in "115".
     */
    public static Invoice findPaidOutputInvoiceByRef(String invoiceNumber) {
        if (invoiceNumber == null || invoiceNumber.trim().isEmpty()) return null;
        String ref = invoiceNumber.trim();
        String sql = "SELECT * FROM " + TABLE
                + " WHERE invoice_ref = ? AND is_paid = ? AND (invoice_type = ? OR invoice_type = ?)"
                + andArchivedClause()
                + " ORDER BY invoice_id DESC LIMIT 1";
        Invoice exact = Entity._queryFirst(TABLE, ID, Invoice.class, sql, new String[]{ref, "Y", "I", "V"});
        if (exact != null) return exact;
        sql = "SELECT * FROM " + TABLE
                + " WHERE invoice_ref LIKE ? AND is_paid = ? AND (invoice_type = ? OR invoice_type = ?)"
                + andArchivedClause()
                + " ORDER BY invoice_id DESC LIMIT 1";
        return Entity._queryFirst(TABLE, ID, Invoice.class, sql, new String[]{"%" + ref, "Y", "I", "V"});
    }

    /**
     * Collects references of rows whose corrective_of_invoice_id points at the given id, ordered
     * by the first non-null of corrective_original_uts, delivery_uts and invoice_uts. Null or
     * blank references are skipped. A non-positive id returns an empty list without running a
     * query.
     */
    public static List<String> getCorrectiveInvoiceRefsFor(long originalInvoiceId) {
        List<String> refs = new ArrayList<>();
        if (originalInvoiceId <= 0) return refs;
        SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();
        Cursor c = db.rawQuery("SELECT invoice_ref FROM " + TABLE +
                " WHERE corrective_of_invoice_id = ? ORDER BY COALESCE(corrective_original_uts, delivery_uts, invoice_uts)", new String[]{String.valueOf(originalInvoiceId)});
        try {
            int col = c.getColumnIndex("invoice_ref");
            while (c.moveToNext()) {
                String ref = (col >= 0) ? c.getString(col) : null;
                if (ref != null && !ref.trim().isEmpty()) {
                    refs.add(ref);
                }
            }
        } finally {
            c.close();
        }
        return refs;
    }

    /**
     * Share of the given original invoice item already returned by invoices referencing the original invoice.
     */
    public static MoneyAmount getLinkedReturnedShare(long invoiceId, Long productId, Long invoiceItemId) {
        // The SQL sums the absolute negative quantities of this product on all invoices whose
        // referenced_invoice_id is the original. invoiceItemId is used only later, in the loop,
        // and not in the query. A non-positive id or a null product or item id gives zero.
        if (invoiceId <= 0 || productId == null || invoiceItemId == null) return MoneyAmount.ZERO;
        SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();
        Cursor c = db.rawQuery("SELECT COALESCE(SUM(ABS(ii.quantity)), 0) FROM tRA_MoveItem ii INNER JOIN " + TABLE +
                " i ON i.invoice_id = ii.invoice_id WHERE i.referenced_invoice_id = ? AND ii.product_id = ? AND ii.quantity < 0",
                new String[]{String.valueOf(invoiceId), String.valueOf(productId)});
        MoneyAmount remaining;
        try {
            if (c.moveToFirst()) {
                remaining = new MoneyAmount(c.getDouble(0));
            } else {
                remaining = MoneyAmount.ZERO;
            }
        } finally {
            c.close();
        }
        // Nothing has been returned for this product, so the original's items do not need to be
        // loaded.
        if (!remaining.isGreaterThan(MoneyAmount.ZERO)) return MoneyAmount.ZERO;
        // the returned quantity is spread over the matching items in their order
        for (InvoiceItem item : InvoiceItem.queryInvoiceItemsForInvoice(invoiceId)) {
            Long itemProductId = item.product_id;
            if (itemProductId != null && itemProductId.equals(productId) && item.id != null) {
                MoneyAmount quantity = item.quantity;
                if (quantity == null)
                    quantity = MoneyAmount.ZERO;
                // Items with zero, negative or missing quantity take no share and do not reduce
                // the remaining amount.
                if (!quantity.isGreaterThan(MoneyAmount.ZERO))
                    continue;
                if (remaining.isLessThan(quantity))
                    quantity = remaining;
                // The share is subtracted before the id test, so earlier items consume the
                // returned amount even when the caller asked about a later item.
                remaining = remaining.subtract(quantity);
                if (item.id.equals(invoiceItemId))
                    return quantity;
            }
        }
        // Reached when the requested item is not a positive-quantity item of this product on the
        // original.
        return MoneyAmount.ZERO;
    }

    /**
     * True when any row's corrective_of_invoice_id equals the given id. A self-referencing
     * corrective counts when its own id is passed. Non-positive ids return false without a query.
     */
    public static boolean hasCorrectiveIssuedFor(long originalInvoiceId) {
        if (originalInvoiceId <= 0) return false;
        SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();
        Cursor c = db.rawQuery("SELECT 1 FROM " + TABLE + " WHERE corrective_of_invoice_id = ? LIMIT 1",
                new String[]{String.valueOf(originalInvoiceId)});
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Excludes original invoices replaced by a corrective invoice (Montenegro only).
     */
    public static String sqlExcludeReplacedByCorrectiveForReport() {
        // Returns an SQL fragment that starts with AND and expects the outer query to alias
        // tRA_Move as i. Outside Montenegro, or when begin found no corrective data for the
        // period, the fragment is empty. While the temp table is active, it tests membership in
        // that table, which also removes corrective rows. Otherwise it falls back to the two NOT
        // IN subqueries.
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) return "";
        if (Boolean.TRUE.equals(SKIP_ME_CORRECTIVE_REPORT_SQL.get())) return "";
        if (Boolean.TRUE.equals(USE_ME_REPORT_EXCLUDE_TEMP.get())) {
            return " AND NOT EXISTS (SELECT 1 FROM " + ME_REPORT_EXCLUDED_TEMP + " x WHERE x.invoice_id = i.invoice_id) ";
        }
        return sqlMeExcludeReplacedByCorrectiveUncorrelated();
    }

    /**
     * Uncorrelated anti-join excluding invoices replaced by a corrective invoice on another day.
     */
    public static String sqlMeExcludeReplacedByCorrectiveUncorrelated() {
        // The first NOT IN hides originals that another row points at through
        // corrective_of_invoice_id when that row is dated on a different day. The second hides
        // originals whose zki_code matches an error corrective's corrective_original_zki_code,
        // again only across days. Example: an original from Monday corrected on Tuesday is
        // excluded, while one corrected on Monday stays in.
        return " AND i.invoice_id NOT IN (" +
                "SELECT c.corrective_of_invoice_id FROM " + TABLE + " c " +
                "INNER JOIN " + TABLE + " orig ON orig.invoice_id = c.corrective_of_invoice_id " +
                "WHERE c.corrective_of_invoice_id IS NOT NULL " +
                "AND c.invoice_id != c.corrective_of_invoice_id " +
                "AND date(c.invoice_uts) != date(orig.invoice_uts)) " +
                " AND i.invoice_id NOT IN (" +
                "SELECT orig.invoice_id FROM " + TABLE + " c " +
                "INNER JOIN " + TABLE + " orig ON orig.zki_code = c.corrective_original_zki_code " +
                "AND c.invoice_id != orig.invoice_id " +
                "WHERE orig.zki_code IS NOT NULL AND orig.zki_code != '' " +
                "AND c.corrective_original_zki_code IS NOT NULL AND c.corrective_original_zki_code != '' " +
                "AND (c.is_error_corrective = 1 OR c.is_error_corrective = 'Y') " +
                "AND date(c.invoice_uts) != date(orig.invoice_uts)) ";
    }

    /**
     * Keeps regular invoices and same-day self-correctives in turnover (Montenegro only).
     */
    public static String sqlExcludeCorrectiveInvoicesFromTurnover() {
        // Keeps rows that have no corrective link and are not error correctives, plus
        // self-referencing error correctives whose original timestamp falls on their own date.
        // Everything else with corrective data is dropped from turnover.
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) return "";
        if (Boolean.TRUE.equals(SKIP_ME_CORRECTIVE_REPORT_SQL.get())) return "";
        // Inserts three and four of beginMeReportExcludeCache hold the same rows that this
        // fragment would drop. So while the flag is set, a caller relying on this filter must also
        // append sqlExcludeReplacedByCorrectiveForReport.
        if (Boolean.TRUE.equals(USE_ME_REPORT_EXCLUDE_TEMP.get())) {
            // The temp table already holds the exclusions.
            return "";
        }
        return " AND ( " +
                "(i.corrective_of_invoice_id IS NULL    AND (i.is_error_corrective IS NULL OR (i.is_error_corrective <> 'Y' AND i.is_error_corrective <> 1))) " +
                "OR (i.corrective_of_invoice_id = i.invoice_id     AND (i.is_error_corrective = 1 OR i.is_error_corrective = 'Y')     " +
                "AND i.corrective_original_uts IS NOT NULL     AND date(i.corrective_original_uts) = date(i.invoice_uts))" +
                " ) ";
    }

    /**
     * Call before invoice report queries; call {@link #endMeReportExcludeCache()} in finally.
     */
    public static void beginMeReportExcludeCache(Date periodStart, Date periodEnd) {
        // Outside Montenegro no flag is set, so the filter methods return empty fragments through
        // their own country test.
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) return;
        SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();
        // When no corrective data touches the period, only the skip flag is set and no temp table
        // is built, so both fragments become empty strings.
        if (!meReportNeedsCorrectiveFilters(db, periodStart, periodEnd)) {
            SKIP_ME_CORRECTIVE_REPORT_SQL.set(Boolean.TRUE);
            Log.log(3, LOG, "ME report: no corrective invoices affecting period, using pre-corrective SQL");
            return;
        }
        SKIP_ME_CORRECTIVE_REPORT_SQL.set(Boolean.FALSE);
        // CREATE IF NOT EXISTS followed by DELETE reuses a leftover table from an earlier run on
        // this connection and starts it empty.
        db.execSQL("CREATE TEMP TABLE IF NOT EXISTS " + ME_REPORT_EXCLUDED_TEMP + " (invoice_id INTEGER PRIMARY KEY NOT NULL)");
        db.execSQL("DELETE FROM " + ME_REPORT_EXCLUDED_TEMP);
        // First exclusion set: originals replaced, through corrective_of_invoice_id, by another
        // row dated on a different day. INSERT OR IGNORE is needed because the four sets overlap
        // and invoice_id is the primary key.
        db.execSQL("INSERT OR IGNORE INTO " + ME_REPORT_EXCLUDED_TEMP + " (invoice_id) " +
                "SELECT c.corrective_of_invoice_id FROM " + TABLE + " c " +
                "INNER JOIN " + TABLE + " orig ON orig.invoice_id = c.corrective_of_invoice_id " +
                "WHERE c.corrective_of_invoice_id IS NOT NULL " +
                "AND c.invoice_id != c.corrective_of_invoice_id " +
                "AND date(c.invoice_uts) != date(orig.invoice_uts)");
        // Second set: originals linked by zki_code to an error corrective, other than the
        // corrective row itself, that is dated on a different day.
        db.execSQL("INSERT OR IGNORE INTO " + ME_REPORT_EXCLUDED_TEMP + " (invoice_id) " +
                "SELECT orig.invoice_id FROM " + TABLE + " c " +
                "INNER JOIN " + TABLE + " orig ON orig.zki_code = c.corrective_original_zki_code " +
                "AND c.invoice_id != orig.invoice_id " +
                "WHERE orig.zki_code IS NOT NULL AND orig.zki_code != '' " +
                "AND c.corrective_original_zki_code IS NOT NULL AND c.corrective_original_zki_code != '' " +
                "AND (c.is_error_corrective = 1 OR c.is_error_corrective = 'Y') " +
                "AND date(c.invoice_uts) != date(orig.invoice_uts)");
        // Third set: every row with a corrective link except same-day self-correctives, so
        // correctives drop out of totals.
        db.execSQL("INSERT OR IGNORE INTO " + ME_REPORT_EXCLUDED_TEMP + " (invoice_id) " +
                "SELECT i.invoice_id FROM " + TABLE + " i " +
                "WHERE i.corrective_of_invoice_id IS NOT NULL " +
                "AND NOT (i.corrective_of_invoice_id = i.invoice_id " +
                "    AND (i.is_error_corrective = 1 OR i.is_error_corrective = 'Y') " +
                "    AND i.corrective_original_uts IS NOT NULL " +
                "    AND date(i.corrective_original_uts) = date(i.invoice_uts))");
        // Fourth set: error correctives that have no corrective_of_invoice_id.
        db.execSQL("INSERT OR IGNORE INTO " + ME_REPORT_EXCLUDED_TEMP + " (invoice_id) " +
                "SELECT i.invoice_id FROM " + TABLE + " i " +
                "WHERE (i.is_error_corrective = 1 OR i.is_error_corrective = 'Y') " +
                "AND i.corrective_of_invoice_id IS NULL");
        // The flag is set only after all four inserts succeed. If an insert throws, the fragments
        // keep using the uncorrelated SQL and never read a half-filled table.
        USE_ME_REPORT_EXCLUDE_TEMP.set(Boolean.TRUE);
    }

    /**
     * Safe to call after begin returned early. It clears both flags, so later queries on this
     * thread use the default SQL, and drops the table. A failed drop is only logged and does not
     * stop the caller.
     */
    public static void endMeReportExcludeCache() {
        SKIP_ME_CORRECTIVE_REPORT_SQL.remove();
        USE_ME_REPORT_EXCLUDE_TEMP.remove();
        try {
            DbSession.getInstance().getOpenDatabase().execSQL("DROP TABLE IF EXISTS " + ME_REPORT_EXCLUDED_TEMP);
        } catch (Exception e) {
            Log.warnWithException(LOG, "Could not drop ME report exclude temp table", e);
        }
    }

    /**
     * Three global probes first. If no row anywhere has a corrective link or an error-corrective
     * flag, the answer is false. A null bound returns true because the period cannot be narrowed.
     */
    private static boolean meReportNeedsCorrectiveFilters(SQLiteDatabase db, Date periodStart, Date periodEnd) {
        if (!existsRow(db, "SELECT 1 FROM " + TABLE + " WHERE corrective_of_invoice_id IS NOT NULL LIMIT 1", null)
                && !existsRow(db, "SELECT 1 FROM " + TABLE + " WHERE is_error_corrective = 'Y' LIMIT 1", null)
                && !existsRow(db, "SELECT 1 FROM " + TABLE + " WHERE is_error_corrective = 1 LIMIT 1", null)) {
            return false;
        }
        if (periodStart == null || periodEnd == null) return true;
        // The bounds are compared as text against the stored columns, so this only orders
        // correctly when formatSqlDateTime matches the stored timestamp format.
        String fs = FormatUtils.formatSqlDateTime(periodStart);
        String fe = FormatUtils.formatSqlDateTime(periodEnd);
        // Filters are needed when a corrective row or an error corrective falls in the period by
        // its own or its original timestamp, or when an original inside the period is replaced by
        // a corrective, linked either by id or by zki_code.
        return existsRow(db,
                "SELECT 1 FROM " + TABLE + " WHERE corrective_of_invoice_id IS NOT NULL AND " +
                        "((invoice_uts >= ? AND invoice_uts <= ?)      OR (corrective_original_uts >= ? AND corrective_original_uts <= ?)) LIMIT 1",
                new String[]{fs, fe, fs, fe})
                || existsRow(db,
                "SELECT 1 FROM " + TABLE + " WHERE (is_error_corrective = 'Y' OR is_error_corrective = 1) AND " +
                        "((invoice_uts >= ? AND invoice_uts <= ?)      OR (corrective_original_uts >= ? AND corrective_original_uts <= ?)) LIMIT 1",
                new String[]{fs, fe, fs, fe})
                || existsRow(db,
                "SELECT 1 FROM " + TABLE + " c INNER JOIN " + TABLE + " orig ON orig.invoice_id = c.corrective_of_invoice_id " +
                        "WHERE c.corrective_of_invoice_id IS NOT NULL AND c.invoice_id != c.corrective_of_invoice_id " +
                        "AND orig.invoice_uts >= ? AND orig.invoice_uts <= ? LIMIT 1",
                new String[]{fs, fe})
                || existsRow(db,
                "SELECT 1 FROM " + TABLE + " c INNER JOIN " + TABLE + " orig ON orig.zki_code = c.corrective_original_zki_code " +
                        "AND c.invoice_id != orig.invoice_id WHERE orig.invoice_uts >= ? AND orig.invoice_uts <= ? " +
                        "AND orig.zki_code IS NOT NULL AND orig.zki_code != '' " +
                        "AND c.corrective_original_zki_code IS NOT NULL AND c.corrective_original_zki_code != '' " +
                        "AND (c.is_error_corrective = 1 OR c.is_error_corrective = 'Y') LIMIT 1",
                new String[]{fs, fe});
    }

    public static Invoice get(long invoice_id) {
        return Entity._get(TABLE, ID, Invoice.class, invoice_id);
    }

    @Override
    public Invoice get(String invoice_uid) {
        return Entity._queryFirst(TABLE, ID, Invoice.class,
                "SELECT * FROM " + TABLE + " WHERE invoice_uid = ?", new String[]{invoice_uid});
    }

    /**
     * Limits the uid lookup to ids not above maxInvoiceId, so rows inserted after that id are
     * ignored.
     */
    public static Invoice getInvoicePerUid(String invoice_uid, long maxInvoiceId) {
        String sql = "SELECT * FROM " + TABLE + " WHERE invoice_uid = ? AND invoice_id <= ?";
        return Entity._queryFirst(TABLE, ID, Invoice.class, sql, new String[]{invoice_uid, String.valueOf(maxInvoiceId)});
    }

    /**
     * ORDER BY 1 sorts by the first column of SELECT *, and the type code is inlined as a literal.
     * Archived rows are included.
     */
    public static Invoice getLastInvoice(DocumentType2 invoice_type) {
        String invoice_type_string = FormatUtils.valueToString(invoice_type);
        String sql = "SELECT * FROM " + TABLE + " WHERE invoice_type='" + invoice_type_string + "'  ORDER BY 1 DESC";
        return Entity._queryFirst(TABLE, ID, Invoice.class, sql, null);
    }

    public static Invoice getLastInvoice() {
        String sql = "SELECT * FROM " + TABLE + " ORDER BY 1 DESC";
        return Entity._queryFirst(TABLE, ID, Invoice.class, sql, null);
    }

    /**
     * Each non-null filter adds one condition joined with AND. The paid filter reads is_delivered
     * for types 'U' and 'P' and is_paid for type 'I', so other types never match when paid is
     * given. Example: paid=true with no type counts 'I' rows with is_paid 'Y' plus 'U' and 'P'
     * rows with is_delivered 'Y'.
     */
    public static int queryInvoiceCount(DocumentType2 invoice_type,
                                        Boolean paid, Boolean invoice_fiscalized,
                                        Date invoice_date_from, Date invoice_date_to, Long userId) {
        int count = 0;
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT COUNT (*) FROM ").append(TABLE);

        StringBuilder where = new StringBuilder();
        ArrayList<String> selectionArgs = new ArrayList<>();
        // The archived condition is added only on schemas that have the column.
        if (DbHelper.columnExists(DbSession.getDatabase(), "is_archived"))
            where.append(" is_archived = 'N'");

        if (invoice_type != null) {
            if (where.length() > 0)
                where.append(" AND");
            where.append(" invoice_type = ?");
            selectionArgs.add(invoice_type.code);
        }

        if (paid != null) {
            if (where.length() > 0)
                where.append(" AND");
            where.append(" ((invoice_type IN (?, ?) AND is_delivered = ?) OR (invoice_type = ? AND is_paid = ?))");
            selectionArgs.add("U");
            selectionArgs.add("P");
            selectionArgs.add(paid ? "Y" : "N");
            selectionArgs.add("I");
            selectionArgs.add(paid ? "Y" : "N");
        }

        if (invoice_fiscalized != null) {
            if (where.length() > 0)
                where.append(" AND");
            if (invoice_fiscalized) {
                where.append(" (zki_code <> '' AND zki_code is not null)");
            } else {
                where.append(" (zki_code = '' OR zki_code is null)");
            }
        }

        // Both date bounds are strict, so rows stamped exactly at either bound are not counted.
        if (invoice_date_from != null) {
            if (where.length() > 0)
                where.append(" AND");
            where.append(" invoice_uts > ?");
            selectionArgs.add(FormatUtils.formatSqlDateTime(invoice_date_from));
        }

        if (invoice_date_to != null) {
            if (where.length() > 0)
                where.append(" AND");
            where.append(" invoice_uts < ?");
            selectionArgs.add(FormatUtils.formatSqlDateTime(invoice_date_to));
        }

        if (userId != null) {
            if (where.length() > 0)
                where.append(" AND");
            where.append(" user_id = ?");
            selectionArgs.add(userId.toString());
        }

        // The keyword WHERE is written only when at least one condition exists, and args stays
        // null when there are no parameters.
        if (where.length() > 0) {
            sql.append(" WHERE");
            sql.append(where);
        }

        String[] args = selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]);
        SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();
        Cursor cursor = db.rawQuery(sql.toString(), args);
        try {
            if (cursor.moveToFirst()) {
                count = cursor.getInt(0);
            }
        } finally {
            cursor.close();
        }

        return count;
    }

    /**
     * Both archived helpers check the schema on every call and return an empty string when the
     * column is missing, so queries still run on databases without it.
     */
    private static String whereArchivedClause() {
        if (DbHelper.columnExists(DbSession.getDatabase(), "is_archived"))
            return " WHERE is_archived = 'N' ";
        return "";
    }

    private static String andArchivedClause() {
        if (DbHelper.columnExists(DbSession.getDatabase(), "is_archived"))
            return " AND is_archived = 'N' ";
        return "";
    }

    /**
     * All non-archived rows, in no defined order.
     */
    public static ArrayList<Invoice> query() {
        String sql = "SELECT * FROM " + TABLE + whereArchivedClause();
        return Entity._queryAll(TABLE, ID, Invoice.class, sql, null);
    }

    /**
     * The start bound is inclusive. The end bound is moved one day later and made exclusive.
     * Example: an endDate at midnight includes the whole of that day, while an endDate at 15:30
     * reaches 15:30 of the following day. Archived rows are included.
     */
    public static ArrayList<String> queryUidsByDateRange(Date startDate, Date endDate) {
        ArrayList<String> uids = new ArrayList<>();
        StringBuilder sql = new StringBuilder("SELECT ");
        sql.append("invoice_uid").append(" FROM ");
        sql.append(TABLE);

        ArrayList<String> selectionArgs = new ArrayList<>();

        if (startDate != null) {
            // The WHERE or AND choice depends on whether an earlier argument was added, so either
            // bound can be given alone.
            sql.append(selectionArgs.isEmpty() ? " WHERE" : " AND");
            sql.append(" invoice_uts >= ?");
            selectionArgs.add(FormatUtils.formatSqlDateTime(startDate));
        }

        if (endDate != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTime(endDate);
            cal.add(Calendar.DAY_OF_MONTH, 1);
            Date adjustedEndDate = cal.getTime();

            sql.append(selectionArgs.isEmpty() ? " WHERE" : " AND");
            sql.append(" invoice_uts < ?");
            selectionArgs.add(FormatUtils.formatSqlDateTime(adjustedEndDate));
        }

        String[] args = selectionArgs.isEmpty() ? null : selectionArgs.toArray(new String[0]);
        SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();
        Cursor c = db.rawQuery(sql.toString(), args);
        try {
            for (boolean hasRow = c.moveToFirst(); hasRow; hasRow = c.moveToNext()) {
                int uidColumnIndex = c.getColumnIndex("invoice_uid");
                String invoiceUid = c.getString(uidColumnIndex);
                uids.add(invoiceUid);
            }
        } finally {
            c.close();
        }
        return uids;
    }

    /**
     * Only type 'I' rows are returned. With fiscalized_only in Croatia or Slovenia the rows must
     * also lack a jir_code, and Slovenia adds a fixed lower timestamp bound. In other countries
     * the flag has no effect. Results are ordered by the first non-null of the three timestamps.
     */
    public static ArrayList<Invoice> queryByJournal(long journal_id, boolean fiscalized_only) {
        String sql = "SELECT * FROM " + TABLE + " WHERE journal_id = ? " + andArchivedClause();
        if (fiscalized_only && FiscalConfig.getCountry() == Country2.CROATIA)
            sql = sql + " AND jir_code IS NULL AND invoice_type = 'I' ";
        else if (fiscalized_only && FiscalConfig.getCountry() == Country2.SLOVENIA)
            sql = sql + " AND jir_code IS NULL AND invoice_uts > '2015-12-01 00:00:00' AND invoice_type = 'I' ";
        else
            sql = sql + " AND invoice_type = 'I' ";
        sql = sql + " ORDER BY COALESCE(corrective_original_uts, delivery_uts, invoice_uts)";
        return Entity._queryAll(TABLE, ID, Invoice.class, sql, new String[]{Long.toString(journal_id)});
    }

    public static ArrayList<Invoice> queryByJournal(long journal_id) {
        return queryByJournal(journal_id, false);
    }

    /**
     * In SQLite, NULLs sort first in ascending order, so rows with no canceled_by_invoice_id come
     * before linked ones, then by id. A null count means no LIMIT.
     */
    public static ArrayList<Invoice> queryBySyncStatus(DocumentStatus sync_status, Integer count) {
        String sql = "SELECT * FROM " + TABLE + " WHERE sync_status = ? "
                + andArchivedClause()
                + " ORDER BY canceled_by_invoice_id, " + ID;
        if (count != null) {
            sql = sql + " LIMIT " + count;
        }
        return Entity._queryAll(TABLE, ID, Invoice.class, sql, new String[]{FormatUtils.valueToString(sync_status)});
    }

    /**
     * Newest paid 'I' row by id, ignoring archived rows.
     */
    public static Invoice queryLastFinishedInvoice() {
        String sql = "SELECT * FROM " + TABLE + " WHERE is_paid=? AND invoice_type =? "
                + andArchivedClause()
                + " ORDER BY " + ID + " desc LIMIT 1";
        return Entity._queryFirst(TABLE, ID, Invoice.class, sql, new String[]{"Y", "I"});
    }

    /**
     * Postable types return null, not an empty list, so callers must check for null. Other types
     * return rows whose is_delivered is not 'Y'.
     */
    public static ArrayList<Invoice> queryUnfinishedInvoicesByType(DocumentType2 invoice_type) {
        if (DocumentType2.isPostable(invoice_type))
            return null;
        String invoice_type_string = FormatUtils.valueToString(invoice_type);
        String sql = "SELECT * FROM " + TABLE + " WHERE invoice_type='" + invoice_type_string
                + "' AND (is_delivered <> 'Y' OR is_delivered is null)" + andArchivedClause();
        return Entity._queryAll(TABLE, ID, Invoice.class, sql, null);
    }

    /**
     * Rows with no reference yet, archived ones included.
     */
    public static ArrayList<Invoice> invoicesWithoutNumber() {
        String sql = "SELECT * FROM " + TABLE + " WHERE invoice_ref is NULL";
        return Entity._queryAll(TABLE, ID, Invoice.class, sql, null);
    }

    /**
     * Rows of any type missing either code, archived ones included.
     */
    public static ArrayList<Invoice> getInvoiceForObvimex() {
        String sql = "SELECT * FROM " + TABLE + " WHERE zki_code IS NULL OR jir_code IS NULL";
        return Entity._queryAll(TABLE, ID, Invoice.class, sql, null);
    }

    /**
     * Unpaid 'I' rows without a zki_code that are not canceled, ordered by the same COALESCE as
     * the fiscalization lists. The user id is appended as a number, and null means all users.
     */
    public static ArrayList<Invoice> queryUnbilledInvoices(Long userId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ");
        sql.append(TABLE);
        sql.append(" WHERE invoice_type='I'");
        sql.append(" AND (is_paid <> 'Y' OR is_paid is null)");
        sql.append(" AND (zki_code is null OR zki_code = '')");
        sql.append(" AND (is_canceled <> 'Y' OR is_canceled is null) ");
        sql.append((userId == null) ? "" : " AND user_id = " + userId.toString());
        sql.append(andArchivedClause());
        sql.append(" ORDER BY COALESCE(corrective_original_uts, delivery_uts, invoice_uts)");
        return Entity._queryAll(TABLE, ID, Invoice.class, sql.toString(), null);
    }

    public static ArrayList<Invoice> queryUnbilledInvoices() {
        return queryUnbilledInvoices(null);
    }

    /**
     * Same as queryUnbilledInvoices except for the cancel test. Under SQL NULL rules, is_canceled
     * <> 'N' leaves out rows where the column is NULL, so only rows stored with a value other than
     * 'N' match. No ordering is applied.
     */
    public static ArrayList<Invoice> queryUnbilledStornoInvoices(Long userId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ");
        sql.append(TABLE);
        sql.append(" WHERE invoice_type='I'");
        sql.append(" AND (is_paid <> 'Y' OR is_paid is null)");
        sql.append(" AND (zki_code is null OR zki_code = '')");
        sql.append(" AND is_canceled <> 'N' ");
        sql.append((userId == null) ? "" : " AND user_id = " + userId.toString());
        sql.append(andArchivedClause());
        return Entity._queryAll(TABLE, ID, Invoice.class, sql.toString(), null);
    }

    public static ArrayList<Invoice> queryUnbilledStornoInvoices() {
        return queryUnbilledStornoInvoices(null);
    }

    /**
     * Same conditions as queryUnbilledInvoices for type 'B' rows, without ordering.
     */
    public static ArrayList<Invoice> queryUnbilledCashReceipt(Long userId) {
        StringBuilder sql = new StringBuilder();
        sql.append("SELECT * FROM ");
        sql.append(TABLE);
        sql.append(" WHERE invoice_type='B'");
        sql.append(" AND (is_paid <> 'Y' OR is_paid is null)");
        sql.append(" AND (zki_code is null OR zki_code = '')");
        sql.append(" AND (is_canceled <> 'Y' OR is_canceled is null) ");
        sql.append((userId == null) ? "" : " AND user_id = " + userId.toString());
        sql.append(andArchivedClause());
        return Entity._queryAll(TABLE, ID, Invoice.class, sql.toString(), null);
    }

    public static ArrayList<Invoice> queryUnbilledCashReceipt() {
        return queryUnbilledCashReceipt(null);
    }

    /**
     * Paid 'I' rows without a jir_code. In Slovenia a row must also be newer than a fixed cutoff
     * or already have a zki_code.
     */
    public static ArrayList<Invoice> queryUnfiskaled() {
        String sql = "SELECT * FROM " + TABLE + " WHERE jir_code IS NULL AND invoice_type = 'I' AND is_paid = ? "
                + andArchivedClause();
        if (FiscalConfig.getCountry() == Country2.SLOVENIA)
            sql = sql + " AND (invoice_uts > '2016-01-01 00:00:00' OR zki_code is not null)";
        sql = sql + " ORDER BY COALESCE(corrective_original_uts, delivery_uts, invoice_uts)";
        return Entity._queryAll(TABLE, ID, Invoice.class, sql, new String[]{"Y"});
    }

    /**
     * Existence version of queryUnfiskaled with the same conditions passed as bound arguments,
     * stopping at the first row.
     */
    public static boolean hasUnfiskaled() {
        String sql = "SELECT 1 FROM " + TABLE + " WHERE jir_code IS NULL AND invoice_type = ? AND is_paid = ? "
                + andArchivedClause();
        ArrayList<String> args = new ArrayList<>();
        args.add("I");
        args.add("Y");
        if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
            sql = sql + " AND (invoice_uts > ? OR zki_code is not null)";
            args.add("2016-01-01 00:00:00");
        }
        sql = sql + " LIMIT 1";
        SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Nefiskalizirani plaćeni računi s {@code invoice_uts} u intervalu [start, endExclusive).
     */
    public static ArrayList<Invoice> queryUnfiskaledBetween(Date start, Date endExclusive) {
        // A null bound or an empty or reversed range returns an empty list without querying. The
        // range is half-open: start is included and endExclusive is not.
        if (start == null || endExclusive == null || !start.before(endExclusive)) {
            return new ArrayList<>();
        }
        String sql = "SELECT * FROM " + TABLE + " WHERE jir_code IS NULL AND invoice_type = 'I' AND is_paid = ? "
                + andArchivedClause()
                + " AND invoice_uts >= ? AND invoice_uts < ?";
        if (FiscalConfig.getCountry() == Country2.SLOVENIA)
            sql = sql + " AND (invoice_uts > '2016-01-01 00:00:00' OR zki_code is not null)";
        sql = sql + " ORDER BY COALESCE(corrective_original_uts, delivery_uts, invoice_uts)";
        String startStr = FormatUtils.formatSqlDateTime(start);
        String endStr = FormatUtils.formatSqlDateTime(endExclusive);
        return Entity._queryAll(TABLE, ID, Invoice.class, sql,
                new String[]{"Y", startStr, endStr});
    }

    /**
     * Per-journal variant without the Slovenia cutoff condition.
     */
    public static ArrayList<Invoice> queryUnfiskaledForJournal(long journal_id) {
        String sql = "SELECT * FROM " + TABLE
                + " WHERE jir_code IS NULL AND invoice_type = 'I' AND is_paid = ? AND journal_id = ? "
                + andArchivedClause();
        sql = sql + " ORDER BY COALESCE(corrective_original_uts, delivery_uts, invoice_uts)";
        return Entity._queryAll(TABLE, ID, Invoice.class, sql, new String[]{"Y", Long.toString(journal_id)});
    }

    /**
     * In Montenegro the prompt only looks at the current billing period. Elsewhere it looks at all
     * unfiscalized paid invoices.
     */
    public static boolean hasUnfiskaledForPrompt() {
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO)
            return hasUnfiskaledForSyraTra();
        return hasUnfiskaled();
    }

    public static ArrayList<Invoice> queryUnfiskaledForPrompt() {
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO)
            return queryUnfiskaledForSyraTra();
        return queryUnfiskaled();
    }

    /**
     * Delegates to CashDeposit so both classes compute the same window start.
     */
    private static Date startOfLookbackDays(int lookbackDays) {
        return CashDeposit.startOfLookbackDays(lookbackDays);
    }

    /**
     * Same conditions as hasUnfiskaled plus an inclusive lower bound at the start of the lookback
     * window.
     */
    public static boolean hasUnfiskaledLastDays(int lookbackDays) {
        String sql = "SELECT 1 FROM " + TABLE + " WHERE jir_code IS NULL AND invoice_type = ? AND is_paid = ? "
                + andArchivedClause()
                + " AND invoice_uts >= ?";
        ArrayList<String> args = new ArrayList<>();
        args.add("I");
        args.add("Y");
        args.add(FormatUtils.formatSqlDateTime(startOfLookbackDays(lookbackDays)));
        if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
            sql = sql + " AND (invoice_uts > ? OR zki_code is not null)";
            args.add("2016-01-01 00:00:00");
        }
        sql = sql + " LIMIT 1";
        SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * List version of hasUnfiskaledLastDays with the same window and country condition, ordered by
     * the COALESCE timestamp.
     */
    public static ArrayList<Invoice> queryUnfiskaledLastDays(int lookbackDays) {
        String sql = "SELECT * FROM " + TABLE + " WHERE jir_code IS NULL AND invoice_type = 'I' AND is_paid = ? "
                + andArchivedClause()
                + " AND invoice_uts >= ?";
        if (FiscalConfig.getCountry() == Country2.SLOVENIA)
            sql = sql + " AND (invoice_uts > '2016-01-01 00:00:00' OR zki_code is not null)";
        sql = sql + " ORDER BY COALESCE(corrective_original_uts, delivery_uts, invoice_uts)";
        return Entity._queryAll(TABLE, ID, Invoice.class, sql,
                new String[]{"Y", FormatUtils.formatSqlDateTime(startOfLookbackDays(lookbackDays))});
    }

    /**
     * Builds the window from the current date. Its end is passed as the exclusive bound.
     */
    public static boolean hasUnfiskaledForSyraTra() {
        DateRange window = MessageUtils.getBillingPeriod(new Date());
        return hasUnfiskaledBetween(window.start, window.end);
    }

    public static ArrayList<Invoice> queryUnfiskaledForSyraTra() {
        DateRange window = MessageUtils.getBillingPeriod(new Date());
        return queryUnfiskaledBetween(window.start, window.end);
    }

    /**
     * Existence version of queryUnfiskaledBetween, with the same guard that returns false for a
     * null or empty range.
     */
    public static boolean hasUnfiskaledBetween(Date start, Date endExclusive) {
        if (start == null || endExclusive == null || !start.before(endExclusive)) {
            return false;
        }
        String sql = "SELECT 1 FROM " + TABLE + " WHERE jir_code IS NULL AND invoice_type = ? AND is_paid = ? "
                + andArchivedClause()
                + " AND invoice_uts >= ? AND invoice_uts < ?";
        ArrayList<String> args = new ArrayList<>();
        args.add("I");
        args.add("Y");
        args.add(FormatUtils.formatSqlDateTime(start));
        args.add(FormatUtils.formatSqlDateTime(endExclusive));
        if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
            sql = sql + " AND (invoice_uts > ? OR zki_code is not null)";
            args.add("2016-01-01 00:00:00");
        }
        sql = sql + " LIMIT 1";
        SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();
        Cursor c = db.rawQuery(sql, args.toArray(new String[0]));
        try {
            return c.moveToFirst();
        } finally {
            c.close();
        }
    }

    /**
     * Rows stamped more than 24 hours before now. Calendar.HOUR with -24 moves back a full day of
     * hours. No ordering is applied.
     */
    public static ArrayList<Invoice> queryUnfiskaledOlderThan24h() {
        String sql = "SELECT * FROM " + TABLE + " WHERE jir_code IS NULL AND invoice_type = 'I' AND is_paid = ? "
                + andArchivedClause();
        if (FiscalConfig.getCountry() == Country2.SLOVENIA)
            sql = sql + " AND (invoice_uts > '2016-01-01 00:00:00' OR zki_code is not null)";
        sql = sql + " AND invoice_uts < ?";
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(new Date());
        fromCal.add(Calendar.HOUR, -24);
        return Entity._queryAll(TABLE, ID, Invoice.class, sql, new String[]{"Y", FormatUtils.formatSqlDateTime(fromCal.getTime())});
    }

    /**
     * From local midnight, exclusive, to the current moment, exclusive. In Slovenia the midnight
     * bound is joined by OR with zki_code not null, so older rows that already have a zki_code and
     * are still earlier than now also match.
     */
    public static ArrayList<Invoice> queryUnfiskaledToday() {
        String sql = "SELECT * FROM " + TABLE + " WHERE jir_code IS NULL AND invoice_type = 'I' AND is_paid = ? "
                + andArchivedClause();
        if (FiscalConfig.getCountry() == Country2.SLOVENIA)
            sql = sql + " AND (invoice_uts > ? OR zki_code is not null)";
        else
            sql = sql + " AND invoice_uts > ?";
        sql = sql + " AND invoice_uts < ?";
        Calendar fromCal = Calendar.getInstance();
        fromCal.setTime(new Date());
        fromCal.set(Calendar.HOUR_OF_DAY, 0);
        fromCal.set(Calendar.MINUTE, 0);
        fromCal.set(Calendar.SECOND, 0);
        Calendar toCal = Calendar.getInstance();
        toCal.setTime(new Date());
        return Entity._queryAll(TABLE, ID, Invoice.class, sql, new String[]{"Y",
                FormatUtils.formatSqlDateTime(fromCal.getTime()),
                FormatUtils.formatSqlDateTime(toCal.getTime())});
    }

    @Override
    public void loadFromJson(JSONObject json) throws AppException {
        try {
            loadData(new RecordAccessor(json), false, false);
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
        }
        try {
            // Reset first so that a payload without payment_types stays null, which saveJson then
            // treats as "remove all payment rows".
            jsonPaymentTypes = null;
            try {
                if (json.has("payment_types") && !json.isNull("payment_types")) {
                    jsonPaymentTypes = new ArrayList<>();
                    JSONArray array = json.getJSONArray("payment_types");
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject object = array.getJSONObject(i);
                        CursorUtils.getJsonString("", "payment_type_uid", object, false);
                        CursorUtils.getJsonString("", "invoice_uid", object, false);
                        PaymentType payment_type = CursorUtils.loadJsonEntity(new PaymentType(), "bil_payment_type", "payment_type_uid", object);
                        InvoicePaymentType paymentType;
                        // When this invoice already has an id, the existing row for the same
                        // payment type is reused, keeping its database id. Each JSON field then
                        // falls back to that row's current value.
                        paymentType = id != null ? getPaymentTypesByPaymentTypeId(payment_type.id) : null;
                        if (paymentType == null)
                            paymentType = new InvoicePaymentType();
                        paymentType.invoice_id = id;
                        paymentType.payment_type_id = payment_type.id;
                        paymentType.amount = CursorUtils.getJsonAmount(paymentType.amount, "amount", object, true);
                        paymentType.return_amount = CursorUtils.getJsonAmount(paymentType.return_amount, "return_amount", object, true);
                        paymentType.invoice_payment_type_uts = CursorUtils.getJsonDate(paymentType.invoice_payment_type_uts, "invoice_payment_type_uts", object, true);
                        paymentType.payment_number = CursorUtils.getJsonString(paymentType.payment_number, "payment_number", object, true);
                        paymentType.payment_type_name = CursorUtils.getJsonString(paymentType.payment_type_name, "payment_type_name", object, true);
                        jsonPaymentTypes.add(paymentType);
                    }
                }
            } catch (JSONException e) {
                throw new AppException(R.string.error_cloud_entity_load_arg2, e, new Object[]{TABLE, e.getMessage()});
            }
            // Cleared for the same reason as the payment rows: with no subject in the payload,
            // saveJson deletes the stored subject.
            moveSubject = null;
            try {
                if (json.has("subject") && !json.isNull("subject")) {
                    JSONObject object = json.getJSONObject("subject");
                    CursorUtils.getJsonString("", "move_subject_uid", object, false);
                    CursorUtils.getJsonString("", "invoice_uid", object, false);
                    CursorUtils.getJsonString("", "partner_uid", object, false);
                    Partner partner = CursorUtils.loadJsonEntity(new Partner(), "tRA_SetSubj", "partner_uid", object);

                    String move_subject_uid = CursorUtils.getJsonString(null, "move_subject_uid", object, false);
                    MoveSubject subject = new MoveSubject().get(move_subject_uid);
                    // A fresh subject is used when this invoice has no id yet or no stored subject
                    // has the given uid, so uid matches only update rows for invoices already
                    // saved.
                    if (id == null || subject == null) {
                        subject = new MoveSubject();
                    }
                    subject.invoice_id = id;

                    subject.move_subject_uid = CursorUtils.getJsonString(subject.move_subject_uid, "move_subject_uid", object, true);
                    subject.partner_id = partner.id;
                    subject.name = CursorUtils.getJsonString(subject.name, "name", object, true);
                    subject.address = CursorUtils.getJsonString(subject.address, "address", object, true);
                    subject.vat_number = CursorUtils.getJsonString(subject.vat_number, "vat_number", object, true);
                    subject.transaction_reference_number = CursorUtils.getJsonString(subject.transaction_reference_number, "transaction_reference_number", object, true);
                    moveSubject = subject;
                }
            } catch (JSONException e) {
                throw new AppException(R.string.error_cloud_entity_load_arg2, e, new Object[]{TABLE, e.getMessage()});
            }
        } catch (AppException e) {
            throw new AppException(R.string.error_cloud_entity_load_arg, e, new Object[]{e.getMessage()});
        }
    }

    @Override
    public JSONObject putToJson() {
        try {
            RecordAccessor accessor = new RecordAccessor(new JSONObject());
            JSONObject jsonObject = saveData(accessor, false, false).json;
            JSONArray array = new JSONArray();
            for (InvoiceItem item : getInvoiceItems()) {
                JSONObject invoiceItemJson = item.putToJson();
                BillingUtils.replaceIdsWithUids(invoiceItemJson);
                array.put(invoiceItemJson);
            }
            jsonObject.put("invoice_items", array);

            array = new JSONArray();
            ArrayList<InvoiceTax> invoiceTaxes = InvoiceTax.queryInvoiceTaxesForInvoice(id);
            for (InvoiceTax invoiceTax : invoiceTaxes) {
                JSONObject invoiceTaxJson = invoiceTax.putToJson();
                BillingUtils.replaceIdsWithUids(invoiceTaxJson);
                array.put(invoiceTaxJson);
            }
            jsonObject.put("invoice_taxes", array);

            array = new JSONArray();
            ArrayList<InvoicePaymentType> invoicePaymentTypes = InvoicePaymentType.queryInvoicePaymentTypesForInvoice(id);
            for (InvoicePaymentType invoicePaymentType : invoicePaymentTypes) {
                JSONObject paymentTypesJson = invoicePaymentType.putToJson();
                BillingUtils.replaceIdsWithUids(paymentTypesJson);
                array.put(paymentTypesJson);
            }
            jsonObject.put("payment_types", array);

            MoveSubject invoiceSubject = MoveSubject.queryInvoiceSubjectForInvoice(id);
            if (invoiceSubject != null) {
                JSONObject invoiceSubjectJson = invoiceSubject.putToJson();
                BillingUtils.replaceIdsWithUids(invoiceSubjectJson);
                jsonObject.put("subject", invoiceSubjectJson);
            }
            return jsonObject;
        } catch (JSONException e) {
            ErrorReporter.reportError(e, R.string.error_cloud_entity_save);
        }
        return null;
    }

    @Override
    public void loadFromCursor(Cursor c) {
        RecordAccessor accessor = new RecordAccessor(c);
        try {
            loadData(accessor, true, true);
        } catch (AppException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    @Override
    public void putToContainer(RecordAccessor result, boolean exportId, boolean forServer) {
        try {
            saveData(result, exportId, true);
        } catch (JSONException e) {
            Log.errorWithException(LOG, e.getMessage(), e);
        }
    }

    /**
     * Each getter receives the current value as its fallback. isFromCursor controls whether id is
     * read, and isLoadSync whether sync_status is read.
     */
    private void loadData(RecordAccessor accessor, boolean isFromCursor, boolean isLoadSync) throws AppException {
        if (isFromCursor)
            id = accessor.getLong(id, ID, false);
        invoice_uid = accessor.getString(invoice_uid, UID, false);
        invoice_ref = accessor.getString(invoice_ref, "invoice_ref", true);
        partner_id = accessor.getLong(partner_id, "partner_id", true);
        warehouse_id = accessor.getLong(warehouse_id, "warehouse_id", true);
        user_id = accessor.getLong(user_id, "user_id", true);
        journal_id = accessor.getLong(journal_id, "journal_id", true);
        company_unit_id = accessor.getLong(company_unit_id, "company_unit_id", true);
        device_id = accessor.getLong(device_id, "device_id", true);
        canceled_by_invoice_id = accessor.getLong(canceled_by_invoice_id, "canceled_by_invoice_id", true);
        invoice_num = accessor.getLong(invoice_num, "invoice_num", true);

        // invoice_type is read from whichever source the accessor wraps
        DocumentType2 invoiceType = invoice_type;
        BaseBundle bundle = accessor.bundle;
        int sourceType = accessor.storageType;
        if (sourceType == 1 && bundle != null && bundle.containsKey("invoice_type")) {
            invoiceType = DocumentType2.fromCode(bundle.getString("invoice_type"));
        } else if (sourceType == 3 && accessor.values != null) {
            ContentValues values = accessor.values;
            invoiceType = DocumentType2.fromCode(values.getAsString("invoice_type"));
        } else if (sourceType == 2 && accessor.cursor != null) {
            Cursor cursor = accessor.cursor;
            invoiceType = DocumentType2.fromCode(cursor.getString(cursor.getColumnIndex("invoice_type")));
        } else if (sourceType == 4 && accessor.json != null) {
            JSONObject json = accessor.json;
            try {
                if (json.has("invoice_type")) {
                    if (!json.isNull("invoice_type")) {
                        invoiceType = DocumentType2.fromCode(json.getString("invoice_type"));
                        if (invoiceType == null) {
                            throw new AppException(R.string.error_cloud_entity_load_enum_arg2, "invoice_type",
                                    json.getString("invoice_type"));
                        }
                    } else {
                        invoiceType = null;
                    }
                }
            } catch (JSONException e) {
                throw new AppException(R.string.error_cloud_entity_load_get_arg, e, new Object[]{"invoice_type"});
            }
            CursorUtils.validateField("invoice_type", invoiceType, true);
        } else {
            invoiceType = null;
        }
        invoice_type = invoiceType;

        invoice_uts = accessor.getDate(invoice_uts, "invoice_uts", true);
        zki_code = accessor.getString(zki_code, "zki_code", true);
        jir_code = accessor.getString(jir_code, "jir_code", true);
        is_in_pdv = SoapPropertyHelper.readBoolean(is_in_pdv, accessor, "is_in_pdv");
        is_paid = SoapPropertyHelper.readBoolean(is_paid, accessor, "is_paid");
        is_delivered = SoapPropertyHelper.readBoolean(is_delivered, accessor, "is_delivered");
        is_warehouse_updated = SoapPropertyHelper.readBoolean(is_warehouse_updated, accessor, "is_warehouse_updated");
        is_canceled = SoapPropertyHelper.readBoolean(is_canceled, accessor, "is_canceled");

        total_amount = accessor.getDecimal(total_amount, "total_amount", true);
        total_amount_fee = accessor.getDecimal(total_amount_fee, "total_amount_fee", true);
        total_tax = accessor.getDecimal(total_tax, "total_tax", true);
        total_amount_with_tax = accessor.getDecimal(total_amount_with_tax, "total_amount_with_tax", true);
        paid_amount = accessor.getDecimal(paid_amount, "paid_amount", true);
        note = accessor.getString(note, "note", true);
        delivery_uts = accessor.getDate(delivery_uts, "delivery_uts", true);
        payment_uts = accessor.getDate(payment_uts, "payment_uts", true);
        order_number = accessor.getString(order_number, "order_number", true);
        discount_factor = accessor.getDecimal(discount_factor, "discount_factor", true);

        acKey = accessor.getString(acKey, "acKey", true);
        anDocTypeId = accessor.getLong(anDocTypeId, "anDocTypeId", true);
        acDept = accessor.getString(acDept, "acDept", true);
        anCurrencyId = accessor.getLong(anCurrencyId, "anCurrencyId", true);
        discount_factor = accessor.getDecimal(discount_factor, "discount_factor", true);
        acKey = accessor.getString(acKey, "acKey", true);
        anDocTypeId = accessor.getLong(anDocTypeId, "anDocTypeId", true);
        acDept = accessor.getString(acDept, "acDept", true);
        anCurrencyId = accessor.getLong(anCurrencyId, "anCurrencyId", true);
        anFxRate = accessor.getDecimal(anFxRate, "anFxRate", true);
        is_printed = SoapPropertyHelper.readBoolean(is_printed, accessor, "is_printed");
        adVKRInvoiceDate = accessor.getDate(adVKRInvoiceDate, "adVKRInvoiceDate", true);
        acVKRInvoiceNumber = accessor.getString(acVKRInvoiceNumber, "acVKRInvoiceNumber", true);
        acVKRSetNumber = accessor.getString(acVKRSetNumber, "acVKRSetNumber", true);
        acVKRSerialNumber = accessor.getString(acVKRSerialNumber, "acVKRSerialNumber", true);
        paragon_invoice_number = accessor.getString(paragon_invoice_number, "paragon_invoice_number", true);
        invoice_language = accessor.getString(invoice_language, "invoice_language", true);

        // A failure here leaves is_archived unchanged, so sources without that column still load.
        try {
            is_archived = accessor.getString(is_archived, "is_archived", true);
        } catch (Exception e) {
            // ignored
        }

        // One try covers all corrective fields, so a failure on any of them leaves that field and
        // the ones after it at their previous values.
        try {
            corrective_of_invoice_id = accessor.getLong(corrective_of_invoice_id, "corrective_of_invoice_id", true);
            is_error_corrective = accessor.getBoolean("is_error_corrective", is_error_corrective);
            corrective_original_zki_code = accessor.getString(corrective_original_zki_code, "corrective_original_zki_code", true);
            corrective_original_uts = accessor.getDate(corrective_original_uts, "corrective_original_uts", true);
            referenced_invoice_id = accessor.getLong(referenced_invoice_id, "referenced_invoice_id", true);
        } catch (Exception e) {
            // ignored
        }

        // With isLoadSync, the status is read even when the column is missing, in which case
        // fromCode receives null.
        if (isLoadSync) sync_status = DocumentStatus.fromCode(accessor.getString(null, "sync_status", false));
        // A missing date or one earlier than FormatUtils.referenceDate is logged and reported but
        // still loaded.
        if (invoice_uts == null || invoice_uts.before(FormatUtils.referenceDate)) {
            Log.logThreadInfo();
            Log.log(3, LOG, "loading suspect invoice id:" + id + " uid:" + invoice_uid + " date:" + FormatUtils.formatSqlDateTime(invoice_uts));
            CrashReporter.reportException(null, "Loading invoice with suspect date");
        }
    }

    /**
     * Runs the same suspect-date check as loading before writing anything.
     */
    private RecordAccessor saveData(RecordAccessor accessor, boolean isExportId, boolean isSaveSync) throws JSONException {
        if (invoice_uts == null || invoice_uts.before(FormatUtils.referenceDate)) {
            Log.logThreadInfo();
            Log.log(3, LOG, "saving suspect invoice id:" + id + " uid:" + invoice_uid + " date:" + FormatUtils.formatSqlDateTime(invoice_uts));
            CrashReporter.reportException(null, "Saving invoice with suspect date");
        }
        if (isExportId)
            accessor.put(ID, id);
        accessor.put(UID, invoice_uid);
        accessor.put("invoice_ref", invoice_ref);
        accessor.put("partner_id", partner_id);
        accessor.put("warehouse_id", warehouse_id);
        accessor.put("user_id", user_id);
        accessor.put("journal_id", journal_id);
        accessor.put("company_unit_id", company_unit_id);
        accessor.put("device_id", device_id);
        accessor.put("canceled_by_invoice_id", canceled_by_invoice_id);
        accessor.put("invoice_num", invoice_num);
        accessor.put("invoice_type", invoice_type);
        accessor.put("invoice_uts", invoice_uts);
        accessor.put("zki_code", zki_code);
        accessor.put("jir_code", jir_code);
        accessor.put("is_in_pdv", is_in_pdv);
        accessor.put("is_paid", is_paid);
        accessor.put("is_delivered", is_delivered);
        accessor.put("is_warehouse_updated", is_warehouse_updated);
        accessor.put("is_canceled", is_canceled);
        accessor.put("total_amount", total_amount);
        accessor.put("total_amount_fee", total_amount_fee);
        accessor.put("total_tax", total_tax);
        accessor.put("total_amount_with_tax", total_amount_with_tax);
        accessor.put("paid_amount", paid_amount);
        accessor.put("note", note);
        accessor.put("delivery_uts", delivery_uts);
        accessor.put("payment_uts", payment_uts);
        accessor.put("order_number", order_number);
        accessor.put("discount_factor", discount_factor);

        accessor.put("acKey", acKey);
        accessor.put("anDocTypeId", anDocTypeId);
        accessor.put("acDept", acDept);
        accessor.put("anCurrencyId", anCurrencyId);
        accessor.put("anFxRate", anFxRate);
        accessor.put("is_printed", is_printed);
        accessor.put("adVKRInvoiceDate", adVKRInvoiceDate);
        accessor.put("acVKRInvoiceNumber", acVKRInvoiceNumber);
        accessor.put("acVKRSetNumber", acVKRSetNumber);
        accessor.put("acVKRSerialNumber", acVKRSerialNumber);
        accessor.put("paragon_invoice_number", paragon_invoice_number);
        accessor.put("invoice_language", invoice_language);
        // The two branches exclude each other: without sync, is_archived is written with 'N' when
        // null; with sync, sync_status is written instead.
        if (!isSaveSync) accessor.put("is_archived", is_archived == null ? "N" : is_archived);
        if (isSaveSync) accessor.put("sync_status", sync_status);

        accessor.put("corrective_of_invoice_id", corrective_of_invoice_id);
        accessor.put("is_error_corrective", is_error_corrective);
        accessor.put("corrective_original_zki_code", corrective_original_zki_code);
        accessor.put("corrective_original_uts", corrective_original_uts);
        if (isSaveSync) accessor.put("referenced_invoice_id", referenced_invoice_id);
        return accessor;
    }

    @Override
    public void save() {
        // Logic based on invoice type and document completion
        if ((invoice_type == DocumentType2.INCOMING_INVOICE && is_delivered)
                || (invoice_type == DocumentType2.INCOMING_RETURN && is_delivered)
                || (invoice_type == DocumentType2.ISSUE_SLIP && is_delivered)
                || (invoice_type == DocumentType2.INVOICE && is_paid)
                || (invoice_type == DocumentType2.INTERNAL && is_delivered)
                || (invoice_type == DocumentType2.CASH_RECEIPT && is_paid)
                || (invoice_type == DocumentType2.VKR && is_paid)) {
            save(DocumentStatus.READY);
        } else {
            save(DocumentStatus.WORK);
        }
    }

    /**
     * Sprema račun sa zadanim statusom sinkronizacije.
     *
     * @param syncStatus status sinkronizacije
     */
    public void save(DocumentStatus syncStatus) {
        // For unpaid rows without a jir_code, and unless the status is SENT, the uid is checked
        // for uniqueness before the row is written.
        if (syncStatus != DocumentStatus.SENT && !is_paid && TextUtils.isEmpty(jir_code))
            com.bumptech.glide.QueryHelpers.ensureUniqueUid(this);
        sync_status = syncStatus;
        ContentValues values = new ContentValues();
        putContentValues(values, false);
        // The snake_case column receives the status code, and any "syncStatus" key produced by
        // putContentValues is removed.
        if (syncStatus != null) {
            values.remove("syncStatus");
            values.put("sync_status", syncStatus.code);
        }

        _save(TABLE, ID, values);
        // Child rows are written after the invoice row, using this invoice's id as their
        // invoice_id.
        savePaymentTypes();
        saveMoveSubject();
    }

    @Override
    public void saveJson() {
        save(DocumentStatus.SENT);
        setAndSavePaymentTypes(jsonPaymentTypes);
        setAndSaveMoveSubject(moveSubject);
    }

    private void setMoveSubject(MoveSubject moveSubject) {
        // partner_id always follows the subject, and a null subject clears it.
        partner_id = moveSubject != null ? moveSubject.partner_id : null;
        this.moveSubject = moveSubject;
    }

    private void saveMoveSubject() {
        // When the subject is missing or has no partner, both the cached and the stored subject
        // are deleted and nothing is saved. Otherwise the subject is linked to this id, a
        // different stored subject is deleted, and the cached one is saved.
        MoveSubject loadedMoveSubject = MoveSubject.queryInvoiceSubjectForInvoice(id);
        MoveSubject invoiceMoveSubject = getInvoiceSubject();
        if (invoiceMoveSubject == null || invoiceMoveSubject.partner_id == null) {
            if (invoiceMoveSubject != null) {
                invoiceMoveSubject.delete();
                if (loadedMoveSubject != null) {
                    loadedMoveSubject.delete();
                }
            } else if (loadedMoveSubject != null)
                loadedMoveSubject.delete();
            return;
        }
        if (invoiceMoveSubject.invoice_id == null || !invoiceMoveSubject.invoice_id.equals(id))
            invoiceMoveSubject.invoice_id = id;

        if (!invoiceMoveSubject.equals(loadedMoveSubject) && loadedMoveSubject != null)
            loadedMoveSubject.delete();
        invoiceMoveSubject.save();
    }

    private void savePaymentTypes() {
        // Valid rows have a non-null amount that is non-zero, unless zero prices are allowed. They
        // are linked to this id, stamped with invoice_uts and saved. Invalid rows are removed from
        // the cache.
        int removedPayments = 0;
        ArrayList<InvoicePaymentType> loadedPayments = InvoicePaymentType.queryInvoicePaymentTypesForInvoice(id);
        ArrayList<InvoicePaymentType> paymentTypesToSave = getPaymentTypes();

        for (Iterator<InvoicePaymentType> paymentTypeIterator = paymentTypesToSave.iterator(); paymentTypeIterator.hasNext(); ) {
            InvoicePaymentType paymentType = paymentTypeIterator.next();
            if (paymentType.amount != null && (FiscalConfig.isZeroPriceAllowed() || !paymentType.amount.isZero())) {
                paymentType.invoice_id = id;
                paymentType.invoice_payment_type_uts = invoice_uts;
                paymentType.save();
            } else {
                removedPayments++;
                paymentTypeIterator.remove();
            }
        }

        // Stored rows whose payment type is no longer in the cache are deleted. Matching is by
        // payment_type_id, so at most one row per payment type is expected.
        for (InvoicePaymentType invoiceParmentType : loadedPayments) {
            boolean deletePayment = true;
            for (InvoicePaymentType invoiceParmentType2 : getPaymentTypes()) {
                if (invoiceParmentType.payment_type_id.equals(invoiceParmentType2.payment_type_id)) {
                    deletePayment = false;
                    break;
                }
            }
            if (deletePayment)
                invoiceParmentType.delete();
        }

        // Logged when cleanup left the invoice with no payment rows at all.
        if (removedPayments > 0 && getPaymentTypes().isEmpty()) {
            Log.log(5, LOG, "All payment rows removed while saving invoice_id=" + id +
                    ", invoice_ref=" + invoice_ref + ", is_paid=" + is_paid + ", jir_code=" + jir_code +
                    ", removed_invalid_rows=" + removedPayments);
        }
    }

    private boolean isConsolidatePositions() {
        // Item merging is on unless the config sets it to false.
        return ConfigStore.getBooleanOrDefault("consolidate_position", true);
    }

    private boolean isEmptyTaxItem(Entity entity) {
        // True for an InvoiceTax whose base is null or rounds to zero at currency scale. With two
        // decimals, for example, a base of 0.004 becomes 0.00 and counts as empty.
        if (!(entity instanceof InvoiceTax))
            return false;
        MoneyAmount base_amount = ((InvoiceTax) entity).base_amount;
        return base_amount == null || same(base_amount, MoneyAmount.ZERO);
    }

    private boolean same(MoneyAmount first, MoneyAmount second) {
        return first.roundToCurrencyScale().isEqualTo(second.roundToCurrencyScale());
    }

    /**
     * Dodaje novu ili modificira postojeću stavku na novoj količini.
     *
     * @param product  obvezan parameter
     * @param quantity količina koju dodajemo postojećoj stavci
     * @param setData  ako je true, izmjene se rade u transakciji
     */
    public InvoiceItem addOrMergeProduct(Product product, MoneyAmount quantity, boolean setData) throws CloudJsonException {
        // With merging on, the first item for the product receives the added quantity, for example
        // 2 plus 3 gives 5. Otherwise a new item is built. The item is saved and the invoice
        // recalculated inside an optional transaction. sneakyThrow rethrows any failure unchanged.
        try {
            Log.log(3, LOG, "addOrMergeProduct");
            InvoiceCalculator calculator = CursorUtils.getInvoiceCalculator();
            InvoiceItem invoiceItem = null;
            DbSession.beginTransactionIf(setData);
            try {
                getInvoiceItems();
                if (isConsolidatePositions()) {
                    for (InvoiceItem item : items) {
                        if (item.product_id.equals(product.id)) {
                            invoiceItem = item;
                            // Issue slips always use applyItemQuantity. For other types,
                            // allowNegativeQty chooses between applyItemQuantity and
                            // setItemQuantity.
                            if (invoice_type == DocumentType2.ISSUE_SLIP) {
                                calculator.applyItemQuantity(invoiceItem, invoiceItem.quantity.add(quantity));
                            } else {
                                MoneyAmount newQuantity = invoiceItem.quantity;
                                if (ConfigStore.getBoolean("allowNegativeQty"))
                                    calculator.applyItemQuantity(invoiceItem, newQuantity.add(quantity));
                                else
                                    calculator.setItemQuantity(invoiceItem, newQuantity.add(quantity));
                            }
                            break;
                        }
                    }
                }

                if (invoiceItem == null) {
                    invoiceItem = InvoiceItem.invoiceItemFromProduct(product);
                    // getOrMakeId gives the invoice an id if it has none yet, so the new item can
                    // reference it before the invoice row is saved.
                    invoiceItem.invoice_id = getOrMakeId();
                    if (invoice_type == DocumentType2.ISSUE_SLIP) {
                        calculator.applyItemQuantity(invoiceItem, quantity);
                    } else if (ConfigStore.getBoolean("allowNegativeQty"))
                        calculator.applyItemQuantity(invoiceItem, quantity);
                    else
                        calculator.setItemQuantity(invoiceItem, quantity);
                    // The requested quantity is written back after the calculator call, so the
                    // item holds exactly the caller's value.
                    invoiceItem.quantity = quantity;
                    // New items take the invoice-wide discount factor, or zero when it is missing
                    // or zero.
                    if (discount_factor != null && !discount_factor.isEqualTo(MoneyAmount.ZERO))
                        invoiceItem.discount_factor = discount_factor;
                    else
                        invoiceItem.discount_factor = MoneyAmount.ZERO;
                    items.add(invoiceItem);
                }
                invoiceItem.save();
                CursorUtils.getInvoiceCalculator().recalculateInvoice(this, false);
                DbSession.setTransactionSuccessfulIf(setData);
            } finally {
                DbSession.endTransactionIf(setData);
            }
            return invoiceItem;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Dodaje novu ili postavlja količinu postojeće stavke na zadanoj za odabrani proizvod.
     *
     * @param product obvezan parameter
     */
    public InvoiceItem addOrSetProduct(Product product, MoneyAmount quantity, boolean setData) throws CloudJsonException {
        // Sets rather than adds. Example: an existing quantity of 2 set to 5 becomes 5, while a
        // null or non-positive quantity deletes the matching item with its children and returns
        // null. With merging off, a positive quantity always adds a new item. The invoice is
        // recalculated in every case.
        Log.log(3, LOG, "addOrSetProduct");
        InvoiceCalculator calculator = CursorUtils.getInvoiceCalculator();
        InvoiceItem invoiceItem = null;
        DbSession.beginTransactionIf(setData);
        try {
            getInvoiceItems();
            if (isConsolidatePositions()) {
                for (Iterator<InvoiceItem> iterator = items.iterator(); iterator.hasNext(); ) {
                    InvoiceItem item = iterator.next();
                    if (item.product_id.equals(product.id)) {
                        // napravi izmjenu ako je stavka vec u racunu
                        if (quantity != null && quantity.isGreaterThan(0)) {
                            invoiceItem = item;
                            calculator.setItemQuantity(invoiceItem, quantity);
                            invoiceItem.save();
                        } else {
                            iterator.remove();
                            item.deleteCascade();
                        }
                        break;
                    }
                }
            }

            if (invoiceItem == null && quantity != null && quantity.isGreaterThan(0)) {
                invoiceItem = InvoiceItem.invoiceItemFromProduct(product);
                invoiceItem.invoice_id = getOrMakeId();
                calculator.setItemQuantity(invoiceItem, quantity);
                invoiceItem.quantity = quantity;
                if (discount_factor != null && !discount_factor.isEqualTo(MoneyAmount.ZERO))
                    invoiceItem.discount_factor = discount_factor;
                else
                    invoiceItem.discount_factor = MoneyAmount.ZERO;
                items.add(invoiceItem);
                invoiceItem.save();
            }
            CursorUtils.getInvoiceCalculator().recalculateInvoice(this, false);
            DbSession.setTransactionSuccessfulIf(setData);
        } finally {
            DbSession.endTransactionIf(setData);
        }
        return invoiceItem;
    }

    /**
     * Dodaje novu stavku za zadani proizvod sa zadanom količinom i cijenom.
     *
     * @param product obvezan parameter
     */
    public InvoiceItem setProduct(Product product, MoneyAmount quantity, MoneyAmount price, boolean setData) throws CloudJsonException {
        // Always adds a new item when the quantity is positive and never merges. A positive price
        // goes to applyPriceWithTax when FiscalConfig.isInputPriceWithoutTax() is true and to
        // applyOriginalPrice otherwise. It is applied after the quantity and discount are set.
        Log.log(3, LOG, "SetProduct");
        InvoiceCalculator calculator = CursorUtils.getInvoiceCalculator();
        InvoiceItem invoiceItem = null;
        DbSession.beginTransactionIf(setData);
        try {
            getInvoiceItems();
            if (quantity != null && quantity.isGreaterThan(0)) {
                invoiceItem = InvoiceItem.invoiceItemFromProduct(product);
                invoiceItem.invoice_id = getOrMakeId();
                calculator.setItemQuantity(invoiceItem, quantity);
                invoiceItem.quantity = quantity;
                if (discount_factor != null && !discount_factor.isEqualTo(MoneyAmount.ZERO))
                    invoiceItem.discount_factor = discount_factor;
                else
                    invoiceItem.discount_factor = MoneyAmount.ZERO;
                if (price != null && price.isGreaterThan(0)) {
                    if (FiscalConfig.isInputPriceWithoutTax())
                        calculator.applyPriceWithTax(invoiceItem, price);
                    else
                        calculator.applyOriginalPrice(invoiceItem, price);
                }
                items.add(invoiceItem);
                invoiceItem.save();
            }
            CursorUtils.getInvoiceCalculator().recalculateInvoice(this, false);
            DbSession.setTransactionSuccessfulIf(setData);
        } finally {
            DbSession.endTransactionIf(setData);
        }
        return invoiceItem;
    }

    /**
     * Dodaje novi ili ažurira postojeći način plaćanja računa.
     *
     * @param type tip plaćanja koji dodajemo
     * @return dodani ili ažurirani način plaćanja, ili null ako se iznos ne smije unijeti
     */
    public InvoicePaymentType addInvoicePaymentType(InvoicePaymentType type) {
        // Works only on the cached list; save writes the result later. A same-type row keeps its
        // identity and takes the new amount. Example: with zero prices not allowed, an existing
        // row of 10 updated to 0 is removed and null is returned.
        InvoicePaymentType existing = null;
        // contains relies on InvoicePaymentType.equals. When it matches, the passed object itself
        // is treated as the existing row and its amount is kept.
        if (getPaymentTypes().contains(type)) {
            existing = type;
        } else {
            for (InvoicePaymentType invoicePaymentType : getPaymentTypes()) {
                if (invoicePaymentType.payment_type_id.equals(type.payment_type_id)) {
                    existing = invoicePaymentType;
                    existing.amount = type.amount;
                    break;
                }
            }
        }
        if (existing == null) {
            if (type.amount != null && (FiscalConfig.isZeroPriceAllowed() || !type.amount.isZero())) {
                getPaymentTypes().add(type);
                return type;
            }
            return null;
        }
        if (existing.amount != null && (FiscalConfig.isZeroPriceAllowed() || !existing.amount.isZero()))
            return existing;
        getPaymentTypes().remove(existing);
        return null;
    }

    /**
     * Dodaje novi ili prepisuje postojeći označeni tip plaćanja
     *
     * @param paymentType    - tip plaćanja koji dodajemo
     * @param amount         - Iznos uplate
     * @param removeExisting - je li trenutna uplata prepisana s novim iznosom ili se iznos
     *                       dodaje postojećem iznosu
     */
    public InvoicePaymentType addPaymentType(PaymentType paymentType, MoneyAmount amount, boolean removeExisting) {
        // Example: an existing amount of 10 plus 5 gives 15 with removeExisting false, or 5 with
        // true. A zero amount, when zero prices are not allowed, removes the row and returns null.
        // amount must not be null, since isZero is called on it.
        MoneyAmount actualAmount;
        ArrayList<InvoicePaymentType> paymentTypes = getPaymentTypes();

        InvoicePaymentType invoicePaymentType = null;
        for (InvoicePaymentType invoicePaymentType1 : paymentTypes) {
            if (invoicePaymentType1.payment_type_id.equals(paymentType.id)) {
                invoicePaymentType = invoicePaymentType1;
                break;
            }
        }

        if (!FiscalConfig.isZeroPriceAllowed() && amount.isZero()) {
            if (invoicePaymentType != null) {
                paymentTypes.remove(invoicePaymentType);
            }
            return null;
        }

        if (invoicePaymentType == null) {
            invoicePaymentType = new InvoicePaymentType();
            invoicePaymentType.payment_type_id = paymentType.id;
            invoicePaymentType.payment_type_name = paymentType.name;
            // The new row takes the current id, which may still be null until save links it.
            invoicePaymentType.invoice_id = id;
            paymentTypes.add(invoicePaymentType);
        }

        if (invoicePaymentType.amount == null)
            invoicePaymentType.amount = MoneyAmount.ZERO;

        actualAmount = removeExisting ? amount : invoicePaymentType.amount.add(amount);

        invoicePaymentType.amount = actualAmount;
        return invoicePaymentType;
    }

    @Override
    public void delete() {
        // Deletes only the invoice row. deleteCascade removes the linked records.
        _delete(TABLE, ID);
    }

    /**
     * Briše račun zajedno sa svim povezanim zapisima; neuspjela brisanja se zapisuju i prijavljuju.
     */
    public void deleteCascade(boolean setData) {
        // Only unpaid rows without a jir_code are deleted. For others, an error is logged and
        // reported and nothing is removed. Each child deletion is tried on its own, and a failure
        // is logged and marks the cleanup as partial.
        try {
            if (!is_paid && TextUtils.isEmpty(jir_code)) {
                Log.log(3, LOG, "deleteCascade");
                DbSession.beginTransactionIf(setData);
                try {
                    boolean failed = false;
                    getInvoiceItems();
                    if (items != null) {
                        int size = items.size();
                        for (int i = 0; i < size; i++) {
                            InvoiceItem item = items.get(i);
                            try {
                                item.deleteCascade();
                            } catch (RuntimeException e) {
                                Log.errorWithException(LOG, "deleteCascade: failed deleting invoice item id="
                                        + (item != null ? item.id : null), e);
                                failed = true;
                            }
                        }
                        items.clear();
                    }
                    // Loads the tax map if it has not been loaded, so taxes stored in the database
                    // are deleted too.
                    getInvoiceTaxes();
                    if (taxesByTaxId != null) {
                        for (int i = 0; i < taxesByTaxId.size(); i++) {
                            InvoiceTax tax = taxesByTaxId.valueAt(i);
                            try {
                                tax.delete();
                            } catch (RuntimeException e) {
                                Log.errorWithException(LOG, "deleteCascade: failed deleting invoice tax id="
                                        + (tax != null ? tax.id : null), e);
                                failed = true;
                            }
                        }
                        taxesByTaxId.clear();
                    }
                    ArrayList<InvoicePaymentType> invoicePaymentTypes = getPaymentTypes();
                    int paymentCount = invoicePaymentTypes.size();
                    for (int i = 0; i < paymentCount; i++) {
                        InvoicePaymentType paymentType = invoicePaymentTypes.get(i);
                        try {
                            paymentType.delete();
                        } catch (RuntimeException e) {
                            Log.errorWithException(LOG, "deleteCascade: failed deleting payment type id="
                                    + (paymentType != null ? paymentType.id : null), e);
                            failed = true;
                        }
                    }
                    getInvoiceSubject();
                    MoveSubject subject = moveSubject;
                    if (subject != null) {
                        try {
                            subject.delete();
                        } catch (RuntimeException e) {
                            Log.errorWithException(LOG, "deleteCascade: failed deleting move subject id=" + subject.id, e);
                            failed = true;
                        }
                        moveSubject = null;
                    }
                    getInvoiceCopy();
                    ArrayList<InvoiceCopy> copies = invoiceCopy;
                    if (copies != null) {
                        int copyCount = copies.size();
                        for (int i = 0; i < copyCount; i++) {
                            InvoiceCopy copy = copies.get(i);
                            try {
                                copy.delete();
                            } catch (RuntimeException e) {
                                Log.errorWithException(LOG, "deleteCascade: failed deleting invoice copy id="
                                        + (copy != null ? copy.id : null), e);
                                failed = true;
                            }
                        }
                        invoiceCopy = null;
                    }
                    try {
                        _deleteAllRelations("tRA_TableInvoice", ID);
                    } catch (RuntimeException e) {
                        Log.errorWithException(LOG, "deleteCascade: failed deleting table relations for invoice id=" + id, e);
                        failed = true;
                    }
                    try {
                        _deleteAllRelations("tRA_MoveVetInsurance", ID);
                    } catch (RuntimeException e) {
                        Log.errorWithException(LOG, "deleteCascade: failed deleting vet insurance relations for invoice id=" + id, e);
                        failed = true;
                    }
                    ArrayList<FiskalLog> fiskalLogs = FiskalLog.queryByInvoiceId(id);
                    int logCount = fiskalLogs.size();
                    for (int i = 0; i < logCount; i++) {
                        FiskalLog fiskalLog = fiskalLogs.get(i);
                        try {
                            fiskalLog.delete();
                        } catch (RuntimeException e) {
                            Log.errorWithException(LOG, "deleteCascade: failed deleting fiskal log id="
                                    + (fiskalLog != null ? fiskalLog.id : null), e);
                            failed = true;
                        }
                    }
                    ArrayList<InvoiceChange> changes = InvoiceChange.queryByInvoice(id);
                    if (changes != null) {
                        int changeCount = changes.size();
                        for (int i = 0; i < changeCount; i++) {
                            InvoiceChange change = changes.get(i);
                            try {
                                change.delete();
                            } catch (RuntimeException e) {
                                Log.errorWithException(LOG, "deleteCascade: failed deleting invoice change id="
                                        + (change != null ? change.id : null), e);
                                failed = true;
                            }
                        }
                    }
                    RSMoveData moveData = RSMoveData.queryByInvoiceId(id);
                    if (moveData != null) {
                        try {
                            moveData.delete();
                        } catch (RuntimeException e) {
                            Log.errorWithException(LOG, "deleteCascade: failed deleting RS move data id=" + moveData.id, e);
                            failed = true;
                        }
                    }
                    ArrayList<InvoiceDocumentLink> links = InvoiceDocumentLink.queryByInvoiceId(id);
                    if (links != null) {
                        int linkCount = links.size();
                        for (int i = 0; i < linkCount; i++) {
                            InvoiceDocumentLink link = links.get(i);
                            try {
                                link.delete();
                            } catch (RuntimeException e) {
                                Log.errorWithException(LOG, "deleteCascade: failed deleting invoice document link id="
                                        + (link != null ? link.id : null), e);
                                failed = true;
                            }
                        }
                    }
                    // Starts as true so that a throwing delete of the invoice row itself also
                    // counts as a partial cleanup.
                    boolean partial = true;
                    try {
                        delete();
                        partial = failed;
                    } catch (RuntimeException e) {
                        Log.errorWithException(LOG, "deleteCascade: failed deleting invoice row id=" + id, e);
                    }
                    if (partial) {
                        CrashReporter.reportException(null, "Invoice.deleteCascade completed with partial cleanup: invoice_id=" + id);
                    }
                    // The transaction is committed even after a partial cleanup, so the deletions
                    // that succeeded are kept.
                    DbSession.setTransactionSuccessfulIf(setData);
                } finally {
                    DbSession.endTransactionIf(setData);
                }
                return;
            }
            Log.error(LOG, "deleteCascade on finished invoice!");
            CrashReporter.reportException(null, "deleteCascade");
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Prije spremanja osigurava jedinstvene UID-ove računa i subjekta računa.
     */
    public void ensureUniqueUidsBeforeSave() {
        // Subject fixes run only for a saved invoice. The same-uid invoice is looked up before the
        // fixes because its own subject is compared at the end.
        com.bumptech.glide.QueryHelpers.ensureUniqueUid(this);
        if (id != null) {
            Invoice sameUidInvoice = get(invoice_uid);
            MoveSubject invoiceSubject = getInvoiceSubject();
            // With no cached subject but a partner set: if nothing is stored, a subject is built
            // from the partner and given a fresh uid when its uid is missing or taken. If one is
            // stored, its uid is regenerated when missing or used by a different row.
            if (invoiceSubject == null && partner_id != null) {
                MoveSubject storedSubject = MoveSubject.queryInvoiceSubjectForInvoice(id);
                if (storedSubject == null) {
                    Partner partner = Partner.get(partner_id.longValue());
                    if (partner != null) {
                        MoveSubject newSubject = MoveSubject.from(this, partner);
                        String move_subject_uid = newSubject.move_subject_uid;
                        if (move_subject_uid != null) {
                            if (MoveSubject.getMoveSubjectByUid(move_subject_uid) != null)
                                newSubject.move_subject_uid = MoveSubject.generateUniqueUid();
                        } else {
                            newSubject.move_subject_uid = MoveSubject.generateUniqueUid();
                        }
                        setAndSaveMoveSubject(newSubject);
                    }
                } else {
                    String move_subject_uid = storedSubject.move_subject_uid;
                    if (move_subject_uid != null) {
                        Entity existing = MoveSubject.getMoveSubjectByUid(move_subject_uid);
                        if (existing != null) {
                            Long subjectId = storedSubject.id;
                            if (subjectId == null || !subjectId.equals(existing.id)) {
                                storedSubject.move_subject_uid = MoveSubject.generateUniqueUid();
                                storedSubject.save();
                            }
                        }
                    } else {
                        storedSubject.move_subject_uid = MoveSubject.generateUniqueUid();
                        storedSubject.save();
                    }
                }
            } else if (invoiceSubject != null) {
                String move_subject_uid = invoiceSubject.move_subject_uid;
                if (move_subject_uid != null) {
                    Entity existing = MoveSubject.getMoveSubjectByUid(move_subject_uid);
                    if (existing != null) {
                        Long subjectId = invoiceSubject.id;
                        if (subjectId == null || !subjectId.equals(existing.id)) {
                            invoiceSubject.move_subject_uid = MoveSubject.generateUniqueUid();
                            if (invoiceSubject.id != null)
                                invoiceSubject.save();
                        }
                    }
                }
            }
            // When another invoice shares this uid and both subjects share a uid too, this
            // invoice's subject takes a fresh one.
            if (sameUidInvoice != null && !sameUidInvoice.id.equals(id)) {
                MoveSubject otherSubject = sameUidInvoice.getInvoiceSubject();
                MoveSubject ownSubject = getInvoiceSubject();
                if (otherSubject != null) {
                    String otherUid = otherSubject.move_subject_uid;
                    if (otherUid != null && ownSubject != null) {
                        String ownUid = ownSubject.move_subject_uid;
                        if (ownUid != null && otherUid.equals(ownUid)) {
                            ownSubject.move_subject_uid = MoveSubject.generateUniqueUid();
                            if (ownSubject.id != null)
                                ownSubject.save();
                        }
                    }
                }
            }
        }
    }

    public boolean isEditable() {
        // A Montenegro invoice or VKR that is a corrective or error corrective, has no zki_code
        // and is not canceled stays editable even when paid. Other invoices must be unpaid,
        // without a zki_code and not canceled. Every other type is editable only until it is
        // delivered.
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO
                && (invoice_type == DocumentType2.INVOICE || invoice_type == DocumentType2.VKR)
                && TextUtils.isEmpty(zki_code) && !is_canceled
                && (corrective_of_invoice_id != null || is_error_corrective)) {
            return true;
        }
        if (invoice_type == DocumentType2.INVOICE) {
            return !is_paid && TextUtils.isEmpty(zki_code) && !is_canceled;
        }
        return !is_delivered;
    }

    /**
     * ME storno/korektivni račun koji još nema ZKI.
     */
    public boolean isMeStornoOrCorrectiveNotYetFiscalized() {
        // Only is_error_corrective is tested; a row with just corrective_of_invoice_id set returns
        // false.
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) return false;
        if (invoice_type != DocumentType2.INVOICE && invoice_type != DocumentType2.VKR) return false;
        if (!TextUtils.isEmpty(zki_code)) return false;
        return is_error_corrective;
    }

    /**
     * Is transaction boolean.
     *
     * @return the boolean ako je neki od načina plaćanja preko računa
     */
    public boolean isTransaction() {
        // True when any payment row's type has the ACCOUNT method. PaymentType is loaded once per
        // row.
        for (InvoicePaymentType invoicePaymentType : getPaymentTypes()) {
            PaymentType paymentType = PaymentType.get(invoicePaymentType.payment_type_id.longValue());
            if (paymentType.payment_method == PaymentMethod3.ACCOUNT)
                return true;
        }
        return false;
    }

    /**
     * Vraća račun povezan stornom s ovim računom.
     *
     * @return the invoice
     */
    public Invoice getCanceled() {
        // Follows the forward link first. Otherwise it finds the row whose canceled_by_invoice_id
        // points at this invoice, excluding this invoice itself, so the storno pair can be reached
        // from either side.
        if (canceled_by_invoice_id != null)
            return Entity._get(TABLE, ID, Invoice.class, canceled_by_invoice_id);
        if (id != null) {
            String sql = "SELECT * FROM " + TABLE + " WHERE canceled_by_invoice_id = ? AND " + ID + " <> ?";
            return Entity._queryFirst(TABLE, ID, Invoice.class, sql, new String[]{id.toString(), id.toString()});
        }
        return null;
    }

    /**
     * Račun koji ovaj račun ispravlja.
     */
    public Invoice getCorrectiveOf() {
        if (corrective_of_invoice_id != null)
            return Entity._get(TABLE, ID, Invoice.class, corrective_of_invoice_id);
        return null;
    }

    public Invoice getReferencedOriginalInvoice() {
        // Returns the explicit return reference when set, otherwise the storno partner.
        if (referenced_invoice_id != null)
            return Entity._get(TABLE, ID, Invoice.class, referenced_invoice_id);
        return getCanceled();
    }

    /**
     * Zadnja ispisana kopija računa.
     */
    public InvoiceCopy getPrintedCopy() {
        // Not cached; each call queries the latest copy.
        return InvoiceCopy.getLast(id);
    }

    public ArrayList<InvoiceCopy> getInvoiceCopy() {
        // Stays null for an unsaved invoice. If the query returns null, the next call queries
        // again.
        if (invoiceCopy == null && id != null)
            invoiceCopy = InvoiceCopy.get(id);
        return invoiceCopy;
    }

    public InvoiceVetInsurance getInvoiceVetInsurance() {
        // Not cached; each call queries by id.
        if (id == null)
            return null;
        return InvoiceVetInsurance.queryByInvoiceId(id);
    }

    /**
     * Gets tax
     *
     * @return the tax
     */
    public SparseArray<InvoiceTax> getInvoiceTaxes() {
        // Built once, and cached even when empty. Only deleteCascade clears it, so taxes written
        // later by other code are not seen through this instance.
        if (taxesByTaxId == null) {
            taxesByTaxId = new SparseArray<>();
            if (id != null) {
                ArrayList<InvoiceTax> invoiceTaxes = InvoiceTax.queryInvoiceTaxesForInvoice(id);
                for (InvoiceTax tax : invoiceTaxes) {
                    taxesByTaxId.put(tax.tax_id.intValue(), tax);
                }
            }
        }
        return taxesByTaxId;
    }

    public ArrayList<InvoiceItem> getInvoiceItems() {
        // An unsaved invoice gets an empty list, and a null query result is replaced by an empty
        // list, so callers never see null.
        if (items == null) {
            if (id == null)
                items = new ArrayList<>();
            else {
                items = InvoiceItem.queryInvoiceItemsForInvoice(id);
                if (items == null)
                    items = new ArrayList<>();
            }
        }
        return items;
    }

    public InvoiceNumbering getInvoiceNumber() {
        // Needs company_unit_id, device_id and invoice_num, and returns null when any of them is
        // missing. The year comes from invoice_uts. A missing anDocTypeId is filled in on this
        // object as a side effect.
        if (invoiceNumber != null)
            return invoiceNumber;
        if (company_unit_id != null && device_id != null && invoice_num != null) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(invoice_uts);
            if (anDocTypeId == null)
                anDocTypeId = com.bumptech.glide.QueryHelpers.getDocType(invoice_type).id;
            DocType docType = DocType.get(anDocTypeId.longValue());
            CompanyUnit companyUnit = CompanyUnit.get(company_unit_id.longValue());
            PosDevice posDevice = PosDevice.get(device_id.longValue());
            // Internal documents and cash receipts get TypedInvoiceNumbering with the flag 1 or 0.
            // Every other type gets the plain numbering.
            if (invoice_type == DocumentType2.INTERNAL) {
                invoiceNumber = new TypedInvoiceNumbering(company_unit_id.longValue(), device_id.longValue(),
                        invoice_num.longValue(), companyUnit.company_unit_ref, posDevice.device_number.intValue(),
                        calendar.get(Calendar.YEAR), docType.acDocType, 1);
            } else if (invoice_type == DocumentType2.CASH_RECEIPT) {
                invoiceNumber = new TypedInvoiceNumbering(company_unit_id.longValue(), device_id.longValue(),
                        invoice_num.longValue(), companyUnit.company_unit_ref, posDevice.device_number.intValue(),
                        calendar.get(Calendar.YEAR), docType.acDocType, 0);
            } else {
                invoiceNumber = new InvoiceNumbering(company_unit_id.longValue(), device_id.longValue(),
                        invoice_num.longValue(), companyUnit.company_unit_ref, posDevice.device_number.intValue(),
                        calendar.get(Calendar.YEAR), docType.acDocType);
            }
            return invoiceNumber;
        }
        return null;
    }

    public InvoiceNumbering makeInvoiceNumber() throws CloudJsonException {
        // Invoices and training documents share the output counter. Internal documents and cash
        // receipts use NumberCounter with their document type code. For an unsupported type an
        // error is shown, null is returned and the number fields stay unchanged.
        if (invoice_type == DocumentType2.INVOICE) {
            invoiceNumber = InvoiceNumbering.create(FiscalConfig.getBusinessYear(), "invoice_output_number");
        } else if (invoice_type == DocumentType2.TRAINING) {
            invoiceNumber = InvoiceNumbering.create(FiscalConfig.getBusinessYear(), "invoice_output_number");
        } else if (invoice_type == DocumentType2.INCOMING_INVOICE) {
            invoiceNumber = InvoiceNumbering.create(FiscalConfig.getBusinessYear(), "invoice_input_number");
        } else if (invoice_type == DocumentType2.INCOMING_RETURN) {
            invoiceNumber = InvoiceNumbering.create(FiscalConfig.getBusinessYear(), "invoice_return_number");
        } else if (invoice_type == DocumentType2.ISSUE_SLIP) {
            invoiceNumber = InvoiceNumbering.create(FiscalConfig.getBusinessYear(), "issue_slip_number");
        } else if (invoice_type == DocumentType2.INTERNAL) {
            DocType docType = DocType.getByType(DocumentType.IZDATNICA);
            invoiceNumber = new TypedInvoiceNumbering(NumberCounter.nextNumber(FiscalConfig.getBusinessYear(),
                    "internal_document_number", docType.acDocType), 1);
        } else if (invoice_type == DocumentType2.CASH_RECEIPT) {
            DocType docType = DocType.getByType(DocumentType.PRIJEM);
            invoiceNumber = new TypedInvoiceNumbering(NumberCounter.nextNumber(FiscalConfig.getBusinessYear(),
                    "cash_receipt_number", docType.acDocType), 0);
        } else if (invoice_type == DocumentType2.VKR) {
            invoiceNumber = InvoiceNumbering.create(FiscalConfig.getBusinessYear(), "vkr_number");
        } else {
            ErrorReporter.showError(R.string.error_invoice_invalid_type);
            return null;
        }
        // The counter values and the formatted reference are copied onto the row, so
        // getInvoiceNumber can rebuild the same number after a reload.
        company_unit_id = invoiceNumber.counter.companyUnitId;
        device_id = invoiceNumber.counter.deviceId;
        invoice_num = invoiceNumber.counter.number;
        invoice_ref = invoiceNumber.toString();
        return invoiceNumber;
    }

    public void invalidateInvoiceItemsCache() {
        // The next getInvoiceItems call reloads the items from the database.
        items = null;
    }

    @Override
    public String toString() {
        return id + " : " + total_amount;
    }

    /**
     * Get payment type
     *
     * @return the payment type
     */
    public ArrayList<InvoicePaymentType> getPaymentTypes() {
        // Same lazy pattern as the items. The returned list is the live cache that the add and
        // remove methods change.
        if (paymentTypes == null) {
            if (id == null)
                paymentTypes = new ArrayList<>();
            else {
                paymentTypes = InvoicePaymentType.queryInvoicePaymentTypesForInvoice(id);
                if (paymentTypes == null)
                    paymentTypes = new ArrayList<>();
            }
        }
        return paymentTypes;
    }

    public InvoicePaymentType getPaymentTypesByPaymentTypeId(Long paymentTypeId) {
        // Returns the first row for that payment type id, or null.
        for (InvoicePaymentType paymentType : getPaymentTypes()) {
            if (paymentType.payment_type_id.equals(paymentTypeId))
                return paymentType;
        }
        return null;
    }

    public InvoicePaymentType getPaymentTypesByPaymentTypeCode(String paymentTypeCode) {
        // Resolves the code through PaymentType first. A null or unknown code returns null.
        if (paymentTypeCode == null)
            return null;
        PaymentType paymentType = PaymentType.getByCode(paymentTypeCode);
        if (paymentType == null)
            return null;
        for (InvoicePaymentType invoicePaymentType : getPaymentTypes()) {
            if (invoicePaymentType.payment_type_id.equals(paymentType.id))
                return invoicePaymentType;
        }
        return null;
    }

    public void removeLastPrint() {
        // Acts only on printed invoices. When copies exist, only the single or latest copy is
        // deleted and committed, and is_printed stays true. The flag is cleared and saved only
        // when no copies remain. Example: printed with two copies leaves one copy.
        if (is_printed && invoice_type == DocumentType2.INVOICE) {
            ArrayList<InvoiceCopy> copies = InvoiceCopy.get(id);
            if (copies != null && copies.size() != 0) {
                if (copies.size() == 1) {
                    copies.get(0).deleteAndCommit();
                    return;
                }
                InvoiceCopy.getLast(id).deleteAndCommit();
                return;
            }
            is_printed = false;
            saveAndCommit();
        }
    }

    public void resetNumber() {
        // company_unit_id and device_id are kept, so only the number itself has to be assigned
        // again.
        invoiceNumber = null;
        invoice_num = null;
        invoice_ref = null;
        Log.log(3, LOG, "Reset invoice number");
    }

    public void setSuccessfullyPrinted() {
        // A WORK status stays WORK; any other status becomes READY, so the row is sent again. The
        // first print sets the language and the printed flag and may save twice. Later prints add
        // a copy numbered one above the latest, for example copy 2 after copy 1.
        if (invoice_language == null) {
            invoice_language = Locale.getDefault().getLanguage();
            save(sync_status != DocumentStatus.WORK ? DocumentStatus.READY : DocumentStatus.WORK);
        }
        if (!is_printed) {
            is_printed = true;
            save(sync_status != DocumentStatus.WORK ? DocumentStatus.READY : DocumentStatus.WORK);
            return;
        }
        InvoiceCopy copy = new InvoiceCopy();
        copy.acMoveCopyUid = FormatUtils.randomUuid();
        copy.invoice_id = id;
        copy.adCopyDatetime = new Date();
        InvoiceCopy last = InvoiceCopy.getLast(id);
        if (last == null) {
            copy.anCopyNumber = 1;
        } else {
            copy.anCopyNumber = last.anCopyNumber.intValue() + 1;
        }
        copy.save(sync_status);
    }

    public boolean hasItemsWithVatRate() {
        // tax_factor may hold several comma-separated rates. Example: "0, 9.5" returns true, while
        // "0,abc" returns false because the malformed part is skipped.
        if (getInvoiceItems().isEmpty())
            return false;
        for (InvoiceItem invoiceItem : getInvoiceItems()) {
            if (FormatUtils.isBlank(invoiceItem.tax_factor))
                continue;

            String[] rates = invoiceItem.tax_factor.split(",");
            for (String rate : rates) {
                String trimmedRate = rate.trim();
                if (trimmedRate.isEmpty())
                    continue;

                try {
                    if (new MoneyAmount(trimmedRate).isGreaterThan(MoneyAmount.ZERO))
                        return true;
                } catch (Exception ignored) {
                    // ignore malformed rate values
                }
            }
        }
        return false;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        if (!super.equals(o)) return false;

        Invoice invoice = (Invoice) o;

        if (is_in_pdv != invoice.is_in_pdv) return false;
        if (is_paid != invoice.is_paid) return false;
        if (is_delivered != invoice.is_delivered) return false;
        if (is_warehouse_updated != invoice.is_warehouse_updated) return false;
        if (is_canceled != invoice.is_canceled) return false;
        if (is_printed != invoice.is_printed) return false;
        if (invoice_uid != null ? !invoice_uid.equals(invoice.invoice_uid) : invoice.invoice_uid != null)
            return false;
        if (invoice_ref != null ? !invoice_ref.equals(invoice.invoice_ref) : invoice.invoice_ref != null)
            return false;
        if (partner_id != null ? !partner_id.equals(invoice.partner_id) : invoice.partner_id != null)
            return false;
        if (warehouse_id != null ? !warehouse_id.equals(invoice.warehouse_id) : invoice.warehouse_id != null)
            return false;
        if (user_id != null ? !user_id.equals(invoice.user_id) : invoice.user_id != null)
            return false;
        if (journal_id != null ? !journal_id.equals(invoice.journal_id) : invoice.journal_id != null)
            return false;
        if (company_unit_id != null ? !company_unit_id.equals(invoice.company_unit_id) : invoice.company_unit_id != null)
            return false;
        if (device_id != null ? !device_id.equals(invoice.device_id) : invoice.device_id != null)
            return false;
        if (canceled_by_invoice_id != null ? !canceled_by_invoice_id.equals(invoice.canceled_by_invoice_id) : invoice.canceled_by_invoice_id != null)
            return false;
        if (invoice_num != null ? !invoice_num.equals(invoice.invoice_num) : invoice.invoice_num != null)
            return false;
        if (paragon_invoice_number != null ? !paragon_invoice_number.equals(invoice.paragon_invoice_number) : invoice.paragon_invoice_number != null)
            return false;
        if (invoice_type != invoice.invoice_type) return false;
        if (invoice_uts != null ? !invoice_uts.equals(invoice.invoice_uts) : invoice.invoice_uts != null)
            return false;
        if (zki_code != null ? !zki_code.equals(invoice.zki_code) : invoice.zki_code != null)
            return false;
        if (jir_code != null ? !jir_code.equals(invoice.jir_code) : invoice.jir_code != null)
            return false;
        if (total_amount != null ? !total_amount.equals(invoice.total_amount) : invoice.total_amount != null)
            return false;
        if (total_amount_fee != null ? !total_amount_fee.equals(invoice.total_amount_fee) : invoice.total_amount_fee != null)
            return false;
        if (total_tax != null ? !total_tax.equals(invoice.total_tax) : invoice.total_tax != null)
            return false;
        if (total_amount_with_tax != null ? !total_amount_with_tax.equals(invoice.total_amount_with_tax) : invoice.total_amount_with_tax != null)
            return false;
        if (paid_amount != null ? !paid_amount.equals(invoice.paid_amount) : invoice.paid_amount != null)
            return false;
        if (note != null ? !note.equals(invoice.note) : invoice.note != null)
            return false;
        if (delivery_uts != null ? !delivery_uts.equals(invoice.delivery_uts) : invoice.delivery_uts != null)
            return false;
        if (payment_uts != null ? !payment_uts.equals(invoice.payment_uts) : invoice.payment_uts != null)
            return false;
        if (order_number != null ? !order_number.equals(invoice.order_number) : invoice.order_number != null)
            return false;
        if (discount_factor != null ? !discount_factor.equals(invoice.discount_factor) : invoice.discount_factor != null)
            return false;
        if (acKey != null ? !acKey.equals(invoice.acKey) : invoice.acKey != null)
            return false;
        if (anDocTypeId != null ? !anDocTypeId.equals(invoice.anDocTypeId) : invoice.anDocTypeId != null)
            return false;
        if (acDept != null ? !acDept.equals(invoice.acDept) : invoice.acDept != null)
            return false;
        if (anCurrencyId != null ? !anCurrencyId.equals(invoice.anCurrencyId) : invoice.anCurrencyId != null)
            return false;
        if (anFxRate != null ? !anFxRate.equals(invoice.anFxRate) : invoice.anFxRate != null)
            return false;
        if (adVKRInvoiceDate != null ? !adVKRInvoiceDate.equals(invoice.adVKRInvoiceDate) : invoice.adVKRInvoiceDate != null)
            return false;
        if (acVKRInvoiceNumber != null ? !acVKRInvoiceNumber.equals(invoice.acVKRInvoiceNumber) : invoice.acVKRInvoiceNumber != null)
            return false;
        if (acVKRSetNumber != null ? !acVKRSetNumber.equals(invoice.acVKRSetNumber) : invoice.acVKRSetNumber != null)
            return false;
        if (acVKRSerialNumber != null ? !acVKRSerialNumber.equals(invoice.acVKRSerialNumber) : invoice.acVKRSerialNumber != null)
            return false;
        if (corrective_of_invoice_id != null ? !corrective_of_invoice_id.equals(invoice.corrective_of_invoice_id) : invoice.corrective_of_invoice_id != null)
            return false;
        if (is_error_corrective != invoice.is_error_corrective)
            return false;
        return invoice_language != null ? invoice_language.equals(invoice.invoice_language) : invoice.invoice_language == null;
    }

    @Override
    public int hashCode() {
        // Mixes the same fields that equals compares, with booleans as 1 or 0, so equal invoices
        // hash equally.
        int result = super.hashCode();
        result = 31 * result + (invoice_uid != null ? invoice_uid.hashCode() : 0);
        result = 31 * result + (invoice_ref != null ? invoice_ref.hashCode() : 0);
        result = 31 * result + (partner_id != null ? partner_id.hashCode() : 0);
        result = 31 * result + (warehouse_id != null ? warehouse_id.hashCode() : 0);
        result = 31 * result + (user_id != null ? user_id.hashCode() : 0);
        result = 31 * result + (journal_id != null ? journal_id.hashCode() : 0);
        result = 31 * result + (company_unit_id != null ? company_unit_id.hashCode() : 0);
        result = 31 * result + (device_id != null ? device_id.hashCode() : 0);
        result = 31 * result + (canceled_by_invoice_id != null ? canceled_by_invoice_id.hashCode() : 0);
        result = 31 * result + (invoice_num != null ? invoice_num.hashCode() : 0);
        result = 31 * result + (paragon_invoice_number != null ? paragon_invoice_number.hashCode() : 0);
        result = 31 * result + (invoice_type != null ? invoice_type.hashCode() : 0);
        result = 31 * result + (invoice_uts != null ? invoice_uts.hashCode() : 0);
        result = 31 * result + (zki_code != null ? zki_code.hashCode() : 0);
        result = 31 * result + (jir_code != null ? jir_code.hashCode() : 0);
        result = 31 * result + (is_in_pdv ? 1 : 0);
        result = 31 * result + (is_paid ? 1 : 0);
        result = 31 * result + (is_delivered ? 1 : 0);
        result = 31 * result + (is_warehouse_updated ? 1 : 0);
        result = 31 * result + (is_canceled ? 1 : 0);
        result = 31 * result + (total_amount != null ? total_amount.hashCode() : 0);
        result = 31 * result + (total_amount_fee != null ? total_amount_fee.hashCode() : 0);
        result = 31 * result + (total_tax != null ? total_tax.hashCode() : 0);
        result = 31 * result + (total_amount_with_tax != null ? total_amount_with_tax.hashCode() : 0);
        result = 31 * result + (paid_amount != null ? paid_amount.hashCode() : 0);
        result = 31 * result + (note != null ? note.hashCode() : 0);
        result = 31 * result + (delivery_uts != null ? delivery_uts.hashCode() : 0);
        result = 31 * result + (payment_uts != null ? payment_uts.hashCode() : 0);
        result = 31 * result + (order_number != null ? order_number.hashCode() : 0);
        result = 31 * result + (discount_factor != null ? discount_factor.hashCode() : 0);
        result = 31 * result + (acKey != null ? acKey.hashCode() : 0);
        result = 31 * result + (anDocTypeId != null ? anDocTypeId.hashCode() : 0);
        result = 31 * result + (acDept != null ? acDept.hashCode() : 0);
        result = 31 * result + (anCurrencyId != null ? anCurrencyId.hashCode() : 0);
        result = 31 * result + (anFxRate != null ? anFxRate.hashCode() : 0);
        result = 31 * result + (is_printed ? 1 : 0);
        result = 31 * result + (adVKRInvoiceDate != null ? adVKRInvoiceDate.hashCode() : 0);
        result = 31 * result + (acVKRInvoiceNumber != null ? acVKRInvoiceNumber.hashCode() : 0);
        result = 31 * result + (acVKRSetNumber != null ? acVKRSetNumber.hashCode() : 0);
        result = 31 * result + (acVKRSerialNumber != null ? acVKRSerialNumber.hashCode() : 0);
        result = 31 * result + (invoice_language != null ? invoice_language.hashCode() : 0);
        result = 31 * result + (corrective_of_invoice_id != null ? corrective_of_invoice_id.hashCode() : 0);
        result = 31 * result + (is_error_corrective ? 1 : 0);
        return result;
    }

    @Override
    public void markSent() {
        baseMarkSent(TABLE, ID);
    }

    public void setAndSavePaymentTypes(ArrayList<InvoicePaymentType> invoicePaymentTypes) {
        // Loads the cache first so it is never null. A null or empty list deletes every cached
        // row. Otherwise the new rows are saved under this id, cached rows whose payment type is
        // gone are deleted, and the cache is replaced with the new list.
        getPaymentTypes();
        if (invoicePaymentTypes == null || invoicePaymentTypes.size() == 0) {
            for (InvoicePaymentType paymentType : this.paymentTypes) {
                paymentType.delete();
            }
            this.paymentTypes.clear();
        } else {
            for (InvoicePaymentType paymentType : invoicePaymentTypes) {
                paymentType.invoice_id = id;
                paymentType.save();
            }
            for (InvoicePaymentType paymentTypeDb : this.paymentTypes) {
                boolean deletePayment = true;
                for (InvoicePaymentType paymentType : invoicePaymentTypes) {
                    if (paymentTypeDb.payment_type_id.equals(paymentType.payment_type_id)) {
                        deletePayment = false;
                        break;
                    }
                }
                if (deletePayment)
                    paymentTypeDb.delete();
            }
            this.paymentTypes.clear();
            this.paymentTypes.addAll(invoicePaymentTypes);
        }
    }

    public MoveSubject getInvoiceSubject() {
        // Cached once loaded, and stays null for an unsaved invoice.
        if (moveSubject == null && id != null)
            moveSubject = MoveSubject.queryInvoiceSubjectForInvoice(id);
        return moveSubject;
    }

    public void setAndSaveMoveSubject(MoveSubject subject) {
        // A null subject deletes the current one and clears partner_id. A subject equal to the
        // current one is left alone. Otherwise the old subject is deleted and the new one is saved
        // under this id and cached.
        getInvoiceSubject();
        if (subject == null && moveSubject != null) {
            moveSubject.delete();
            setMoveSubject(null);
            return;
        }
        if (subject == null || subject.equals(moveSubject))
            return;
        if (moveSubject != null)
            moveSubject.delete();
        subject.invoice_id = id;
        subject.save();
        setMoveSubject(subject);
    }

    public InvoiceItem updateItemData(InvoiceItem newData, boolean setData) {
        // Replaces the cached item equal to newData, or appends it. Without any invoice id the
        // item is only cached. Otherwise it is saved and the invoice recalculated inside an
        // optional transaction.
        Log.log(3, LOG, "updateItemData");
        if (newData == null)
            return null;
        if (newData.invoice_id == null && id != null)
            newData.invoice_id = id;

        getInvoiceItems();

        int index = -1;
        for (int i = 0; i < items.size(); ++i) {
            if (items.get(i).equals(newData)) {
                index = i;
                break;
            }
        }
        if (index != -1) {
            items.set(index, newData);
        } else
            items.add(newData);
        if (newData.invoice_id == null) {
            Log.log(5, LOG, "updateItemData: newData.invoice_id is null, skipping save");
            return newData;
        }
        try {
            DbSession.beginTransactionIf(setData);
            newData.save();
            CursorUtils.getInvoiceCalculator().recalculateInvoice(this, false);
            DbSession.setTransactionSuccessfulIf(setData);
        } finally {
            DbSession.endTransactionIf(setData);
        }
        return newData;
    }

    public void setInvoiceItems(ArrayList<InvoiceItem> newData) {
        // Keeps the same list object and swaps its contents, with no database write. A null
        // argument leaves the cache empty.
        if (items == null)
            items = new ArrayList<>();
        else
            items.clear();
        if (newData != null)
            items.addAll(newData);
    }

    /**
     * Rethrows any throwable without declaring checked exceptions.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The compiler infers T as RuntimeException at the call site, so checked exceptions pass
        // through undeclared. The method never returns, which lets callers write throw
        // sneakyThrow(thrown).
        throw (T) thrown;
    }

    /**
     * Pairs an invoice with a status and a message for display. toString shows the number built by
     * getInvoiceNumber.
     */
    public static class InvoiceListItem {
        public Invoice invoice;
        public ObvimexStatus status;
        public String message;

        public InvoiceListItem(Invoice invoice, ObvimexStatus status, String message) {
            this.invoice = invoice;
            this.status = status;
            this.message = message;
        }

        @Override
        public String toString() {
            return invoice.getInvoiceNumber().toString();
        }

    }

    /**
     * Status values carried by InvoiceListItem.
     */
    public enum ObvimexStatus {
        FISCALIZED, NOT_FISCALIZED, OBVIMEX_ERROR
    }
}
