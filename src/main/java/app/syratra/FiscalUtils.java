/*
 * Static helpers, most of which drive fiscalization batches for cash deposits and invoices when
 * the configured country is Montenegro. The rest are unrelated utilities: support session calls,
 * Glide module reflection, bitmap loading with EXIF orientation, and value formatting. The batch
 * entry points are fiscalizeDeposits, fiscalizeInvoiceDays and autoFiscalizeNextDeposit. Each
 * registers a day's cash deposit through registerCashDeposit and then issues that day's
 * unfiscalized invoices through fiscalizeInvoicesForDay. All of them fill one BatchResult with
 * counts and the first non-permanent error, and recordDepositFailure uses isPermanentPuError to
 * sort failures. Days are grouped with startOfDay, so the device's default time zone decides which
 * invoices belong to which deposit.
 */
package app.syratra;

import app.holder.BatchResult;
import app.holder.ArrayPool;
import app.holder.ErrorReporter;

import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewParent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EdgeEffect;
import android.widget.TextView;

import androidx.room.RoomDatabase;

import com.bumptech.glide.load.ImageHeaderParser;
import com.bumptech.glide.module.GlideModule;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.CashDeposit;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.EntityList;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.monitor.Log;

import app.util.AppUtils;

import app.tasks.FiscalizeResult;
import app.tasks.PayTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicReference;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import kotlin.jvm.functions.Function1;

import si.a1.blagajna.R;

import app.crypto.FiscalException;


import app.fiscal2.CloudJsonException;
import app.fiscal2.MessageListener;
import app.fiscal2.FiscalManager;
import app.fiscal2.ErrorLogger;

import app.core.AppException;

import app.arraymap.RetryState;

import app.pool.BufferPoolHolder;


import app.sync.ApiClient;

import app.codec.HeaderParser;

import app.config.FiscalConfig;

import app.print.PrinterSession;

import app.enums.Country2;

import app.device2.ResponseWrapper;
import app.device2.CodeResponse;
import app.device2.TaxpayerInfo;

import prirazo.CrashReporter;

import app.protocol.MessageUtils;


/**
 * Declared abstract and given only static members, so callers use it without creating instances.
 */
public abstract class FiscalUtils {
    /**
     * Always throws, wrapping the reflective failure with the class that could not be built. Its
     * return type is void, so callers add an unreachable throw after the call to satisfy
     * definite-assignment rules.
     */
    public static void throwModuleInstantiationError(Class<?> glideModuleClass, ReflectiveOperationException e) {
        throw new RuntimeException("Unable to instantiate GlideModule implementation for " + glideModuleClass, e);
    }

    /**
     * Checks run in a fixed order and the formatter wins over every type check. Null and
     * CharSequence values are appended as they are, and StringBuilder writes "null" for a null. A
     * Character is appended as one char, and anything else goes through toString. For example,
     * Integer 42 with no formatter appends "42".
     */
    public static void appendValue(StringBuilder currentSection, Object dataValue, Function1 formatFunction) throws IOException {
        if (formatFunction != null) {
            currentSection.append((CharSequence) formatFunction.invoke(dataValue));
        } else if (dataValue == null || (dataValue instanceof CharSequence)) {
            currentSection.append((CharSequence) dataValue);
        } else if (dataValue instanceof Character) {
            currentSection.append(((Character) dataValue).charValue());
        } else {
            currentSection.append((CharSequence) dataValue.toString());
        }
    }

    /**
     * Nothing is rethrown, so the calling loop carries on with the next deposit. Permanent PU
     * errors only raise skippedDeposits and are never stored as firstError.
     */
    public static void recordDepositFailure(BatchResult result, CashDeposit deposit, AppException e) {
        if (isPermanentPuError(e)) {
            result.skippedDeposits++;
            Log.warnWithException("DepositFiscalOrch", "Skipping deposit id=" + deposit.id + " permanent PU error", e);
            return;
        }
        // Only the first error is kept
        if ((AppException) result.firstError == null) {
            result.firstError = e;
        }
        Log.warnWithException("DepositFiscalOrch", "Deposit id=" + deposit.id + " failed; continuing with remaining deposits", e);
    }

