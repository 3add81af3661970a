/*
 * Static helpers for an Android point-of-sale database: building SQL placeholder lists, assigning
 * free PLU numbers to products that lack item data, unwrapping coroutine continuations, testing
 * bits, and counting and purging Montenegro fiscal log rows older than a fixed cutoff. The fiscal
 * methods share one long WHERE clause over tRA_LogFiskal, and buildSyncArgs supplies its six bound
 * values in order. getPendingFiscalCounts feeds the guarded manual purge, while tryAutoPurge wraps
 * the unguarded autoPurgeSentFiscalLogs and turns any failure into -1. The class is abstract, and
 * drawText is its one instance method.
 */
package app.syratra;

import app.invoice.CategoryLoadResult;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Paint;
import android.icu.text.DecimalFormatSymbols;
import android.os.Build;
import android.text.TextDirectionHeuristic;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.ActionMode;
import android.view.View;
import android.widget.TextView;

import eu.ralsaren.pantheonra.entity.RSItemData;
import eu.ralsaren.pantheonra.monitor.Log;

import app.config.FiscalConfig;
import app.database.DbSession;
import app.core.AppException;
import app.fiscal2.CloudJsonException;
import app.fiscal2.FiscalCounts;

import app.sync.TransferDirection;

import app.util.FormatUtils;


import java.lang.reflect.InvocationTargetException;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.ContinuationImpl;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;


import app.printer.CornerPath;

import app.enums.Country2;
import app.enums.ItemState;
import app.enums.DocumentStatus;

public abstract class AppUtils {

    public static volatile TransferDirection databaseHolder;
    public static volatile boolean enabled;

    /**
     * Appends count question marks separated by commas, for a SQL IN list; for example, count 3
     * gives "?,?,?", and a count of zero or less appends nothing.
     */
    public static final void appendPlaceholders(StringBuilder builder, int count) {


        for (int i = 0; i < count; i++) {
            builder.append("?");
            // The comma goes only between marks, so the list never ends with a trailing comma.
            if (i < count - 1) {
                builder.append(",");
            }
        }

    }

    /**
     * Finds every product in tRA_SetItem with no tRA_SetRSItemData row and gives each one the
     * lowest free PLU from 1 upward, below 65023. Each new RSItemData row gets a random uid and
     * READY printer sync status, and all rows are saved inside one transaction.
     */
    public static void generateMissingPlus() {
        List<Long> productsWithoutPlu = new ArrayList<Long>();
        // The LEFT OUTER JOIN with IS NULL keeps only item rows that have no matching item-data
        // row.
        String sql = "SELECT i.product_id FROM tRA_SetItem i LEFT OUTER JOIN tRA_SetRSItemData sri  ON i.product_id = sri.product_id WHERE sri.product_id IS NULL";
        SQLiteDatabase db = DbSession.getInstance().getOpenDatabase();
        Cursor cursor = db.rawQuery(sql, null);

        try {
            if (cursor.moveToFirst()) {
                do {
                    productsWithoutPlu.add(cursor.getLong(0));
                } while (cursor.moveToNext());
            }
        } finally {
            // Closing in finally releases the cursor even when reading a row throws.
            cursor.close();
        }

        // When no product is missing a PLU, the method does no further reads and opens no
        // transaction.
        if (productsWithoutPlu.size() > 0) {
            ArrayList<RSItemData> RSItemDataList = RSItemData.queryAll();
            // This holds every PLU already in use, so each candidate is checked with a set lookup.
            Set<Integer> existingRsItemData = new HashSet<Integer>();
            for (RSItemData itemData : RSItemDataList) {
                existingRsItemData.add(itemData.plu);
            }
            DbSession.beginTransaction2();
            try {
                // i lives outside the product loop, so each product's scan resumes where the last
                // one stopped. For example, with used {1,2,4}, the first product gets 3; the next
                // product finds 3 and 4 taken and gets 5.
                int i = 1;
                for (Long productId : productsWithoutPlu) {
                    while (i < 65023) {
                        if (!existingRsItemData.contains(i)) {
                            RSItemData newRsItemData = new RSItemData();
                            newRsItemData.rsItemDataUid = FormatUtils.randomUuid();
                            newRsItemData.productId = productId;
                            newRsItemData.plu = i;
                            newRsItemData.printerSyncStatus = ItemState.READY;
                            newRsItemData.save();
                            // Marking the new PLU as used stops the next product from taking the
                            // same value, since its scan starts at this i.
                            existingRsItemData.add(i);
                            break;
                        }
                        i++;
                    }
                    // Reaching the bound means no free PLU was left for this product. The thrown
                    // exception lands in the catch below, so setTransactionSuccessful2 is not
                    // called.
                    if (i >= 65023) {
                        throw new AppException("No more free PLUs");
                    }
                }
                DbSession.setTransactionSuccessful2();
            } catch (Exception ex) {
                Log.d("PLUUtils", "Error generating missing PLUs", ex);
            }
            // This runs after both a completed loop and a caught exception, so the transaction is
            // always ended.
            DbSession.endTransaction();
        }
    }

