/*
 * Runs the Montenegro day transition, which fiscalizes pending cash deposits and invoices,
 * discards leftover unbilled documents, and then closes the open journal. It also holds unrelated
 * helpers for QR printer bytes, picked-image URIs, URI readability, parenthesis matching and
 * resource lookup. closeDay is the entry point: it decides whether a transition applies, calls
 * processDepositsAndInvoices when the network is online, then discardOpenInvoices, closeJournal
 * and the auto backup. Counts and the first error are collected in the one PrintOptions that
 * closeDay returns. showProgress posts status text through the holder only when a holder is given,
 * so the same path also runs without a screen.
 */
package app.syratra

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.SparseArray
import android.view.KeyEvent
import android.view.View
import android.view.ViewParent
import android.view.Window

import androidx.core.content.FileProvider
import androidx.fragment.app.FragmentActivity

import app.arraymap.MapKeySetView
import app.asynctask.UiTaskRunner
import app.checks.Checks
import app.config.FiscalConfig
import app.core.AppException
import app.database.DbSession
import app.enums.Country2
import app.fiscal2.CloudJsonException
import app.fiscal2.ErrorLogger
import app.fiscal2.FiscalManager
import app.fiscal2.InvoiceNumbering
import app.fiscal2.MoneyAmount
import app.fiscal2.PrintOptions
import app.holder.BatchResult
import app.holder.TypedHolder
import app.holder.TypedHolder2
import app.printer.ArcMovePath
import app.receiver.DispatchTask
import app.tasks.FiscalizeResult
import app.tasks.PayTask

import eu.ralsaren.pantheonra.PantheonRAApplication
import eu.ralsaren.pantheonra.entity.CashDeposit
import eu.ralsaren.pantheonra.entity.EntityList
import eu.ralsaren.pantheonra.entity.Invoice
import eu.ralsaren.pantheonra.entity.Journal
import eu.ralsaren.pantheonra.monitor.Log

import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.ref.WeakReference
import java.lang.reflect.Field
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.util.Date

import si.a1.blagajna.R

/**
 * Day-transition obvimex and legacy window/key helpers.
 */
object SyraTraHelper {

    /**
     * Deletes invoices and cash receipts that are still unbilled when the day closes. Null entries
     * and entries without a positive id are skipped in both loops. Each deletion uses
     * deleteCascade(true) and is logged at level 4.
     */
    fun discardOpenInvoices() {
        val open = Invoice.queryUnbilledInvoices()
        if (open != null) {
            for (invoice in open) {
                if (invoice == null) {
                    continue
                }
                val id = invoice.id
                // An invoice with a non-empty zki_code is kept, so only invoices that never
                // received that code are deleted.
                if (id == null || id <= 0 || !TextUtils.isEmpty(invoice.zki_code)) {
                    continue
                }
                // The unbilled numbering reset runs once for each invoice deleted, before the
                // delete. A CloudJsonException is only logged, and the delete still goes ahead.
                try {
                    InvoiceNumbering.resetUnbilledNumbers()
                } catch (e: CloudJsonException) {
                    Log.errorWithException(
                        "MeSyraTra",
                        "Error reverting invoice counter", e
                    )
                }
                invoice.deleteCascade(true)
                Log.log(
                    4, "MeSyraTra",
                    "Discarded open unfinished invoice id=" + invoice.id
                )
            }
        }
        // Cash receipts get no zki_code check, so any receipt with a positive id is deleted.
        val cashReceipts = Invoice.queryUnbilledCashReceipt()
        if (cashReceipts != null) {
            for (invoice in cashReceipts) {
                if (invoice == null) {
                    continue
                }
                val id = invoice.id
                if (id == null || id <= 0) {
                    continue
                }
                invoice.deleteCascade(true)
                Log.log(
                    4, "MeSyraTra",
                    "Discarded open cash receipt id=" + invoice.id
                )
            }
        }
    }

