/*
 * Builds the printer settings view, checks that each required child view exists, and on a fresh
 * start reports or re-establishes the printer connection. The inflated layout's children are
 * looked up one at a time; the first missing one ends the chain and is reported by resource name.
 * With all present they are packed into a BillLayoutBinding, handed with the root to the shared
 * controller, which then drives later work. On first creation the static PrinterContainerService
 * connection is inspected: a connected link is shown as found, an unconnected one is retried
 * according to the saved interface type, and no link shows not connected. onDestroyView drops the
 * view references again.
 */
package app.config.printer;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import app.bill.layout.BillLayoutBinding;
import app.config.ConfigStore;
import app.config.FiscalConfig;
import app.enums.FiscalDevice;
import app.enums.PrinterType;
import app.fiscal3.CloudUtil;

import app.checks.Checks;

import eu.ralsaren.pantheonra.print.PrinterContainerService;

import java.util.Locale;

import printer.PrinterServiceHolder;

import si.a1.blagajna.R;

public class PrinterDetailFragment extends PrinterFragmentBase {

    /**
     * Assigned only after every lookup succeeds and cleared in onDestroyView, so it is non-null
     * only while the view exists.
     */
    public BillLayoutBinding binding;

    /**
     * Returns the root ScrollView on success; when any required view is absent it calls
     * Checks.fail and returns null.
     */
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching; the fragment machinery adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_config_printer_detail, container, false);

        // id always names the view about to be looked up, so when a lookup yields null the failure
        // message at the end names exactly that view. Each step assigns id before its lookup, and
        // a new lookup must keep that order.
        int id = R.id.bill_footer;
        // Lookups run in alphabetical order of the ids, the same order in which the views are
        // passed to the BillLayoutBinding constructor below.
        EditText billFooter = (EditText) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.bill_footer);
        if (billFooter != null) {
            id = R.id.bill_header;
            EditText billHeader = (EditText) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.bill_header);
            if (billHeader != null) {
                id = R.id.bill_logo;
                // bill_logo is the ImageView that the logo result handler and the logo delete
                // dialog update by id. Each cast here is checked at runtime: a view of the wrong
                // widget type throws ClassCastException instead of reaching the missing-view
                // report.
                ImageView billLogo = (ImageView) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.bill_logo);
                if (billLogo != null) {
                    id = R.id.bill_logo_center;
                    Switch billLogoCenter = (Switch) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.bill_logo_center);
                    if (billLogoCenter != null) {
                        id = R.id.button_detect_printer;
                        Button buttonDetectPrinter = (Button) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.button_detect_printer);
                        if (buttonDetectPrinter != null) {
                            id = R.id.buttonPath;
                            // buttonPath is bound as an ImageView, so the layout must declare it
                            // as an ImageView or a subclass, not as a Button.
                            ImageView buttonPath = (ImageView) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.buttonPath);
                            if (buttonPath != null) {
                                id = R.id.button_test_print;
                                Button buttonTestPrint = (Button) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.button_test_print);
                                if (buttonTestPrint != null) {
                                    id = R.id.cutter;
                                    Switch cutter = (Switch) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.cutter);
                                    if (cutter != null) {
                                        id = R.id.double_wait_time;
                                        SeekBar doubleWaitTime = (SeekBar) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.double_wait_time);
                                        if (doubleWaitTime != null) {
                                            id = R.id.double_wait_time_label;
                                            TextView doubleWaitTimeLabel =
                                                    (TextView) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.double_wait_time_label);
                                            if (doubleWaitTimeLabel != null) {
                                                id = R.id.drawer;
                                                Switch drawer = (Switch) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.drawer);
                                                if (drawer != null) {
                                                    id = R.id.feed;
                                                    SeekBar feed = (SeekBar) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.feed);
                                                    if (feed != null) {
                                                        id = R.id.header;
                                                        LinearLayout header = (LinearLayout) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.header);
                                                        if (header != null) {
                                                            id = R.id.ip_address;
                                                            // ip_address, like port below, is written by id from
                                                            // PrinterFragmentBase when an ICT220 address is
                                                            // picked from the IP dialog.
                                                            EditText ipAddress = (EditText) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.ip_address);
                                                            if (ipAddress != null) {
                                                                id = R.id.ip_address_and_port;
                                                                LinearLayout ipAddressAndPort =
                                                                        (LinearLayout) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.ip_address_and_port);
                                                                if (ipAddressAndPort != null) {
                                                                    id = R.id.isAutoselectEnabled;
                                                                    // isAutoselectEnabled is the only CheckBox in the
                                                                    // set; the other toggles are Switches, so the layout
                                                                    // type must match exactly.
                                                                    CheckBox isAutoselectEnabled =
                                                                            (CheckBox) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.isAutoselectEnabled);
                                                                    if (isAutoselectEnabled != null) {
                                                                        id = R.id.layoutDetectPrinter;
                                                                        LinearLayout layoutDetectPrinter =
                                                                                (LinearLayout) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.layoutDetectPrinter);
                                                                        if (layoutDetectPrinter != null) {
                                                                            id = R.id.layoutScanPayQr;
                                                                            LinearLayout layoutScanPayQr =
                                                                                    (LinearLayout) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.layoutScanPayQr);
                                                                            if (layoutScanPayQr != null) {
                                                                                id = R.id.more_details;
                                                                                Switch moreDetails = (Switch) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.more_details);
                                                                                if (moreDetails != null) {
                                                                                    id = R.id.port;
                                                                                    // port receives the fixed text "3000" together with
                                                                                    // ip_address when an ICT220 address is picked.
                                                                                    EditText port = (EditText) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.port);
                                                                                    if (port != null) {
                                                                                        id = R.id.printer_always_double;
                                                                                        Switch printerAlwaysDouble =
                                                                                                (Switch) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.printer_always_double);
                                                                                        if (printerAlwaysDouble != null) {
                                                                                            id = R.id.printer_hr;
                                                                                            Switch printerHr = (Switch) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.printer_hr);
                                                                                            if (printerHr != null) {
                                                                                                id = R.id.printer_interface;
                                                                                                Spinner printerInterface =
                                                                                                        (Spinner) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.printer_interface);
                                                                                                if (printerInterface != null) {
                                                                                                    id = R.id.printer_model;
                                                                                                    // printer_model is the spinner that
                                                                                                    // PrinterFragmentBase refills with PrinterPaper
                                                                                                    // values, preselecting POS_80, after an ICT220
                                                                                                    // address is picked.
                                                                                                    Spinner printerModel =
                                                                                                            (Spinner) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.printer_model);
                                                                                                    if (printerModel != null) {
                                                                                                        id = R.id.printer_save_path;
                                                                                                        TextView printerSavePath =
                                                                                                                (TextView) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.printer_save_path);
                                                                                                        if (printerSavePath != null) {
                                                                                                            id = R.id.printer_save_yn;
                                                                                                            Switch printerSaveYn =
                                                                                                                    (Switch) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.printer_save_yn);
                                                                                                            if (printerSaveYn != null) {
                                                                                                                id = R.id.printer_status;
                                                                                                                TextView printerStatus =
                                                                                                                        (TextView) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.printer_status);
                                                                                                                if (printerStatus != null) {
                                                                                                                    id = R.id.printer_type;
                                                                                                                    Spinner printerType =
                                                                                                                            (Spinner) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.printer_type);
                                                                                                                    if (printerType != null) {
                                                                                                                        id = R.id.test_print_status;
                                                                                                                        TextView testPrintStatus =
                                                                                                                                (TextView) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.test_print_status);
                                                                                                                        if (testPrintStatus != null) {
                                                                                                                            id = R.id.useScanPayQr;
                                                                                                                            Switch useScanPayQr =
                                                                                                                                    (Switch) com.bumptech.glide.QueryHelpers.findChildView(view, R.id.useScanPayQr);
                                                                                                                            if (useScanPayQr != null) {
                                                                                                                                // The root cast requires the layout's top element to
                                                                                                                                // be a ScrollView; any other root type throws
                                                                                                                                // ClassCastException here.
                                                                                                                                ScrollView rootView = (ScrollView) view;
                                                                                                                                // Argument order must match the BillLayoutBinding
                                                                                                                                // constructor exactly; several neighbours share a
                                                                                                                                // widget type (Switch, SeekBar, EditText,
                                                                                                                                // LinearLayout), so a swap would still compile but
                                                                                                                                // bind the wrong widget.
                                                                                                                                binding = new BillLayoutBinding(rootView, billFooter, billHeader, billLogo,
                                                                                                                                        billLogoCenter, buttonDetectPrinter, buttonPath, buttonTestPrint, cutter,
                                                                                                                                        doubleWaitTime, doubleWaitTimeLabel, drawer, feed, header, ipAddress,
                                                                                                                                        ipAddressAndPort, isAutoselectEnabled, layoutDetectPrinter, layoutScanPayQr,
                                                                                                                                        moreDetails, port, printerAlwaysDouble, printerHr, printerInterface,
                                                                                                                                        printerModel, printerSavePath, printerSaveYn, printerStatus, printerType,
                                                                                                                                        testPrintStatus, useScanPayQr);
                                                                                                                                // The binding is given to the controller before
                                                                                                                                // bindView runs, so it is already in place when
                                                                                                                                // bindView receives the same root.
                                                                                                                                presenter.binding = binding;
                                                                                                                                presenter.bindView(this, rootView);
                                                                                                                                // Labelled block: each reconnect branch leaves it
                                                                                                                                // with break detect, which skips the final found or
                                                                                                                                // not-connected report below.
                                                                                                                                detect:
                                                                                                                                {
                                                                                                                                    // Detection runs only on a fresh creation; when
                                                                                                                                    // savedInstanceState is non-null, as after
                                                                                                                                    // recreation with saved state, the status is not
                                                                                                                                    // rechecked here.
                                                                                                                                    if (savedInstanceState == null) {
                                                                                                                                        // With no connection object, the controller may
                                                                                                                                        // rebuild one from the saved settings; the static
                                                                                                                                        // field is read again afterwards because that call
                                                                                                                                        // can replace it.
                                                                                                                                        if (PrinterContainerService.printerConnection == null) {
                                                                                                                                            presenter.recreatePrinterIfChanged();
                                                                                                                                        }
                                                                                                                                        // Three outcomes follow: null still means not
                                                                                                                                        // connected and is reported below, a connected
                                                                                                                                        // holder is reported as found below, and a present
                                                                                                                                        // but unconnected holder goes through the reconnect
                                                                                                                                        // ladder.
                                                                                                                                        if (PrinterContainerService.printerConnection != null) {
                                                                                                                                            PrinterServiceHolder holder = PrinterContainerService.printerConnection;
                                                                                                                                            if (holder == null || !holder.connected) {
                                                                                                                                                // Not connected yet: reconnect using the saved printer configuration
                                                                                                                                                PrinterType savedType = FiscalConfig.getPrinterInterfaceType();
                                                                                                                                                FiscalDevice savedDevice = FiscalConfig.getPrinterType();
                                                                                                                                                // USB needs a saved device address. Nothing is
                                                                                                                                                // connected here: the address is only looked up
                                                                                                                                                // among the keys of the currently attached devices,
                                                                                                                                                // and the status shows "USB printer" found or not
                                                                                                                                                // connected accordingly.
                                                                                                                                                if (savedType == PrinterType.USB
                                                                                                                                                        && !TextUtils.isEmpty(ConfigStore.getString("printer_usb_address"))) {
                                                                                                                                                    String usbAddress = ConfigStore.getString("printer_usb_address");
                                                                                                                                                    boolean attached = CloudUtil.listUsbDevices(presenter.activity)
                                                                                                                                                            .containsKey(usbAddress);
                                                                                                                                                    View root = presenter.rootView;
                                                                                                                                                    if (attached) {
                                                                                                                                                        presenter.showPrinterFound(root, "USB printer");
                                                                                                                                                        break detect;
                                                                                                                                                    }
                                                                                                                                                    presenter.showPrinterNotConnected(root);
                                                                                                                                                    break detect;
                                                                                                                                                }
                                                                                                                                                // An ETHERNET ASSECO_ICT220 terminal needs both its
                                                                                                                                                // IP and port saved; with either missing, no later
                                                                                                                                                // branch matches this device and no status is shown.
                                                                                                                                                if (savedType == PrinterType.ETHERNET && savedDevice == FiscalDevice.ASSECO_ICT220
                                                                                                                                                        && !TextUtils.isEmpty(ConfigStore.getString("pos_terminal_ip"))
                                                                                                                                                        && !TextUtils.isEmpty(ConfigStore.getString("pos_terminal_port"))) {
                                                                                                                                                    presenter.detectNetworkPrinter(presenter.rootView);
                                                                                                                                                    break detect;
                                                                                                                                                }
                                                                                                                                                // Other Ethernet printers need only printer_address;
                                                                                                                                                // detection is left to detectNetworkPrinter, which
                                                                                                                                                // receives the root view but no address.
                                                                                                                                                if (savedType == PrinterType.ETHERNET && savedDevice != FiscalDevice.ASSECO_ICT220
                                                                                                                                                        && !TextUtils.isEmpty(ConfigStore.getString("printer_address"))) {
                                                                                                                                                    ConfigStore.getString("printer_address");
                                                                                                                                                    presenter.detectNetworkPrinter(presenter.rootView);
                                                                                                                                                    break detect;
                                                                                                                                                }
                                                                                                                                                // The stored address is uppercased only for the
                                                                                                                                                // format check, because checkBluetoothAddress
                                                                                                                                                // accepts only uppercase hex, so an address saved in
                                                                                                                                                // lowercase hex still passes. The controller then
                                                                                                                                                // receives the address exactly as stored.
                                                                                                                                                if (savedType == PrinterType.BT
                                                                                                                                                        && !TextUtils.isEmpty(ConfigStore.getString("printer_address"))
                                                                                                                                                        && BluetoothAdapter.checkBluetoothAddress(ConfigStore.getString("printer_address")
                                                                                                                                                        .toUpperCase(Locale.US))) {
                                                                                                                                                    presenter.connectBluetoothPrinter(presenter.rootView, ConfigStore.getString("printer_address"));
                                                                                                                                                    break detect;
                                                                                                                                                }
                                                                                                                                                // The DORVOVAN terminal needs no saved address. Only
                                                                                                                                                // the type and device pair must match.
                                                                                                                                                if (savedType == PrinterType.TERMINAL && savedDevice == FiscalDevice.DORVOVAN) {
                                                                                                                                                    presenter.detectBuiltInPrinter();
                                                                                                                                                }
                                                                                                                                                // Reached when no branch matched, e.g. a BT setting
                                                                                                                                                // with an empty or malformed address; the block ends
                                                                                                                                                // without any status call.
                                                                                                                                                break detect;
                                                                                                                                            }
                                                                                                                                        }
                                                                                                                                        // At this point the holder is either absent or
                                                                                                                                        // already connected, since the unconnected case
                                                                                                                                        // always left the block above.
                                                                                                                                        boolean connected = PrinterContainerService.printerConnection != null;
                                                                                                                                        View root = presenter.rootView;
                                                                                                                                        if (connected) {
                                                                                                                                            StringBuilder builder = new StringBuilder();
                                                                                                                                            PrinterServiceHolder current = PrinterContainerService.printerConnection;
                                                                                                                                            // The status label is the connection's interface
                                                                                                                                            // type, a space, then its fiscal device, each by
                                                                                                                                            // toString; e.g. type USB and device D give "USB D".
                                                                                                                                            StringBuilder prefix = builder.append((current != null
                                                                                                                                                    ? (PrinterType) current.printerType : null).toString())
                                                                                                                                                    .append(" ");
                                                                                                                                            PrinterServiceHolder latest = PrinterContainerService.printerConnection;
                                                                                                                                            presenter.showPrinterFound(root, prefix.append((latest != null
                                                                                                                                                    ? (FiscalDevice) latest.fiscalDevice : null).toString())
                                                                                                                                                    .toString());
                                                                                                                                        } else {
                                                                                                                                            // No connection object exists even after
                                                                                                                                            // recreatePrinterIfChanged.
                                                                                                                                            presenter.showPrinterNotConnected(root);
                                                                                                                                        }
                                                                                                                                    }
                                                                                                                                }
                                                                                                                                // Runs on every successful creation, whether or not
                                                                                                                                // detection ran.
                                                                                                                                applyNavigationBarPadding(binding.root);
                                                                                                                                return binding.root;
                                                                                                                            }
                                                                                                                        }
                                                                                                                    }
                                                                                                                }
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached only when a lookup returned null; getResourceName gives the package-qualified
        // name, so a missing port view yields a message ending in ":id/port".
        Checks.fail("Missing required view with ID: ".concat(view.getResources().getResourceName(id)));
        // Reached only if Checks.fail returns normally; a null view then leaves the fragment
        // without any UI.
        return null;
    }

    /**
     * Drops every reference to the destroyed views before the superclass teardown.
     */
    @Override
    public final void onDestroyView() {
        // Cleared on the controller as well, so callbacks arriving later, such as a device pick or
        // a permission result, find rootView null and skip their view updates.
        presenter.binding = null;
        presenter.rootView = null;
        binding = null;
        super.onDestroyView();
    }
}
