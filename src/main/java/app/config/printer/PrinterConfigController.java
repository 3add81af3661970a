/*
 * Runs a printer settings screen: it fills the screen's controls from ConfigStore and
 * FiscalConfig, runs printer detection for the selected interface, and keeps the shared
 * PrinterContainerService.printerConnection holder in line with the stored settings. bindView must
 * run first, since it sets rootView, fragment and activity, which nearly every other method reads.
 * printerFactory must also be set before any detection or rebuild, because those paths call
 * getClass on it first. Detection starts work on PantheonRAApplication.executor or opens dialogs
 * targeted at the fragment, and results come back as event bus events on the main thread, handled
 * by posTerminalConnectResult and printerConnectResult. Those handlers write the found address and
 * interface to ConfigStore and then rebuild the holder from it.
 */
package app.config.printer;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.emoji2.text.PrinterDriver;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import app.background.SelectIpDialogFragment;
import app.background.TaskRunnable;
import app.bill.layout.BillLayoutBinding;
import app.bluetooth.BluetoothConnection;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.syratra.SyraTraHelper;
import app.dialog.ProgressDialogFragment;
import app.dialog.SingleChoiceDialog;
import app.dialog.YesNoDialogFragment;
import app.document.scan.BackgroundTask;
import app.enums.Country2;
import app.enums.FiscalDevice;
import app.enums.PrinterPaper;
import app.enums.PrinterType;
import app.fiscal3.CloudUtil;
import app.print2.PdfException;
import app.task.PrinterLongClickListener;
import app.ui.settings.CheckChangeHandler;
import app.util.AppUtils;
import app.util.BooleanHolder;
import app.util.ViewUtil;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Picture;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.PrinterContainerService;
import eu.ralsaren.pantheonra.view.config.DeviceListActivity;

import printer.PrinterServiceHolder;

import connection.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import si.a1.blagajna.R;

/**
 * Holds the state of one bound settings screen in public fields. No constructor sets any of them,
 * so callers assign printerFactory and call bindView before use.
 */
public final class PrinterConfigController {

   /**
    * Builds new holders through createPrinter and createBluetoothPrinter. Every teardown path
    * dereferences it before touching shared state, so a null factory fails with
    * NullPointerException before the old connection is closed.
    */
   public PrinterDriver printerFactory;

   /**
    * Taken from the fragment in bindView; supplies the context for spinner population and the USB
    * device listing.
    */
   public FragmentActivity activity;

   /**
    * Hosts everything the controller shows: strings, dialogs targeted back at it with request
    * codes 100, 200, 1002 and 1003, the permission request with code 103, and the Bluetooth enable
    * and device list launchers.
    */
   public PrinterFragmentBase fragment;

   /**
    * The view given to bindView. findConfigView falls back to it, and detectBluetoothPrinter and
    * runPrinterCheck do nothing while it is null.
    */
   public View rootView;

   /**
    * Consulted first by findConfigView. bindView drops it when its root is not the newly bound
    * view, so lookups never return views of an older layout.
    */
   public BillLayoutBinding binding;

   /**
    * Replaced on each USB detection with the keys of the listing, in the order the key set yields
    * them; the same list is what the USB choice dialog shows.
    */
   public ArrayList usbDevices;

   // Bluetooth detection waiting for the permission result: TRUE for auto detection, FALSE for a given address
   public Boolean pendingAutoDetect;

   /**
    * Paired with pendingAutoDetect: the address of a Bluetooth connection deferred for
    * permissions, or null when the deferred request was auto detection.
    */
   public String pendingPrinterAddress;

   // Set while the scan-pay checkbox is changed from code
   public boolean ignoreCheckedChange;

   /**
    * Returns null for a null view; otherwise returns the interface enum read from the
    * printer_interface spinner.
    */
   public static PrinterType getSelectedInterface(View view) {
      if (view == null) {
         return null;
      }

      return (PrinterType) ViewUtil.getViewSelectedEnum(view, R.id.printer_interface, PrinterType.class);
   }

   /**
    * Reads the fiscal device chosen on screen, as opposed to FiscalConfig.getPrinterType, which
    * reads the stored value.
    */
   public static FiscalDevice getSelectedType(View view) {
      if (view == null) {
         return null;
      }

      return (FiscalDevice) ViewUtil.getSelectedPrinterType(view);
   }

