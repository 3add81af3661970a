/*
 * One Runnable carries many small deferred actions: the classId fixed at construction picks a
 * branch in run(), and the untyped fields instance and value supply that branch's arguments, which
 * are cast to whatever the branch expects. Most branches deliver a background result to a fragment
 * or activity, first checking a request counter or lifecycle state so that stale or late results
 * are dropped. Cases 26 and default run a PayTask or StornoTask body on the calling thread. Each
 * then posts a new DispatchTask (case 25 or 28) to that task's handler, passing itself as instance
 * so the follow-up can reach the task. Constructors differ in argument order for instance and
 * value, so the right one must be chosen per case.
 */
package app.receiver;

import androidx.appcompat.app.AppCompatActivity;

import app.holder.BatchResult;
import app.holder.DeferredTask;
import app.holder.TypedHolder;
import app.holder.TypedHolder2;

import app.document.scan.BackgroundRunnable;
import app.document.scan.BackgroundTask;
import app.document.scan.DocumentLoader;
import app.document.scan.DocumentScanDetailFragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import app.dialog.ProgressDialogFragment;

import app.home.callbacks.LicenseCloudTask;
import app.home.callbacks.PasswordResetTask;
import app.home.callbacks.RegistrationRequest;
import app.home.callbacks.RetainedStateFragment;
import app.home.callbacks.ProgressState;
import app.home.callbacks.RegistrationFragment;

import eu.ralsaren.pantheonra.cloud.types.ActivationInfo;
import eu.ralsaren.pantheonra.entity.Document;
import eu.ralsaren.pantheonra.entity.FiskalLog;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.util.BarcodeScannerStarter;
import eu.ralsaren.pantheonra.view.bill.BillFiscalizeActivity;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;


import app.util.ViewUtil;

import app.asynctask.AsyncTask;
import app.asynctask.ErrorCallback;
import app.asynctask.ResultCallback;

import app.io.ByteArray;

import java.util.ArrayList;

import si.a1.blagajna.R;

import app.crypto.MessageHeader;

import app.tasks.FiscalizeResult;
import app.tasks.PayTask;
import app.tasks.StornoTask;

import androidx.core.util.Consumer;
import app.fonts.UiTaskRunnable;

import androidx.core.provider.FontsContractCompat.FontRequestCallback;

import app.print.PrinterSession;

import app.fiscal2.CloudJsonException;

import app.config.ConfigStore;

import logging.Logger;

import support.LookupTask;
import support.SupportFragment;

import app.core.AppException;

import prirazo.CrashReporter;

// Runs one of several deferred UI or background actions, selected by classId.
public final class DispatchTask implements Runnable {
    /**
     * Target object or first argument of the selected branch; its type depends on classId. Cases
     * 25 and 28 expect another DispatchTask here, whose own instance is the PayTask or StornoTask.
     */
    public Object instance;
    /**
     * Payload of the selected branch, such as bytes, message text, a result object or a callback;
     * several branches read null here as success.
     */
    public Object value;
    /**
     * Chooses the switch branch in run(); any value other than 0 to 28 falls to the default
     * branch, which treats instance as a StornoTask.
     */
    public final int classId;

    /**
     * Fixes classId to 19, so run() writes a fiscal log entry from the response's userName and
     * password and from the header's messageId and dateTime; the Long argument is not stored.
     */
    public DispatchTask(final PasswordResetTask response, final MessageHeader header, final Long ignored) {
        this.classId = 19;
        this.value = response;
        this.instance = header;
    }

