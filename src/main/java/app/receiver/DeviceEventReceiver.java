/*
 * Routes Android broadcasts about USB permission, USB detach, Bluetooth discovery and a day/night
 * refresh to the owner object that built this receiver, and writes each result straight into that
 * owner's fields. USB permission answers become flags on the owner, and two of the paths count
 * down the owner's latch once the flag or error is set. A detach event tears down the owner's open
 * session by releasing the interface, closing the connection and clearing the stored references.
 * Discovery broadcasts add unbonded devices to the owner's list and refresh its adapter. The
 * receiver keeps no state of its own beyond the final kind and target.
 */
package app.receiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.bluetooth.UsbPrinterConnection;
import logging.Logger;
import app.printer.bluetooth.StarUsbPrinter;

import eu.ralsaren.pantheonra.view.config.DeviceListActivity;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.ArrayList;

import si.a1.blagajna.R;

/**
 * One receiver class serves several owners; kind picks the branch and fixes target's type: 0 and 1
 * expect a UsbTransport, 2 an AppCompatDelegate, 3 a StarUsbPrinter, 4 a UsbPrinterConnection, any other value a
 * DeviceListActivity. A mismatched pair fails with ClassCastException on the first broadcast.
 */
public final class DeviceEventReceiver extends BroadcastReceiver {

    /**
     * Branch selector fixed at construction; kinds 0 and 1 run identical code.
     */
    public final int kind;
    /**
     * The owner whose fields each branch reads and writes; it is cast on every use, so its runtime
     * type must match kind.
     */
    public final Object target;