    /**
     * Fiscalizes in three stages: deposits from before today, today's deposit on nightly runs,
     * then unfiscalized invoices. Counts are added into summary, and only the first AppException
     * is kept in summary.settings. The stages use ErrorLogger indexes 0, 1 and 2 in that order.
     */
    fun processDepositsAndInvoices(
        holder: TypedHolder?,
        summary: PrintOptions,
        journal: Journal,
        nightly: Boolean
    ) {
        showProgress(holder, R.string.label_me_day_transition_deposits)
        val beforeTodayLogger = ErrorLogger(holder, 0)
        val depositsBeforeToday = FiscalUtils.fiscalizeDeposits(
            CashDeposit.getUnfiscalizedInitialDepositsEligibleBeforeToday(),
            beforeTodayLogger,
            true
        )
        // copies adds up registered deposits and priority adds up fiscalized invoices across all
        // stages. closeDay logs both totals.
        summary.copies += depositsBeforeToday.registeredDeposits
        summary.priority += depositsBeforeToday.fiscalizedInvoices
        // A later error never overwrites an earlier one, so settings reports the first failure
        // across all stages.
        val beforeTodayError = depositsBeforeToday.firstError as AppException?
        if (summary.settings == null && beforeTodayError != null) {
            summary.settings = beforeTodayError
        }

        if (nightly) {
            val todayLogger = ErrorLogger(holder, 1)
            // Starts as a fresh BatchResult, so the additions below use that empty result when the
            // country differs or no deposit for today is found.
            var todayDepositResult = BatchResult()
            if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                val todayDeposit = CashDeposit.getTodaysUnfiscalizedInitialDeposit()
                if (todayDeposit != null) {
                    val todayDeposits = EntityList<CashDeposit>()
                    todayDeposits.add(todayDeposit)
                    todayDepositResult = FiscalUtils.fiscalizeDeposits(
                        todayDeposits, todayLogger, false
                    )
                }
            }
            summary.copies += todayDepositResult.registeredDeposits
            summary.priority += todayDepositResult.fiscalizedInvoices
            val todayError = todayDepositResult.firstError as AppException?
            if (summary.settings == null && todayError != null) {
                summary.settings = todayError
            }
        }

        // Collect unfiscalized invoices for the day transition and the open journal, keyed by id.
        val invoiceMap = LinkedHashMap<Long, Invoice>()
        // The LinkedHashMap keeps first-seen order and drops duplicates. If the first query gives
        // ids 5 and 7 and the journal query gives 7 and 9, the order is 5, 7, 9, and entry 7 holds
        // the object from the journal query.
        val line_timer100 = Invoice.queryUnfiskaledForSyraTra()
        if (line_timer100 != null) {
            for (invoice in line_timer100) {
                if (invoice == null) {
                    continue
                }
                val id = invoice.id
                if (id != null) {
                    invoiceMap[id] = invoice
                }
            }
        }
        val journalId = journal.id
        if (journalId != null) {
            val line_timer20 = Invoice.queryUnfiskaledForJournal(journalId)
            if (line_timer20 != null) {
                for (invoice in line_timer20) {
                    if (invoice == null) {
                        continue
                    }
                    val id = invoice.id
                    if (id != null) {
                        invoiceMap[id] = invoice
                    }
                }
            }
        }
        val invoices = ArrayList(invoiceMap.values)
        // When neither query found anything, the method returns before the invoice stages show any
        // progress.
        if (invoices.isEmpty()) {
            return
        }

        showProgress(holder, R.string.label_me_day_transition_deposits)
        val errorLogger = ErrorLogger(holder, 2)
        val dayResult = FiscalUtils.fiscalizeInvoiceDays(invoices, errorLogger)
        // Only the registered count from the day stage is added here; priority rises later, once
        // for each invoice issued.
        summary.copies += dayResult.registeredDeposits
        val error = dayResult.firstError as AppException?
        if (summary.settings == null && error != null) {
            summary.settings = error
        }