    /**
     * ensureMutable is called before readOnly is set. An empty state is swapped for the shared
     * RetryState.EMPTY, so every empty result is the same instance.
     */
    public static RetryState markDoneAndReturn(RetryState state) {
        state.ensureMutable();
        state.readOnly = true;
        return state.size > 0 ? state : RetryState.EMPTY;
    }

    /**
     * The server's message gives three outcomes: "ok" with a sessionId returns that id, "wait"
     * returns null because the session is not ready yet, and anything else throws AppException. A
     * JSON failure is reported and then raised through ErrorReporter. The trailing return null
     * runs only if raiseWithCause returns normally.
     */
    public static String fetchSupportSessionId(String supportId) throws AppException {
        ApiClient apiClient = new ApiClient("support/getsessionid", true);
        apiClient.addQueryParam("supportUserId", supportId);
        try {
            JSONObject response = apiClient.fetchJson();
            if (response.has("message") && "ok".equalsIgnoreCase(response.getString("message")) && response.has("sessionId")) {
                return response.getString("sessionId");
            }
            // Reached when the message is not "ok", or when it is "ok" but has no sessionId. In
            // that second case the "wait" test fails and the method throws.
            if (response.has("message") && "wait".equalsIgnoreCase(response.getString("message"))) {
                return null;
            }
            throw new AppException(R.string.error_remote_support_session_id);
        } catch (JSONException e) {
            CrashReporter.reportException(e);
            ErrorReporter.raiseWithCause(e, R.string.error_cloud_json_decode);
        }
        return null;
    }

    /**
     * Sends the deposit to FiscalManager and reads the reply. A reply carrying items is treated as
     * a rejection that names the taxpayer. Otherwise the FCDC code is taken from response.code, or
     * else from the raw body. On success the code is stored, the deposit is marked registered and
     * saved. Without a code the method raises an error.
     */
    public static void registerCashDeposit(CashDeposit deposit, boolean isFiskal1) throws CloudJsonException, FiscalException {
        // A past-day deposit is tagged for later delivery before the request is built, so the
        // request itself carries the tag.
        if (isFiskal1) {
            deposit.acSubseqDelivType = "NOINTERNET";
        }
        final ResponseWrapper request = new ResponseWrapper(3);
        request.payload = deposit;
        new FiscalManager();
        CodeResponse response = FiscalManager.fiscalizeCashDeposit(request);

        if (response != null) {
            if (response.items != null) {
                TaxpayerInfo pu = response.getFirstItem();
                String puOib = null;
                String puName = null;

                if (pu != null) {
                    puOib = pu.taxId;
                    puName = pu.name;
                }

                String puLabel = puName;
                if (!TextUtils.isEmpty(puOib)) {
                    // Builds the label from taxId and name. taxId "123" with name "Shop" gives
                    // "123 Shop", and taxId "123" with a null name gives "123". With an empty
                    // taxId the label is the name alone, which can be null.
                    puLabel = (puOib + " " + (puName != null ? puName : "")).trim();
                }

                throw new FiscalException(R.string.error_fiskal_invoke_arg, new Object[]{puLabel});
            }

            String fcdc = null;
            if (!TextUtils.isEmpty(response.code)) {
                fcdc = response.code.trim();
            } else if (!TextUtils.isEmpty(response.responseBody)) {
                // Fall back to reading the FCDC element from the raw response
                Matcher matcher = Pattern.compile("<(?:\\w+:)?FCDC\\b[^>]*>([^<]+)</(?:\\w+:)?FCDC\\s*>", 2).matcher(response.responseBody);
                if (matcher.find()) {
                    fcdc = matcher.group(1);
                    if (fcdc != null) {
                        fcdc = fcdc.trim();
                    }
                }
            }

            if (!TextUtils.isEmpty(fcdc)) {
                deposit.acFCDC = fcdc.trim();
                // The tag is set again just before the save, so the stored record carries it
                // together with the FCDC.
                if (isFiskal1) {
                    deposit.acSubseqDelivType = "NOINTERNET";
                }
                deposit.is_registered = true;
                // is_registered and acFCDC are written in the same save, so a stored deposit never
                // has one without the other from this path.
                deposit.saveAndCommit();
                return;
            }

            ErrorReporter.raise(R.string.error_cash_deposite_withdraw);
            return;
        }

        ErrorReporter.raise(R.string.error_cash_deposite_withdraw);
    }