    /**
     * Returns intercepted() of a ContinuationImpl continuation, or the continuation itself when it is not
     * one or that result is null.
     */
    public static Continuation intercept(Continuation continuation) {


        ContinuationImpl interceptable = null;
        if (continuation instanceof ContinuationImpl) {
            interceptable = (ContinuationImpl) continuation;
        }

        if (interceptable != null) {
            Continuation intercepted = interceptable.intercepted();
            if (intercepted != null) {
                return intercepted;
            }
        }

        return continuation;

    }

    /**
     * Tests bit bitPos, where 0 is the least significant bit. For example, value 5 (binary 101)
     * gives true for bitPos 2 (5 & 4 = 4) and false for bitPos 1. The int cast sign-extends, so a
     * negative byte also reports bits 8 to 31 as set.
     */
    public static Boolean getBit(byte value, int bitPos) {

        return ((int) value & (1 << bitPos)) != 0;
    }

    public static boolean isMontenegro() {
        return FiscalConfig.getCountry() == Country2.MONTENEGRO;
    }

    /**
     * Returns the six values bound to the six placeholders of the shared fiscal-log clause: the
     * status code first, then the cutoff for invoice_uts, request_uts, the two adDateTime tests
     * and the final request_uts test.
     */
    public static String[] buildSyncArgs(DocumentStatus status) {
        DecimalFormat moneyFormat = FormatUtils.moneyFormat;
        String syncStatus = status.getCode();
        String cutoff = "2026-01-01";
        return new String[]{syncStatus, cutoff, cutoff, cutoff, cutoff, cutoff};
    }

