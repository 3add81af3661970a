/*
 * Routes callbacks from many screens through one object: each instance stores a target and an
 * integer kind, and most methods switch on kind and cast target to the type that branch expects.
 * Activity results update fragments and activities: picked ids, certificate or log files, crop
 * images and CSV imports. Some of them save configuration values or queue background tasks. Item
 * taps open screens, reports or fiscal-session tasks, and a payment-type pick prepares a payment
 * part and opens a numpad. A target and kind that do not match fail at the cast with
 * ClassCastException, and some methods ignore kind and always cast target the same way.
 */
package app.document.scan;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.room.SelectionState;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
import androidx.core.view.inputmethod.InputConnectionCompat;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import app.adapters.IdProvider;
import app.background.MonetaConfigFragment;
import app.background.OtherDetailFragment;
import app.background.ValuConfigFragment;
import app.bill.ItemClickListener;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.core.AppException;
import app.core.Site;
import app.dialog.DatePickerDialogFragment;
import app.dialog.DateRangePickerDialog;
import app.dialog.NumpadDialogFragment;
import app.dialog.YesNoDialogFragment;
import app.enums.Country2;
import app.enums.DocumentType2;
import app.enums.ReportType;
import app.fiscal2.MoneyAmount;
import app.fiscal3.CloudUtil;
import app.fiscal4.CashRegisterContract;
import app.fiscal4.PrinterModel;
import app.fragments.FenraTorArticlesFragment;
import app.fragments.ProductBrowseFragment;
import app.holder.TypedHolder;
import app.crypto.FiscalBase;
import app.invoice.IntSelectListener;
import app.inventory.ui.InventoryAdapter;
import app.navigation.ItemAccessor;
import app.navigation.ItemActionListener;
import app.navigation.MasterDataSection;
import navigation.ProcessSection;
import app.order.detail.OrderPropertiesFragment;
import app.payment.ui.PositionListener;
import app.product.ProductListController;
import app.util.AppUtils;
import app.util.FormatUtils;
import app.util.ViewUtil;
import registry.WizardLoader;
import app.lanbevel.ui.FiscalSettingsPanel;
import fiscal.rs.RsPrinterAdapter;
import journal.FiscalSessionOpenTask;
import org.greenrobot.eventbus.EventBus;
import android.view.inputmethod.InputContentInfo;
import licensing.SecurityArea;

import com.canhub.cropper.CropImageActivity;
import com.canhub.cropper.CropImageView;

import eu.ralsaren.integrationlibrary.PantheonResponse;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Currency;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoicePaymentType;
import eu.ralsaren.pantheonra.entity.Partner;
import eu.ralsaren.pantheonra.entity.PaymentType;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.ObvimexPrinterContainerService;
import eu.ralsaren.pantheonra.view.MasterDataActivity;
import eu.ralsaren.pantheonra.view.ProcessesActivity;
import eu.ralsaren.pantheonra.view.bill.BillActivity;
import eu.ralsaren.pantheonra.view.bill.BillPaymentActivity;
import eu.ralsaren.pantheonra.view.bill.BillReviewActivity;
import eu.ralsaren.pantheonra.view.bill.IkofCheckActivity;
import eu.ralsaren.pantheonra.view.fenleFen.FenleFenActivity;
import eu.ralsaren.pantheonra.view.fenrator.FenraTorListActivity;
import eu.ralsaren.pantheonra.view.journal.JournalActivity;
import eu.ralsaren.pantheonra.view.journal.JournalCloseActivity;
import eu.ralsaren.pantheonra.view.order.orders.OrderActivity;
import eu.ralsaren.pantheonra.view.product.ProductActivity;
import eu.ralsaren.pantheonra.view.register.CashDepositActivity;
import eu.ralsaren.pantheonra.view.register.IncomingInvoiceActivity;
import eu.ralsaren.pantheonra.view.scan.DocumentScanListActivity;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;
import eu.ralsaren.pantheonra.view.warehouse.WarehouseActivity;
import eu.ralsaren.pantheonra.view.warehouse.inventory.InventoryActivity;

import java.io.File;
import java.lang.ref.Reference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.ThreadPoolExecutor;

import okhttp3.Call;
import okhttp3.EventListener;

import si.a1.blagajna.R;

/**
 * One instance usually serves one role, since the kind fixed at construction picks a single branch
 * in every switch-based method. The remaining interface methods either cast target to one fixed
 * type or ignore target entirely, so a new use needs a kind that no existing branch claims.
 */
