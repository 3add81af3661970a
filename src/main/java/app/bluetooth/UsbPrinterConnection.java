/*
 * Sends raw bytes to a USB printer through a bulk OUT endpoint. The device field must be set
 * before openConnection, because that method picks interface 0, finds its first OUT endpoint and
 * opens the connection. sendData then claims the interface, writes the data with an optional
 * footer, and always releases and closes the connection, so each send needs a fresh
 * openConnection. Transfer failures are collected and thrown only after the cleanup.
 */
package app.bluetooth;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import app.syratra.SyraTraHelper;

import app.receiver.DeviceEventReceiver;

import java.util.concurrent.CountDownLatch;

public final class UsbPrinterConnection {

    public final Context context;

    public final String deviceName;
    /**
     * Volatile so that values written by another thread are seen here; they are not read in this
     * class.
     */
    public volatile CountDownLatch latch = null;
    public volatile Exception error = null;
    public final DeviceEventReceiver handler = new DeviceEventReceiver(this, 4);
    public UsbDevice device;
    public UsbDeviceConnection connection;
    public UsbInterface intf;
    public UsbEndpoint endpoint;

    public UsbPrinterConnection(final Context context, final String deviceName) {
        this.context = context;
        this.deviceName = deviceName;
    }

    /**
     * Reads the device field, so it must already be set; sendData assigns it only on its own call.
     */
    public final void openConnection() {
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        intf = device.getInterface(0);
        endpoint = null;
        // Direction 0 is UsbConstants.USB_DIR_OUT, the host-to-device direction. The first OUT
        // endpoint found is used; if there is none, endpoint stays null.
        for (int i = 0; i < intf.getEndpointCount(); i++) {
            if (intf.getEndpoint(i).getDirection() == 0) {
                endpoint = intf.getEndpoint(i);
                break;
            }
        }

        UsbEndpoint finalEndpoint = endpoint;
        finalEndpoint.getAddress();

        // openDevice returns null when the app lacks permission, and sendData then rejects the
        // send.
        connection = usbManager.openDevice(device);
    }

    /**
     * Needs an open connection from openConnection. The device argument replaces the field, but
     * the already-open connection and endpoint are used as they are.
     */
    public final void sendData(UsbDevice device, byte[] data) throws Exception {
        this.device = device;

        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        // A missing permission triggers a request, but the send continues immediately without
        // waiting for the user's answer.
        if (!usbManager.hasPermission(this.device)) {
            usbManager.requestPermission(this.device, null);
        }

        if (connection == null) {
            throw new Exception("USB connection not open");
        }
        Exception failure = null;
        // Passing true forces the interface away from any kernel driver holding it.
        if (connection.claimInterface(this.intf, true)) {
            // A timeout of 0 waits without limit; a negative return means the transfer failed.
            if (connection.bulkTransfer(endpoint, data, data.length, 0) < 0) {
                failure = new Exception("USB bulk transfer failed");
            }
            // When the helper is enabled, a fixed footer follows the data in a second transfer. A
            // failure there replaces any earlier failure with the same message.
            if (SyraTraHelper.enabled) {
                final byte[] native_footer = "NATIVE\r\n\r\n".getBytes();
                if (connection.bulkTransfer(endpoint, native_footer, native_footer.length, 0) < 0) {
                    failure = new Exception("USB bulk transfer failed");
                }
            }
        } else {
            failure = new Exception("Could not claim USB interface");
        }
        // Cleanup runs before any throw, so the interface is released and the connection closed
        // even when a transfer failed.
        connection.releaseInterface(this.intf);
        connection.close();
        if (failure != null) {
            throw failure;
        }
    }
}