   /**
    * Connects to a Bluetooth printer at a known address. It marks the status as searching, drops
    * the current connection holder, and on API 31 and later checks both runtime Bluetooth
    * permissions. If either permission is missing, it records the request, asks for both and
    * returns without connecting. Otherwise it shows the connecting dialog and runs TaskRunnable
    * with the address on the shared executor.
    */
   public final void connectBluetoothPrinter(View view, String address) {
      if (view != null) {
         TextView textView = (TextView) findConfigView(R.id.printer_status);
         if (textView != null) {
            textView.setText(R.string.label_searching_for_printer);
         }
      }
      // Throws NullPointerException when printerFactory is null, before any shared state changes.
      this.printerFactory.getClass();
      // Teardown order: clear SyraTraHelper.enabled, close the old connection, mark it
      // disconnected, then null the static field. A later recreatePrinterIfChanged then finds no
      // holder and always builds a new one.
      SyraTraHelper.enabled = false;
      PrinterServiceHolder printerServiceHolder = PrinterContainerService.printerConnection;
      if (printerServiceHolder != null) {
         ((DataSource) printerServiceHolder.connection).closeConnection();
         // Only the flag is cleared on the old holder; after the next line nothing here keeps a
         // reference to it.
         printerServiceHolder.connected = false;
      }

      PrinterContainerService.printerConnection = null;
      // SDK_INT above R means API 31 or later, where BLUETOOTH_CONNECT and BLUETOOTH_SCAN are
      // runtime permissions; older versions skip straight to connecting.
      if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
         if (!AppUtils.hasPermission("android.permission.BLUETOOTH_CONNECT") || !AppUtils.hasPermission("android.permission.BLUETOOTH_SCAN")) {
            // Both Bluetooth paths request code 103, so these two fields are what tell a deferred
            // address connection from a deferred auto detection.
            this.pendingAutoDetect = Boolean.FALSE;
            this.pendingPrinterAddress = address;

            Fragment fragment = this.fragment;
            if (fragment != null) {
               fragment.requestPermissions(new String[] { "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN" }, 103);
            }

            // The toast is shown even when fragment is null and no request was made.
            ViewUtil.showLongToastResource(R.string.toast_bluetooth_permission_required_for_printer);
            // The old holder is already gone at this point, so printerConnection stays null and
            // the status keeps the searching text until detection is run again.
            return;
         }
         showConnecting(view);
         PantheonRAApplication.executor.execute(new TaskRunnable(address));
         return;
      }