    @Override
    public final void run() {
        // A classId paired with instance and value of other types fails here with
        // ClassCastException, because every branch casts without checking.
        switch (this.classId) {
            // Sends the ByteArray in value over USB; the FinishInvoiceViewModel's executor field
            // holds the endpoint and its futures field holds the open connection.
            case 0: {
                final FinishInvoiceViewModel finishInvoiceViewModel = (FinishInvoiceViewModel)this.instance;
                final UsbEndpoint usbEndpoint = (UsbEndpoint)finishInvoiceViewModel.executor;
                final UsbDeviceConnection usbDeviceConnection = (UsbDeviceConnection)finishInvoiceViewModel.futures;
                final ByteArray byteArray = (ByteArray)this.value;
                Logger.debug("Sending bytes to usb device: %s", new Object[] { byteArray.hex() });
                // The length passed is the backing bytes array's length, and timeout 0 makes
                // bulkTransfer wait with no time limit.
                usbDeviceConnection.bulkTransfer(usbEndpoint, byteArray.toByteArray(), byteArray.bytes.length, 0);
                return;
            }
            // Sets the partner text only when the task's port still equals the fragment's
            // syncCount, so a reply to an older lookup never overwrites a newer one.
            case 1: {
                final BackgroundTask backgroundTask = (BackgroundTask)this.instance;
                final DocumentScanDetailFragment documentScanDetailFragment = (DocumentScanDetailFragment)backgroundTask.target;
                if (DocumentScanDetailFragment.isCurrentRequest(documentScanDetailFragment, backgroundTask.port, documentScanDetailFragment.syncCount) && documentScanDetailFragment.getView() != null) {
                    ViewUtil.setViewText(documentScanDetailFragment.getView(), R.id.Partner, (String)this.value);
                }
                return;
            }
            // Delivers a loaded document when retryCount still matches loadRequestCount; the
            // document is stored even when null.
            case 2: {
                final DocumentLoader documentLoader = (DocumentLoader)this.instance;
                final DocumentScanDetailFragment documentScanDetailFragment = (DocumentScanDetailFragment)documentLoader.owner;
                if (DocumentScanDetailFragment.isCurrentRequest(documentScanDetailFragment, documentLoader.retryCount, documentScanDetailFragment.loadRequestCount)) {
                    final Document document = (Document)this.value;
                    documentScanDetailFragment.document = document;
                    // A null document shows a toast and finishes the host activity, so nothing
                    // below runs.
                    if (document == null) {
                        Toast.makeText(documentScanDetailFragment.getContext(), R.string.label_missing_document_id, Toast.LENGTH_SHORT).show();
                        documentScanDetailFragment.getActivity().finish();
                        return;
                    }
                    if (documentScanDetailFragment.getView() != null) {
                        documentScanDetailFragment.populateView(documentScanDetailFragment.getView());
                        // The save bar is made visible and the editors are wired only for a
                        // super admin.
                        if (PrinterSession.getOrLoadUser().isSuperAdmin()) {
                            ViewUtil.setViewVisibility(documentScanDetailFragment.getView(), R.id.saveLayout, View.VISIBLE);
                            documentScanDetailFragment.setupEditors(documentScanDetailFragment.getView());
                        }
                    }
                    // Runs even when the view is gone, so menu items that depend on the document
                    // are rebuilt in either case.
                    documentScanDetailFragment.requireActivity().invalidateOptionsMenu();
                }
                return;
            }
            // Shows a save error only for the latest save request, compared against
            // saveRequestCount.
            case 3: {
                final BackgroundRunnable backgroundRunnable = (BackgroundRunnable)this.instance;
                final DocumentScanDetailFragment documentScanDetailFragment = (DocumentScanDetailFragment)backgroundRunnable.target;
                if (DocumentScanDetailFragment.isCurrentRequest(documentScanDetailFragment, backgroundRunnable.count, documentScanDetailFragment.saveRequestCount)) {
                    ViewUtil.showShortToastMessage(((CloudJsonException)this.value).getLocalizedMessage());
                }
                return;
            }
            // Applies the layout params held in instance to the view held in value.
            case 4: {
                ((View)this.value).setLayoutParams((ViewGroup.LayoutParams)this.instance);
                return;
            }
            // Updates the HomeActivity progress dialog tagged "tag_progress". The activity is
            // reached through the TypedHolder payload's secondary field, and the update is skipped
            // when the activity is finishing or destroyed, or the dialog is absent or not showing.
            case 5: {
                final TypedHolder2 holder = (TypedHolder2)((TypedHolder)this.instance).payload;
                if (!((HomeActivity)holder.secondary).isFinishing() && !((HomeActivity)holder.secondary).isDestroyed()) {
                    final ProgressDialogFragment busyDialogFragment = (ProgressDialogFragment)((HomeActivity)holder.secondary).getSupportFragmentManager().findFragmentByTag("tag_progress");
                    if (busyDialogFragment != null && busyDialogFragment.getDialog() != null && busyDialogFragment.getDialog().isShowing()
                            && (ProgressDialog)busyDialogFragment.getDialog() != null) {
                        ((ProgressDialog)busyDialogFragment.getDialog()).setMessage((String)this.value);
                    }
                }
                return;
            }
            // Cases 6 to 8 share one shape: a null value means the license call succeeded, while a
            // string is an error that is shown as a toast, kept in tag, and moves the fragment to
            // state 5. Case 6 reloads configuration on success and sets state 2 directly before
            // notifying.
            case 6: {
                final LicenseCloudTask licenseCloudTask = (LicenseCloudTask)this.instance;
                final RetainedStateFragment retainedStateFragment = licenseCloudTask.owner;
                if (RetainedStateFragment.isCurrentRequest(retainedStateFragment, licenseCloudTask.requestId)) {
                    if (this.value == null) {
                        ConfigStore.loaded = false;
                        ConfigStore.load();
                        retainedStateFragment.state = 2;
                        retainedStateFragment.notifyListener();
                        return;
                    }
                    ViewUtil.showLongToastText((String)this.value);
                    retainedStateFragment.tag = (String)this.value;
                    retainedStateFragment.state = 5;
                    retainedStateFragment.notifyListener();
                }
                return;
            }
            // On success, case 7 moves to state 3 through setState and does not reload
            // configuration.
            case 7: {
                final LicenseCloudTask licenseCloudTask2 = (LicenseCloudTask)this.instance;
                final RetainedStateFragment retainedStateFragment2 = licenseCloudTask2.owner;
                if (RetainedStateFragment.isCurrentRequest(retainedStateFragment2, licenseCloudTask2.requestId)) {
                    if (this.value == null) {
                        RetainedStateFragment.setState(retainedStateFragment2, 3);
                        return;
                    }
                    ViewUtil.showLongToastText((String)this.value);
                    retainedStateFragment2.tag = (String)this.value;
                    retainedStateFragment2.state = 5;
                    retainedStateFragment2.notifyListener();
                }
                return;
            }
            // On success, case 8 reloads configuration like case 6 but moves to state 4 through
            // setState.
            case 8: {
                final LicenseCloudTask licenseCloudTask3 = (LicenseCloudTask)this.instance;
                final RetainedStateFragment retainedStateFragment3 = licenseCloudTask3.owner;
                if (RetainedStateFragment.isCurrentRequest(retainedStateFragment3, licenseCloudTask3.requestId)) {
                    if (this.value == null) {
                        ConfigStore.loaded = false;
                        ConfigStore.load();
                        RetainedStateFragment.setState(retainedStateFragment3, 4);
                        return;
                    }
                    ViewUtil.showLongToastText((String)this.value);
                    retainedStateFragment3.tag = (String)this.value;
                    retainedStateFragment3.state = 5;
                    retainedStateFragment3.notifyListener();
                }
                return;
            }
            // Cases 9 and 10 handle a registration reply: null moves to state 3, and a message is
            // shown and moves to state 4. Case 10 uses the BackgroundTask's port as its request
            // id.
            case 9: {
                final RegistrationRequest registrationRequest = (RegistrationRequest)this.instance;
                final RegistrationFragment registrationFragment = registrationRequest.owner;
                if (RegistrationFragment.isCurrentRequest(registrationFragment, registrationRequest.requestId)) {
                    if (this.value == null) {
                        registrationFragment.updateState(3);
                        return;
                    }
                    ViewUtil.showLongToastText((String)this.value);
                    registrationFragment.updateState(4);
                }
                return;
            }
            case 10: {
                final BackgroundTask backgroundTask = (BackgroundTask)this.instance;
                final RegistrationFragment registrationFragment = (RegistrationFragment)backgroundTask.target;
                if (RegistrationFragment.isCurrentRequest(registrationFragment, backgroundTask.port)) {
                    if (this.value == null) {
                        registrationFragment.updateState(3);
                        return;
                    }
                    ViewUtil.showLongToastText((String)this.value);
                    registrationFragment.updateState(4);
                }
                return;
            }
            // Cases 11 and 12 keep an ActivationInfo whose error is null and move to state 2.
            // Otherwise they show the error, clear activationInfo and move to state 4. Value must
            // not be null, since error is read at once.
            case 11: {
                final RegistrationRequest registrationRequest = (RegistrationRequest)this.instance;
                final RegistrationFragment registrationFragment = registrationRequest.owner;
                if (RegistrationFragment.isCurrentRequest(registrationFragment, registrationRequest.requestId)) {
                    final ActivationInfo activationInfo = (ActivationInfo)this.value;
                    if (activationInfo.error == null) {
                        registrationFragment.activationInfo = activationInfo;
                        registrationFragment.updateState(2);
                        return;
                    }
                    ViewUtil.showLongToastText(activationInfo.error);
                    registrationFragment.activationInfo = null;
                    registrationFragment.updateState(4);
                }
                return;
            }
            case 12: {
                final ProgressState progressState = (ProgressState)this.instance;
                final RegistrationFragment registrationFragment = (RegistrationFragment)progressState.owner;
                if (RegistrationFragment.isCurrentRequest(registrationFragment, progressState.requestId)) {
                    final ActivationInfo activationInfo = (ActivationInfo)this.value;
                    if (activationInfo.error == null) {
                        registrationFragment.activationInfo = activationInfo;
                        registrationFragment.updateState(2);
                        return;
                    }
                    ViewUtil.showLongToastText(activationInfo.error);
                    registrationFragment.activationInfo = null;
                    registrationFragment.updateState(4);
                }
                return;
            }
            // Cases 13 and 14 deliver a password reset result only while the fragment is added,
            // has an activity, and its flags equal the lookup code. The result is stored even when
            // the fragment's activity field is null.
            case 13: {
                final LookupTask lookupTask = (LookupTask)this.instance;
                final SupportFragment supportFragment = lookupTask.fragment;
                final int code = lookupTask.code;
                if (supportFragment.isAdded() && supportFragment.getActivity() != null && code == supportFragment.flags) {
                    supportFragment.result = (PasswordResetTask)this.value;
                    if (supportFragment.activity != null) {
                        // An empty or null password gives progress 2 here (4 in case 14).
                        // Otherwise progress is set to 6 and the password is shown as a toast. A
                        // null result would throw on this read.
                        if (TextUtils.isEmpty(supportFragment.result.password)) {
                            supportFragment.setProgress(2);
                            return;
                        }
                        supportFragment.setProgress(6);
                        ViewUtil.showLongToastText(supportFragment.result.password);
                    }
                }
                return;
            }
            case 14: {
                final LookupTask lookupTask = (LookupTask)this.instance;
                final SupportFragment supportFragment = lookupTask.fragment;
                final int code = lookupTask.code;
                if (supportFragment.isAdded() && supportFragment.getActivity() != null && code == supportFragment.flags) {
                    supportFragment.result = (PasswordResetTask)this.value;
                    if (supportFragment.activity != null) {
                        if (TextUtils.isEmpty(supportFragment.result.password)) {
                            supportFragment.setProgress(4);
                            return;
                        }
                        supportFragment.setProgress(6);
                        ViewUtil.showLongToastText(supportFragment.result.password);
                    }
                }
                return;
            }
            // Same USB write as case 0.
            case 15: {
                final FinishInvoiceViewModel finishInvoiceViewModel = (FinishInvoiceViewModel)this.instance;
                final UsbEndpoint usbEndpoint = (UsbEndpoint)finishInvoiceViewModel.executor;
                final UsbDeviceConnection usbDeviceConnection = (UsbDeviceConnection)finishInvoiceViewModel.futures;
                final ByteArray byteArray = (ByteArray)this.value;
                Logger.debug("Sending bytes to usb device: %s", new Object[] { byteArray.hex() });
                usbDeviceConnection.bulkTransfer(usbEndpoint, byteArray.toByteArray(), byteArray.bytes.length, 0);
                return;
            }
            case 16: {
                // The task goes to the limited-parallelism dispatcher in instance, whose own worker
                // drains its queue, hands each failure to the coroutine exception handler and
                // yields to its dispatcher after 16 tasks.
                ((kotlinx.coroutines.CoroutineDispatcher)this.instance).dispatch(kotlin.coroutines.EmptyCoroutineContext.INSTANCE, (Runnable)this.value);
                return;
            }
            // Passes the typeface in instance to the font callback held in the TypedHolder's
            // payload; a null callback skips delivery.
            case 17: {
                final TypedHolder typedHolder = (TypedHolder)this.value;
                final Typeface typeface = (Typeface)this.instance;
                final FontRequestCallback fontCallback = (FontRequestCallback)typedHolder.payload;
                if (fontCallback != null) {
                    fontCallback.onTypefaceRetrieved(typeface);
                }
                return;
            }
            // Hands instance to the Consumer held in value.
            case 18: {
                ((Consumer)this.value).accept(this.instance);
                return;
            }
            // Builds a request-type "R" entry. It is logged at level 4 before save() and at level
            // 3 after it, so if save throws, only the first log line appears.
            case 19: {
                final FiskalLog fiskalLog = new FiskalLog();
                fiskalLog.request_type = "R";
                final PasswordResetTask passwordResetTask = (PasswordResetTask)this.value;
                fiskalLog.request = passwordResetTask.userName;
                fiskalLog.response = passwordResetTask.password;
                fiskalLog.request_ref = ((MessageHeader)this.instance).messageId;
                fiskalLog.request_uts = ((MessageHeader)this.instance).dateTime;
                Log.log(4, "Fiskal", fiskalLog.toString());
                fiskalLog.save();
                Log.log(3, "Fiskal", "saved log");
                return;
            }
            // After a batch job, if the activity is not finishing, shows the first error (cast to
            // AppException) as a toast. It then opens BillFiscalizeActivity for the invoice list
            // in payload whether or not there was an error.
            case 20: {
                final UiTaskRunnable uiTaskRunnable = (UiTaskRunnable)this.instance;
                final AppCompatActivity activity = (AppCompatActivity)uiTaskRunnable.context;
                if (!activity.isFinishing()) {
                    final BatchResult batchResult = (BatchResult)this.value;
                    final Throwable error = (AppException)batchResult.firstError;
                    if (error != null) {
                        ViewUtil.showShortToastMessage(error.getLocalizedMessage());
                    }
                    BillFiscalizeActivity.launchForInvoices(activity, (ArrayList)uiTaskRunnable.payload);
                }
                return;
            }
            // Returns the scanned code in value to BarcodeScannerStarter as a RESULT_OK intent
            // extra "SCANNED_BARCODE", then finishes that activity.
            case 21: {
                final Intent intent = new Intent();
                intent.putExtra("SCANNED_BARCODE", (String)this.value);
                final TypedHolder2 holder = (TypedHolder2)((TypedHolder)this.instance).payload;
                ((BarcodeScannerStarter)holder.secondary).setResult(Activity.RESULT_OK, intent);
                ((BarcodeScannerStarter)holder.secondary).finish();
                return;
            }
            // Hands this task to the AsyncTask's retained fragment through postWhenReady, wrapped
            // in a DeferredTask built with id 17.
            case 22: {
                ((AsyncTask)this.instance).retainedFragment.postWhenReady(new DeferredTask(this, 17));
                return;
            }
            // Cases 23 and 24 forward instance to the result callback or to the error callback in
            // value; case 24 requires instance to be an Exception.
            case 23: {
                ((ResultCallback)this.value).onResult(this.instance);
                return;
            }
            case 24: {
                ((ErrorCallback)this.value).onError((Exception)this.instance);
                return;
            }
            // Completes a PayTask on the handler's thread. A cancelled task drops the result.
            // Otherwise running is cleared before the listener is called, so the listener already
            // sees the task as finished.
            case 25: {
                final PayTask payTask = (PayTask)((DispatchTask)this.instance).instance;
                if (!payTask.cancelled) {
                    final FiscalizeResult fiscalizeResult = (FiscalizeResult)this.value;
                    payTask.running = false;
                    payTask.listener.onResult(fiscalizeResult);
                    return;
                }
                return;
            }
            // Runs the PayTask body, recording the current thread in worker. The finally block
            // clears worker on success and on failure alike.
            case 26: {
                ((PayTask)this.instance).worker = Thread.currentThread();
                FiscalizeResult result = null;
                try {
                    result = ((PayTask)this.instance).issueInvoice((FiscalizeResult[])this.value);
                }
                catch (Throwable error) {
                    CrashReporter.reportException(error);
                    Log.d("PayTask", "Unhandled exception in PayTask background execution", error);
                    if (((FiscalizeResult[])this.value).length > 0) {
                        result = ((FiscalizeResult[])this.value)[0];
                    }
                    if (result == null) {
                        result = new FiscalizeResult(null, false);
                        result.error = new AppException("Unexpected payment task error", error);
                    }
                    else {
                        result.error = new AppException("Unexpected payment task error", error);
                    }
                }
                finally {
                    ((PayTask)this.instance).worker = null;
                }
                // A cancelled task posts nothing, so its listener is never called.
                if (!((PayTask)this.instance).cancelled) {
                    ((PayTask)this.instance).handler.post(new DispatchTask(25, this, result));
                    return;
                }
                return;
            }
            // Passes the first string in value to the listener as a token, only while the PayTask
            // is running and not cancelled.
            case 27: {
                if (!((PayTask)this.instance).cancelled) {
                    final PayTask payTask = (PayTask)this.instance;
                    if (payTask.running) {
                        payTask.listener.setToken(((String[])this.value)[0]);
                        return;
                    }
                }
                return;
            }
            // Completes a StornoTask. The payment service is notified before started is cleared,
            // the reverse of case 25's order.
            case 28: {
                if (!((StornoTask)((DispatchTask)this.instance).instance).cancelled) {
                    final StornoTask stornoTask = (StornoTask)((DispatchTask)this.instance).instance;
                    final FiscalizeResult fiscalizeResult = (FiscalizeResult)this.value;
                    stornoTask.paymentService.onResult(fiscalizeResult);
                    stornoTask.started = false;
                    return;
                }
                return;
            }
            default: {
                ((StornoTask)this.instance).workerThread = Thread.currentThread();
                FiscalizeResult result = null;
                try {
                    result = ((StornoTask)this.instance).execute((PrinterSession[])this.value);
                }
                catch (Throwable error) {
                    // On failure, the invoice is taken from the first PrinterSession's primary
                    // when the array is non-empty and that session is non-null. Otherwise it is
                    // null, and the result is marked failed with the wrapped error.
                    CrashReporter.reportException(error);
                    Log.d("StornoTask", "Unhandled exception in StornoTask background execution", error);
                    Invoice invoice = null;
                    if (((PrinterSession[])this.value).length > 0 && ((PrinterSession[])this.value)[0] != null) {
                        invoice = (Invoice)((PrinterSession[])this.value)[0].primary;
                    }
                    result = new FiscalizeResult(invoice, false);
                    result.error = new AppException("Unexpected storno task error", error);
                }
                finally {
                    ((StornoTask)this.instance).workerThread = null;
                }
                if (!((StornoTask)this.instance).cancelled) {
                    ((StornoTask)this.instance).handler.post(new DispatchTask(28, this, result));
                    return;
                }
                return;
            }
        }
    }
    
    /**
     * Stores the arguments in the order classId, instance, value.
     */
    public DispatchTask(final int classId, final Object instance, final Object value) {
        this.classId = classId;
        this.instance = instance;
        this.value = value;
    }
    
    /**
     * Leaves instance and value null; any branch that reads them needs the public fields set
     * before run().
     */
    public DispatchTask(final int classId) {
        this.classId = classId;
    }
    
    /**
     * Takes value before instance, the reverse of the three-argument constructor; the boolean is
     * not stored.
     */
    public DispatchTask(final int classId, final Object value, final Object instance, final boolean ignored) {
        this.classId = classId;
        this.value = value;
        this.instance = instance;
    }
}