public final class DispatchingListener implements ActivityResultCallback, SupportSQLiteOpenHelper.Factory, IntSelectListener, ItemClickListener, EventListener.Factory, ItemActionListener, IdProvider, PositionListener
{
    /**
     * Picks the branch in onItemSelected, onActivityResult and onItemAction. Any value that a
     * switch does not list falls to that switch's default branch, so an unexpected kind is not
     * rejected; it is treated as the default target type.
     */
    public final int kind;
    /**
     * The receiver that each branch casts to its own type. It is never null-checked, so every
     * branch needs a non-null target of the matching class.
     */
    public final Object target;

    public DispatchingListener(Object target, int kind)
    {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onItemSelected(int index)
    {
        switch (kind) {
            case 5:
                ((ProductListController) target).selectCategory(index);
                return;
            case 6:
                if (((FenraTorArticlesFragment) target).adapter.getItem(index) != null) {
                    EventBus.getDefault().post(new CloudUtil(18));
                }
                return;
            default:
                final ProductBrowseFragment fragment = (ProductBrowseFragment) target;
                // The tag is set before the text is cleared because setText notifies text watchers
                // synchronously, so any watcher that checks the tag already sees it during this
                // clear.
                fragment.searchField.setTag("noSearch");
                fragment.searchField.setText("");
                InputMethodManager inputMethodManager = (InputMethodManager) fragment.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // The keyboard is hidden only when the fragment still has a view, because the
                // window token comes from that view. getActivity is used without a check, so the
                // fragment must still be attached.
                if (fragment.getView() != null) {
                    inputMethodManager.hideSoftInputFromWindow(fragment.getView().getWindowToken(), 0);
                }
                Entity entity = fragment.categoryAdapter.getProductCategory(index);
                if (entity != null) {
                    // The loader receives the category id as a one-element string array. A null
                    // category from the adapter skips loading but leaves the search field already
                    // cleared.
                    new WizardLoader(fragment, fragment.getActivity()).execute(new String[]{entity.id.toString()});
                    return;
                }
                return;
        }
    }

    @Override
    public final void onActivityResult(Object object) {

        Long pickedId;
        int switchKind = kind;
        Object receiver = target;

        switch (switchKind) {

            case 0:

                DocumentScanDetailFragment detailFragment = (DocumentScanDetailFragment) receiver;
                ActivityResult result0 = (ActivityResult) object;
                if (result0.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result0.getData();
                    if (intent != null) {
                        // A missing extra yields the default -1, and any negative value becomes
                        // null, so only ids of zero or more go on. For example, an extra of -1
                        // does nothing, while an extra of 42 queues a task for id 42.
                        pickedId = intent.getLongExtra("result", -1);
                        if (pickedId < 0) {
                            pickedId = null;
                        }
                        if (pickedId != null) {
                            if (detailFragment.document != null) {
                                // The counter is incremented before use, so each queued task
                                // carries a fresh request id; a count of 3 gives id 4. No task is
                                // queued while the fragment has no document.
                                int requestId = ++detailFragment.syncCount;
                                detailFragment.executor.executeIo(new BackgroundTask(requestId, 0, detailFragment, pickedId));
                            }
                        }
                    }
                }
                return;


            case 3:

                HomeActivity homeActivity = (HomeActivity) receiver;
                ActivityResult result = (ActivityResult) object;
                boolean startup = HomeActivity.isStartup;
                if (result.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = result.getData();
                    // This default OK response with code 0 is returned when the result intent
                    // carries no externalResult extra. Otherwise the extra replaces it.
                    PantheonResponse externalResult = new PantheonResponse("OK", 0, "", "");
                    if (intent != null && intent.hasExtra("externalResult")) {
                        externalResult = (PantheonResponse) intent.getSerializableExtra("externalResult");
                    }
                    Intent response = new Intent();
                    response.putExtra("PantheonResponse", externalResult);
                    // The response is set, and the pending request is cleared, before finish so
                    // that both take effect when the activity closes. A result other than
                    // RESULT_OK leaves the activity open and the pending request in place.
                    homeActivity.setResult(Activity.RESULT_OK, response);
                    HomeActivity.pendingRequest = null;
                    homeActivity.finish();
                }
                return;



            case 4:

                FenleFenActivity wizzActivity = (FenleFenActivity) receiver;
                ActivityResult result4 = (ActivityResult) object;
                int defaultIndex = FenleFenActivity.DEFAULT_INDEX;
                if (result4.getResultCode() == Activity.RESULT_OK) {
                    // A path that cannot be resolved ends the branch with no message. Otherwise
                    // the picked certificate is copied into the app's private store.
                    String filePath = AppUtils.resolveIntentFile(wizzActivity, result4.getData());
                    if (filePath != null) {
                        File sourceFile = new File(filePath);
                        String fileName = sourceFile.getName();
                        String extension = null;
                        if (fileName != null) {
                            // Only a dot after the first character counts as an extension.
                            // "cert.pfx" keeps ".pfx", while "cert" (index -1) and ".p12" (index
                            // 0) both give an empty extension.
                            int dotIndex = fileName.lastIndexOf('.');
                            if (dotIndex > 0) {
                                extension = fileName.substring(dotIndex);
                            } else {
                                extension = "";
                            }
                        }
                        // An empty extension falls back to ".p12". So a picked file named "cert"
                        // is stored as the site prefix plus "certifikat.p12".
                        String targetPath =  "" .equals(extension) ? ".p12": extension;
                        String keystorePath = Site.getSitePrefix() + "certifikat" + targetPath;
                        Log.log(android.util.Log.DEBUG, "Config", "Picked certificate: " + sourceFile.getPath());
                        Log.log(android.util.Log.DEBUG, "Config", "Copy certificate to private store: " + keystorePath);
                        try {
                            // The keystore path is saved, and success is reported, only after the
                            // copy succeeds. A failed copy shows the error message appended to the
                            // failure text and leaves the stored path unchanged.
                            AppUtils.deployFile(sourceFile.getAbsolutePath(), keystorePath);
                            Date d2 = FiscalConfig.croatiaDeadline;
                            ConfigStore.setString("fiskal_keystore", keystorePath, true);
                            ViewUtil.showShortToastResource(R.string.toast_certificate_copy_success);
                        } catch (AppException e) {
                            ViewUtil.showLongToastText(wizzActivity.getString(R.string.toast_certificate_copy_failed) + e.getMessage());
                        }
                        // The settings panel is reached through a reference that may be unset or
                        // already cleared, so the refresh is skipped when no panel is alive. When
                        // a panel exists, its password field is cleared, the fiscal base is reset
                        // and loading is shown, whether or not the copy succeeded.
                        Reference<FiscalSettingsPanel> settingsPanelRef = FiscalSettingsPanel.panelRef;
                        FiscalSettingsPanel settingsPanel = settingsPanelRef != null ? settingsPanelRef.get() : null;
                        if (settingsPanel != null) {
                            View rootView = settingsPanel.rootView;
                            ViewUtil.setViewText(rootView,  R.id.password, "");
                            FiscalBase.reset();
                            settingsPanel.showLoading(true);
                        }
                    }
                }
                return;

            case 9:
                CropImageActivity cropActivity = (CropImageActivity) receiver;
                Uri cropResultUri = (Uri) object;
                // A null result cancels the crop screen.
                if (cropResultUri == null) {
                    cropActivity.setResultCancel();
                } else {
                    // The view lookup can return null if the layout lacks the crop view. In that
                    // case the new image is silently not loaded.
                    CropImageView cropImageView = cropActivity.findViewById(R.id.cropImageView);
                    if (cropImageView != null) {
                        cropImageView.setImageUriAsync(cropResultUri);
                    }
                }
                return;

            case 18:
                OrderPropertiesFragment orderFragment = (OrderPropertiesFragment) receiver;
                ActivityResult orderResult = (ActivityResult) object;
                int noPartnerId = -1;
                if (orderResult.getResultCode() == Activity.RESULT_OK) {
                    Intent intent = orderResult.getData();
                    if (intent != null) {
                        // a negative result means no partner was picked
                        Long partnerId = null;
                        // The extra is read twice with the same default. A negative or missing
                        // value leaves partnerId null, which clears the order's partner, and the
                        // order is still saved and the dialog dismissed.
                        if (intent.getLongExtra("result", noPartnerId) >= 0) {
                            partnerId = intent.getLongExtra("result", noPartnerId);
                        }
                        orderFragment.order.setPartnerID(partnerId);
                        orderFragment.order.saveAndCommit();
                        orderFragment.onDismiss();
                    }
                }
                return;

            case 21:
                BillReviewActivity billReviewActivity = (BillReviewActivity) receiver;
                ActivityResult invoiceResult = (ActivityResult) object;
                // The result code is not checked. Whenever an invoice is loaded, it is reloaded by
                // its id and the views are redrawn, so any changes made in the launched screen
                // appear on return.
                if (billReviewActivity.invoice != null) {
                    billReviewActivity.invoice = Invoice.get(billReviewActivity.invoice.id.longValue());
                    billReviewActivity.refreshInvoiceViews();
                }
                return;


            case 24:
                MonetaConfigFragment monetaFragment = (MonetaConfigFragment) receiver;
                ActivityResult monetaResult = (ActivityResult) object;
                if (monetaResult.getResultCode() == Activity.RESULT_OK) {
                    try {
                        // Resolving the file and queuing the task sit in one try block. Any
                        // exception from either is logged and shown with the same keystore-loading
                        // toast as a null path.
                        String filePath = AppUtils.resolveIntentFile(monetaFragment.getActivity(), monetaResult.getData());
                        if (filePath == null) {
                            ViewUtil.showShortToast(R.string.toast_moneta_error_loading_keystore);
                        } else {
                            // A fresh request id goes with the task, which receives the resolved
                            // file path. For example, a saveRequestId of 0 gives id 1.
                            int reqId = ++monetaFragment.saveRequestId;
                            monetaFragment.executor.executeIo(new BackgroundTask(reqId, 9, monetaFragment, filePath));
                        }
                    } catch (Exception e) {
                        Log.debugWithException("ConfigMonetaFragment", "error preparing certificate import", e);
                        ViewUtil.showShortToast(R.string.toast_moneta_error_loading_keystore);
                    }
                }
                return;

            case 25:
                OtherDetailFragment otherFragment = (OtherDetailFragment) receiver;
                ActivityResult otherResult = (ActivityResult) object;
                if (otherResult.getResultCode() == Activity.RESULT_OK) {
                    // This branch uses getIntentPath instead of resolveIntentFile. The chosen path
                    // is first shown in the view, then saved as a setting.
                    String filePath = AppUtils.getIntentPath(otherFragment.getActivity(), otherResult.getData());
                    if (filePath != null) {
                        ViewUtil.setViewText(otherFragment.rootView, R.id.fiskal_log_save_path, filePath);
                        Date d4 = FiscalConfig.croatiaDeadline;
                        ConfigStore.setString("fiskal_log_save_path", filePath, true);
                    }
                }
                return;


            case 26:

                ValuConfigFragment valuFragment = (ValuConfigFragment) receiver;
                ActivityResult valuResult = (ActivityResult) object;
                if (valuResult.getResultCode() == Activity.RESULT_OK) {
                    try {
                        String filePath = AppUtils.resolveIntentFile(valuFragment.getActivity(), valuResult.getData());
                        if (filePath == null) {
                            ViewUtil.showShortToast(R.string.toast_valu_error_loading_keystore);
                        } else {
                            File certificateFile = new File(filePath);
                            Log.log(android.util.Log.DEBUG, "TS WALLET CERT PATH PARENT: ", certificateFile.getParent());
                            // The setting stores the certificate's parent directory, while the
                            // background task gets the full file path. For example, /a/b/cert.p12
                            // stores /a/b.
                            String parentPath = certificateFile.getParent();
                            Date d5 = FiscalConfig.croatiaDeadline;
                            ConfigStore.setString("valu_client_cert_path", parentPath, true);
                            int reqId = ++valuFragment.pendingCounter;
                            valuFragment.backgroundExecutor.executeIo(new BackgroundTask(reqId, 13, valuFragment, filePath));
                        }
                    } catch (Exception e) {
                        Log.debugWithException("ConfigValuFragment", "error preparing certificate import", e);
                        ViewUtil.showShortToast(R.string.toast_valu_error_loading_keystore);
                    }
                }
                return;

            default:

                // The default branch handles a CSV file picked for product import. The resolved
                // path, even when null, is kept in searchQuery, and the confirmation message later
                // starts with it.
                ProductActivity productActivity = (ProductActivity)receiver;
                ActivityResult productResult = (ActivityResult) object;
                int requestCode =  ProductActivity.DEFAULT_REQUEST;
                if (productResult.getResultCode() == Activity.RESULT_OK) {
                    String csvPath = AppUtils.resolveIntentFile(productActivity, productResult.getData());
                    productActivity.searchQuery = csvPath;
                    if (csvPath == null) {
                        ViewUtil.showLongToastMessage(productActivity.getString(R.string.toast_csv_read_fail));
                    } else {
                        try {
                            // The file is read as UTF-8 lines. A read error is shown as a short
                            // toast with the exception's localized message.
                            productActivity.csvLines = AppUtils.readCsvLines(csvPath, "utf8");
                        } catch (AppException e) {
                            ViewUtil.showShortToastText(e.getLocalizedMessage());
                        }
                        // The import dialog appears only when lines are available. Its answer is
                        // handled through the fragment manager under the tag "csv_dialog".
                        if (productActivity.csvLines != null) {
                            String confirmMessage = productActivity.searchQuery + " " + productActivity.getString(R.string.dialog_csv_import);
                            YesNoDialogFragment.newInstance(productActivity.getString(R.string.label_import_from_csv), confirmMessage).show(productActivity.getSupportFragmentManager(), "csv_dialog");
                        } else {
                            ViewUtil.showLongToastMessage(productActivity.getString(R.string.toast_csv_read_fail));
                        }
                    }
                }
        }
    }


    @Override
    public final Long getItemId(Object obj)
    {
        ItemAccessor accessor = (ItemAccessor)target;
        return accessor.getId(obj);
    }

    @Override
    public final EventListener create(Call call)
    {
        return (EventListener) target;
    }


    @Override
    public final SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return new FrameworkSQLiteOpenHelperFactory().create(configuration);
    }