        showProgress(holder, R.string.label_me_day_transition_invoices)
        for (pending in invoices) {
            // Each invoice is reloaded by id, so the jir_code check sees its state after
            // fiscalizeInvoiceDays, and a missing record is skipped. pending.id is non-null
            // because only invoices with an id entered the map.
            val invoice = Invoice.get(pending.id!!) ?: continue
            if (invoice.jir_code != null) {
                continue
            }
            if (!FiscalManager.needsObvimex(invoice, null)) {
                continue
            }
            showProgress(holder, R.string.label_invoice_fiscalizing)
            // Each invoice is issued through a new PayTask that shares PayTask.lock. result.error
            // is checked first, then result.fiscalError; the first one found goes into settings if
            // settings is empty, and that invoice is not counted.
            val result = PayTask(
                1,
                PayTask.lock
            ).issueInvoice(
                FiscalizeResult(invoice, false)
            )
            val invException = result.error
            if (invException != null) {
                if (summary.settings == null) {
                    summary.settings = invException as AppException
                }
                continue
            }
            val connException = result.fiscalError
            if (connException != null) {
                if (summary.settings == null) {
                    summary.settings = connException as AppException
                }
                continue
            }
            summary.priority++
        }
    }

    /**
     * Runs the day transition and reports the outcome through flags. printed means skipped, sent
     * means no open journal, and fiscalized means the journal was closed. AppException and
     * RuntimeException are caught into settings instead of being thrown.
     */
    @JvmStatic
    fun closeDay(
        holder: TypedHolder?,
        onlyIfPreviousDay: Boolean,
        nightly: Boolean
    ): PrintOptions {
        val summary = PrintOptions()
        // Any other country returns at once with printed set and no work done.
        if (FiscalConfig.getCountry() != Country2.MONTENEGRO) {
            summary.printed = true
            return summary
        }
        // With no open journal there is nothing to close, so only sent is set.
        val journal = Journal.getOpenJournal() ?: run {
            summary.sent = true
            return summary
        }
        if (onlyIfPreviousDay) {
            val journals = journal.start_uts
            val today = Date()
            // Both times pass through CashDeposit.startOfCalendarDay before the comparison. A
            // journal started late yesterday therefore proceeds, while one started early today
            // returns with printed set, and so does a null start_uts.
            if (journals == null || CashDeposit.startOfCalendarDay(journals).time
                    >= CashDeposit.startOfCalendarDay(today).time
            ) {
                summary.printed = true
                return summary
            }
        }
        try {
            // When offline, fiscalization is skipped and the no-network error is recorded.
            // Discarding, closing and the backup below still run.
            if (!app.util.AppUtils.isNetworkOnline()) {
                val excNoNetwork = AppException(R.string.error_me_day_transition_no_network)
                if (summary.settings == null) {
                    summary.settings = excNoNetwork
                }
            } else {
                processDepositsAndInvoices(holder, summary, journal, nightly)
            }
            discardOpenInvoices()
            showProgress(holder, R.string.label_me_day_transition_closing)
            // If closeJournal or the backup throws, the fiscalized flag and the logs are skipped,
            // and the catch blocks below record the exception.
            com.bumptech.glide.QueryHelpers.closeJournal(MoneyAmount.ZERO)
            DbSession.getInstance().performAutoBackup()
            // fiscalized is set even when settings already holds an error; the warning log below
            // marks that case.
            summary.fiscalized = true
            val closeWarning = summary.settings
            if (closeWarning != null) {
                Log.warnWithException(
                    "MeSyraTra",
                    "Closed journal despite fiscal/network errors deposits="
                        + summary.copies + " invoices=" + summary.priority + " nightly=" + nightly,
                    closeWarning
                )
            } else {
                Log.log(
                    4, "MeSyraTra",
                    "Closed journal deposits=" + summary.copies
                        + " invoices=" + summary.priority + " nightly=" + nightly
                )
            }
        } catch (exc2: AppException) {
            // An exception here replaces any earlier settings value, unlike the first-error rule
            // used during processing.
            summary.settings = exc2
        } catch (exc: RuntimeException) {
            summary.settings = AppException(exc, R.string.error_me_day_transition_failed)
        }
        return summary
    }

    /**
     * A null holder makes this a no-op. Otherwise holder.payload must be a TypedHolder2 whose
     * primary is a UiTaskRunner, or the casts throw ClassCastException. The message is resolved
     * here and posted to the main thread as a DispatchTask built with 5 and the holder.
     */
    fun showProgress(holder: TypedHolder?, resId: Int) {
        if (holder == null) {
            return
        }
        val context = com.bumptech.glide.AppHelpers.T(PantheonRAApplication.appContext)
        val message = context.getString(resId)
        val primary = (holder.payload as TypedHolder2).primary as UiTaskRunner
        val threadProgressMain = DispatchTask(
            5,
            holder,
            message
        )
        primary.postToMain(threadProgressMain)
    }

    var dialogOnKeyListenerField: Field? = null
    var dialogKeyLookupDone = false

    var menuKeyLookupDone = false
    var onMenuKeyEventMethod: Method? = null

    @JvmField
    var enabled = true

    /** Whether the day's journal is known to be synced; cleared before the day is closed. */
    @JvmField
    var syncedDay = false

    /**
     * Returns true when s equals test, or when s is test wrapped in a single balanced outer pair
     * of parentheses, with optional whitespace inside. For example, "( abc )" matches "abc", while
     * "(a)(b)" and "((abc))" do not match "abc". An empty s matches only an empty test.
     */
    fun matchesWrapped(s: String, test: String): Boolean {
        if (s == test) {
            return true
        }
        if (s.length == 0) {
            return false
        }
        var state = 0
        var i_p = 0
        while (i_p < s.length) {
            val ch = s[i_p]
            val p1 = i_p == 0
            // i_p is incremented before the depth check, so i_p != s.length means the closing ')'
            // is not the last character. In "(a)(b)" the depth reaches zero at the third
            // character, so the result is false.
            ++i_p
            if (p1 && ch != '(') {
                return false
            }
            if (ch == '(') {
                ++state
            } else if (ch == ')') {
                --state
                if (state == 0 && i_p != s.length) {
                    return false
                }
            }
        }
        if (state == 0) {
            // Depth zero here means the last character closed the first '('. The substring drops
            // both parentheses, and only one layer is stripped.
            val trim = s.substring(1, s.length - 1).trim().toString()
            return trim == test
        }
        return false
    }

    /**
     * Returns the location for pickImageResult.jpeg. On Q and later it is a FileProvider content
     * URI in the external Pictures directory, and a file URI if getUriForFile throws. Below Q it
     * is a file URI in the external cache directory. A null directory throws from !!.
     */
    fun getResultUri(activity: FragmentActivity): Uri {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val getImage = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            try {
                val pathImg = FileProvider.getUriForFile(
                    activity,
                    activity.packageName + ".cropper.fileprovider",
                    File(getImage!!.path, "pickImageResult.jpeg")
                )
                return pathImg
            } catch (e: Exception) {
                return Uri.fromFile(File(getImage!!.path, "pickImageResult.jpeg"))
            }
        }
        val getImage = activity.externalCacheDir
        return Uri.fromFile(File(getImage!!.path, "pickImageResult.jpeg"))
    }

    /**
     * Appends a fixed trailing byte sequence after the block from buildQrData. If an exception
     * occurs, it is printed, and the bytes written so far are returned.
     */
    fun buildQrCommand(data: String): ByteArray {
        val command = ByteArrayOutputStream()
        try {
            command.write(byteArrayOf())
            command.write(byteArrayOf())
            command.write(buildQrData(data))
            command.write(
                byteArrayOf(
                    0x1d, 0x28, 0x6b, 0x03, 0x00, 0x31, 0x51, 0x30,
                    0x0a
                )
            )
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return command.toByteArray()
    }

    /**
     * Writes three fixed bytes, a two-byte length in low-then-high order, three more fixed bytes,
     * then the UTF-8 data. The length is the data size plus 3, capped at 7092. For example, 300
     * data bytes give a length of 303, written as 47 then 1 (47 + 1 × 256).
     */
    fun buildQrData(data: String): ByteArray {
        val qrData = ByteArrayOutputStream()
        val pAry: ByteArray
        try {
            pAry = data.toByteArray(charset("UTF-8"))
            var length = pAry.size + 3
            if (length > 7092) {
                length = 7092
            }
            qrData.write(0x1d)
            qrData.write(0x28)
            qrData.write(0x6b)
            qrData.write(length.toByte().toInt())
            qrData.write((length shr 8).toByte().toInt())
            qrData.write(0x31)
            qrData.write(0x50)
            qrData.write(0x30)
            // Below the cap every data byte is written; above it, the loop stops once index
            // reaches 7092.
            for (index in pAry.indices) {
                if (index >= length) {
                    break
                }
                qrData.write(pAry[index].toInt())
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return qrData.toByteArray()
    }

    /**
     * Returns true at once when READ_EXTERNAL_STORAGE is granted. Otherwise the URI is opened as a
     * probe. A null stream from openInputStream still counts as readable.
     */
    fun canReadUri(context: Context, uri: Uri): Boolean {
        if (context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            //if it's not granted to read a device file, we'll try to open an input stream of the specified URI
            try {
                val loginStream = context.contentResolver.openInputStream(uri)
                loginStream?.close()
            } catch (e: Exception) {
                //if we fail to read the uri we can't read it
                return false
            }
        }
        return true
    }

    /**
     * Applies the same calendar-day test that closeDay uses with onlyIfPreviousDay. It returns
     * true only for the Montenegro setting, an open journal, a non-null start_uts and a start day
     * before today.
     */
    @JvmStatic
    fun isJournalFromPreviousDay(): Boolean {
        if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
            val journal = Journal.getOpenJournal()
            if (journal != null) {
                val journalTime = journal.start_uts
                val currentTime = Date()
                if (journalTime != null && CashDeposit.startOfCalendarDay(journalTime).time
                    < CashDeposit.startOfCalendarDay(currentTime).time
                ) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * Reads one attribute from the platform Animation_Activity style and returns its resource id,
     * or -1 when the style does not define it. The TypedArray is recycled before the value is
     * returned.
     */
    fun resolveResourceId(context: Context, attrId: Int): Int {
        val ta = context.obtainStyledAttributes(android.R.style.Animation_Activity, intArrayOf(attrId))
        val resId = ta.getResourceId(0, -1)
        ta.recycle()
        return resId
    }

}