    /**
     * Stores both values without checking them, so a wrong pairing only shows up when a broadcast
     * arrives.
     */
    public DeviceEventReceiver(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // One instance handles every action its owner registered for, so each branch filters on
        // the intent action itself.
        switch (kind) {
            case 0: {
                String action = intent.getAction();
                // Handles the answer to the app's own USB permission request; the granted extra
                // defaults to false, so a missing extra counts as a denial.
                if ("eu.ralsaren.usb.USB_PERMISSION".equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        Logger.log("permission granted for device %s", device);
                        UsbTransport usbTransport = (UsbTransport) target;
                        usbTransport.permissionGranted = true;
                    } else {
                        Logger.log("permission denied for device %s", device);
                        UsbTransport usbTransport = (UsbTransport) target;
                        usbTransport.permissionGranted = false;
                    }
                    // The flag is written before the countdown, so whatever the latch releases can
                    // already read the answer; without a latch the answer is still stored but only
                    // logged.
                    if (((UsbTransport) target).latch != null) {
                        ((UsbTransport) target).latch.countDown();
                    } else {
                        Logger.log("permission broadcast received but latch is null");
                    }
                }
                // Tested separately from the permission action rather than with else-if; both
                // tests compare the same action string, so at most one can match.
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        Logger.log("detaching device %s", device);
                        UsbTransport usbTransport = (UsbTransport) target;
                        // The session is cast to the view-model type whose fields hold the live
                        // connection and its claimed interface.
                        FinishInvoiceViewModel b = (FinishInvoiceViewModel) (usbTransport.session);
                        if (b != null) {
                            // futures holds the open connection and insurance the claimed
                            // interface; the interface is released before the connection is
                            // closed.
                            UsbDeviceConnection connection = (UsbDeviceConnection) b.futures;
                            if (connection != null) {
                                connection.releaseInterface((UsbInterface) b.insurance);
                                ((UsbDeviceConnection) b.futures).close();
                            }
                            // References are cleared even when no connection was open, so a later
                            // session starts from empty fields.
                            b.insurance = null;
                            b.helper = null;
                            b.executor = null;
                            b.futures = null;
                            // Called with false only after the fields are cleared; what it does
                            // lives in the view-model.
                            b.startWorker(false);
                        }
                        // Cleared even when no session existed, so the transport reads as detached
                        // afterwards.
                        usbTransport.session = null;
                    }
                }
                break;
            }
            // Same permission and detach handling as kind 0, on the same UsbTransport fields.
            case 1: {
                String action = intent.getAction();
                if ("eu.ralsaren.usb.USB_PERMISSION".equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                    if (granted) {
                        Logger.log("permission granted for device %s", device);
                        UsbTransport usbTransport = (UsbTransport) target;
                        usbTransport.permissionGranted = true;
                    } else {
                        Logger.log("permission denied for device %s", device);
                        UsbTransport usbTransport = (UsbTransport) target;
                        usbTransport.permissionGranted = false;
                    }
                    if (((UsbTransport) target).latch != null) {
                        ((UsbTransport) target).latch.countDown();
                    } else {
                        Logger.log("permission broadcast received but latch is null");
                    }
                }
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (device != null) {
                        Logger.log("detaching device %s", device);
                        UsbTransport usbTransport = (UsbTransport) target;
                        FinishInvoiceViewModel b = (FinishInvoiceViewModel) (usbTransport.session);
                        if (b != null) {
                            UsbDeviceConnection connection = (UsbDeviceConnection) b.futures;
                            if (connection != null) {
                                connection.releaseInterface((UsbInterface) b.insurance);
                                ((UsbDeviceConnection) b.futures).close();
                            }
                            b.insurance = null;
                            b.helper = null;
                            b.executor = null;
                            b.futures = null;
                            b.startWorker(false);
                        }
                        usbTransport.session = null;
                    }
                }
                break;
            }
            // Any broadcast routed here, whatever its action, makes the delegate reapply its
            // day/night setting.
            case 2:
                ((AppCompatDelegate) target).applyDayNight();
                break;
            case 3:
                // Only the Star permission action sets the flag and unregisters, but
                // permissionReceived below is set for every intent delivered to this branch.
                if ("com.StarMicronics.StarIO.USB_PERMISSION".equals(intent.getAction())) {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                        if (device != null) {
                            ((StarUsbPrinter) target).permissionDenied = true;
                        }
                    } else {
                        ((StarUsbPrinter) target).permissionDenied = false;
                    }
                    // Unregisters the owner's stored permission receiver through its stored
                    // context, so a single answer ends that registration; if that receiver is this
                    // instance, no later broadcasts reach it.
                    StarUsbPrinter printer = ((StarUsbPrinter) target);
                    printer.context.unregisterReceiver(printer.permissionReceiver);
                }
                ((StarUsbPrinter) target).permissionReceived = true;
                break;
            case 4: {
                // Runs under this receiver's monitor, so overlapping permission broadcasts are
                // handled one at a time.
                if ("eu.ralsaren.posprinting.USB_PERMISSION".equals(intent.getAction())) {
                    synchronized (this) {
                        // Any failure while opening or sending is stored in error instead of being
                        // thrown, and the latch below counts down on every path, whether
                        // permission was granted, denied or an exception occurred.
                        try {
                            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                            if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
                                // Data is sent only when both the device and the dataToSend bytes
                                // came with the intent; otherwise nothing is sent, but the latch
                                // still counts down.
                                if (device != null && intent.hasExtra("dataToSend")) {
                                    byte[] dataToSend = intent.getByteArrayExtra("dataToSend");
                                    // This is a reference comparison: the granted device is
                                    // swapped in before openConnection, so the connection opens on
                                    // that device.
                                    if (device != ((UsbPrinterConnection) target).device) {
                                        ((UsbPrinterConnection) target).device = device;
                                    }
                                    ((UsbPrinterConnection) target).openConnection();
                                    ((UsbPrinterConnection) target).sendData(device, dataToSend);
                                }
                            } else {
                                Logger.log("permission denied for device " + device);
                            }
                        } catch(Exception ex) {
                            ((UsbPrinterConnection) target).error = ex;
                        }
                        ((UsbPrinterConnection) target).latch.countDown();
                    }
                }
                break;
            }
            default: {
                // Bluetooth discovery: each found device that is not already bonded is added to
                // newDevices as its name, a newline, then its address, and the adapter is told to
                // redraw.
                DeviceListActivity dla = (DeviceListActivity) target;
                // If it's already paired, skip it, because it's been listed already
                // Add the name and address to an array adapter to show in a ListView
                ArrayList<String> newDevices = dla.newDevices;
                String action = intent.getAction();
                if (BluetoothDevice.ACTION_FOUND.equals(action)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    if (device.getBondState() != BluetoothDevice.BOND_BONDED) {
                        newDevices.add(device.getName() + "\n" + device.getAddress());
                        dla.newDevicesAdapter.notifyDataSetChanged();
                    }
                } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(action)) {
                    dla.setProgressBarIndeterminateVisibility(false);
                    dla.setTitle(R.string.select_device);
                    // When discovery ends with no new entries, a single none-found placeholder is
                    // added so the list is not left blank; any earlier find skips this.
                    if (newDevices.isEmpty()) {
                        newDevices.add(dla.getResources().getText(R.string.none_found).toString());
                        dla.newDevicesAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }
}
