/*
 * Handles two kinds of system broadcasts, chosen by the type given at construction. Type 0 reacts
 * to timezone changes: it stores the new zone and queues a maintenance task when the UTC offset
 * really differs. Any other type watches Bluetooth link events and, on a disconnect, closes or
 * clears the shared fiscal printer connection tied to that device. Printer errors are logged
 * rather than thrown.
 */
package app.util;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.pantheonra.print.ObvimexPrinterContainerService;
import eu.ralsaren.pantheonra.print.PrinterContainerService;

import app.config.FiscalConfig;
import app.syratra.SyraTraHelper;
import app.enums.Country2;
import app.enums.PrinterType;
import app.fiscal2.MaintenanceTask;
import app.fiscal4.CashRegisterContract;
import app.fiscal4.PrinterModel;
import fiscal.rs.RsPrinterAdapter;
import printer.PrinterServiceHolder;
import connection.DataSource;

import java.util.TimeZone;

public final class SystemEventReceiver extends BroadcastReceiver {

    /**
     * 0 selects the timezone branch, and every other value selects the Bluetooth branch.
     */
    public final int type;

    public SystemEventReceiver(int type) {
        super();
        this.type = type;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        switch(this.type) {
            case 0: {
                String timezoneAction = intent.getAction();
                if (timezoneAction.equals("android.intent.action.TIMEZONE_CHANGED")) {
                    SharedPreferences preferences = PantheonRAApplication.getPrefs();
                    String previousId = preferences.getString("pref_timezone", null);
                    String currentId = TimeZone.getDefault().getID();
                    long now = System.currentTimeMillis();
                    // Offsets are compared at the current instant, not by zone ID. Switching
                    // between two zones that are both UTC+1 right now does nothing, and a first
                    // run with no saved ID always triggers.
                    if (previousId == null || TimeZone.getTimeZone(previousId).getOffset(now) != TimeZone.getTimeZone(currentId).getOffset(now)) {
                        Log.log(3, "TimezoneChangeReceiver", "Timezone changed from: " + previousId + " to: " + currentId);
                        // Saved before the task is queued, so the next broadcast compares against
                        // the new zone.
                        preferences.edit().putString("pref_timezone", currentId).apply();
                        PantheonRAApplication.executor.execute(new MaintenanceTask(1));
                    }
                }
                return;
            }
            default: {
                String action = intent.getAction();
                // Found, connected and disconnect-requested events only read the device extra.
                // Only a completed disconnect acts.
                if (!BluetoothDevice.ACTION_FOUND.equals(action)) {
                    if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)) {
                        BluetoothDevice ignored = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }
                    else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(action)) {
                        BluetoothDevice ignored = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    }
                    else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)) {
                        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                        if (device != null) {
                            try {
                                // The shared connection is closed only when it is a Bluetooth
                                // printer whose address equals the disconnected device's address.
                                if (!FiscalConfig.isKosovoNonB2b()) {
                                    PrinterServiceHolder connection = PrinterContainerService.printerConnection;
                                    if (connection != null && (PrinterType) connection.printerType == PrinterType.BT && device.getAddress().equals((String) connection.address)) {
                                        // The day-sync flag is reset together with closing the
                                        // connection.
                                        SyraTraHelper.syncedDay = false;
                                        PrinterServiceHolder current = PrinterContainerService.printerConnection;
                                        if (current != null) {
                                            ((DataSource) current.connection).closeConnection();
                                            current.connected = false;
                                        }
                                    }
                                }
                                else {
                                    Country2 c = FiscalConfig.getCountry();
                                    CashRegisterContract printer = ObvimexPrinterContainerService.printer;
                                    // Croatia, Slovenia and any other country clear the shared
                                    // printer. Serbia and Kosovo keep the existing one or create a
                                    // GALEB or DATECS model. A null country throws at the switch,
                                    // and the catch below logs it.
                                    switch (c) {
                                        case CROATIA:
                                        case SLOVENIA:
                                        default: {
                                            printer = null;
                                            break;
                                        }
                                        case SERBIA: {
                                            if (printer == null) {
                                                printer = RsPrinterAdapter.createPrinter(PrinterModel.GALEB);
                                            }
                                            break;
                                        }
                                        case KOSOVO: {
                                            if(printer == null){
                                                printer = RsPrinterAdapter.createPrinter(PrinterModel.DATECS);
                                            }
                                            break;
                                        }
                                    }
                                    // Written back, so a printer created here becomes the shared
                                    // instance.
                                    ObvimexPrinterContainerService.printer = printer;
                                    if (printer != null) {
                                        // Cleared only when the device address equals the
                                        // printer's display name.
                                        if (device.getAddress().equals(printer.getDisplayName())) {
                                            printer.clear();
                                        }
                                    }
                                }
                            }
                            catch(Exception e) {
                                // Logged as a warning and not rethrown, so the receiver always
                                // returns normally.
                                Log.warnWithException("BluetoothReceiver", "Error closing printer after Bluetooth disconnect", e);
                            }
                        }
                    }
                }

                break;
            }
        }
    }
}