    @Override
    public final void onItemAction(int index, Object obj)
    {
        SelectionState differ;
        String helpUrl;

        switch (kind) {

            case 14:

                MasterDataActivity masterDataActivity = (MasterDataActivity) target;
                MasterDataSection masterDataSection = (MasterDataSection) obj;
                // The section is taken from the adapter at index, not from obj. A null entry
                // ignores the tap.
                MasterDataSection section = (MasterDataSection) masterDataActivity.adapter.getItem(index);
                if (section != null) {
                    Intent activityIntent = new Intent(masterDataActivity.getApplicationContext(), section.activityClass);
                    // A failed help-string lookup is ignored, and the screen then starts without a
                    // helpURL extra.
                    try {
                        helpUrl = masterDataActivity.getString(section.helpStringRes);
                        activityIntent.putExtra("helpURL", helpUrl);
                    } catch (Exception unused) {
                        //Ignore
                    }
                    masterDataActivity.startActivity(activityIntent);
                    InventoryAdapter adapter2 = masterDataActivity.adapter;
                    differ = (SelectionState) adapter2.differ;
                    // A negative index clears the selection, and any other index selects that row.
                    // The index is then stored as the activated position.
                    if (index < 0) {
                        differ.select(-1, null, adapter2);
                    } else {
                        differ.selectAt(index, adapter2, adapter2.items);
                    }
                    masterDataActivity.mActivatedPosition = index;
                }
                return;

            default:

                ProcessesActivity processesActivity = (ProcessesActivity) target;
                ProcessSection processType = (ProcessSection) obj;
                int selectedIndex = index;
                // Unlike the master data branch, the section is used without a null check. The
                // index must therefore point at an existing adapter item.
                ProcessSection selectedProcess = (ProcessSection) processesActivity.adapter.getItem(selectedIndex);
                helpUrl = processesActivity.getString(selectedProcess.labelRes);
                CashRegisterContract printer = null;
                // Ordinal 7 skips the switch and reaches the journal-close code at the end of this
                // branch. Ordinal 18 reaches the document-scan list, and ordinals that no case
                // lists do nothing.
                int processOrdinal = selectedProcess.ordinal();
                if (processOrdinal != 7) {
                    if (processOrdinal != 18) {
                        switch (processOrdinal) {
                            case 0:
                                BillActivity.start(processesActivity, DocumentType2.INVOICE, helpUrl);
                                return;
                            case 1:
                                BillActivity.start(processesActivity, DocumentType2.VKR, helpUrl);
                                return;
                            case 2:
                                BillActivity.start(processesActivity, DocumentType2.INCOMING_INVOICE, helpUrl);
                                return;
                            case 3:
                                IncomingInvoiceActivity.startNewInvoice(processesActivity, DocumentType2.INCOMING_INVOICE, helpUrl);
                                return;
                            case 4:
                                BillActivity.start(processesActivity, DocumentType2.INCOMING_RETURN, helpUrl);
                                return;
                            case 5:
                                IncomingInvoiceActivity.startNewInvoice(processesActivity, DocumentType2.INCOMING_RETURN, helpUrl);
                                return;
                            case 6:
                                Intent warehouseIntent = new Intent(processesActivity.getApplicationContext(), WarehouseActivity.class);
                                warehouseIntent.putExtra("helpURL", helpUrl);
                                // The warehouse screen opens only when a main warehouse id exists.
                                // Otherwise a toast is shown and nothing starts.
                                if (Partner.getMainWarehouseId() == null) {
                                    ViewUtil.showShortToast(R.string.toast_no_stock_sync_question);
                                    return;
                                } else {
                                    processesActivity.startActivity(warehouseIntent);
                                    return;
                                }
                            case 8:
                                // Without the journal permission the tap does nothing more here.
                                if (!ViewUtil.checkPermission(SecurityArea.JOURNAL_OPEN)) {
                                    return;
                                }
                                Intent intent = new Intent(processesActivity.getApplicationContext(), JournalActivity.class);
                                intent.putExtra("helpURL", helpUrl);
                                processesActivity.startActivity(intent);
                                return;

                            case 9:

                                // In Montenegro the report runs from the start of today to now, in
                                // local time. The hours, minutes and seconds are zeroed but the
                                // milliseconds are kept, so at 14:35:20.123 the start is
                                // 00:00:00.123.
                                if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                                    Date startOfDay = new Date();
                                    startOfDay.setHours(0);
                                    startOfDay.setMinutes(0);
                                    startOfDay.setSeconds(0);
                                    Date endOfDay = new Date();
                                    processesActivity.recalculate = false;
                                    processesActivity.startReport(startOfDay, endOfDay, ReportType.CURRENT_STATE_REPORT);
                                    return;
                                }
                                Country2 country = FiscalConfig.getCountry();
                                ThreadPoolExecutor executor = PantheonRAApplication.executor;
                                CashRegisterContract existingPrinter = ObvimexPrinterContainerService.printer;
                                int countryIndex = country.ordinal();
                                // Country ordinals 2 and 3 reuse a shared printer if one exists
                                // and create a GALEB or DATECS printer otherwise. Ordinals 0, 1
                                // and any above 3 leave printer null. The chosen value then
                                // overwrites the shared printer.
                                if (countryIndex != 0 && countryIndex != 1) {
                                    if (countryIndex != 2) {
                                        if (countryIndex == 3) {
                                            if (existingPrinter == null) {
                                                printer = RsPrinterAdapter.createPrinter(PrinterModel.DATECS);
                                            } else {
                                                printer = existingPrinter;
                                            }
                                        }
                                    } else if (existingPrinter == null) {
                                        printer = RsPrinterAdapter.createPrinter(PrinterModel.GALEB);
                                    } else {
                                        printer = existingPrinter;
                                    }
                                }
                                ObvimexPrinterContainerService.printer = printer;
                                // The fiscal-session task gets the same printer that was just
                                // stored, and it runs on the application's shared thread pool
                                // rather than on the UI thread.
                                FiscalSessionOpenTask fiscalOpenTask = new FiscalSessionOpenTask();
                                fiscalOpenTask.printer = printer;
                                executor.execute(fiscalOpenTask);
                                return;
                            case 10:
                                // The periodical report options differ only in the recalculate
                                // flag, which is stored on the activity before the date dialog is
                                // shown. Cases 10 and 11 set it to false, and 13 and 14 set it to
                                // true.
                                processesActivity.recalculate = false;
                                DateRangePickerDialog dialog2 = new DateRangePickerDialog();
                                Bundle args = new Bundle();
                                args.putString("title", "Periodical Report");
                                dialog2.setArguments(args);
                                dialog2.show(processesActivity.getSupportFragmentManager(), "tag_date_picker");
                                return;
                            case 11:
                                processesActivity.recalculate = false;
                                DatePickerDialogFragment.newInstance(null, null).show(processesActivity.getSupportFragmentManager(), "tag_date_picker_dialog");
                                return;
                            case 12:

                                if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                                    Date startOfDay = new Date();
                                    startOfDay.setHours(0);
                                    startOfDay.setMinutes(0);
                                    startOfDay.setSeconds(0);
                                    Date endOfDay = new Date();
                                    // This mirrors case 9 except that recalculate is true, in both
                                    // the Montenegro report and the printer path below.
                                    processesActivity.recalculate = true;
                                    processesActivity.startReport(startOfDay, endOfDay, ReportType.CURRENT_STATE_REPORT);
                                    return;
                                }
                                Country2 country2 = FiscalConfig.getCountry();
                                ThreadPoolExecutor executor2 = PantheonRAApplication.executor;
                                CashRegisterContract existingPrinter2 = ObvimexPrinterContainerService.printer;
                                int countryIndex2 = country2.ordinal();
                                if (countryIndex2 != 0 && countryIndex2 != 1) {
                                    if (countryIndex2 != 2) {
                                        if (countryIndex2 == 3) {
                                            if (existingPrinter2 == null) {
                                                printer = RsPrinterAdapter.createPrinter(PrinterModel.DATECS);
                                            } else {
                                                printer = existingPrinter2;
                                            }
                                        }
                                    } else if (existingPrinter2 == null) {
                                        printer = RsPrinterAdapter.createPrinter(PrinterModel.GALEB);
                                    } else {
                                        printer = existingPrinter2;
                                    }
                                }
                                ObvimexPrinterContainerService.printer = printer;
                                FiscalSessionOpenTask fiscalOpenTask2 = new FiscalSessionOpenTask();
                                fiscalOpenTask2.printer = printer;
                                executor2.execute(fiscalOpenTask2);
                                return;
                            case 13:
                                processesActivity.recalculate = true;
                                DateRangePickerDialog dialog = new DateRangePickerDialog();
                                Bundle args2 = new Bundle();
                                args2.putString("title", "Periodical Report");
                                dialog.setArguments(args2);
                                dialog.show(processesActivity.getSupportFragmentManager(), "tag_date_picker");
                                return;
                            case 14:
                                processesActivity.recalculate = true;
                                DatePickerDialogFragment.newInstance(null, null).show(processesActivity.getSupportFragmentManager(), "tag_date_picker_dialog");
                                return;
                            case 15:
                                if (!ViewUtil.checkPermission(SecurityArea.ORDER)) {
                                    return;
                                }
                                Intent orderIntent = new Intent(processesActivity.getApplicationContext(), OrderActivity.class);
                                orderIntent.putExtra("helpURL", helpUrl);
                                processesActivity.startActivity(orderIntent);
                                return;
                            case 16:
                                FenraTorListActivity.start(processesActivity, DocumentType2.INTERNAL);
                                return;
                            case 17:
                                Intent inventoryIntent = new Intent(processesActivity.getApplicationContext(), InventoryActivity.class);
                                inventoryIntent.putExtra("helpURL", helpUrl);
                                processesActivity.startActivity(inventoryIntent);
                                return;
                            case 19:
                                FenraTorListActivity.start(processesActivity, DocumentType2.CASH_RECEIPT);
                                return;
                            case 20:
                                String checkUrl = null;
                                Intent ikofCheckIntent = new Intent(processesActivity.getApplicationContext(), IkofCheckActivity.class);
                                ikofCheckIntent.putExtra("helpURL", checkUrl);
                                processesActivity.startActivity(ikofCheckIntent);
                                return;
                            case 21:
                                CashDepositActivity.launch(processesActivity);
                                return;

                            default:
                                return;
                        }
                    }
                    // Reached only for ordinal 18, since every other listed ordinal returns inside
                    // the switch.
                    Intent documentScanIntent = new Intent(processesActivity.getApplicationContext(), DocumentScanListActivity.class);
                    documentScanIntent.putExtra("helpURL", helpUrl);
                    processesActivity.startActivity(documentScanIntent);
                    return;
                }