    /**
     * Outside Montenegro, returns all zeros without querying. Otherwise it counts SENT and READY
     * log rows that match the cutoff clause, plus cash rows with status "R" dated before the
     * cutoff.
     */
    public static FiscalCounts getPendingFiscalCounts() {
        if (!isMontenegro()) {
            return new FiscalCounts(0, 0, 0);
        }
        String[] sentArgs = buildSyncArgs(DocumentStatus.SENT);
        String[] readyArgs = buildSyncArgs(DocumentStatus.READY);
        // A row matches if it has an invoice moved before the cutoff. A row with no invoice and
        // type 'C' matches if its request came before the cutoff, if a pre-cutoff cash deposit
        // falls on the same day (or request_uts is null), or if a pre-cutoff deposit's acFCDC
        // appears in its response. A row with no invoice and any other type matches if its request
        // came before the cutoff.
        Integer sentCount = com.bumptech.glide.QueryHelpers.queryInteger("SELECT COUNT(*) FROM tRA_LogFiskal WHERE sync_status = ? AND ((invoice_id IS NOT NULL AND invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE invoice_uts < ?)) OR (invoice_id IS NULL AND request_type = 'C' AND (request_uts < ? OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND (request_uts IS NULL OR strftime('%Y-%m-%d', cd.adDateTime) = strftime('%Y-%m-%d', request_uts))) OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND cd.acFCDC IS NOT NULL AND LENGTH(cd.acFCDC) > 0 AND response IS NOT NULL AND instr(response, cd.acFCDC) > 0))) OR (invoice_id IS NULL AND request_type <> 'C' AND request_uts < ?))", sentArgs);
        // Same clause, bound with the READY code in place of SENT.
        Integer readyCount = com.bumptech.glide.QueryHelpers.queryInteger("SELECT COUNT(*) FROM tRA_LogFiskal WHERE sync_status = ? AND ((invoice_id IS NOT NULL AND invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE invoice_uts < ?)) OR (invoice_id IS NULL AND request_type = 'C' AND (request_uts < ? OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND (request_uts IS NULL OR strftime('%Y-%m-%d', cd.adDateTime) = strftime('%Y-%m-%d', request_uts))) OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND cd.acFCDC IS NOT NULL AND LENGTH(cd.acFCDC) > 0 AND response IS NOT NULL AND instr(response, cd.acFCDC) > 0))) OR (invoice_id IS NULL AND request_type <> 'C' AND request_uts < ?))", readyArgs);
        // The cash table uses the literal "R" instead of a DocumentStatus code, with a single date
        // bound.
        Integer cashCount = com.bumptech.glide.QueryHelpers.queryInteger("SELECT COUNT(*) FROM tRA_FiscalWorkPlaceCash WHERE sync_status = ? AND adDateTime < ?", new String[]{"R", "2026-01-01"});

        com.bumptech.glide.QueryHelpers.queryLong("SELECT SUM(LENGTH(COALESCE(request, '')) + LENGTH(COALESCE(response, ''))) FROM tRA_LogFiskal WHERE sync_status = ? AND ((invoice_id IS NOT NULL AND invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE invoice_uts < ?)) OR (invoice_id IS NULL AND request_type = 'C' AND (request_uts < ? OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND (request_uts IS NULL OR strftime('%Y-%m-%d', cd.adDateTime) = strftime('%Y-%m-%d', request_uts))) OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND cd.acFCDC IS NOT NULL AND LENGTH(cd.acFCDC) > 0 AND response IS NOT NULL AND instr(response, cd.acFCDC) > 0))) OR (invoice_id IS NULL AND request_type <> 'C' AND request_uts < ?))", sentArgs);

        // A null query result counts as zero, so FiscalCounts always holds plain ints.
        return new FiscalCounts(
                sentCount != null ? sentCount.intValue() : 0,
                readyCount != null ? readyCount.intValue() : 0,
                cashCount != null ? cashCount.intValue() : 0
        );
    }

    /**
     * Manual purge. It throws CloudJsonException outside Montenegro, or when any READY log or "R"
     * cash row remains before the cutoff. Otherwise it returns 0 if there is nothing SENT, or
     * deletes the matching SENT rows and returns how many were removed.
     */
    public static int purgeSentFiscalLogs() throws CloudJsonException {
        if (!isMontenegro()) {
            throw new CloudJsonException("Fiskal log purge is only available for Montenegro.");
        }

        FiscalCounts counts = getPendingFiscalCounts();
        
        int cashCount = counts.cashCount;
        int readyCount = counts.readyCount;
        
        // READY logs are checked before cash rows, so the message names only the first blocking
        // kind.
        if (readyCount > 0) {
            throw new CloudJsonException("Cannot purge: " + readyCount + " fiscal log(s) are not synced yet.");
        }
        if (cashCount > 0) {
            throw new CloudJsonException("Cannot purge: " + cashCount + " cash deposit(s) are not synced yet.");
        }

        if (counts.sentCount <= 0) {
            return 0;
        }

        DbSession.beginTransactionIf(true);
        try {
            String[] sentArgs = buildSyncArgs(DocumentStatus.SENT);
            SQLiteDatabase db = DbSession.getDatabase();
            // The delete uses the same clause and arguments as the SENT count, so it removes the
            // rows that were counted, unless the tables changed in between.
            int deleted = db.delete(
                    "tRA_LogFiskal",
                    "sync_status = ? AND ((invoice_id IS NOT NULL AND invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE invoice_uts < ?)) OR (invoice_id IS NULL AND request_type = 'C' AND (request_uts < ? OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND (request_uts IS NULL OR strftime('%Y-%m-%d', cd.adDateTime) = strftime('%Y-%m-%d', request_uts))) OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND cd.acFCDC IS NOT NULL AND LENGTH(cd.acFCDC) > 0 AND response IS NOT NULL AND instr(response, cd.acFCDC) > 0))) OR (invoice_id IS NULL AND request_type <> 'C' AND request_uts < ?))",
                    sentArgs
            );
            Log.println(4, "FiskalLogPurge", "Purged " + deleted + " sent fiscal log(s) before 2026-01-01");
            DbSession.setTransactionSuccessfulIf(true);
            return deleted;
        } finally {
            // Ending in finally closes the transaction even when the delete throws, and
            // setTransactionSuccessfulIf is skipped on that path.
            DbSession.endTransactionIf(true);
        }
    }

