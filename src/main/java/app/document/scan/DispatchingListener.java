package app.document.scan;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import androidx.room.z_2;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.view.ContentInfoCompat;
import androidx.core.view.ViewCompat;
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
 * One listener class serving many callback interfaces. `kind` picks the behaviour and decides what
 * type `target` is cast to, so a target that does not match its kind fails with a
 * ClassCastException at the first callback.
 */
public final class DispatchingListener implements ActivityResultCallback, SupportSQLiteOpenHelper.Factory, IntSelectListener, ItemClickListener, EventListener.Factory, ItemActionListener, IdProvider, PositionListener
{
    public final int kind;
    public final Object target;

    /**
     * The target's type must match what `kind` expects in every callback this instance will
     * receive.
     */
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
                // The event is posted only when the index maps to an existing item.
                if (((FenraTorArticlesFragment) target).adapter.getItem(index) != null) {
                    EventBus.getDefault().post(new CloudUtil(18));
                }
                return;
            default:
                final ProductBrowseFragment fragment = (ProductBrowseFragment) target;
                // The tag is set before the text is cleared, because setText notifies text
                // watchers synchronously and the tag must already be in place then.
                fragment.searchField.setTag("noSearch");
                fragment.searchField.setText("");
                // The keyboard is hidden only while the fragment still has a view; without a view
                // there is no window token.
                InputMethodManager inputMethodManager = (InputMethodManager) fragment.getActivity().getSystemService("input_method");
                if (fragment.getView() != null) {
                    inputMethodManager.hideSoftInputFromWindow(fragment.getView().getWindowToken(), 0);
                }
                Entity entity = fragment.categoryAdapter.getProductCategory(index);
                if (entity != null) {
                    // Loads the chosen category by its id; a null adapter item does nothing.
                    new WizardLoader(fragment, fragment.getActivity()).execute(new String[]{entity.id.toString()});
                    return;
                }
                return;
        }
    }

    @Override
    public final void onActivityResult(Object object) {

        Long l;
        int switchKind = kind;
        Object receiver = target;

        switch (switchKind) {

            case 0:

                DocumentScanDetailFragment detailFragment = (DocumentScanDetailFragment) receiver;
                ActivityResult result0 = (ActivityResult) object;
                if (result0.getResultCode() == -1) {
                    Intent intent = result0.getData();
                    if (intent != null) {
                        // -1 is the "nothing picked" default. Any negative id is treated as no
                        // result and nothing is started.
                        l = intent.getLongExtra("result", -1);
                        if (l < 0) {
                            l = null;
                        }
                        if (l != null) {
                            if (detailFragment.document != null) {
                                // Each accepted result gets the next request number before its
                                // background task is queued. No task is queued while no document
                                // is loaded.
                                int requestId = ++detailFragment.syncCount;
                                detailFragment.executor.executeIo(new BackgroundTask(requestId, 0, detailFragment, l));
                            }
                        }
                    }
                }
                return;


            case 3:

                HomeActivity homeActivity = (HomeActivity) receiver;
                ActivityResult result = (ActivityResult) object;
                boolean z = HomeActivity.isStartup;
                if (result.getResultCode() == -1) {
                    Intent intent = result.getData();
                    // If the caller returned OK without an externalResult extra, an "OK" response
                    // with code 0 is passed on instead.
                    PantheonResponse externalResult = new PantheonResponse("OK", 0, "", "");
                    if (intent != null && intent.hasExtra("externalResult")) {
                        externalResult = (PantheonResponse) intent.getSerializableExtra("externalResult");
                    }
                    Intent intent2 = new Intent();
                    intent2.putExtra("PantheonResponse", externalResult);
                    homeActivity.setResult(-1, intent2);
                    // The pending request is cleared before finishing so it is not handled again.
                    HomeActivity.pendingRequest = null;
                    homeActivity.finish();
                }
                return;



            case 4:

                FenleFenActivity wizzActivity = (FenleFenActivity) receiver;
                ActivityResult result4 = (ActivityResult) object;
                int i2 = FenleFenActivity.DEFAULT_INDEX;
                if (result4.getResultCode() == -1) {
                    String filePath = AppUtils.resolveIntentFile(wizzActivity, result4.getData());
                    if (filePath != null) {
                        File sourceFile = new File(filePath);
                        String fileName = sourceFile.getName();
                        String extension = null;
                        if (fileName != null) {
                            // Extension taken from the last dot: "cert.pfx" gives ".pfx". No dot
                            // ("cert") or a leading dot only (".p12", index 0) gives "", which
                            // becomes ".p12" below.
                            int dotIndex = fileName.lastIndexOf('.');
                            if (dotIndex > 0) {
                                extension = fileName.substring(dotIndex);
                            } else {
                                extension = "";
                            }
                        }
                        String targetPath =  "" .equals(extension) ? ".p12": extension;
                        // The certificate is copied into a fixed per-site name, e.g. prefix +
                        // "certifikat.pfx", so a new pick replaces the earlier copy.
                        String keystorePath = Site.getSitePrefix() + "certifikat" + targetPath;
                        Log.log(3, "Config", "Picked certificate: " + sourceFile.getPath());
                        Log.log(3, "Config", "Copy certificate to private store: " + keystorePath);
                        try {
                            AppUtils.deployFile(sourceFile.getAbsolutePath(), keystorePath);
                            Date d2 = FiscalConfig.croatiaDeadline;
                            // The keystore path is stored only after the copy succeeds; on failure
                            // the message from the exception is shown.
                            ConfigStore.setString("fiskal_keystore", keystorePath, true);
                            ViewUtil.showShortToastResource(R.string.toast_certificate_copy_success);
                        } catch (AppException e) {
                            ViewUtil.showLongToastText(wizzActivity.getString(R.string.toast_certificate_copy_failed) + e.getMessage());
                        }
                        Reference<FiscalSettingsPanel> settingsPanelRef = FiscalSettingsPanel.panelRef;
                        // The settings panel is reached through a reference and may be gone. When
                        // it is present, its password field and the loaded key store are reset so
                        // the new certificate is not paired with old values.
                        FiscalSettingsPanel settingsPanel = settingsPanelRef != null ? settingsPanelRef.get() : null;
                        if (settingsPanel != null) {
                            View rootView2 = settingsPanel.rootView;
                            ViewUtil.setViewText(rootView2,  R.id.password, "");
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
                    CropImageView cropImageView = cropActivity.findViewById(R.id.cropImageView);
                    if (cropImageView != null) {
                        cropImageView.setImageUriAsync(cropResultUri);
                    }
                }
                return;

            case 18:
                OrderPropertiesFragment orderFragment = (OrderPropertiesFragment) receiver;
                ActivityResult orderResult = (ActivityResult) object;
                int id1 = -1;
                if (orderResult.getResultCode() == -1) {
                    Intent intent = orderResult.getData();
                    if (intent != null) {
                        // a negative result means no partner was picked
                        Long partnerId = null;
                        if (intent.getLongExtra("result", id1) >= 0) {
                            partnerId = intent.getLongExtra("result", id1);
                        }
                        // Saved even when no partner was picked, which clears any partner already
                        // set on the order.
                        orderFragment.order.setPartnerID(partnerId);
                        orderFragment.order.saveAndCommit();
                        orderFragment.onDismiss();
                    }
                }
                return;

            case 21:
                BillReviewActivity billReviewActivity = (BillReviewActivity) receiver;
                ActivityResult invoiceResult = (ActivityResult) object;
                // The invoice is reloaded by id whatever the result code, so changes made on the
                // launched screen are shown.
                if (billReviewActivity.invoice != null) {
                    billReviewActivity.invoice = Invoice.get(billReviewActivity.invoice.id.longValue());
                    billReviewActivity.refreshInvoiceViews();
                }
                return;


            case 24:
                MonetaConfigFragment monetaFragment = (MonetaConfigFragment) receiver;
                ActivityResult monetaResult = (ActivityResult) object;
                if (monetaResult.getResultCode() == -1) {
                    try {
                        String filePath = AppUtils.resolveIntentFile(monetaFragment.getActivity(), monetaResult.getData());
                        if (filePath == null) {
                            ViewUtil.showShortToast(R.string.toast_moneta_error_loading_keystore);
                        } else {
                            // The file is handed to a background task under a fresh request
                            // number. An unresolvable file, or any exception while preparing,
                            // shows the same keystore error toast.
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
                if (otherResult.getResultCode() == -1) {
                    String filePath = AppUtils.getIntentPath(otherFragment.getActivity(), otherResult.getData());
                    if (filePath != null) {
                        // The chosen path is shown in the form and stored together; a null path
                        // changes neither.
                        ViewUtil.setViewText(otherFragment.rootView, R.id.fiskal_log_save_path, filePath);
                        Date d4 = FiscalConfig.croatiaDeadline;
                        ConfigStore.setString("fiskal_log_save_path", filePath, true);
                    }
                }
                return;


            case 26:

                ValuConfigFragment valuFragment = (ValuConfigFragment) receiver;
                ActivityResult valuResult = (ActivityResult) object;
                if (valuResult.getResultCode() == -1) {
                    try {
                        String filePath = AppUtils.resolveIntentFile(valuFragment.getActivity(), valuResult.getData());
                        if (filePath == null) {
                            ViewUtil.showShortToast(R.string.toast_valu_error_loading_keystore);
                        } else {
                            File f = new File(filePath);
                            Log.log(3, "TS WALLET CERT PATH PARENT: ", f.getParent());
                            // The parent directory of the certificate is stored, not the file
                            // itself; the file path goes to the background task.
                            String parentPath = f.getParent();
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

                ProductActivity productActivity = (ProductActivity)receiver;
                ActivityResult productResult = (ActivityResult) object;
                int requestCode =  ProductActivity.DEFAULT_REQUEST;
                if (productResult.getResultCode() == -1) {
                    String path5 = AppUtils.resolveIntentFile(productActivity, productResult.getData());
                    // The resolved path is kept, even when null, and reused as the subject of the
                    // confirmation message.
                    productActivity.searchQuery = path5;
                    if (path5 == null) {
                        ViewUtil.showLongToastMessage(productActivity.getString(R.string.toast_csv_read_fail));
                    } else {
                        try {
                            productActivity.csvLines = AppUtils.readCsvLines(path5, "utf8");
                        } catch (AppException e6) {
                            ViewUtil.showShortToastText(e6.getLocalizedMessage());
                        }
                        // The import confirmation is shown only when lines were read; the dialog
                        // tag "csv_dialog" identifies its answer.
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
        // Item ids come from the target accessor.
        ItemAccessor accessor = (ItemAccessor)target;
        return accessor.getId(obj);
    }

    @Override
    public final EventListener create(Call call)
    {
        // The target listener is handed on for every call.
        return (EventListener) target;
    }


    @Override
    public final SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        return new FrameworkSQLiteOpenHelperFactory().create(configuration);
    }

    @Override
    public final void onItemAction(int index, Object obj)
    {
        z_2 differ;
        String helpUrl;

        switch (kind) {

            case 14:

                MasterDataActivity activity3 = (MasterDataActivity) target;
                MasterDataSection masterDataSection = (MasterDataSection) obj;
                MasterDataSection section = (MasterDataSection) activity3.adapter.getItem(index);
                // A missing section does nothing. If the help URL cannot be resolved, the screen
                // still starts without it.
                if (section != null) {
                    Intent activityIntent = new Intent(activity3.getApplicationContext(), section.activityClass);
                    try {
                        helpUrl = activity3.getString(section.helpStringRes);
                        activityIntent.putExtra("helpURL", helpUrl);
                    } catch (Exception unused) {
                        //Ignore
                    }
                    activity3.startActivity(activityIntent);
                    InventoryAdapter adapter2 = activity3.adapter;
                    differ = (z_2) adapter2.differ;
                    // A negative index takes a separate branch and is stored as the activated
                    // position as it is.
                    if (index < 0) {
                        differ.s(-1, null, adapter2);
                    } else {
                        differ.q(index, adapter2, adapter2.items);
                    }
                    activity3.mActivatedPosition = index;
                }
                return;

            default:

                ProcessesActivity activity2 = (ProcessesActivity) target;
                ProcessSection processType = (ProcessSection) obj;
                int selectedIndex = index;
                ProcessSection selectedProcess = (ProcessSection) activity2.adapter.getItem(selectedIndex);
                helpUrl = activity2.getString(selectedProcess.labelRes);
                CashRegisterContract printer = null;
                int selectedPrinter = selectedProcess.ordinal();
                // Process ordinal 7 falls through to the journal close flow after this block, and
                // ordinal 18 to the document scan list. Every other ordinal is handled and returns
                // inside the switch.
                if (selectedPrinter != 7) {
                    if (selectedPrinter != 18) {
                        switch (selectedPrinter) {
                            case 0:
                                BillActivity.start(activity2, DocumentType2.INVOICE, helpUrl);
                                return;
                            case 1:
                                BillActivity.start(activity2, DocumentType2.VKR, helpUrl);
                                return;
                            case 2:
                                BillActivity.start(activity2, DocumentType2.INCOMING_INVOICE, helpUrl);
                                return;
                            case 3:
                                IncomingInvoiceActivity.startNewInvoice(activity2, DocumentType2.INCOMING_INVOICE, helpUrl);
                                return;
                            case 4:
                                BillActivity.start(activity2, DocumentType2.INCOMING_RETURN, helpUrl);
                                return;
                            case 5:
                                IncomingInvoiceActivity.startNewInvoice(activity2, DocumentType2.INCOMING_RETURN, helpUrl);
                                return;
                            case 6:
                                Intent intent2 = new Intent(activity2.getApplicationContext(), WarehouseActivity.class);
                                intent2.putExtra("helpURL", helpUrl);
                                // Without a main warehouse the warehouse screen is not opened; a
                                // toast is shown instead.
                                if (Partner.getMainWarehouseId() == null) {
                                    ViewUtil.showShortToast(R.string.toast_no_stock_sync_question);
                                    return;
                                } else {
                                    activity2.startActivity(intent2);
                                    return;
                                }
                            case 8:
                                // Opening the journal requires the JOURNAL_OPEN permission;
                                // without it nothing happens.
                                if (!ViewUtil.checkPermission(SecurityArea.JOURNAL_OPEN)) {
                                    return;
                                }
                                Intent intent = new Intent(activity2.getApplicationContext(), JournalActivity.class);
                                intent.putExtra("helpURL", helpUrl);
                                activity2.startActivity(intent);
                                return;

                            case 9:

                                // Montenegro reports on today so far: from midnight to now. Only
                                // hours, minutes and seconds are reset, so milliseconds carry
                                // over. At 14:35:10.250 the start is 00:00:00.250.
                                if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                                    Date startOfDay = new Date();
                                    startOfDay.setHours(0);
                                    startOfDay.setMinutes(0);
                                    startOfDay.setSeconds(0);
                                    Date endOfDay = new Date();
                                    // Cases 9 to 11 set recalculate to false before opening the
                                    // report or picker; their counterparts 12 to 14 set it to
                                    // true. The flag must be set before the dialog or report
                                    // starts.
                                    activity2.recalculate = false;
                                    activity2.startReport(startOfDay, endOfDay, ReportType.CURRENT_STATE_REPORT);
                                    return;
                                }
                                Country2 country = FiscalConfig.getCountry();
                                ThreadPoolExecutor executor = PantheonRAApplication.executor;
                                CashRegisterContract existingPrinter = ObvimexPrinterContainerService.printer;
                                // Printer choice by country ordinal: 0 and 1 leave the printer
                                // null, 2 uses GALEB, 3 uses DATECS. An existing shared printer is
                                // reused instead of creating a new one. Any other ordinal also
                                // leaves it null.
                                int countryIndex = country.ordinal();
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
                                // The shared printer slot is overwritten with the choice, so a
                                // null choice clears any printer stored there.
                                ObvimexPrinterContainerService.printer = printer;
                                FiscalSessionOpenTask fiscalOpenTask = new FiscalSessionOpenTask();
                                fiscalOpenTask.printer = printer;
                                executor.execute(fiscalOpenTask);
                                return;
                            case 10:
                                activity2.recalculate = false;
                                DateRangePickerDialog dialog2 = new DateRangePickerDialog();
                                Bundle args = new Bundle();
                                args.putString("title", "Periodical Report");
                                dialog2.setArguments(args);
                                dialog2.show(activity2.getSupportFragmentManager(), "tag_date_picker");
                                return;
                            case 11:
                                activity2.recalculate = false;
                                DatePickerDialogFragment.newInstance(null, null).show(activity2.getSupportFragmentManager(), "tag_date_picker_dialog");
                                return;
                            case 12:

                                if (FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                                    Date startOfDay2 = new Date();
                                    startOfDay2.setHours(0);
                                    startOfDay2.setMinutes(0);
                                    startOfDay2.setSeconds(0);
                                    Date endOfDay2 = new Date();
                                    activity2.recalculate = true;
                                    activity2.startReport(startOfDay2, endOfDay2, ReportType.CURRENT_STATE_REPORT);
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
                                activity2.recalculate = true;
                                DateRangePickerDialog dialog = new DateRangePickerDialog();
                                Bundle args2 = new Bundle();
                                args2.putString("title", "Periodical Report");
                                dialog.setArguments(args2);
                                dialog.show(activity2.getSupportFragmentManager(), "tag_date_picker");
                                return;
                            case 14:
                                activity2.recalculate = true;
                                DatePickerDialogFragment.newInstance(null, null).show(activity2.getSupportFragmentManager(), "tag_date_picker_dialog");
                                return;
                            case 15:
                                // Orders require the ORDER permission.
                                if (!ViewUtil.checkPermission(SecurityArea.ORDER)) {
                                    return;
                                }
                                Intent intent7 = new Intent(activity2.getApplicationContext(), OrderActivity.class);
                                intent7.putExtra("helpURL", helpUrl);
                                activity2.startActivity(intent7);
                                return;
                            case 16:
                                FenraTorListActivity.start(activity2, DocumentType2.INTERNAL);
                                return;
                            case 17:
                                Intent intent6 = new Intent(activity2.getApplicationContext(), InventoryActivity.class);
                                intent6.putExtra("helpURL", helpUrl);
                                activity2.startActivity(intent6);
                                return;
                            case 19:
                                FenraTorListActivity.start(activity2, DocumentType2.CASH_RECEIPT);
                                return;
                            case 20:
                                // This screen is always started with a null help URL, unlike the
                                // other processes.
                                String checkUrl = null;
                                Intent intent5 = new Intent(activity2.getApplicationContext(), IkofCheckActivity.class);
                                intent5.putExtra("helpURL", checkUrl);
                                activity2.startActivity(intent5);
                                return;
                            case 21:
                                CashDepositActivity.launch(activity2);
                                return;

                            default:
                                return;
                        }
                    }
                    Intent intent4 = new Intent(activity2.getApplicationContext(), DocumentScanListActivity.class);
                    intent4.putExtra("helpURL", helpUrl);
                    activity2.startActivity(intent4);
                    return;
                }

                boolean isMontenegro = FiscalConfig.isMontenegro();
                // Outside Montenegro the close screen always opens directly. In Montenegro it
                // opens directly only when no invoices are waiting for obvimex; otherwise
                // the user is asked first.
                if (isMontenegro ? !Invoice.hasUnfiskaledForPrompt() : true) {
                    JournalCloseActivity.openCloseActivity(activity2, helpUrl, false);
                    return;
                }
                YesNoDialogFragment confirmDialog = YesNoDialogFragment.newInstance(activity2.getString(R.string.title_obvimex), activity2.getString(R.string.label_fiscalize_now_question));
                confirmDialog.positiveText = activity2.getString(R.string.dialog_yes);
                confirmDialog.negativeText = activity2.getString(R.string.dialog_no);
                confirmDialog.show(activity2.getSupportFragmentManager(), "tag_dialog_obvimex");
                return;
                }
        }

    @Override
    public final void onPositionSelected(int i) {

        BillPaymentActivity paymentActivity = (BillPaymentActivity) target;
        int posSelected = i;

        // A position with no payment type does nothing.
        PaymentType selectedType = (PaymentType) paymentActivity.paymentTypes.get(posSelected);
        if (selectedType == null) {
            return;
        }

        paymentActivity.pendingPart = null;
        // Looks for an existing payment part of the chosen type. If several match, the last one
        // wins.
        Iterator<InvoicePaymentType> partsIter = paymentActivity.storageFragment.paymentTypes.iterator();
        while (partsIter.hasNext()) {
            InvoicePaymentType paymentPart = partsIter.next();
            if (paymentPart.payment_type_id.equals(selectedType.id)) {
                paymentActivity.pendingPart = paymentPart;
            }
        }

        if (paymentActivity.pendingPart == null) {
            // Nothing left to pay and no part of this type yet. With exactly one existing part, a
            // copy of it under the chosen type is edited, which moves that amount to the new type.
            // With zero or several parts the user is told the amount is already paid.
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
                // The original part is kept as the one being edited, while the copy carries the
                // new type.
                paymentActivity.editedPart = existingPart;
            }

            // Otherwise a new, empty part of the chosen type is started for the current invoice.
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

        MoneyAmount remaining = paymentActivity.getRemainingAmount(true);
        // A zero or positive remainder is shown as "to pay", a negative one as change. Total 10.00
        // with 12.00 paid leaves -2.00, shown as change.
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

        // The numpad starts from the pending part's amount and is titled with its payment type
        // name.
        NumpadDialogFragment dialog = NumpadDialogFragment.newInstance(paymentActivity.pendingPart.amount, true, paymentActivity.pendingPart.payment_type_name, message.toString());
        dialog.show(paymentActivity.getSupportFragmentManager(), "tagNumdial");

    }


    /**
     * Turns an IME content commit into a content payload (clip with the content URI, link URI and
     * extras) and hands it to the target input connection.
     */
    public final boolean commitContent(RsPrinterAdapter inputContentInfo, int i, Bundle bundle) {
        ContentInfoCompat.Builder builder;
        View inputConnection = (View) target;
        // Flag bit 1 is the IME's grant-read-URI-permission flag. On API 25 and up the read
        // permission must be requested before the content URI is used. If that request fails, the
        // content is refused and false is returned rather than inserting a URI that cannot be
        // read.
        if (Build.VERSION.SDK_INT >= 25 && (i & 1) != 0) {
            try {
                ((InputContentInfo) inputContentInfo.delegate).requestPermission();
            } catch (Exception e) {
                android.util.Log.w("InputConnectionCompat", "Can't insert content from IME; requestPermission() failed", e);
                return false;
            }
            Parcelable unwrap = (InputContentInfo) inputContentInfo.delegate;
            // The caller's bundle is copied before the content info is added, so the bundle passed
            // in is never modified; a null bundle becomes a fresh one.
            bundle = bundle == null ? new Bundle() : new Bundle(bundle);
            bundle.putParcelable("androidx.core.view.extra.INPUT_CONTENT_INFO", unwrap);
        }
        ClipData clipData = new ClipData(((InputContentInfo) inputContentInfo.delegate).getDescription(), new ClipData.Item(((InputContentInfo) inputContentInfo.delegate).getContentUri()));
        // The builder picks the platform or compat form itself; source 2 is the input-method source.
        builder = new ContentInfoCompat.Builder(clipData, 2);
        builder.setLinkUri(((InputContentInfo) inputContentInfo.delegate).getLinkUri());
        builder.setExtras(bundle);
        // Returns true only when the commit call returns null.
        return ViewCompat.performReceiveContent(inputConnection, builder.build()) == null;
    }
}
