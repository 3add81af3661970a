/*
 * Runs one of many unrelated deferred actions, chosen by the integer opcode given at construction,
 * against a single untyped target. Each branch casts target to the type that branch expects, so a
 * target of the wrong type fails with a ClassCastException before any work is done, and any opcode
 * without a branch falls through to the help-activity resume call. Branches keep no state between
 * runs except what lives on their targets; opcodes 2 and 24 hand this instance onward, opcode 15
 * schedules the target's own repeat runnable, and opcode 23 re-posts this instance itself for
 * every animation frame.
 */
package app.holder

import android.app.AlertDialog
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.Toast
import app.asynctask.AsyncRunnable
import app.asynctask.AsyncTask
import app.config.ConfigStore
import app.database.DbSession
import app.syratra.SyraTraHelper
import app.syratra.FiscalUtils
import app.device.DeviceInfo2
import app.dialog.SyncProgressDialog
import app.document.scan.BackgroundRunnable
import app.document.scan.DocumentSaveTask
import app.document.scan.DocumentScanDetailFragment
import app.document.scan.RepeatTouchListener
import app.fragments.ProductBrowseFragment
import app.navigation.BaseHelpActivity
import app.fiscal4.ObvimexException
import app.product.ProductListController
import app.product.SearchTextWatcher
import app.receiver.DispatchTask
import app.receiver.FinishInvoiceViewModel
import app.sync.SyncScheduler
import app.sync.TransferDirection
import app.task.PrinterController
import app.task.UiRunnable
import app.tasks.ResultDispatcher
import app.touch.AutoScrollListener
import app.util.AppUtils
import app.util.ViewUtil
import eu.ralsaren.pantheonra.PantheonRAApplication
import eu.ralsaren.pantheonra.entity.CashDeposit
import eu.ralsaren.pantheonra.monitor.Log as MonitorLog
import eu.ralsaren.pantheonra.view.journal.JournalOpenActivity
import eu.ralsaren.pantheonra.view.startup.ForgotPasswordActivity
import eu.ralsaren.pantheonra.view.support.SupportActivity
import fiscal.rs.RsPrinterAdapter
import registry.WizardLoader
import si.a1.blagajna.R
import support.LookupTask
import java.io.IOException

