/*
 * Dispatches one of many unrelated actions by subtype. Each branch casts receiver and argument to
 * the types it expects, so a caller must pair the right subtype with the right objects or the cast
 * fails at run time. The branches cover the printer reconnect that follows
 * PrinterController.printerConnectResult, back-press registration, executor and work hand-offs,
 * restoring the database from a copy, saving the settings form, saving and binding fiscal counter
 * settings, rebuilding counter rows and showing a print result. The runnable holds no state beyond
 * its three final fields. Results leave through EventBus, views, ConfigStore or the objects passed
 * in.
 */
package app.task;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.room.TransactionExecutor;
import androidx.work.ListenableWorker;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.constraints.ConstraintListener;
import androidx.work.impl.constraints.trackers.ConstraintTracker;
import androidx.work.impl.utils.futures.SettableFuture;

import com.bumptech.glide.manager.YearCounterState;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.view.startup.HomeActivity;

import app.bluetooth.BluetoothConnection;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.config.printer.PrinterSettingsSaver;
import app.core.AppException;
import app.core.Site;
import app.lanbevel.ui.LanbeVelRowBinder;
import app.lanbevel.ui.LanbeVelYearEntry;
import app.lanbevel.ui.LanbeVelYearRow;
import app.lanbevel.ui.FiscalTypeListener;
import app.lanbevel.ui.YearsLoadTask;
import app.fiscal2.CloudJsonException;
import app.fiscal2.NumberCounter;
import app.fiscal4.ObvimexException;
import app.home.callbacks.HomeBackgroundTask;
import app.enums.BarcodeType;
import app.enums.EditionType;
import app.enums.LanbeVelType;
import app.enums.ViewMode;
import app.print.BusinessPremises;
import app.receiver.FinishInvoiceViewModel;
import app.holder.ErrorReporter;
import app.print.PrinterSession;
import app.fiscal3.UsersClickListener;

import app.util.AppUtils;
import app.util.ViewUtil;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Future;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;
import org.json.JSONObject;

import si.a1.blagajna.R;