    /**
     * Returns an empty result outside Montenegro or for a null list. Each entry is reloaded by id
     * to see its current state, and entries that already have an FCDC are skipped. A failed
     * deposit's invoices are not processed here, even when the error is permanent.
     */
    public static BatchResult fiscalizeDeposits(EntityList deposits, MessageListener messageListener, boolean isFiskal1) {
        BatchResult result = new BatchResult();
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO || deposits == null) {
            return result;
        }

        int size = deposits.size();
        for (int i = 0; i < size; i++) {
            CashDeposit deposit = CashDeposit.get(((CashDeposit) deposits.get(i)).id.longValue());
            if (deposit != null && deposit.acFCDC == null) {
                try {
                    String registrationLabel = com.bumptech.glide.AppHelpers
                            .T(PantheonRAApplication.appContext)
                            .getString(R.string.label_cash_deposit_registration);
                    if (messageListener != null) {
                        messageListener.onMessage(registrationLabel);
                    }

                    registerCashDeposit(deposit, isFiskal1);
                    result.registeredDeposits++;
                    // Invoices are issued only after their day's deposit registers, so they go out
                    // under an accepted deposit.
                    fiscalizeInvoicesForDay(deposit.adDateTime, messageListener, result);
                } catch (AppException e) {
                    recordDepositFailure(result, deposit, e);
                }
            }
        }
        return result;
    }

    /**
     * Handles each distinct invoice day once, in ascending order, because the days are
     * start-of-day timestamps in a TreeSet. For example, invoices at 09:00 and 17:00 on one day
     * add a single entry. Invoices with an id are reloaded, and those without an id are used as
     * passed. Invoices without invoice_uts are ignored.
     */
    public static BatchResult fiscalizeInvoiceDays(ArrayList<Invoice> invoices, ErrorLogger errorLogger) {
        BatchResult result = new BatchResult();

        if (FiscalConfig.getCountry() != Country2.MONTENEGRO || invoices == null || invoices.isEmpty()) {
            return result;
        }

        TreeSet<Long> invoiceDays = new TreeSet<Long>();
        for (Invoice invoice : invoices) {
            Invoice invoice2 = invoice;
            if (invoice2.id != null) {
                invoice2 = Invoice.get(invoice2.id.longValue());
            }

            if (invoice2 != null && invoice2.invoice_uts != null) {
                invoiceDays.add(Long.valueOf(startOfDay(invoice2.invoice_uts).getTime()));
            }
        }

        Date localDate = startOfDay(new Date());

        for (Long startTs : invoiceDays) {
            Date day = new Date(startTs.longValue());

            CashDeposit initialDeposit = CashDeposit.getUnfiscalizedInitialDepositForDay(day);
            if (initialDeposit != null) {
                // A day earlier than today's midnight counts as a past day. For example,
                // yesterday's 00:00 is less than today's 00:00, so isFiskal1 is true, while
                // today's day gives false.
                boolean isFiskal1 = day.getTime() < localDate.getTime();

                try {
                    String msg = com.bumptech.glide.AppHelpers.T(PantheonRAApplication.appContext).getString(R.string.label_cash_deposit_registration);
                    if (errorLogger != null) {
                        errorLogger.onMessage(msg);
                    }

                    registerCashDeposit(initialDeposit, isFiskal1);
                    result.registeredDeposits++;
                } catch (AppException e) {
                    recordDepositFailure(result, initialDeposit, e);

                    // A temporary failure skips this day's invoices. A permanent PU error means
                    // the deposit cannot change, so the loop falls through and still issues the
                    // invoices.
                    if (!isPermanentPuError(e)) {
                        continue;
                    }
                }
            } else {
                // With no pending deposit, invoices go out only if the day already has a
                // fiscalized initial deposit. Days with no deposit at all are skipped.
                CashDeposit existingInitial = CashDeposit.getFiscalizedInitialDepositForDay(day);
                if (existingInitial == null) {
                    continue;
                }
            }

            fiscalizeInvoicesForDay(day, errorLogger, result);
        }

        return result;
    }

    /**
     * Errors are collected rather than thrown. Each invoice is reloaded, and any that already has
     * a jir_code is skipped. Only the first error across the whole batch is kept, and an invoice
     * that fails does not stop the rest.
     */
    public static void fiscalizeInvoicesForDay(Date dayDate, MessageListener messageListener,
                                               BatchResult result) {

        ArrayList<Invoice> unfiskaledInvoices = getUnfiskaledInvoicesForDay(dayDate);

        for (Invoice invoice : unfiskaledInvoices) {
            Invoice invoice2 = Invoice.get(invoice.id.longValue());
            if (invoice2 != null && invoice2.jir_code == null) {
                String msg = com.bumptech.glide.AppHelpers.T(PantheonRAApplication.appContext).getString(R.string.label_invoice_fiscalizing);
                if (messageListener != null) {
                    messageListener.onMessage(msg);
                }

                FiscalizeResult fiscalizeResult = new PayTask(1, PayTask.lock).issueInvoice(new FiscalizeResult(invoice2, false));

                // error is checked before fiscalError. Either one skips the success count, and
                // whichever is found first fills an empty firstError slot.
                if (fiscalizeResult.error != null) {
                    if ((AppException) result.firstError == null) {
                        result.firstError = fiscalizeResult.error;
                    }
                    continue;
                }

                if (fiscalizeResult.fiscalError != null) {
                    if ((AppException) result.firstError == null) {
                        result.firstError = fiscalizeResult.fiscalError;
                    }
                    continue;
                }

                result.fiscalizedInvoices++;
            }
        }
    }

    /**
     * Handles at most one deposit per call, and the chooser skips excludedDepositIds. An
     * unregistered deposit is registered, with past-day handling, and then its day's invoices are
     * issued; when adDateTime is null the current date stands in for the day. An already
     * registered deposit only has its invoices issued. When nothing is pending, the fallback is a
     * fiscalized deposit that still has pending invoices.
     */
    public static BatchResult autoFiscalizeNextDeposit(HashSet<Long> excludedDepositIds) {
        BatchResult result = new BatchResult();
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
            return result;
        }

        Entity next = CashDeposit.getNextPendingAutoFiscalizeDeposit(excludedDepositIds);
        CashDeposit deposit;

        if (next != null) {
            deposit = CashDeposit.get(next.id.longValue());
            if (deposit != null) {
                if (deposit.acFCDC == null) {
                    boolean isFiskal1 = deposit.adDateTime != null && startOfDay(deposit.adDateTime).getTime() < startOfDay(new Date()).getTime();
                    Date depositDay = deposit.adDateTime != null ? deposit.adDateTime : new Date();

                    try {
                        com.bumptech.glide.AppHelpers.T(PantheonRAApplication.appContext)
                                .getString(R.string.label_cash_deposit_registration);

                        registerCashDeposit(deposit, isFiskal1);
                        result.registeredDeposits++;
                        fiscalizeInvoicesForDay(depositDay, null, result);
                    } catch (AppException e) {
                        recordDepositFailure(result, deposit, e);

                        // Like fiscalizeInvoiceDays, a permanent PU error still lets the day's
                        // invoices go out, while other failures leave them for a later call.
                        if (isPermanentPuError(e)) {
                            fiscalizeInvoicesForDay(depositDay, null, result);
                        }
                    }
                } else {
                    fiscalizeInvoicesForDay(deposit.adDateTime, null, result);
                }
            }
        } else {
            deposit = findLatestFiscalizedDeposit(excludedDepositIds);
            if (deposit != null) {
                fiscalizeInvoicesForDay(deposit.adDateTime, null, result);
            }
        }

        return result;
    }

    /**
     * Looks the platform method up reflectively, so any failure, including a missing class, ends
     * in the catch block. The set is returned only if every element is an int[]. A null result or
     * any other element type yields an empty set.
     */
    public static Set getEmojiConsistencySet() {
        try {
            Object set = Class.forName("android.text.EmojiConsistency").getMethod("getEmojiConsistencySet").invoke(null);

            if (set == null) {
                return Collections.EMPTY_SET;
            }

            Set<?> emojiConsistencySet = (Set) set;

            for (Object element : emojiConsistencySet) {
                if (!(element instanceof int[])) {
                    return Collections.EMPTY_SET;
                }
            }

            return emojiConsistencySet;
        } catch (Throwable ignored) {
            return Collections.EMPTY_SET;
        }
    }

    /**
     * Returns the first deposit, in the order of the list, that passes all checks. It must not be
     * excluded, its reloaded copy must have a date and a non-empty FCDC, its day must be current,
     * and it must still have unfiscalized invoices. Returns null when none qualifies.
     */
    public static CashDeposit findLatestFiscalizedDeposit(Collection<Long> excludedDepositIds) {
        ArrayList<CashDeposit> deposits = CashDeposit.getFiscalizedInitialDepositsChronological();

        if (deposits == null) {
            return null;
        }

        Date now = new Date();

        for (CashDeposit deposit : deposits) {
            if (deposit != null && deposit.id != null && (excludedDepositIds == null || !excludedDepositIds.contains(deposit.id))) {
                CashDeposit fullDeposit = CashDeposit.get(deposit.id.longValue());
                if (fullDeposit != null && fullDeposit.adDateTime != null && !TextUtils.isEmpty(fullDeposit.acFCDC)) {
                    Date depositDate = fullDeposit.adDateTime;
                    // legacy is true when the deposit is on another day and outside the current
                    // billing period. For example, a deposit from today is never legacy, and one
                    // from an earlier day is legacy unless isSameBillingPeriod says otherwise.
                    boolean legacy = (depositDate == null) || startOfDay(depositDate).getTime() != startOfDay(now).getTime() && !MessageUtils.isSameBillingPeriod(depositDate, now);

                    if (!legacy) {
                        ArrayList<Invoice> unfiskaledInvoices = getUnfiskaledInvoicesForDay(fullDeposit.adDateTime);

                        if (!unfiskaledInvoices.isEmpty()) {
                            return fullDeposit;
                        }
                    }
                }
            }
        }

        return null;
    }

    // Error code 56 means the initial cash deposit cannot be changed
    public static boolean isPermanentPuError(AppException exception) {
        // A null or empty message returns false.
        String message = exception.getMessage();
        String translated = null;

        if (!TextUtils.isEmpty(translated)) {
            message = translated;
        }

        if (TextUtils.isEmpty(message)) {
            return false;
        }

        String trimmed = message.trim();

        // Three checks are tried in order. First the message must equal "56" or start with "56 "
        // or "56:". Next, the same test is applied to the text after the first ": ", so "Fiscal
        // error: 56 reason" matches. Last comes a case-insensitive search for "code=56" or the
        // known phrase. "560" fails the first two checks.
        if (!trimmed.equals("56") && !trimmed.startsWith("56 ") && !trimmed.startsWith("56:")) {
            int afterIndex = trimmed.indexOf(": ");
            if (afterIndex >= 0) {
                String afterString = trimmed.substring(afterIndex + 2).trim();

                if (afterString.equals("56") || afterString.startsWith("56 ") || afterString.startsWith("56:")) {
                    return true;
                }
            }

            String lower = trimmed.toLowerCase(Locale.ROOT);

            return lower.contains("code=56") || lower.contains("initial cash deposit cannot be changed");
        }

        return true;
    }

    /**
     * Returns an immutable one-element list, so add, remove and set throw
     * UnsupportedOperationException. A null element is allowed.
     */
    public static final List singletonListOf(Object element) {
        List list = Collections.singletonList(element);

        list.getClass();
        return list;
    }

    /**
     * Returns at once when there is no connection or a hint is already set. Otherwise it climbs
     * from the text view's parent until it reaches the first parent that is not a View.
     */
    public static void findRootParent(EditorInfo editorInfo, InputConnection inputConnection, TextView textView) {
        if (inputConnection == null || editorInfo.hintText != null) {
            return;
        }

        ViewParent currentParent = textView.getParent();

        while (currentParent instanceof View) {
            currentParent = currentParent.getParent();
        }
    }

    /**
     * Loads the class by name and calls its no-argument declared constructor. An unknown class
     * throws IllegalArgumentException. Reflective failures, such as a missing or inaccessible
     * constructor, are wrapped in RuntimeException. An instance that is not a GlideModule also
     * throws.
     */
    public static GlideModule instantiateGlideModule(String className) {
        Class<?> clazz;
        Object module;

        try {
            clazz = Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Unable to find GlideModule implementation", e);
        }

        try {
            Constructor<?> constructor = clazz.getDeclaredConstructor();

            module = constructor.newInstance();
        } catch (InstantiationException e) {
            throwModuleInstantiationError(clazz, e);
            // Never reached, since the helper always throws. The statement tells the compiler this
            // branch ends, so module counts as assigned below.
            throw null;
        } catch (IllegalAccessException e) {
            throwModuleInstantiationError(clazz, e);
            throw null;
        } catch (NoSuchMethodException e) {
            throwModuleInstantiationError(clazz, e);
            throw null;
        } catch (InvocationTargetException e) {
            throwModuleInstantiationError(clazz, e);
            throw null;
        }

        if (!(module instanceof GlideModule)) {
            throw new RuntimeException("Expected instanceof GlideModule, but found: " + module);
        }
        return (GlideModule) module;
    }

    /**
     * Queries the span from the day's midnight to the next midnight. Calendar.add rolls over
     * months and handles day-length changes, so Jan 31 is followed by Feb 1. Each hit is reloaded
     * and kept only if FiscalManager.needsObvimex accepts it. The result is never null.
     */
    public static ArrayList getUnfiskaledInvoicesForDay(Date dayDate) {
        Date start = startOfDay(dayDate);
        Calendar end = Calendar.getInstance();
        end.setTime(startOfDay(dayDate));
        end.add(Calendar.DAY_OF_MONTH, 1);
        ArrayList<Invoice> invoices = Invoice.queryUnfiskaledBetween(start, end.getTime());
        ArrayList<Invoice> results = new ArrayList<Invoice>();
        if (invoices != null) {
            for (Invoice invoice : invoices) {
                Invoice invoice2 = Invoice.get(invoice.id.longValue());
                if (invoice2 != null && FiscalManager.needsObvimex(invoice2, null)) {
                    results.add(invoice2);
                }
            }
        }

        return results;
    }

    /**
     * Decodes a sampled bitmap aimed at 300x300 and reads its EXIF orientation. It shrinks the
     * image so the longer side is 300, keeping the aspect ratio, then applies the orientation
     * transform. A null path or a failed decode returns null. An unreadable EXIF block is treated
     * as orientation 0, which leaves the image unrotated.
     */
    public static Bitmap loadOrientedBitmap(String path) {
        Bitmap scaled;
        ExifInterface exif;
        Bitmap rotated = null;
        int orientation = 0;

        if (path == null) {
            scaled = null;
        } else {
            scaled = AppUtils.decodeSampledBitmap(new File(path), 300, 300);
        }

        if (scaled == null) {
            return null;
        }

        try {
            exif = new ExifInterface(path);
        } catch (IOException e) {
            e.printStackTrace();
            exif = null;
        }

        if (exif != null) {
            orientation = exif.getAttributeInt("Orientation", 0);
        }

        // Worked examples: 600x400 is wider, so the height becomes 400/600*300 = 200 and the
        // result is 300x200. 400x800 keeps a height of 300, and the width becomes 400/800*300 =
        // 150.
        if (scaled.getWidth() > 300 || scaled.getHeight() > 300) {
            float width = scaled.getWidth();
            float height = scaled.getHeight();
            float maxSide = 300;

            if (!(width < maxSide) || !(height < maxSide)) {
                float targetHeight;
                if (width > height) {
                    targetHeight = height / width * maxSide;
                } else {
                    targetHeight = maxSide;
                    maxSide = width / height * maxSide;
                }

                int roundedWidth = Math.round(maxSide);
                int roundedHeight = Math.round(targetHeight);

                Log.log(3, "ImageHelper", "resizing image bw:" + width + " bh:" + height + " rw:" + roundedWidth + " rh:" + roundedHeight);

                scaled = Bitmap.createScaledBitmap(scaled, roundedWidth, roundedHeight, false);
            }
        }

        Matrix matrix = new Matrix();

        // Values follow the EXIF orientation tag: 2 mirrors, 3 rotates 180, 6 rotates 90 and 8
        // rotates -90. Values 4, 5 and 7 combine a rotation with a mirror. 0, 1 and unknown values
        // return the scaled bitmap unchanged.
        switch (orientation) {
            case 2:
                matrix.setScale(-1.0F, 1.0F);
                break;
            case 3:
                matrix.setRotate(180.0F);
                break;
            case 4:
                matrix.setRotate(180.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            case 5:
                matrix.setRotate(90.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            case 6:
                matrix.setRotate(90.0F);
                break;
            case 7:
                matrix.setRotate(-90.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            case 8:
                matrix.setRotate(-90.0F);
                break;
            default:
                return scaled;
        }

        // The source is recycled only after the transformed copy exists. On OutOfMemoryError,
        // rotated stays null, so the method returns null and the scaled bitmap is not recycled.
        try {
            rotated = Bitmap.createBitmap(scaled, 0, 0, scaled.getWidth(), scaled.getHeight(), matrix, true);
            scaled.recycle();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return rotated;
    }

    /**
     * Sends the description and the current user's uid. An "ok" message with a supportId returns
     * that id, and any other reply throws AppException. JSON errors are handled as in
     * fetchSupportSessionId.
     */
    public static String openSupportTicket(String ticketPayload) throws AppException {
        ApiClient apiClient = new ApiClient("support/getsupportid", true);
        apiClient.addQueryParam("description", ticketPayload);
        apiClient.addQueryParam("user_uid", PrinterSession.getOrLoadUser().user_uid);
        try {
            JSONObject response = apiClient.fetchJson();
            if (response.has("message") && "ok".equalsIgnoreCase(response.getString("message")) && response.has("supportId")) {
                return response.getString("supportId");
            }
            throw new AppException(R.string.error_remote_support_opening_ticket);
        } catch (JSONException e) {
            CrashReporter.reportException(e);
            ErrorReporter.raiseWithCause(e, R.string.error_cloud_json_decode);
        }
        return null;
    }

    /**
     * NaN is rejected through ErrorReporter. Math.round rounds half up, so 2.5 gives 3 and -2.5
     * gives -2, and infinities clamp to the int limits. The return 0 runs only if the error helper
     * returns.
     */
    public static int roundToInt(float f) {
        if (!Float.isNaN(f)) {
            return Math.round(f);
        }
        ErrorReporter.throwIllegalArgument("Cannot round NaN value.");
        return 0;
    }

    /**
     * 14:35:10.250 becomes
     * 00:00:00.000 of the same day in the default time zone. A null date throws a
     * NullPointerException.
     */
    public static Date startOfDay(Date date) {
        // Uses the default time zone, so after a zone change the same instant can fall on a
        // different day, which shifts the invoice grouping used elsewhere.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }
}
