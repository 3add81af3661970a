package app.syratra;

import app.holder.CategoryLoadResult;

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

import app.platform.SuppressedMethodCache;
import app.platformsdk.SdkVersionCache;
import app.strings.StringConcat;
import app.textapi.TextApi28Helper;
import app.textlayout.TextLayoutParams;
import app.sync.TransferDirection;

import app.util.FormatUtils;

import app.widget.CompatTextView;
import app.widget.TooltipHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.touch.ActionModeCallbackWrapper;

import app.printer.CornerPath;

import app.enums.Country2;
import app.enums.ItemState;
import app.enums.DocumentStatus;

public abstract class AppUtils {

    public static volatile TransferDirection databaseHolder;
    public static volatile boolean enabled;

    /**
     * Adds {@code exception} to the suppressed exceptions of {@code throwable}.
     * Below API 19 the reflectively looked-up method is used; if it is missing,
     * {@code exception} is dropped. Nothing happens when both are the same.
     */
    public static void addSuppressedCompat(Throwable throwable, Throwable exception) {


        // A throwable cannot suppress itself (addSuppressed throws IllegalArgumentException for
        // that), so this case returns before any call.
        if (throwable == exception) {
            return;
        } else {
            // A null cached SDK version counts as API 19 or above and takes the direct
            // addSuppressed call.
            Integer sdkVersion = SdkVersionCache.sdkVersion;
            boolean isBelowKitkat = sdkVersion != null && sdkVersion < 19;
            if (isBelowKitkat) {
                Method addSuppressed = SuppressedMethodCache.addSuppressedMethod;
                if (addSuppressed != null) {
                    try {
                        addSuppressed.invoke(throwable, exception);
                        return;
                    } catch (InvocationTargetException | IllegalAccessException e) {
                        // The reflection exception itself is rethrown without being declared; an
                        // InvocationTargetException is not unwrapped to its cause.
                        throw rethrow(e);
                    }
                }
            } else {
                throwable.addSuppressed(exception);
                return;
            }
        }

    }

    /**
     * Builds a comma-separated list of SQL placeholders, e.g. count 3 appends "?,?,?"; a count of
     * 0 or less appends nothing.
     */
    public static final void appendPlaceholders(StringBuilder builder, int count) {


        for (int i = 0; i < count; i++) {
            builder.append("?");
            if (i < count - 1) {
                builder.append(",");
            }
        }

    }

    /**
     * Gives each product with no tRA_SetRSItemData row a new RSItemData holding the lowest unused
     * PLU from 1 to 65022, all inside one transaction.
     */
    public static void generateMissingPlus() {
        List<Long> productsWithoutPlu = new ArrayList<Long>();
        // The LEFT OUTER JOIN with IS NULL keeps only products that have no matching row.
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
            cursor.close();
        }