      showConnecting(view);
      PantheonRAApplication.executor.execute(new TaskRunnable(address));
   }

   /**
    * Starts network detection. For the ASSECO_ICT220 device stored in FiscalConfig it never probes
    * directly. With both pos_terminal_ip and pos_terminal_port stored, it asks whether to try auto
    * detection (request code 1003); otherwise it opens the IP selection dialog (code 100). Any
    * other device probes printer_address on the stored port in a BackgroundTask, but only when the
    * address is a bare IPv4 address.
    */
   public final void detectNetworkPrinter(View view) {
      if (FiscalConfig.getPrinterType() == FiscalDevice.ASSECO_ICT220) {
         // Either value being empty or missing sends the user to pick an address instead of
         // confirming one.
         if (!TextUtils.isEmpty(ConfigStore.getString("pos_terminal_ip")) && !TextUtils.isEmpty(ConfigStore.getString("pos_terminal_port"))) {
            YesNoDialogFragment yesNoDialogFragment = YesNoDialogFragment.newInstance(this.fragment.getString(R.string.enum_printer), this.fragment.getString(R.string.label_try_autodetect_printer));
            yesNoDialogFragment.setTargetFragment(this.fragment, 1003);
            yesNoDialogFragment.show(this.fragment.getParentFragmentManager(), "tag_autodetect_ict220");
            return;
         }
         SelectIpDialogFragment selectIpDialogFragment = new SelectIpDialogFragment();
         selectIpDialogFragment.setTargetFragment(this.fragment, 100);
         selectIpDialogFragment.show(this.fragment.getParentFragmentManager(), "tag_SelectIpDialogFragment");
         return;
      }

      String printerAddress = ConfigStore.getString("printer_address");
      Long printerPort = FiscalConfig.getPrinterPort();
      // matcher is null only for a null address, and isEmpty is checked first, so matches is never
      // called on null.
      Matcher matcher = printerAddress != null ? Patterns.IP_ADDRESS.matcher(printerAddress) : null;
      if (!TextUtils.isEmpty(printerAddress) && matcher.matches()) {
         showConnecting(view);
         PantheonRAApplication.executor.execute(new BackgroundTask(printerAddress, printerPort.intValue()));
         return;
      }

      // No dialog or background task is started on this path, so only the status line changes.
      showPrinterNotConnected(view);
   }

   /**
    * Decides from Build fields alone whether the device has a built-in printer. No printer is
    * contacted, and the result is shown on rootView rather than on a passed view.
    */
   public final void detectBuiltInPrinter() {
      boolean isDorvoVan;
      // Each field is lowercased with Locale.ROOT so matching does not depend on the device
      // locale. A null field becomes empty, so contains and startsWith simply fail on it.
      String manufacturer = Build.MANUFACTURER;
      if (manufacturer != null) {
         manufacturer = manufacturer.toLowerCase(Locale.ROOT);
      } else {
         manufacturer = "";
      }
      String brand = Build.BRAND;
      if (brand != null) {
         brand = brand.toLowerCase(Locale.ROOT);
      } else {
         brand = "";
      }
      String model = Build.MODEL;
      if (model != null) {
         model = model.toLowerCase(Locale.ROOT);
      } else {
         model = "";
      }
      // DorvoVan devices, also those reporting the "sprd" brand with an N86 or P200 model
      if (manufacturer.contains("dorvovan") || brand.contains("dorvovan") || model.contains("dorvovan")) {
         isDorvoVan = true;
      } else {
         // The brand must equal "sprd" exactly, while the model needs only a prefix. For example,
         // brand "SPRD" with model "N86-A" counts as DorvoVan.
         if ("sprd".equals(brand) && (model.startsWith("n86") || model.startsWith("p200"))) {
            isDorvoVan = true;
         } else {
            isDorvoVan = false;
         }
      }
      if (isDorvoVan) {
         // The fixed name goes into the found label; no connection holder is created or changed on
         // this path.
         showPrinterFound(this.rootView, "DorvoVan Printer");
      } else {
         showPrinterNotConnected(this.rootView);
      }
   }

   /**
    * Starts Bluetooth detection after the user has chosen between auto and manual. Auto detection
    * drops the current holder, passes the same permission gate as connectBluetoothPrinter and runs
    * TaskRunnable with no address. Manual detection opens DeviceListActivity through the
    * fragment's launcher.
    */
   public final void detectBluetoothPrinter(boolean autoDetect) {
      View view = this.rootView;
      if (view == null) {
         return;
      }

      if (autoDetect) {
         this.printerFactory.getClass();
         SyraTraHelper.enabled = false;
         PrinterServiceHolder printerServiceHolder = PrinterContainerService.printerConnection;
         if (printerServiceHolder != null) {
            ((DataSource) printerServiceHolder.connection).closeConnection();
            printerServiceHolder.connected = false;
         }

         PrinterContainerService.printerConnection = null;

         // Same API 31 gate as connectBluetoothPrinter, but here a missing permission records TRUE
         // with no address.
         if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
            if (AppUtils.hasPermission("android.permission.BLUETOOTH_CONNECT") && AppUtils.hasPermission("android.permission.BLUETOOTH_SCAN")) {
               showConnecting(view);
               PantheonRAApplication.executor.execute(new TaskRunnable());
               return;
            }
            this.pendingAutoDetect = Boolean.TRUE;
            this.pendingPrinterAddress = null;
            Fragment fragment = this.fragment;
            if (fragment != null) {
               fragment.requestPermissions(new String[] { "android.permission.BLUETOOTH_CONNECT", "android.permission.BLUETOOTH_SCAN" }, 103);
            }
            ViewUtil.showLongToastResource(R.string.toast_bluetooth_permission_required_for_printer);
            return;
         }
         showConnecting(view);
         PantheonRAApplication.executor.execute(new TaskRunnable());

      } else {
         // No teardown happens here, so the previous holder stays open while the device list is
         // shown.
         this.fragment.deviceListLauncher.launch(new Intent(this.fragment.requireContext(), DeviceListActivity.class));
      }
   }

   /**
    * Entry point for detection from the selected interface spinner. It sets the status to
    * searching, calls runPrinterCheck, then branches on the interface ordinal: 0 lists USB
    * devices, 1 goes through Bluetooth, 2 goes to detectNetworkPrinter, 4 goes to
    * detectBuiltInPrinter, and any other ordinal shows not connected. A null view returns before
    * the status changes.
    */
   public final void detectPrinter(View view) {
      if (view == null) {
         return;
      }

      TextView textView = (TextView) findConfigView(R.id.printer_status);
      if (textView != null) {
         textView.setText(R.string.label_searching_for_printer);
      }

      runPrinterCheck();

      // The branches rely on the enum's declaration order, so reordering PrinterType constants
      // changes which detection runs.
      int ordinal = getSelectedInterface(view).ordinal();
      if (ordinal != 0) {
         if (ordinal == 1) {
            // Three outcomes. With no adapter, the case is logged and toasted as unsupported and
            // the status shows not connected. A disabled adapter triggers the system enable
            // request and detection stops here. An enabled adapter leads to an auto-or-manual
            // question with request code 1002.
            BluetoothAdapter adapter = AppUtils.getBluetoothAdapter(PantheonRAApplication.instance);
            if (adapter == null) {
               Log.log(3, "Printer", "Bluetooth not supported");
               ViewUtil.showShortToastResource(R.string.error_bt_not_supported);
               showPrinterNotConnected(view);
            } else if (!adapter.isEnabled()) {
               Log.log(3, "Printer", "Trying to enable Bluetooth");
               this.fragment.bluetoothEnableLauncher.launch(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"));
            } else {
               String title = this.fragment.getString(R.string.enum_printer);
               String message = this.fragment.getString(R.string.label_autodetect_printer_choice);
               String manualText = this.fragment.getString(R.string.label_manual);
               String autoText = this.fragment.getString(R.string.label_auto);
               YesNoDialogFragment choiceDialog = YesNoDialogFragment.newInstance(title, message);
               // Manual is the dialog's negative answer and Auto its positive one.
               choiceDialog.negativeText = manualText;
               choiceDialog.positiveText = autoText;
               choiceDialog.setTargetFragment(this.fragment, 1002);
               choiceDialog.show(this.fragment.getParentFragmentManager(), "tag_autodetect_bt");
            }
         } else if (ordinal == 2) {
            detectNetworkPrinter(view);
         } else if (ordinal != 4) {
            showPrinterNotConnected(view);
         } else {
            detectBuiltInPrinter();
         }
      } else {
         // The keys of the USB listing become usbDevices. With exactly one key, the printer is
         // taken at once: a synthetic enabled PrinterItem with that key as its description goes
         // straight to printerConnectResult, which saves it as printer_usb_address. With zero or
         // several keys, the choice dialog opens with request code 200, so an empty list still
         // opens it.
         Set usbKeys = CloudUtil.listUsbDevices(this.activity).keySet();
         ArrayList usbAddresses = new ArrayList(usbKeys);
         this.usbDevices = usbAddresses;
         if (usbAddresses.size() == 1) {
            PrinterType printerType = PrinterType.USB;
            String usbAddress = (String) this.usbDevices.get(0);
            PrinterItem printerItem = new PrinterItem();
            printerItem.name = "USB printer";
            printerItem.enabled = true;
            printerItem.description = usbAddress;
            printerItem.connectionType = printerType;
            // Called directly, not posted, so it runs on the caller's thread before detectPrinter
            // returns.
            printerConnectResult(printerItem);
            return;
        }

         SingleChoiceDialog usbChoiceDialog = SingleChoiceDialog.newInstance(this.fragment.getString(R.string.label_select_usb_printer), this.usbDevices, null);
         usbChoiceDialog.setTargetFragment(this.fragment, 200);
         usbChoiceDialog.show(this.fragment.getParentFragmentManager(), "tag_select_usb");
      }
   }

   /**
    * Resolves a view id to its binding field when one is mapped, and otherwise looks it up under
    * rootView. An unmapped id, a null binding, or a mapped field that is null all end in
    * findViewById. With neither a binding view nor rootView the result is null, which the callers
    * in this class check before use.
    */
   public final View findConfigView(int id) {
      BillLayoutBinding billLayoutBinding = this.binding;
      View view = null;
      if (billLayoutBinding != null) {
         if (id == R.id.button_detect_printer) {
            view = billLayoutBinding.buttonDetectPrinter;
         } else if (id == R.id.button_test_print) {
            view = billLayoutBinding.buttonTestPrint;
         } else if (id == R.id.printer_interface) {
            view = billLayoutBinding.printerInterface;
         } else if (id == R.id.printer_type) {
            view = billLayoutBinding.printerType;
         } else if (id == R.id.printer_model) {
            view = billLayoutBinding.printerModel;
         } else if (id == R.id.printer_hr) {
            view = billLayoutBinding.printerHr;
         } else if (id == R.id.feed) {
            view = billLayoutBinding.feed;
         } else if (id == R.id.cutter) {
            view = billLayoutBinding.cutter;
         } else if (id == R.id.drawer) {
            view = billLayoutBinding.drawer;
         } else if (id == R.id.more_details) {
            view = billLayoutBinding.moreDetails;
         } else if (id == R.id.useScanPayQr) {
            view = billLayoutBinding.useScanPayQr;
         } else if (id == R.id.layoutScanPayQr) {
            view = billLayoutBinding.layoutScanPayQr;
         } else if (id == R.id.double_wait_time) {
            view = billLayoutBinding.doubleWaitTime;
         } else if (id == R.id.double_wait_time_label) {
            view = billLayoutBinding.doubleWaitTimeLabel;
         } else if (id == R.id.buttonPath) {
            view = billLayoutBinding.buttonPath;
         } else if (id == R.id.bill_logo) {
            view = billLayoutBinding.billLogo;
         } else if (id == R.id.bill_logo_center) {
            view = billLayoutBinding.billLogoCenter;
         } else if (id == R.id.printer_status) {
            view = billLayoutBinding.printerStatus;
         } else if (id == R.id.test_print_status) {
            view = billLayoutBinding.testPrintStatus;
         } else if (id == R.id.ip_address_and_port) {
            view = billLayoutBinding.ipAddressAndPort;
         } else if (id == R.id.ip_address) {
            view = billLayoutBinding.ipAddress;
         } else if (id == R.id.port) {
            view = billLayoutBinding.port;
         } else if (id == R.id.printer_save_path) {
            view = billLayoutBinding.printerSavePath;
         } else if (id == R.id.printer_save_yn) {
            view = billLayoutBinding.printerSaveYn;
         } else if (id == R.id.bill_header) {
            view = billLayoutBinding.billHeader;
         } else if (id == R.id.bill_footer) {
            view = billLayoutBinding.billFooter;
         } else if (id == R.id.printer_always_double) {
            view = billLayoutBinding.printerAlwaysDouble;
         } else if (id == R.id.layoutDetectPrinter) {
            view = billLayoutBinding.layoutDetectPrinter;
         } else if (id == R.id.isAutoselectEnabled) {
            view = billLayoutBinding.isAutoselectEnabled;
         } else if (id == R.id.header) {
            view = billLayoutBinding.header;
         }
      }

      return view != null ? view : (this.rootView != null ? this.rootView.findViewById(id) : null);
   }

   /**
    * Undoes showConnecting: it re-enables the detect button and dismisses the dialog tagged
    * tag_connecting if one is showing. dismissAllowingStateLoss lets this run after the fragment's
    * state is saved without an IllegalStateException.
    */
   public final void hideConnecting(View view) {
      ViewUtil.setViewEnabled(view, R.id.button_detect_printer, true);
      Fragment fragment = this.fragment;
      if (fragment != null && fragment.getParentFragmentManager() != null) {
         DialogFragment dialog = (DialogFragment) this.fragment.getParentFragmentManager().findFragmentByTag("tag_connecting");
         if (dialog != null) {
            dialog.dismissAllowingStateLoss();
         }
      }
   }

   /**
    * Puts the found label with the printer name and the online icon on the status line. The
    * connecting dialog is hidden only when the status view exists, so a null view or a layout
    * without printer_status leaves the dialog showing.
    */
   public final void showPrinterFound(View view, String printerName) {
      if (view != null) {
         TextView textView = (TextView) findConfigView(R.id.printer_status);
         if (textView != null) {
            textView.setText(this.fragment.getString(R.string.label_printer_found_prefix, printerName));
            textView.setCompoundDrawablesWithIntrinsicBounds(android.R.drawable.presence_online, 0, 0, 0);
            hideConnecting(view);
         }
      }
   }

   /**
    * Works like showPrinterFound but with the not-connected text and the red alert icon; the same
    * null cases skip hideConnecting.
    */
   public final void showPrinterNotConnected(View view) {
      if (view != null) {
         TextView textView = (TextView) findConfigView(R.id.printer_status);
         if (textView != null) {
            textView.setText(R.string.label_printer_not_connected);
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_alert_red, 0, 0, 0);
            hideConnecting(view);
         }
      }
   }

   /**
    * Binds this controller to a newly created view and fills every control from stored settings
    * before any listener is attached. The order matters: a stale binding is dropped before
    * rootView changes, and fragment and activity are set before the spinners, which need the
    * activity. Defaults chain from each other: with nothing stored, the interface becomes
    * Bluetooth, the device OCPP_M05 and the paper POS_58. A stored non-Bluetooth interface with no
    * device leaves the device null, and then the paper is null unless its code is stored.
    */
   public final void bindView(PrinterFragmentBase printerFragmentBase, View view) {
      BillLayoutBinding billLayoutBinding = this.binding;
      boolean bindingOutdated = billLayoutBinding != null && view != billLayoutBinding.root;
      if (bindingOutdated) {
         this.binding = null;
      }
      this.rootView = view;
      this.fragment = printerFragmentBase;
      this.activity = printerFragmentBase.getActivity();
      View boundView = this.rootView;
      PrinterType printerType = FiscalConfig.getPrinterInterfaceType() != null ? FiscalConfig.getPrinterInterfaceType() : PrinterType.BT;
      FiscalDevice fiscalDevice = FiscalConfig.getPrinterType();

      if (fiscalDevice == null && printerType == PrinterType.BT) {
         fiscalDevice = FiscalDevice.OCPP_M05;
      }

      ViewUtil.populateEnumSpinner(boundView, R.id.printer_interface, this.activity, PrinterType.class, printerType);
      // The device spinner offers only what the interface's getRelatedJobs returns, preselecting
      // fiscalDevice.
      ViewUtil.populatePrinterSpinner(boundView, this.activity, printerType.getRelatedJobs(), fiscalDevice);
      String paperCode = ConfigStore.getString("printer_model");
      // An unknown or missing code maps to null here.
      PrinterPaper paper = (PrinterPaper) PrinterPaper.BY_CODE.get(paperCode);
      if (paper == null && fiscalDevice == FiscalDevice.OCPP_M05) {
         paper = PrinterPaper.POS_58;
      }

      ViewUtil.populateEnumSpinner(boundView, R.id.printer_model, this.activity, PrinterPaper.class, paper);
      ViewUtil.setCheckedState(boundView, R.id.printer_hr, ConfigStore.getBoolean("printer_hr_slova"));
      // Missing values fall back to 0 for the feed and true for the drawer; the getBoolean keys
      // take ConfigStore's own default.
      ViewUtil.setSeekBarProgress(boundView, R.id.feed, ConfigStore.getIntOrDefault(0, "printer_feed"));
      ViewUtil.setCheckedState(boundView, R.id.cutter, ConfigStore.getBoolean("printer_cutter"));
      ViewUtil.setCheckedState(boundView, R.id.drawer, ConfigStore.getBooleanOrDefault("printer_drawer_yn", true));
      ViewUtil.setCheckedState(boundView, R.id.more_details, FiscalConfig.isPrinterMoreDetails());

      if (findConfigView(R.id.useScanPayQr) != null) {
         ViewUtil.setCheckedState(boundView, R.id.useScanPayQr, ConfigStore.getBooleanOrDefault("si_scan_pay_qr_enabled", false));
      }
      ViewUtil.setViewText(boundView, R.id.bill_header, ConfigStore.getString("printer_bill_header"));
      ViewUtil.setViewText(boundView, R.id.bill_footer, ConfigStore.getString("printer_bill_footer"));
      ViewUtil.setCheckedState(boundView, R.id.printer_save_yn, ConfigStore.getBoolean("printer_save_yn"));
      ViewUtil.setViewText(boundView, R.id.printer_save_path, FiscalConfig.getPrinterSavePath());
      ViewUtil.setCheckedState(boundView, R.id.printer_always_double, ConfigStore.getBoolean("printer_double_print"));
      // The wait time is stored in milliseconds and shown in whole seconds by integer division:
      // 2500 becomes 2 on the seek bar and "2 sec" in the label.
      ViewUtil.setSeekBarProgress(boundView, R.id.double_wait_time, ConfigStore.getIntOrDefault(0, "printer_double_print_wait_time") / 1000);
      showDoubleWaitTime(boundView, ConfigStore.getIntOrDefault(0, "printer_double_print_wait_time") / 1000);

      String logoPictureUid = ConfigStore.getString("printer_bill_logo_picture_uid");
      ImageView imageView = (ImageView) findConfigView(R.id.bill_logo);
      if (imageView != null) {
         // State saving is turned off for this view, so its image comes only from the steps below
         // each time the screen is bound.
         imageView.setSaveEnabled(false);
         // Three cases. No stored uid, or a uid whose picture or file cannot be found, both clear
         // any Glide request on the view and show the camera placeholder. Otherwise the file is
         // loaded through Glide with a 300 by 300 target size. Clearing first keeps an earlier
         // pending load from replacing the placeholder.
         if (logoPictureUid == null) {
            RequestManager requestManager = Glide.with(imageView);
            requestManager.getClass();
            requestManager.clear(imageView);
            imageView.setImageResource(R.drawable.ic_camera);
         } else {
            Picture picture = (Picture) new Picture().get(logoPictureUid);
            File pictureFile = picture != null ? picture.getPictureFile() : null;
            if (pictureFile == null) {
               RequestManager requestManager = Glide.with(imageView);
               requestManager.getClass();
               requestManager.clear(imageView);
               imageView.setImageResource(R.drawable.ic_camera);
            } else {
               RequestManager requestManager = Glide.with(imageView);
               requestManager.getClass();
               requestManager.load(pictureFile).override(300, 300).into(imageView);
            }
         }
      }

      // Uses the stored interface and device, not the spinner selections, to set field visibility.
      updateInterfaceVisibility(FiscalConfig.getPrinterInterfaceType(), FiscalConfig.getPrinterType());

      // Listeners are attached only after the values above are set, so the initial check states
      // and seek bar positions do not run their change handlers. Each listener gets this
      // controller and a number that differs per view within its listener class.
      Button detectButton = (Button) findConfigView(R.id.button_detect_printer);
      if (detectButton != null) {
         detectButton.setOnClickListener(new PrinterClickListener(this, 2));
      }

      Button testPrintButton = (Button) findConfigView(R.id.button_test_print);
      if (testPrintButton != null) {
         testPrintButton.setOnClickListener(new PrinterClickListener(this, 3));
      }

      Spinner interfaceSpinner = (Spinner) findConfigView(R.id.printer_interface);
      if (interfaceSpinner != null) {
         interfaceSpinner.setOnItemSelectedListener(new ItemSelectListener(this, 0));
      }

      Spinner typeSpinner = (Spinner) findConfigView(R.id.printer_type);
      if (typeSpinner != null) {
         typeSpinner.setOnItemSelectedListener(new ItemSelectListener(this, 1));
      }

      Spinner modelSpinner = (Spinner) findConfigView(R.id.printer_model);
      if (modelSpinner != null) {
         modelSpinner.setOnItemSelectedListener(new ItemSelectListener(this, 2));
      }

      CompoundButton hrLettersCheck = (CompoundButton) findConfigView(R.id.printer_hr);
      if (hrLettersCheck != null) {
         hrLettersCheck.setOnCheckedChangeListener(new CheckChangeListener(this, 2));
      }

      SeekBar feedSeekBar = (SeekBar) findConfigView(R.id.feed);
      if (feedSeekBar != null) {
         feedSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 1));
      }

      CompoundButton cutterCheck = (CompoundButton) findConfigView(R.id.cutter);
      if (cutterCheck != null) {
         cutterCheck.setOnCheckedChangeListener(new CheckChangeListener(this, 3));
      }

      CompoundButton drawerCheck = (CompoundButton) findConfigView(R.id.drawer);
      if (drawerCheck != null) {
         drawerCheck.setOnCheckedChangeListener(new CheckChangeListener(this, 4));
      }

      CompoundButton moreDetailsCheck = (CompoundButton) findConfigView(R.id.more_details);
      if (moreDetailsCheck != null) {
         moreDetailsCheck.setOnCheckedChangeListener(new CheckChangeListener(this, 0));
      }

      CompoundButton scanPayQrCheck = (CompoundButton) findConfigView(R.id.useScanPayQr);
      if (scanPayQrCheck != null) {
         // Only the scan-pay checkbox uses CheckChangeHandler; updateInterfaceVisibility raises
         // ignoreCheckedChange around its own setChecked on this box.
         scanPayQrCheck.setOnCheckedChangeListener(new CheckChangeHandler(this, 1));
      }
      SeekBar waitTimeSeekBar = (SeekBar) findConfigView(R.id.double_wait_time);
      if (waitTimeSeekBar != null) {
         waitTimeSeekBar.setOnSeekBarChangeListener(new SeekBarListener(this, 0));
      }
      View pathButton = findConfigView(R.id.buttonPath);
      if (pathButton != null) {
         pathButton.setOnClickListener(new PrinterClickListener(this, 0));
      }
      ImageView logoView = (ImageView) findConfigView(R.id.bill_logo);
      if (logoView != null) {
         logoView.setOnClickListener(new PrinterClickListener(this, 1));
         logoView.setOnLongClickListener(new PrinterLongClickListener(this, 2));
      }
      CompoundButton logoCenterCheck = (CompoundButton) findConfigView(R.id.bill_logo_center);
      if (logoCenterCheck != null) {
         logoCenterCheck.setOnCheckedChangeListener(new CheckChangeListener(this, 1));
      }
   }

   /**
    * Rebuilds the shared holder unless it already matches the stored interface type, device,
    * address and port. Any mismatch, a missing holder, or a holder with a null port leads to
    * teardown and createPrinter; for example, a holder at port 9100 with 9101 now stored is
    * replaced. A PdfException leaves printerConnection null and is only logged, so callers never
    * see it.
    */
   public final void recreatePrinterIfChanged() {
      PrinterType printerInterfaceType = FiscalConfig.getPrinterInterfaceType();
      FiscalDevice printerType = FiscalConfig.getPrinterType();
      String printerAddress = ConfigStore.getString("printer_address");
      Long printerPort = FiscalConfig.getPrinterPort();
      this.printerFactory.getClass();
      PrinterServiceHolder printerServiceHolder = PrinterContainerService.printerConnection;
      // Interface and device are compared by identity, which is exact for enum constants; address
      // and port use equals.
      if (printerServiceHolder != null && printerServiceHolder.printerType == printerInterfaceType && printerServiceHolder.fiscalDevice == printerType && ((String) printerServiceHolder.address).equals(printerAddress)) {
         Long currentPort = (Long) printerServiceHolder.port;
         if (currentPort != null && currentPort.equals(printerPort)) {
            return;
         }
      }
      // Unlike connectBluetoothPrinter, this path does not null the field before createPrinter, so
      // it keeps pointing at the closed holder until the new one is assigned.
      try {
         this.printerFactory.getClass();
         SyraTraHelper.enabled = false;
         PrinterServiceHolder currentHolder = PrinterContainerService.printerConnection;
         if (currentHolder != null) {
            ((DataSource) currentHolder.connection).closeConnection();
            currentHolder.connected = false;
         }
         try {
            PrinterContainerService.printerConnection = this.printerFactory.createPrinter();
         } catch (PdfException e) {
            PrinterContainerService.printerConnection = null;
            throw e;
         }
      } catch (PdfException ex) {
         Log.debugWithException("ConfigPrinterFragmentController", "Error creating printer instance", ex);
      }
   }

   /**
    * Runs the batched PrinterSettingsSaver over ConfigStore for the bound view; nothing happens
    * before bindView.
    */
   public final void runPrinterCheck() {
      View view = this.rootView;
      if (view == null) {
         return;
      }

      ConfigStore.runBatched(new PrinterSettingsSaver(this, view, 0));
   }

   /**
    * Builds the label as "<wait time label>: N sec", with N already in seconds.
    */
   public final void showDoubleWaitTime(View view, int seconds) {
      ViewUtil.setViewText(view, R.id.double_wait_time_label, this.fragment.getString(R.string.label_double_print_wait_time) + ": " + String.valueOf(seconds) + " sec");
   }

   /**
    * Disables the detect button and shows the searching dialog under tag_connecting; the tag
    * lookup keeps repeated calls from stacking dialogs. hideConnecting is the counterpart, run by
    * showPrinterFound, showPrinterNotConnected and printerConnectResult.
    */
   public final void showConnecting(View view) {
      ViewUtil.setViewEnabled(view, R.id.button_detect_printer, false);
      if (this.fragment.getParentFragmentManager().findFragmentByTag("tag_connecting") == null) {
         ProgressDialogFragment.newInstance(null, this.fragment.getString(R.string.title_searching_for_device), false).show(this.fragment.getParentFragmentManager(), "tag_connecting");
      }
   }

   /**
    * Handles the payment terminal check result on the main thread. The holder is first rebuilt
    * from the stored settings if they changed, so the connected flag lands on the current holder.
    * The status then names ASSECO_ICT220 or shows not connected.
    */
   @Subscribe(threadMode = ThreadMode.MAIN)
   public void posTerminalConnectResult(BooleanHolder booleanHolder) {
      recreatePrinterIfChanged();
      this.printerFactory.getClass();
      PrinterServiceHolder printerServiceHolder = PrinterContainerService.printerConnection;
      if (printerServiceHolder != null) {
         // Only the flag is set; a null holder, as left by a failed rebuild, is skipped.
         printerServiceHolder.connected = booleanHolder.enabled;
      }

      if (booleanHolder.enabled) {
         showPrinterFound(this.rootView, FiscalDevice.ASSECO_ICT220.toString());
      } else {
         showPrinterNotConnected(this.rootView);
      }
   }

   // Sticky: the network check that the screen starts as its view is made may answer before
   // onStart registers this controller; the last answer is delivered then, once, queued after the
   // "searching" dialog that the check showed.
   @Subscribe(threadMode = ThreadMode.MAIN_ORDERED, sticky = true)
   public void printerConnectResult(PrinterItem printerItem) {
      // Removing the sticky event right away keeps it from being redelivered at the next
      // registration.
      org.greenrobot.eventbus.EventBus.getDefault().removeStickyEvent(printerItem);
      hideConnecting(this.rootView);
      this.printerFactory.getClass();
      // Records the result in three steps. First, the connected flag goes on the holder as it is
      // now. Next, a found printer's description is saved as printer_usb_address for USB or as
      // printer_address otherwise, together with its interface key. Finally the holder is rebuilt:
      // an item carrying a BluetoothConnection gets a holder built from that connection, and
      // otherwise recreatePrinterIfChanged compares against the values just saved. A failed result
      // still reaches the rebuild step.
      PrinterServiceHolder printerServiceHolder = PrinterContainerService.printerConnection;
      if (printerServiceHolder != null) {
         printerServiceHolder.connected = printerItem.enabled;
      }

      if (printerItem.enabled) {
         showPrinterFound(this.rootView, printerItem.name);
         if (printerItem.description != null) {
            if (printerItem.connectionType == PrinterType.USB) {
               ConfigStore.setString("printer_usb_address", printerItem.description, true);
            } else {
               ConfigStore.setString("printer_address", printerItem.description, true);
            }
         }

         if (printerItem.connectionType != null) {
            ConfigStore.setString("printer_interface_type", printerItem.connectionType.key, true);
         }
      } else {
         showPrinterNotConnected(this.rootView);
      }

      // The old holder is closed before the factory call, so if createBluetoothPrinter throws,
      // printerConnection is null and the failure is only logged.
      BluetoothConnection bluetoothConnection = printerItem.source;
      if (bluetoothConnection != null) {
         try {
            this.printerFactory.getClass();
            SyraTraHelper.enabled = false;
            PrinterServiceHolder currentHolder = PrinterContainerService.printerConnection;
            if (currentHolder != null) {
               ((DataSource) currentHolder.connection).closeConnection();
               currentHolder.connected = false;
            }

            try {
               PrinterContainerService.printerConnection = this.printerFactory.createBluetoothPrinter(bluetoothConnection);
               return;
            } catch (PdfException e) {
               PrinterContainerService.printerConnection = null;
               throw e;
            }
         } catch (PdfException ex) {
            Log.debugWithException("ConfigPrinterFragmentController", "Error creating printer instance", ex);
            return;
         }
      }
      // With no Bluetooth source, the saved address and interface decide whether the holder is
      // rebuilt.
      recreatePrinterIfChanged();
   }

   /**
    * Shows or hides the IP and port fields and the detect row for an interface, then sets the
    * scan-pay row. By ordinal: 2 shows the fields and fills them, 3 hides both, and 0, 1, 4 and
    * null hide the fields and show the detect row. Any ordinal above 4 leaves both as they are.
    */
   public final void updateInterfaceVisibility(PrinterType printerType, FiscalDevice fiscalDevice) {
      if (printerType != null) {
         int ordinal = printerType.ordinal();
         if (ordinal != 0) {
            if (ordinal != 1) {
               if (ordinal == 2) {
                  View ipAddressAndPort = findConfigView(R.id.ip_address_and_port);
                  if (ipAddressAndPort != null) {
                     // Only the network interface shows the IP and port fields, and only ordinal 3
                     // hides the detect row as well.
                     ipAddressAndPort.setVisibility(View.VISIBLE);
                  }

                  // The detect row is set through ViewUtil on rootView, while the IP row above
                  // goes through findConfigView.
                  ViewUtil.setViewVisibility(this.rootView, R.id.layoutDetectPrinter, View.VISIBLE);
                  // ASSECO_ICT220 reads the payment terminal's own address and port, with "3000"
                  // when no port is stored; any other device uses printer_address and the printer
                  // port.
                  String address = fiscalDevice == FiscalDevice.ASSECO_ICT220
                      ? ConfigStore.getString("pos_terminal_ip") :
                        ConfigStore.getString("printer_address");
                  Long printerPort = fiscalDevice == FiscalDevice.ASSECO_ICT220
                          ? (Long) Long.parseLong(TextUtils.isEmpty(ConfigStore.getString("pos_terminal_port"))
                                      ? "3000"
                                      : ConfigStore.getString("pos_terminal_port")) :
                            FiscalConfig.getPrinterPort();

                  TextView ipAddressView = (EditText) findConfigView(R.id.ip_address);
                  if (address != null && !address.trim().isEmpty() && !address.contains(":") && ipAddressView != null) {
                     ipAddressView.setText(address);
                  }

                  TextView portView = (EditText) findConfigView(R.id.port);
                  if (portView != null) {
                     portView.setText(String.valueOf(printerPort));
                  }
               } else if (ordinal != 3) {
                  if (ordinal == 4) {
                     ViewUtil.setViewVisibility(this.rootView, R.id.ip_address_and_port, View.GONE);
                     ViewUtil.setViewVisibility(this.rootView, R.id.layoutDetectPrinter, View.VISIBLE);
                  }
               } else {
                  ViewUtil.setViewVisibility(this.rootView, R.id.ip_address_and_port, View.GONE);
                  ViewUtil.setViewVisibility(this.rootView, R.id.layoutDetectPrinter, View.GONE);
               }
            } else {
               ViewUtil.setViewVisibility(this.rootView, R.id.ip_address_and_port, View.GONE);
               ViewUtil.setViewVisibility(this.rootView, R.id.layoutDetectPrinter, View.VISIBLE);
            }
         } else {
            ViewUtil.setViewVisibility(this.rootView, R.id.ip_address_and_port, View.GONE);
            ViewUtil.setViewVisibility(this.rootView, R.id.layoutDetectPrinter, View.VISIBLE);
         }
      } else {
         ViewUtil.setViewVisibility(this.rootView, R.id.ip_address_and_port, View.GONE);
         ViewUtil.setViewVisibility(this.rootView, R.id.layoutDetectPrinter, View.VISIBLE);
      }

      View view = this.rootView;
      if (view != null) {
         // The row is shown only for Slovenia and only when the device selected on screen, not the
         // stored one, is SUNMI or OCPP_M05.
         boolean showScanPayQr = FiscalConfig.getCountry() == Country2.SLOVENIA && (getSelectedType(view) == FiscalDevice.SUNMI || getSelectedType(view) == FiscalDevice.OCPP_M05);

         // Hiding the row leaves the checkbox's checked state as it is.
         ViewUtil.setViewVisible(view, R.id.layoutScanPayQr, showScanPayQr);
         CompoundButton compoundButton = (CompoundButton) findConfigView(R.id.useScanPayQr);
         // This only ever checks the box and never clears it, and only when the row is shown, the
         // stored flag is true and the box is unchecked. The flag is raised around setChecked so
         // the change is marked as coming from code.
         if (showScanPayQr && compoundButton != null && !compoundButton.isChecked() && ConfigStore.getBooleanOrDefault("si_scan_pay_qr_enabled", false)) {
            this.ignoreCheckedChange = true;
            compoundButton.setChecked(true);
            this.ignoreCheckedChange = false;
         }
      }
   }
}