/** Runs one of several small deferred actions, chosen by {@link #subtype}. */
public final class TaskRunnable implements Runnable {
    /**
     * Selects the branch in run. Values 0 to 15 have their own case, and any other value falls to
     * the print-result branch at the end.
     */
    public final int subtype;
    /**
     * Cast differently per branch, for example to PrinterController in subtype 0 or to File in
     * subtype 11. Subtypes 12 and 13 do not read it at all.
     */
    public final Object receiver;
    /**
     * In subtype 11 this is a one-slot array that carries a copy failure back to whoever created
     * the runnable.
     */
    public final Object argument;
    public TaskRunnable(int subtype, Object receiver, Object argument) {
        this.subtype = subtype;
        this.receiver = receiver;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (this.subtype) {
            // Closes the Bluetooth connection taken from the chosen PrinterItem and waits 500 ms
            // before printerManager connects. The sleep blocks the current thread, which is why
            // PrinterController runs this branch on the app executor.
            case 0:
                PrinterController bluetoothPrinter = (PrinterController) this.receiver;
                ((BluetoothConnection) this.argument).close();
                SystemClock.sleep(500L);
                try {
                    // The outcome is always posted as a BtConnectEvent, so btComplete clears the
                    // connecting state on either result. Only ObvimexException is caught;
                    // any other exception posts no event.
                    boolean connected = bluetoothPrinter.printerManager.connect();
                    EventBus.getDefault().post(new BtConnectEvent(connected));
                } catch (ObvimexException e) {
                    EventBus.getDefault().post(new BtConnectEvent(false));
                }
                return;

            // Adds the back callback with the activity as its lifecycle owner, so the dispatcher
            // removes it when that lifecycle is destroyed.
            case 1:
                FragmentActivity fragmentActivity = (FragmentActivity) this.receiver;
                androidx.activity.OnBackPressedCallback onBackPressedCallback = (androidx.activity.OnBackPressedCallback) this.argument;
                fragmentActivity.getOnBackPressedDispatcher().addCallback(fragmentActivity, onBackPressedCallback);
                return;
            // Subtypes 2 and 9 take the same two objects in swapped slots. scheduleNext() sits in finally so
            // it is reached even when the task throws; the exception still propagates.
            case 2:
                Runnable runnable = (Runnable) this.receiver;
                TransactionExecutor executor = (TransactionExecutor) this.argument;
                try {
                    runnable.run();
                    return;
                } finally {
                    executor.scheduleNext();
                }
            case 3:
                // The worker is started and its result handed to the work's future, through public calls.
                ((SettableFuture) this.argument).setFuture(((ListenableWorker) this.receiver).startWork());
                return;
            case 4:
                // The work of the token is stopped once its time is up.
                ((WorkManagerImpl) this.receiver).stopWork((StartStopToken) this.argument);
                return;
            case 5:
                // Each listener hears the tracker's current state.
                for (Object listener : (List) this.receiver) {
                    ((ConstraintListener) listener).onConstraintChanged(((ConstraintTracker) this.argument).getState());
                }
                return;
            case 6:
                // The worker's foreground info is handed to the future.
                ((SettableFuture) this.argument).setFuture(((ListenableWorker) this.receiver).getForegroundInfoAsync());
                return;
            // Delivers a loaded typeface to the font callback on whichever thread runs this.
            case 7:
                ((androidx.core.content.res.ResourcesCompat.FontCallback) this.receiver).onFontRetrieved((Typeface) this.argument);
                return;
            // Runs the home task directly when already on the main looper, and otherwise posts it
            // with runOnUiThread. The task therefore always executes on the UI thread, but runs
            // synchronously only in the first case.
            case 8:
                HomeActivity homeActivity = (HomeActivity) this.receiver;
                HomeBackgroundTask homeBackgroundTask = (HomeBackgroundTask) this.argument;
                boolean startup = HomeActivity.isStartup;
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    homeBackgroundTask.run();
                    return;
                } else {
                    homeActivity.runOnUiThread(homeBackgroundTask);
                    return;
                }
            case 9:
                TransactionExecutor serialExecutor = (TransactionExecutor) this.receiver;
                Runnable task = (Runnable) this.argument;
                try {
                    task.run();
                    return;
                } finally {
                    serialExecutor.scheduleNext();
                }
            case 10:
                // The inner worker's result becomes the tracking worker's result.
                ((SettableFuture) this.receiver).setFuture((com.google.common.util.concurrent.ListenableFuture) this.argument);
                return;
            // Copies a saved database file over the live database. run cannot throw a checked
            // exception, so an IOException is stored in errors[0]. On success that slot is left
            // untouched.
            case 11:
                File copyFile = (File) this.receiver;
                IOException[] errors = (IOException[]) this.argument;
                try {
                    Context applicationContext = PantheonRAApplication.appContext;
                    // The target path comes from the context's database directory and the name
                    // Site returns.
                    File databasePath = applicationContext.getDatabasePath(Site.getDatabasePath());
                    Log.log(4, "DbSession", "Restoring " + copyFile + " -> " + databasePath);
                    AppUtils.copyFile(copyFile, databasePath);
                    return;
                } catch (IOException e) {
                    errors[0] = e;
                    return;
                }
            // Saves the settings form in order: each checkbox to its ConfigStore key, then the
            // mathematics and decimal spinners, then the composite barcode fields.
            case 12:
                View view = (View) this.argument;
                ViewMode productThumbnailsOption = (ViewMode) ViewUtil.getViewSelectedEnum(view, R.id.product_thumbnails, ViewMode.class);
                Date date = FiscalConfig.croatiaDeadline;
                // With no thumbnail option selected, null is stored instead of a code.
                ConfigStore.setString("thumbnails", productThumbnailsOption == null ? null : productThumbnailsOption.code, true);
                ConfigStore.setBoolean("warehouse_block_negative", ViewUtil.isViewChecked(view, R.id.cbNegativeStock), true);
                boolean indicateLowStock = ViewUtil.isViewChecked(view, R.id.cbIndicateNegativeStock);
                ConfigStore.setBoolean("warehouse_indicate_low", indicateLowStock, true);
                boolean consolidatePositions = ViewUtil.isViewChecked(view, R.id.cbConsolidatePositions);
                ConfigStore.setBoolean("consolidate_position", consolidatePositions, true);
                ConfigStore.setBoolean("allowNegativeQty", ViewUtil.isViewChecked(view, R.id.cbNegativeQtyAllowed), true);
                ConfigStore.setBoolean("allowZeroPrice", ViewUtil.isViewChecked(view, R.id.allow_price_be_zero), true);
                ConfigStore.setBoolean("show_most_frequent", ViewUtil.isViewChecked(view, R.id.cbShowMostFrequent), true);
                boolean showWarehouseSubjects = ViewUtil.isViewChecked(view, R.id.cbShowWarehouseSubjects);
                ConfigStore.setBoolean("show_warehouse_subjects", showWarehouseSubjects, true);
                boolean vkrVisible = ViewUtil.isViewChecked(view, R.id.isVkrEntry);
                ConfigStore.setBoolean("is_vkr_visible", vkrVisible, true);
                boolean paragonVisible = ViewUtil.isViewChecked(view, R.id.isParagonEntry);
                ConfigStore.setBoolean("is_paragon_visible", paragonVisible, true);
                boolean inputPriceWithoutTax = ViewUtil.isViewChecked(view, R.id.input_price_without_tax);
                ConfigStore.setBoolean("input_price_without_tax", inputPriceWithoutTax, true);
                boolean softwareBarcodeScan = ViewUtil.isViewChecked(view, R.id.cbSoftwareBarcode);
                ConfigStore.setBoolean("is_software_barcode_scan", softwareBarcodeScan, true);
                boolean composedBarcodeScan = ViewUtil.isViewChecked(view, R.id.cbComposedBarcode);
                ConfigStore.setBoolean("is_composed_barcode_scan", composedBarcodeScan, true);
                if (view != null) {
                    EditionType mathematicsType = (EditionType) ViewUtil.getViewSelectedEnum(view, R.id.spinnerMathematics, EditionType.class);
                    ConfigStore.setString("mathematics_type", mathematicsType.code, true);
                    Object itemValue = null;
                    AdapterView<?> decimalSpinner = (Spinner) view.findViewById(R.id.spinnerDecimal);
                    if (decimalSpinner == null) {
                        ErrorReporter.report(null, "Netko ja zatra\u017eio krivi resurs");
                    } else if (decimalSpinner.getSelectedItem() != null
                            && decimalSpinner.getSelectedItem().getClass().equals(Integer.class)) {
                        itemValue = Integer.class.cast(decimalSpinner.getSelectedItem());
                    }
                    // Only an Integer selection is used; a missing spinner, an empty selection or
                    // any other item type stores 0. For example, a selected Integer 3 stores 3,
                    // while a selected String "3" stores 0.
                    int intValue = itemValue != null ? ((Integer) itemValue).intValue() : 0;
                    ConfigStore.setInt(intValue, "decimal_setting", true);
                }
                BarcodeType barcodeType = (BarcodeType) ViewUtil.getViewSelectedEnum(view, R.id.spinner_type_of_code, BarcodeType.class);
                String prefixCodeValue = ViewUtil.getViewText(view, R.id.prefix_code);
                String itemLengthValue = ViewUtil.getViewText(view, R.id.item_length);
                Spinner spinner = (Spinner) view.findViewById(R.id.qty_or_price_in_embedded_code);
                String qtyOrPriceValue = (String) spinner.getSelectedItem();
                String lengthOfEmbeddedCodeValue = ViewUtil.getViewText(view, R.id.length_of_embedded_code);
                String decimalPlacesValue = ViewUtil.getViewText(view, R.id.decimal_places);
                // The barcode fields are kept together as one JSON string. JSONObject.put with a
                // null value removes the key, so a field with no value is left out of the string
                // instead of being stored as null.
                JSONObject settingsJson = new JSONObject();
                try {
                    // The enum object itself is put, so the saved string holds its text form.
                    settingsJson.put("type_of_code", barcodeType);
                    settingsJson.put("prefix_code", prefixCodeValue);
                    settingsJson.put("item_length", itemLengthValue);
                    settingsJson.put("qty_or_price_in_embedded_code", qtyOrPriceValue);
                    settingsJson.put("length_of_embedded_code", lengthOfEmbeddedCodeValue);
                    settingsJson.put("decimal_places", decimalPlacesValue);
                } catch (JSONException e) {
                    // A failure is only logged; the keys added so far are still saved below.
                    Log.errorWithException("CompositeBarCode", "error parsing composite bar code", e);
                }
                String compositeBarCodeSettings = settingsJson.toString();
                Date date3 = FiscalConfig.croatiaDeadline;
                ConfigStore.setString("composed_bar_code_settings", compositeBarCodeSettings, true);
                return;

            // Saves fiscal counter settings from the PrinterSession fields. primary is the counter
            // type and secondary the start number for the fixed id 2026, while tertiary is the
            // list of per-id rows. The part for 2026 runs only while no fiscal year data exists
            // for that id.
            case 13:
                PrinterSession printerSession = (PrinterSession) this.argument;
                if (!FiscalConfig.hasFiscalYearData(2026)) {
                    FiscalConfig.setLanbeVelType(2026, (LanbeVelType) printerSession.primary);
                    LanbeVelType type = (LanbeVelType) printerSession.primary;
                    // START_NUMBER and CONTINUE counters are initialised here. A failure is only
                    // logged and saving goes on.
                    if (type == LanbeVelType.START_NUMBER || type == LanbeVelType.CONTINUE) {
                        try {
                            NumberCounter.initYearCounters(2026);
                        } catch (CloudJsonException e) {
                            android.util.Log.w("ConfigFiskalCounter", "initializeAllCountersForYear DEFAULT_YEAR on save", e);
                        }
                    }
                    // A start number is kept only for START_NUMBER and only when it is at least 1.
                    // For example, 0 or -5 become null, while 42 stays 42.
                    Long startNumber = null;
                    if (((LanbeVelType) printerSession.primary) == LanbeVelType.START_NUMBER) {
                        startNumber = (Long) printerSession.secondary;
                    }
                    Object startNumberValue = startNumber;
                    if (startNumberValue != null && ((Long) startNumberValue).longValue() < 1) {
                        startNumberValue = null;
                    }

                    FiscalConfig.setLanbeVelStart(2026, (Long) startNumberValue);

                    // With START_NUMBER and a non-null secondary, initYearCounters runs a second
                    // time, after the start number has been stored.
                    if (((LanbeVelType) printerSession.primary) == LanbeVelType.START_NUMBER && printerSession.secondary != null) {
                        try {
                            NumberCounter.initYearCounters(2026);
                        } catch (CloudJsonException e) {
                            android.util.Log.w("ConfigFiskalCounter", "initializeAllCountersForYear DEFAULT_YEAR start number", e);
                        }
                    }
                }
                // Each row always sets its type, and a start below 1 counts as missing. A present
                // start is stored. A missing start clears the stored one for every type except
                // START_NUMBER, which keeps its earlier value. For example, START_NUMBER with 0
                // keeps the old start, while CONTINUE with 0 clears it.
                for (LanbeVelYearEntry entry : (ArrayList<LanbeVelYearEntry>) printerSession.tertiary) {
                    int counterId = entry.counterId;
                    Object rowStartNumber = entry.startNumber;
                    LanbeVelType rowType = entry.type;
                    FiscalConfig.setLanbeVelType(counterId, rowType);
                    if (rowStartNumber != null && ((Long) rowStartNumber).longValue() < 1) {
                        rowStartNumber = null;
                    }
                    if (rowStartNumber != null) {
                        FiscalConfig.setLanbeVelStart(counterId, (Long) rowStartNumber);
                    } else if (rowType != LanbeVelType.START_NUMBER) {
                        FiscalConfig.setLanbeVelStart(counterId, null);
                    }
                    // Counters are initialised only for ids without year data, and only for
                    // START_NUMBER or CONTINUE.
                    if (!FiscalConfig.hasFiscalYearData(counterId)
                            && (rowType == LanbeVelType.START_NUMBER || rowType == LanbeVelType.CONTINUE)) {
                        try {
                            NumberCounter.initYearCounters(counterId);
                        } catch (CloudJsonException e) {
                            android.util.Log.w("ConfigFiskalCounter", "initializeAllCountersForYear row", e);
                        }
                    }
                }
                return;
            // Binds the counter section of the stored view. Nothing is touched when that view or
            // the activity is null, or when the activity is finishing.
            case 14:
                FinishInvoiceViewModel viewModel = (FinishInvoiceViewModel) this.receiver;
                YearCounterState viewHolder = (YearCounterState) this.argument;
                boolean readOnly = viewHolder.hasYearData;
                View counterView = (View) viewModel.invoice;
                boolean canUpdate = counterView != null && viewModel.insurance != null
                        && !((FragmentActivity) viewModel.insurance).isFinishing();
                if (canUpdate) {
                    RadioGroup group = (RadioGroup) counterView.findViewById(R.id.fiscal_counter_type_group);
                    if (group != null) {
                        LanbeVelType lanbeVelType = (LanbeVelType) viewHolder.counterType;
                        RadioButton yearlyButton = (RadioButton) ((View) viewModel.invoice).findViewById(R.id.radio_fiscal_counter_yearly);
                        RadioButton continueButton = (RadioButton) ((View) viewModel.invoice).findViewById(R.id.radio_fiscal_counter_continue);
                        RadioButton startNumberButton = (RadioButton) ((View) viewModel.invoice).findViewById(R.id.radio_fiscal_counter_start_number);

                        // One radio button is checked per known type; any other type leaves all
                        // three as they were.
                        if (lanbeVelType == LanbeVelType.YEARLY) {
                            yearlyButton.setChecked(true);
                        } else if (lanbeVelType == LanbeVelType.CONTINUE) {
                            continueButton.setChecked(true);
                        } else if (lanbeVelType == LanbeVelType.START_NUMBER) {
                            startNumberButton.setChecked(true);
                        }

                        // When the id already has year data, all three buttons are disabled so the
                        // choice is locked.
                        if (readOnly) {
                            yearlyButton.setEnabled(false);
                            continueButton.setEnabled(false);
                            startNumberButton.setEnabled(false);
                        } else {
                            yearlyButton.setEnabled(true);
                            continueButton.setEnabled(true);
                            startNumberButton.setEnabled(true);
                        }

                        boolean showStartNumber = lanbeVelType == LanbeVelType.START_NUMBER;


                        viewModel.updateLanbeVelLayout(showStartNumber, (Long) viewHolder.startOrHasData, readOnly);
                        // The listener is set after the initial check, so that programmatic check
                        // does not reach this new listener.
                        group.setOnCheckedChangeListener(new FiscalTypeListener(viewModel, yearlyButton, continueButton, startNumberButton));
                    }
                    LanbeVelRowBinder lanbeVelRowBinder = (LanbeVelRowBinder) viewModel.pending;
                    if (lanbeVelRowBinder.activity != null && lanbeVelRowBinder.rootView != null) {
                        // Loads the year rows on the binder's executor and keeps the future in
                        // items.
                        Future future = lanbeVelRowBinder.executor.submit(new YearsLoadTask(lanbeVelRowBinder, 1));
                        lanbeVelRowBinder.items.add(future);
                    }
                    // The add-year click handler is set only when both the root view and the
                    // button exist.
                    Button addYearButton = lanbeVelRowBinder.rootView == null ? null : (Button) lanbeVelRowBinder.rootView.findViewById(R.id.button_add_fiscal_counter_year);
                    if (addYearButton != null) {
                        addYearButton.setOnClickListener(new UsersClickListener(lanbeVelRowBinder, 2));
                        return;
                    }
                }
                return;
            // Rebuilds the year rows only when the activity is alive and the container exists. Old
            // views and ids are cleared first. Each row then adds its counterId to rows and its
            // view to the container, in data order, and the controller refreshes once at the end.
            // For example, rows for ids 7 and 9 leave rows as [7, 9].
            case 15:
                LanbeVelRowBinder rowLanbeVel = (LanbeVelRowBinder) this.receiver;
                ArrayList<LanbeVelYearRow> data = (ArrayList<LanbeVelYearRow>) this.argument;
                ArrayList rows = rowLanbeVel.rows;
                Activity activity = rowLanbeVel.activity;
                if (activity!=null && !activity.isFinishing()){
                    View rootView = rowLanbeVel.rootView;
                    if (rootView!=null){
                        ViewGroup parent = (ViewGroup) rootView.findViewById(R.id.fiscal_counter_years_container);
                        if (parent!=null){
                            parent.removeAllViews();
                            rows.clear();
                            Iterator<LanbeVelYearRow> it_row = data.iterator();
                            while (it_row.hasNext()){
                                LanbeVelYearRow nextRow = it_row.next();
                                rows.add(Integer.valueOf(nextRow.counterId));
                                rowLanbeVel.addRow(parent, nextRow);
                            }
                            rowLanbeVel.controller.refreshItems();
                        }
                    }
                }
                return;
            // Shows a print result. Both the context and the text view are held weakly; if either
            // has been collected, nothing is shown and the saver is not run. A null error gives
            // the success text in black with the online icon. Otherwise the error's localized
            // message goes into the red failure text with the offline icon.
            default:
                BusinessPremises businessPremises = (BusinessPremises) this.receiver;
                Throwable error = (AppException) this.argument;
                Context context = (Context) ((WeakReference) businessPremises.contextRef).get();
                TextView textView = (TextView) ((WeakReference) businessPremises.viewRef).get();
                if (context != null && textView != null) {
                    if (error == null) {
                        textView.setTextColor(context.getColor(R.color.black));
                        textView.setText(R.string.label_print_successful);
                        textView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
                    } else {
                        textView.setTextColor(context.getColor(R.color.red));
                        textView.setText(context.getString(R.string.label_print_unsuccessful_prefix, new Object[]{error.getLocalizedMessage()}));
                        textView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_offline, 0, 0, 0);
                    }
                    // The saver runs only after a result has been shown, whether it was a success
                    // or a failure.
                    PrinterSettingsSaver printerSettingsSaver = (PrinterSettingsSaver) businessPremises.saver;
                    if (printerSettingsSaver != null) {
                        printerSettingsSaver.run();
                        return;
                    }
                    return;
                }
                return;
        }
    }
}