        if (productsWithoutPlu.size() > 0) {
            ArrayList<RSItemData> RSItemDataList = RSItemData.queryAll();
            // Holds both the PLUs already stored and those assigned in this run, so no PLU is
            // handed out twice.
            Set<Integer> existingRsItemData = new HashSet<Integer>();
            for (RSItemData itemData : RSItemDataList) {
                existingRsItemData.add(itemData.plu);
            }
            DbSession.beginTransaction2();
            try {
                // i is not reset per product, so each scan resumes after the last assigned PLU.
                // With existing PLUs {1,2,4}, two products get 3 and then 5.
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
                            existingRsItemData.add(i);
                            break;
                        }
                        i++;
                    }
                    // The loop ends with i at the limit only when no free PLU was found; the break
                    // leaves i below it.
                    if (i >= 65023) {
                        throw new AppException("No more free PLUs");
                    }
                }
                DbSession.setTransactionSuccessful2();
            } catch (Exception ex) {
                Log.d("PLUUtils", "Error generating missing PLUs", ex);
            }
            DbSession.endTransaction();
        }
    }

    /**
     * Collects the paint, text direction, break strategy and hyphenation frequency used to lay out
     * the view's text; API 28 and above take them from the platform helper.
     */
    public static TextLayoutParams buildStaticLayout(CompatTextView textView) {

        int sdkInt = Build.VERSION.SDK_INT;
        if (sdkInt >= 28) {
            return new TextLayoutParams(TextApi28Helper.getTextMetricsParams(textView));
        } else {
            TextDirectionHeuristic textDir;
            // The paint is copied so that changes to the layout paint leave the view's own paint
            // untouched.
            TextPaint paint = new TextPaint(textView.getPaint());
            textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR;
            int breakStrategy = textView.getBreakStrategy();
            int hyphenationFrequency = textView.getHyphenationFrequency();
            // Password fields are always laid out left to right.
            if (textView.getTransformationMethod() instanceof PasswordTransformationMethod) {
                textDir = TextDirectionHeuristics.LTR;
            } else if (sdkInt >= 28 && (textView.getInputType() & 15) == 3) {
                byte directionality = Character.getDirectionality(TextApi28Helper.getDigitStrings(DecimalFormatSymbols.getInstance(textView.getTextLocale()))[0].codePointAt(0));
                if (directionality != 1 && directionality != 2) {
                    textDir = TextDirectionHeuristics.LTR;
                } else {
                    textDir = TextDirectionHeuristics.RTL;
                }
            } else {
                boolean isRtlLayout;
                // 1 is View.LAYOUT_DIRECTION_RTL.
                if (textView.getLayoutDirection() == 1) {
                    isRtlLayout = true;
                } else {
                    isRtlLayout = false;
                }

                // These are View.TEXT_DIRECTION_* values. Case 6 keeps the FIRSTSTRONG_LTR set
                // above, and the default case (inherit or first-strong) follows the layout
                // direction.
                switch (textView.getTextDirection()) {
                    case 2:
                        textDir = TextDirectionHeuristics.ANYRTL_LTR;
                        break;
                    case 3:
                        textDir = TextDirectionHeuristics.LTR;
                        break;
                    case 4:
                        textDir = TextDirectionHeuristics.RTL;
                        break;
                    case 5:
                        textDir = TextDirectionHeuristics.LOCALE;
                        break;
                    case 6:
                        break;
                    case 7:
                        textDir = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                        break;
                    default:
                        if (isRtlLayout) {
                            textDir = TextDirectionHeuristics.FIRSTSTRONG_RTL;
                        } else {
                            textDir = TextDirectionHeuristics.FIRSTSTRONG_LTR;
                        }
                }
            }
            return new TextLayoutParams(paint, textDir, breakStrategy, hyphenationFrequency);
        }
    }

    /**
     * Returns intercepted() of a k9.c_2 continuation, or the continuation itself when it is not
     * one or that result is null.
     */
    public static i9.d_2 intercept(i9.d_2 continuation) {


        k9.c_2 interceptable = null;
        if (continuation instanceof k9.c_2) {
            interceptable = (k9.c_2) continuation;
        }

        if (interceptable != null) {
            i9.d_2 intercepted = interceptable.intercepted();
            if (intercepted != null) {
                return intercepted;
            }
        }

        return continuation;

    }

    /**
     * Bit 0 is the least significant, so getBit((byte) 0x05, 2) is true.
     */
    public static Boolean getBit(byte value, int bitPos) {

        return ((int) value & (1 << bitPos)) != 0;
    }

    public static boolean isMontenegro() {
        return FiscalConfig.getCountry() == Country2.MONTENEGRO;
    }

    /**
     * The order must match the placeholders of the fiscal-log filter: the status code first, then
     * the same cutoff for each of the five date comparisons.
     */
    public static String[] buildSyncArgs(DocumentStatus status) {
        DecimalFormat moneyFormat = FormatUtils.moneyFormat;
        String syncStatus = status.getCode();
        String cutoff = "2026-01-01";
        return new String[]{syncStatus, cutoff, cutoff, cutoff, cutoff, cutoff};
    }

    public static FiscalCounts getPendingFiscalCounts() {
        // Outside Montenegro all counts are zero and the database is not read.
        if (!isMontenegro()) {
            return new FiscalCounts(0, 0, 0);
        }
        String[] sentArgs = buildSyncArgs(DocumentStatus.SENT);
        String[] readyArgs = buildSyncArgs(DocumentStatus.READY);
        // The filter matches rows with the status whose invoice predates the cutoff. It also
        // matches rows of type 'C' without an invoice when they predate the cutoff, share a day
        // with an earlier cash deposit, or have a response containing that deposit's acFCDC, and
        // other invoice-less rows that predate the cutoff.
        Integer sentCount = com.bumptech.glide.d_2.e0("SELECT COUNT(*) FROM tRA_LogFiskal WHERE sync_status = ? AND ((invoice_id IS NOT NULL AND invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE invoice_uts < ?)) OR (invoice_id IS NULL AND request_type = 'C' AND (request_uts < ? OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND (request_uts IS NULL OR strftime('%Y-%m-%d', cd.adDateTime) = strftime('%Y-%m-%d', request_uts))) OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND cd.acFCDC IS NOT NULL AND LENGTH(cd.acFCDC) > 0 AND response IS NOT NULL AND instr(response, cd.acFCDC) > 0))) OR (invoice_id IS NULL AND request_type <> 'C' AND request_uts < ?))", sentArgs);
        Integer readyCount = com.bumptech.glide.d_2.e0("SELECT COUNT(*) FROM tRA_LogFiskal WHERE sync_status = ? AND ((invoice_id IS NOT NULL AND invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE invoice_uts < ?)) OR (invoice_id IS NULL AND request_type = 'C' AND (request_uts < ? OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND (request_uts IS NULL OR strftime('%Y-%m-%d', cd.adDateTime) = strftime('%Y-%m-%d', request_uts))) OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND cd.acFCDC IS NOT NULL AND LENGTH(cd.acFCDC) > 0 AND response IS NOT NULL AND instr(response, cd.acFCDC) > 0))) OR (invoice_id IS NULL AND request_type <> 'C' AND request_uts < ?))", readyArgs);
        // Cash deposits still at status "R" before the cutoff; any of these blocks a manual purge.
        Integer cashCount = com.bumptech.glide.d_2.e0("SELECT COUNT(*) FROM tRA_FiscalWorkPlaceCash WHERE sync_status = ? AND adDateTime < ?", new String[]{"R", "2026-01-01"});

        com.bumptech.glide.d_2.f0("SELECT SUM(LENGTH(COALESCE(request, '')) + LENGTH(COALESCE(response, ''))) FROM tRA_LogFiskal WHERE sync_status = ? AND ((invoice_id IS NOT NULL AND invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE invoice_uts < ?)) OR (invoice_id IS NULL AND request_type = 'C' AND (request_uts < ? OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND (request_uts IS NULL OR strftime('%Y-%m-%d', cd.adDateTime) = strftime('%Y-%m-%d', request_uts))) OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND cd.acFCDC IS NOT NULL AND LENGTH(cd.acFCDC) > 0 AND response IS NOT NULL AND instr(response, cd.acFCDC) > 0))) OR (invoice_id IS NULL AND request_type <> 'C' AND request_uts < ?))", sentArgs);

        // A null result counts as 0.
        return new FiscalCounts(
                sentCount != null ? sentCount.intValue() : 0,
                readyCount != null ? readyCount.intValue() : 0,
                cashCount != null ? cashCount.intValue() : 0
        );
    }

    /**
     * Deletes sent fiscal-log rows matching the filter. It throws with the count in the message if
     * any matching rows are still READY or any earlier cash deposit is unsynced.
     */
    public static int purgeSentFiscalLogs() throws CloudJsonException {
        if (!isMontenegro()) {
            throw new CloudJsonException("Fiskal log purge is only available for Montenegro.");
        }

        FiscalCounts counts = getPendingFiscalCounts();
        
        int cashCount = counts.cashCount;
        int readyCount = counts.readyCount;
        
        if (readyCount > 0) {
            throw new CloudJsonException(StringConcat.concatArrays(readyCount, "Cannot purge: ", " fiscal log(s) are not synced yet."));
        }
        if (cashCount > 0) {
            throw new CloudJsonException(StringConcat.concatArrays(cashCount, "Cannot purge: ", " cash deposit(s) are not synced yet."));
        }

        // When nothing matches, no transaction is opened.
        if (counts.sentCount <= 0) {
            return 0;
        }

        DbSession.beginTransactionIf(true);
        try {
            // These arguments are the same as the ones used for the sent count, so the delete uses
            // the same selection.
            String[] sentArgs = buildSyncArgs(DocumentStatus.SENT);
            SQLiteDatabase db = DbSession.getDatabase();
            int deleted = db.delete(
                    "tRA_LogFiskal",
                    "sync_status = ? AND ((invoice_id IS NOT NULL AND invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE invoice_uts < ?)) OR (invoice_id IS NULL AND request_type = 'C' AND (request_uts < ? OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND (request_uts IS NULL OR strftime('%Y-%m-%d', cd.adDateTime) = strftime('%Y-%m-%d', request_uts))) OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND cd.acFCDC IS NOT NULL AND LENGTH(cd.acFCDC) > 0 AND response IS NOT NULL AND instr(response, cd.acFCDC) > 0))) OR (invoice_id IS NULL AND request_type <> 'C' AND request_uts < ?))",
                    sentArgs
            );
            Log.h(4, "FiskalLogPurge", "Purged " + deleted + " sent fiscal log(s) before 2026-01-01");
            DbSession.setTransactionSuccessfulIf(true);
            // The finally block still runs after this return and ends the transaction.
            return deleted;
        } finally {
            DbSession.endTransactionIf(true);
        }
    }

    /**
     * Unlike purgeSentFiscalLogs, this does not check for READY rows or unsynced cash deposits,
     * and its exceptions propagate to the caller.
     */
    public static int autoPurgeSentFiscalLogs() {
        if (!isMontenegro()) {
            return 0;
        }


        String[] sentArgs = buildSyncArgs(DocumentStatus.SENT);
        Integer sentCount = com.bumptech.glide.d_2.e0("SELECT COUNT(*) FROM tRA_LogFiskal WHERE sync_status = ? AND ((invoice_id IS NOT NULL AND invoice_id IN (SELECT invoice_id FROM tRA_Move WHERE invoice_uts < ?)) OR (invoice_id IS NULL AND request_type = 'C' AND (request_uts < ? OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND (request_uts IS NULL OR strftime('%Y-%m-%d', cd.adDateTime) = strftime('%Y-%m-%d', request_uts))) OR EXISTS (SELECT 1 FROM tRA_FiscalWorkPlaceCash cd WHERE cd.adDateTime < ? AND cd.acFCDC IS NOT NULL AND LENGTH(cd.acFCDC) > 0 AND response IS NOT NULL AND instr(response, cd.acFCDC) > 0))) OR (invoice_id IS NULL AND request_type <> 'C' AND request_uts < ?))", sentArgs);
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
            Log.h(4, "FiskalLogPurge", "Auto-purged " + deleted + " sent fiscal log(s) before 2026-01-01");
            DbSession.setTransactionSuccessfulIf(true);
            return deleted;
        } finally {
            DbSession.endTransactionIf(true);
        }

    }

    /**
     * Returns -1 outside Montenegro or when the purge throws, otherwise the number of rows
     * deleted. A caller can tell a failure from zero rows deleted, and the exception is only
     * logged.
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
     * Reads the font metadata from its 'meta' table.
     */
    public static q0.b_2 readFontMetadata(MappedByteBuffer buffer) {

        boolean isFound = false;
        long offset = 0;

        ByteBuffer bb = buffer.duplicate();
        bb.order(java.nio.ByteOrder.BIG_ENDIAN);

        // Skips the 4-byte sfnt version; the table count is read unsigned.
        bb.position(bb.position() + 4);
        int numTables = bb.getShort() & 0xffff;

        // A font declaring more than 100 tables is treated as unreadable.
        if (numTables <= 100) {
            // Skips searchRange, entrySelector and rangeShift: three shorts, 6 bytes.
            bb.position(bb.position() + 3 * Short.SIZE / Byte.SIZE);

            // Read tables data and see if 'meta' table is present.
            for (int i = 0; i < numTables; ++i) {
                // Each table record is 16 bytes: tag, checksum (skipped), offset read unsigned,
                // and length (skipped).
                int tag = bb.getInt();
                bb.position(bb.position() + Integer.SIZE / Byte.SIZE);
                offset = (long) bb.getInt() & 0xffffffffL;
                bb.position(bb.position() + Integer.SIZE / Byte.SIZE);
                if (META_TABLE_NAME == tag) {
                    isFound = true;
                    break;
                }
            }

            if (isFound) {
                // Moving by offset minus the current position lands on the absolute table offset.
                bb.position(bb.position() + (int) (offset - bb.position()));
                // Skips the 12 bytes before the data map count.
                bb.position(bb.position() + 12);
                long numDataMaps = (long) bb.getInt() & 0xffffffffL;
                for (int i = 0; i < numDataMaps; ++i) {
                    // Each data map is a tag, an offset from the start of the meta table, and a
                    // length that is ignored.
                    int tag = bb.getInt();
                    long dataOffset = bb.getInt() & 0xffffffffL;
                    bb.getInt();
                    if (EMJI_TAG == tag || EMJI_TAG_LOWERCASE == tag) {
                        // The data offset is relative to the meta table, so the absolute position
                        // is offset + dataOffset.
                        bb.position((int) (offset + dataOffset));
                        q0.b_2 metadataList = new q0.b_2();
                        // The metadata block is little-endian, unlike the big-endian font tables
                        // read above.
                        bb.order(ByteOrder.LITTLE_ENDIAN);
                        // The root offset at position p leads to the table at p + rootOffset. If
                        // the int there is 8, the vtable starts 8 bytes earlier.
                        int rootOffset = bb.getInt(bb.position());
                        int tablePosition = bb.position() + rootOffset;
                        metadataList.e = bb;
                        metadataList.a = tablePosition;
                        int vtableStart = metadataList.c = tablePosition - bb.getInt(tablePosition);
                        metadataList.d = ((ByteBuffer) metadataList.e).getShort(vtableStart);
                        return metadataList;
                    }
                }
            }
        }

        // Reached when there is no meta table, no matching data map, or too many tables.
        CategoryLoadResult.fail("Cannot read metadata.");
        return null;
    }

    /**
     * Sets the top padding so that the first baseline lies px below the top edge. The metric is
     * negative: px 30 with top -20 gives padding 10. When px is not greater than |top|, the
     * padding is unchanged.
     */
    public static void setFirstBaselineTopPadding(final TextView textView, int px) {
        com.bumptech.glide.c_2.g(px);
        if (Build.VERSION.SDK_INT >= 28) {
            TextApi28Helper.setFirstBaselineToTopHeight(textView, px);
        } else {
            Paint.FontMetricsInt metrics = textView.getPaint().getFontMetricsInt();
            int top;
            if (textView.getIncludeFontPadding()) {
                top = metrics.top;
            } else {
                top = metrics.ascent;
            }

            if (px > Math.abs(top)) {
                textView.setPadding(textView.getPaddingLeft(), px + top, textView.getPaddingRight(), textView.getPaddingBottom());
            }
        }
    }

    /**
     * The bottom metric is positive: px 30 with descent 8 gives bottom padding 22. When px is not
     * greater than it, the padding is unchanged.
     */
    public static void setLastBaselinePadding(final TextView textView, int px) {
        com.bumptech.glide.c_2.g(px);
        Paint.FontMetricsInt metrics = textView.getPaint().getFontMetricsInt();
        int bottom;
        if (textView.getIncludeFontPadding()) {
            bottom = metrics.bottom;
        } else {
            bottom = metrics.descent;
        }

        if (px > Math.abs(bottom)) {
            textView.setPadding(textView.getPaddingLeft(), textView.getPaddingTop(), textView.getPaddingRight(), px - bottom);
        }
    }

    public static void setLineSpacingToHeight(TextView textView, int height) {
        com.bumptech.glide.c_2.g(height);
        TextPaint textPaint = textView.getPaint();
        // With a null argument this returns the font's recommended line spacing. Height 40 against
        // 34 adds 6 px of extra spacing with multiplier 1.
        int localHeight = textPaint.getFontMetricsInt((Paint.FontMetricsInt) null);
        if (height != localHeight) {
            textView.setLineSpacing(height - localHeight, 1.0F);
        }
    }

    /**
     * Below API 26, any pending tooltip for this view is cancelled first. Empty text hides a shown
     * tooltip and removes the long-click and hover listeners; otherwise a new TooltipHandler is
     * built for the view.
     */
    public static void setTooltipText(View view, CharSequence tooltipText) {
        if (Build.VERSION.SDK_INT >= 26) {
            j.x2_2.a(view, tooltipText);
        } else {
            TooltipHandler tip = TooltipHandler.pendingHandler;
            if (tip != null && tip.anchor == view) {
                TooltipHandler.setPendingHandler(null);
            }

            if (TextUtils.isEmpty(tooltipText)) {
                tip = TooltipHandler.activeHandler;
                if (tip != null && tip.anchor == view) {
                    tip.hide();
                }

                view.setOnLongClickListener(null);
                view.setLongClickable(false);
                view.setOnHoverListener(null);
            } else {
                new TooltipHandler(view, tooltipText);
            }
        }
    }

    public abstract void drawText(CornerPath path, float x, float y);

    public static ActionMode.Callback unwrapActionModeCallback(ActionMode.Callback callback) {
        // Unwraps only on API 26 and above, where wrapping can occur.
        return callback instanceof ActionModeCallbackWrapper && Build.VERSION.SDK_INT >= 26 ? ((ActionModeCallbackWrapper) callback).wrappedCallback : callback;
    }

    public static ActionMode.Callback wrapActionModeCallback(ActionMode.Callback callback, TextView textView) {
        // Wraps only on API 26 and 27, never wraps a null callback, and never wraps twice.
        if (Build.VERSION.SDK_INT >= 26 && Build.VERSION.SDK_INT <= 27 && !(callback instanceof ActionModeCallbackWrapper) && callback != null) {
            return new ActionModeCallbackWrapper(callback, textView);
        } else {
            return callback;
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