// Runs one of several deferred actions on target, chosen by opcode.
class DeferredTask(val target: Any, val opcode: Int) : Runnable {
    override fun run() {
        // Only the printer branch (opcode 2) reads or writes this flag; every other branch ignores
        // it.
        var printed = false
        when (opcode) {
            2 -> {
                val controller = target as PrinterController
                var errorMessage: String? = null
                try {
                    // connect may throw. In that case the exception message is passed to the UI
                    // and printed stays false.
                    printed = controller.printerManager.connect()
                } catch (e: ObvimexException) {
                    errorMessage = e.localizedMessage
                }
                // The result is posted only while the hosting activity is alive, so a print that
                // finishes after the screen closes is dropped silently instead of touching a
                // finished or destroyed activity.
                val activity = controller.fragment.activity
                if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                    // UiRunnable receives this task, the error text (null on success) and the
                    // connect result, so the UI can tell "connected", "not connected" and "failed
                    // with message" apart.
                    activity.runOnUiThread(UiRunnable(this, errorMessage, printed))
                }
                return
            }

            3 -> {
                val task = target as DocumentSaveTask
                val fragment = task.host
                // The save result is acted on only when the request it belongs to still matches
                // the fragment's current saveRequestCount, so results from older saves are
                // ignored.
                if (DocumentScanDetailFragment.isCurrentRequest(
                        fragment,
                        task.mode,
                        fragment.saveRequestCount
                    )
                ) {
                    // Only a retried save closes the screen and starts a sync in both directions;
                    // a non-retry save that is current does nothing here.
                    if (task.retry) {
                        fragment.requireActivity().finish()
                        SyncScheduler.scheduleSync(
                            fragment.context,
                            TransferDirection.BOTH,
                            false,
                            false
                        )
                    }
                }
                return
            }

            4 -> {
                val task = target as BackgroundRunnable
                val fragment = task.target as DocumentScanDetailFragment
                // Uses the same current-request check as opcode 3, keyed on task.count, so only
                // the latest edit shows the success toast and closes the activity.
                if (DocumentScanDetailFragment.isCurrentRequest(
                        fragment,
                        task.count,
                        fragment.saveRequestCount
                    )
                ) {
                    Toast.makeText(
                        fragment.activity,
                        fragment.getString(R.string.toast_document_edit_success),
                        Toast.LENGTH_SHORT
                    ).show()
                    fragment.requireActivity().finish()
                }
                return
            }

            7 -> {
                val dialog = target as SyncProgressDialog
                // All checks must pass before dismissing: a dialog that is detached, hidden or
                // whose activity is finishing is left alone, and requireActivity is reached only
                // after the null check.
                if (dialog.isAdded && dialog.isVisible &&
                    dialog.activity != null &&
                    !dialog.requireActivity().isFinishing
                ) {
                    // The state-loss variant lets the dismiss succeed even after the activity has
                    // saved its instance state.
                    dialog.dismissAllowingStateLoss()
                    MonitorLog.log(3, "SyncDialogFragment", "dismissing SyncDialogFragment after sync complete")
                }
                return
            }

            8 -> {
                (target as ForgotPasswordActivity).resetButton.setEnabled(true)
                return
            }

            9 -> {
                // Showing a dialog whose window token is no longer valid throws BadTokenException
                // on Android; it is caught and logged so the deferred show cannot crash the
                // caller.
                try {
                    (target as AlertDialog).show()
                } catch (e: WindowManager.BadTokenException) {
                    MonitorLog.warnWithException(
                        "Home",
                        "Cannot show printer path dialog: invalid window token",
                        e
                    )
                }
                return
            }

            10 -> {
                val activity = target as SupportActivity
                val worker = activity.supportWorker
                val supportId = activity.supportId
                // Pre-increments worker.flags, so the LookupTask gets the new value that is now
                // also stored on the worker.
                val token = ++worker.flags
                worker.setProgress(3)
                worker.presenter.executeIo(LookupTask(worker, supportId, token, 1))
                return
            }

            12 -> {
                try {
                    // Any Throwable from the prune is logged and swallowed, so a failure here
                    // never leaves this runnable.
                    AppUtils.pruneWorkDatabase(target as PantheonRAApplication, "PantheonRA", 300000L)
                } catch (e: Throwable) {
                    MonitorLog.warnWithException("PantheonRA", "WorkManager startup prune failed", e)
                }
                return
            }

            13 -> {
                val controller = (target as SearchTextWatcher).owner as ProductListController
                // Nothing happens when the controller has no view attached.
                val fragment = controller.view ?: return
                val clearButton = fragment.cancelButton
                if (clearButton != null) {
                    val len = fragment.searchEdit.text.length
                    // The clear button is shown only while the search field holds text; for
                    // example, deleting the last character gives length 0 and hides it.
                    if (len > 0) clearButton.visibility = View.VISIBLE
                    else clearButton.visibility = View.INVISIBLE
                }
                val tag = fragment.searchEdit.tag
                // A null tag gives null here, so the comparison is false and the search runs; only
                // a tag whose text is "noSearch" skips it.
                val isNoSearch = "noSearch".equals(tag?.toString())
                if (isNoSearch) {
                    // The marker suppresses one search and is cleared afterwards, but only while
                    // the fragment still has a view.
                    if (fragment.view != null) fragment.searchEdit.tag = null
                } else {
                    controller.search(fragment.searchEdit.text.toString())
                }
                return
            }

            14 -> {
                ViewUtil.showLongToastText(target as String)
                return
            }

            15 -> {
                val touchListener = target as RepeatTouchListener
                if (touchListener.touchedView.isPressed()) {
                    touchListener.handleClick(touchListener.touchedView)
                    // Re-posts the repeat runnable every 200 ms while the view stays pressed; once
                    // it is released, no new post is made and the repetition stops.
                    touchListener.touchedView.postDelayed(touchListener.repeatRunnable, 200L)
                }
                return
            }

            16 -> {
                val wrapper = target as AsyncRunnable
                val task = wrapper.task
                // The stored progress array is spread into vararg arguments, so onProgressUpdate
                // sees the same values that were published.
                task.onProgressUpdate(*wrapper.params)
                return
            }

            17 -> {
                val postExecute = target as DispatchTask
                @Suppress("UNCHECKED_CAST")
                val task = postExecute.instance as AsyncTask<Any?, Any?, Any?>
                // The unchecked cast lets any boxed result be handed to onPostExecute; a result of
                // the wrong type surfaces only inside that method.
                task.onPostExecute(postExecute.value)
                return
            }

            18 -> {
                val task = target as AsyncTask<*, *, *>
                val retainedFragment = task.retainedFragment
                // A cancelled task delivers no result: only the wait for the fragment remains.
                retainedFragment.postWhenReady(Runnable { })
                return
            }

            22 -> {
                val fragment = (target as SearchTextWatcher).owner as ProductBrowseFragment
                fragment.updateClearButton()
                val tag = fragment.searchField.tag
                // Unlike opcode 13, the tag is compared as is, not through toString, so only a
                // String tag equal to "noSearch" skips the search.
                if ("noSearch".equals(tag)) fragment.searchField.tag = null
                else if (fragment.activity != null) {
                    val args = arrayOf("-1", fragment.searchField.text.toString())
                    WizardLoader(fragment, fragment.requireActivity()).execute(*args)
                }
                return
            }

            23 -> {
                val listener = target as AutoScrollListener
                val host = listener.view
                val scroller = listener.scrollState
                // An inactive listener ends the frame loop, because this branch returns without
                // posting itself again.
                if (!listener.active) return
                if (listener.isScrolling) {
                    // The first frame after scrolling starts resets the scroller: open-ended
                    // endTime, lastFrameTime set to now, and progress 0.5.
                    listener.isScrolling = false
                    val now = AnimationUtils.currentAnimationTimeMillis()
                    scroller.startTime = now
                    scroller.endTime = -1L
                    scroller.lastFrameTime = now
                    scroller.progress = 0.5f
                }
                // Scrolling stops once endTime plus durationMs has passed or the list can no
                // longer scroll; both clear active, so later frames stop.
                if (scroller.endTime > 0 && AnimationUtils.currentAnimationTimeMillis() >
                    scroller.endTime + scroller.durationMs || !listener.canScroll()
                ) {
                    listener.active = false
                    return
                }
                if (listener.isDown) {
                    listener.isDown = false
                    val uptime = SystemClock.uptimeMillis()
                    // Action 3 is MotionEvent.ACTION_CANCEL; sending one cancel event to the host
                    // ends its own touch handling while auto-scroll takes over.
                    val motion = MotionEvent.obtain(uptime, uptime, 3, 0.0f, 0.0f, 0)
                    host.onTouchEvent(motion)
                    motion.recycle()
                }
                if (scroller.lastFrameTime != 0L) {
                    val now = AnimationUtils.currentAnimationTimeMillis()
                    val t = scroller.progressAt(now)
                    // 4t − 4t² is 0 at t = 0 and t = 1 and peaks at 1 when t = 0.5; for example, t
                    // = 0.25 gives 1 − 0.25 = 0.75.
                    val scrollValue = t * 4.0f + -4.0f * t * t
                    val frameTimeInterval = now - scroller.lastFrameTime
                    scroller.lastFrameTime = now
                    // The delta scales with real frame time; for example, a 16 ms frame at
                    // scrollValue 1 with dy 0.5 gives (16 × 1 × 0.5).toInt() = 8.
                    val scrollDelta = (frameTimeInterval * scrollValue * scroller.dy).toInt()
                    listener.listView.scrollListBy(scrollDelta)
                    // Posting this instance again on the next animation frame keeps the loop
                    // running until one of the stop checks above ends it.
                    host.postOnAnimation(this)
                    return
                }
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("Cannot compute scroll delta before calling start()")
                return
            }

            24 -> {
                val printer = RsPrinterAdapter(this, 3)
                val deposits = CashDeposit.getUnfiscalizedInitialDepositsEligibleBeforeToday()
                // The printer adapter wraps this task, so the fiscalization runs against it for
                // all eligible deposits in one batch call.
                val batchResult = FiscalUtils.fiscalizeDeposits(deposits, printer, true)
                val activity = target as JournalOpenActivity
                // The batch result goes back through the activity's presenter to the main thread
                // instead of touching the activity from here.
                activity.presenter.postToMain(ResultDispatcher(7, this, batchResult))
                return
            }

            25 -> {
                (target as FinishInvoiceViewModel).hideUndoBar(false)
                return
            }

            27 -> {
                val device = target as DeviceInfo2
                val buf = ByteArray(1024)
                try {
                    // Reads until running is cleared or the stream fails; a read of 0 bytes just
                    // loops again, while end of stream throws and so leaves the loop.
                    while (device.running) {
                        val n = device.input.read(buf, 0, 1024)
                        if (n == -1) throw IOException("The end of the stream is reached")
                        if (n > 0) {
                            println("R($n):" + app.io.ByteArray.wrap(buf.copyOf(n)).hex())
                        }
                        for (i in 0 until n) {
                            // Each byte is masked to 0..255 before it is written, so negative
                            // signed bytes are not passed to the buffer.
                            device.buffer.write((buf[i].toInt() and 0xFF))
                        }
                    }
                } catch (e: IOException) { }
                return
            }

            28 -> {
                val pending = target as LinkedHashMap<String, String>
                // An empty map skips the transaction entirely.
                if (pending.isNotEmpty()) {
                    try {
                        // All pending values are saved in one transaction: if any save throws,
                        // setTransactionSuccessful is skipped and endTransaction in finally still
                        // runs, so none of them are committed.
                        DbSession.beginTransaction2()
                        try {
                            for ((k, v) in pending) ConfigStore.saveValue(k, v, false)
                            DbSession.setTransactionSuccessful2()
                        } finally {
                            DbSession.endTransaction()
                        }
                    } catch (t: RuntimeException) {
                        // A RuntimeException from the whole persist is logged at debug level and
                        // not rethrown.
                        MonitorLog.debugWithException("ConfigController", "Deferred config persist failed", t)
                    }
                }
                return
            }

            else -> {
                // Every opcode without its own branch lands here, so target must be a
                // BaseHelpActivity or the cast throws.
                BaseHelpActivity.callSuperOnResume(target as BaseHelpActivity)
                return
            }
        }
    }
}
