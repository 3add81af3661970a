/*
 * Holds one entry of a printer list: a display name, an optional description, whether the entry
 * can be chosen, and, for Bluetooth entries, the connection it came from.
 */
package app.config.printer;

import app.bluetooth.BluetoothConnection;
import app.enums.PrinterType;

public final class PrinterItem {
    public PrinterType connectionType;
    public String description;
    public String name;
    public boolean enabled;
    public BluetoothConnection source;

    /**
     * Bluetooth entries are always enabled, take the device address as their description and are
     * typed BT; the connection must not be null.
     */
    public PrinterItem(String string, BluetoothConnection bluetoothConnection) {
        this.name = string;
        this.enabled = true;
        this.source = bluetoothConnection;
        this.description = bluetoothConnection.address;
        this.connectionType = PrinterType.BT;
    }

    /**
     * Entries made this way have no description, connection type or source.
     */
    public PrinterItem(String string, boolean bl) {
        this.name = string;
        this.enabled = bl;
        this.description = null;
        this.connectionType = null;
    }

    public PrinterItem() {
    }
}