    /**
     * Unlike purgeSentFiscalLogs, this neither checks for unsynced READY logs or cash rows nor
     * throws outside Montenegro; it just returns 0 there. It recounts SENT rows and deletes them
     * only when the count is positive.
     */
    public static int autoPurgeSentFiscalLogs() {
        if (!isMontenegro()) {
            return 0;
        }


        String[] sentArgs = buildSyncArgs(DocumentStatus.SENT);
        Integer sentCount = com.bumptech.glide.QueryHelpers.queryInteger("SELECT COUNT(*) FROM tRA_LogFiskal WHERE sync_status = ? AND ((invoice_id IS NOT NULL AND invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE invoice_uts < ?)) OR (invoice_id IS NULL AND request_type = 'C' AND (request_uts < ? OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND (request_uts IS NULL OR strftime('%Y-%m-%d', cd.adDateTime) = strftime('%Y-%m-%d', request_uts))) OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND cd.acFCDC IS NOT NULL AND LENGTH(cd.acFCDC) > 0 AND response IS NOT NULL AND instr(response, cd.acFCDC) > 0))) OR (invoice_id IS NULL AND request_type <> 'C' AND request_uts < ?))", sentArgs);
        // A null count is treated as nothing to delete.
        if (sentCount == null || sentCount <= 0) {
            return 0;
        }

        DbSession.beginTransactionIf(true);
        try {
            String[] sentArgsAgain = buildSyncArgs(DocumentStatus.SENT);
            SQLiteDatabase db = DbSession.getDatabase();
            int deleted = db.delete(
                    "tRA_LogFiskal",
                    "sync_status = ? AND ((invoice_id IS NOT NULL AND invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE invoice_uts < ?)) OR (invoice_id IS NULL AND request_type = 'C' AND (request_uts < ? OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND (request_uts IS NULL OR strftime('%Y-%m-%d', cd.adDateTime) = strftime('%Y-%m-%d', request_uts))) OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND cd.acFCDC IS NOT NULL AND LENGTH(cd.acFCDC) > 0 AND response IS NOT NULL AND instr(response, cd.acFCDC) > 0))) OR (invoice_id IS NULL AND request_type <> 'C' AND request_uts < ?))",
                    sentArgsAgain
            );
            Log.println(4, "FiskalLogPurge", "Auto-purged " + deleted + " sent fiscal log(s) before 2026-01-01");
            DbSession.setTransactionSuccessfulIf(true);
            return deleted;
        } finally {
            DbSession.endTransactionIf(true);
        }

    }

    /**
     * Returns -1 when the purge does not apply or fails, which keeps those cases apart from 0,
     * meaning nothing was deleted. Any exception from the purge is logged and not rethrown.
     */
    public static int tryAutoPurge() {
        if (!isMontenegro()) {
            return -1;
        }
        try {
            return autoPurgeSentFiscalLogs();
        } catch (Exception e) {
            Log.i("FiskalLogPurge", "Auto fiscal log purge failed: " + e.getMessage(), e);
            return -1;
        }
    }

    // 'meta'
    private static final int META_TABLE_NAME = 1835365473;
    // 'Emji'
    private static final int EMJI_TAG = 1164798569;
    // 'emji'
    private static final int EMJI_TAG_LOWERCASE = 1701669481;

    /**
     * Subclasses supply the drawing; the text is drawn along the given CornerPath at x and y.
     */
    public abstract void drawText(CornerPath path, float x, float y);

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // At call sites T is inferred as an unchecked type, so the compiler asks for no throws
        // clause. The erased cast does nothing at run time, and the exception propagates
        // unchanged. The RuntimeException return type lets a caller write throw rethrow(e).
        throw (T) thrown;
    }
}