                boolean isMontenegro = FiscalConfig.isMontenegro();
                // Outside Montenegro the close screen always opens directly. In Montenegro it
                // opens directly only when no invoices are waiting for obvimex; otherwise
                // the user is asked first.
                if (isMontenegro ? !Invoice.hasUnfiskaledForPrompt() : true) {
                    JournalCloseActivity.openCloseActivity(processesActivity, helpUrl, false);
                    return;
                }
                // The dialog's yes and no labels are set after creation and before show. Its
                // answer is delivered under the tag "tag_dialog_obvimex".
                YesNoDialogFragment confirmDialog = YesNoDialogFragment.newInstance(processesActivity.getString(R.string.title_obvimex), processesActivity.getString(R.string.label_fiscalize_now_question));
                confirmDialog.positiveText = processesActivity.getString(R.string.dialog_yes);
                confirmDialog.negativeText = processesActivity.getString(R.string.dialog_no);
                confirmDialog.show(processesActivity.getSupportFragmentManager(), "tag_dialog_obvimex");
                return;
                }
        }

    @Override
    public final void onPositionSelected(int position) {

        BillPaymentActivity paymentActivity = (BillPaymentActivity) target;

        // An empty slot in the type list ends the tap with no change, and pendingPart keeps its
        // previous value.
        PaymentType selectedType = (PaymentType) paymentActivity.paymentTypes.get(position);
        if (selectedType == null) {
            return;
        }

        paymentActivity.pendingPart = null;
        // Each existing part is checked, so if several parts share the type, the last one wins.
        Iterator<InvoicePaymentType> partsIter = paymentActivity.storageFragment.paymentTypes.iterator();
        while (partsIter.hasNext()) {
            InvoicePaymentType paymentPart = partsIter.next();
            if (paymentPart.payment_type_id.equals(selectedType.id)) {
                paymentActivity.pendingPart = paymentPart;
            }
        }

        if (paymentActivity.pendingPart == null) {
            // When nothing remains to pay, a new type is allowed only if exactly one part exists.
            // That part is copied under the new type and kept as editedPart, so a fully paid cash
            // part becomes a card part; two or more parts show the already-paid toast.
            if (!paymentActivity.getRemainingAmount(true).isGreaterThan(0)) {
                InvoicePaymentType existingPart = null;
                ArrayList<InvoicePaymentType> paymentList = paymentActivity.storageFragment.paymentTypes;
                if (paymentList != null && paymentList.size() == 1) {
                    existingPart = paymentList.get(0);
                }
                if (existingPart == null) {
                    ViewUtil.showShortToast(R.string.toast_amount_already_paid);
                    return;
                }
                paymentActivity.pendingPart = new InvoicePaymentType(existingPart);
                paymentActivity.pendingPart.payment_type_id = selectedType.id;
                paymentActivity.pendingPart.payment_type_name = selectedType.name;
                paymentActivity.editedPart = existingPart;
            }

            // With an amount still due and no part of this type, a new part is created for the
            // current invoice. Its amount is whatever a new InvoicePaymentType starts with.
            if (paymentActivity.pendingPart == null) {
                paymentActivity.pendingPart = new InvoicePaymentType();
                paymentActivity.pendingPart.invoice_id = paymentActivity.storageFragment.invoice.id;
                paymentActivity.pendingPart.payment_type_id = selectedType.id;
                paymentActivity.pendingPart.payment_type_name = selectedType.name;
            }
        }

        StringBuilder message = new StringBuilder(paymentActivity.getString(R.string.label_total_with_currency, Currency.getDefaultCurrencySign()));

        message.append(": ");
        message.append(FormatUtils.formatMoney(paymentActivity.storageFragment.invoice.total_amount_with_tax));

        // A remaining amount of zero or more is labelled as still to pay, and a negative one as
        // change. For example, a total of 100 with 105 paid gives -5 under the change label.
        MoneyAmount remaining = paymentActivity.getRemainingAmount(true);
        if (!remaining.isNegative()) {
            message.append(" ");
            message.append(paymentActivity.getString(R.string.label_to_pay));
            message.append(": ");
        } else {
            message.append(" ");
            message.append(paymentActivity.getString(R.string.label_pay_change));
            message.append(": ");

        }

        message.append(FormatUtils.formatMoney(remaining));

        // The numpad starts from the pending part's amount, and its result comes back under the
        // tag "tagNumdial".
        NumpadDialogFragment dialog = NumpadDialogFragment.newInstance(paymentActivity.pendingPart.amount, true, paymentActivity.pendingPart.payment_type_name, message.toString());
        dialog.show(paymentActivity.getSupportFragmentManager(), "tagNumdial");

    }


    /**
     * Turns content committed by an input method into a content-receive request on the target
     * view. It returns true only when the view takes all of it, and false when the permission
     * request fails or content is left over. The delegate must be a platform InputContentInfo.
     */
    public final boolean commitContent(RsPrinterAdapter inputContentInfo, int flags, Bundle bundle) {
        ContentInfoCompat.Builder builder;
        View inputConnection = (View) target;
        // Read permission is requested only on API 25 and above when the grant flag is set. If the
        // request throws, a warning is logged and nothing is inserted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 && (flags & InputConnectionCompat.INPUT_CONTENT_GRANT_READ_URI_PERMISSION) != 0) {
            try {
                ((InputContentInfo) inputContentInfo.delegate).requestPermission();
            } catch (Exception e) {
                android.util.Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable contentInfo = (InputContentInfo) inputContentInfo.delegate;
            // The caller's bundle is copied, not changed, before the content info is added under
            // the androidx extra key. A null bundle starts empty.
            bundle = bundle == null ? new Bundle() : new Bundle(bundle);
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", contentInfo);
        }
        ClipData clipData = new ClipData(((InputContentInfo) inputContentInfo.delegate).getDescription(), new ClipData.Item(((InputContentInfo) inputContentInfo.delegate).getContentUri()));
        // The builder picks the platform or compat form itself.
        builder = new ContentInfoCompat.Builder(clipData, ContentInfoCompat.SOURCE_INPUT_METHOD);
        builder.setLinkUri(((InputContentInfo) inputContentInfo.delegate).getLinkUri());
        builder.setExtras(bundle);
        // performReceiveContent returns whatever the view did not consume, so null means the view
        // took everything and the method returns true.
        return ViewCompat.performReceiveContent(inputConnection, builder.build()) == null;
    }
}
