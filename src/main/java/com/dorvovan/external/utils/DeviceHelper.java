/*
 * Wraps a USB serial device behind CommInterface. getUsbCdc builds an anonymous implementation
 * whose commOpen looks up devices through the Android UsbManager, and whose read and write go
 * through its port field. Serial settings are static, so setParameters changes them for every
 * caller.
 */
package com.dorvovan.external.utils;

import app.holder.TypedHolder;

import android.content.Context;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;

import app.enums.Country2;

import app.holder.DelayedAction;

import java.util.ArrayList;

/**
 * USB CDC Interface Wrapper
 */
public class DeviceHelper {

    /**
     * Shared defaults of 115200 baud, 8 data bits, 1 stop bit and parity 0; only setParameters
     * changes them.
     */
    private static int mBaudRate = 115200;
    private static int mDataBits = 8;
    private static int mStopBits = 1;
    private static int mParity = 0;

    public static CommInterface getUsbCdc(final Context context, int vid, int pid) {
        // A null context gives null instead of a wrapper.
        if (context == null) {
            return null;
        }
        final CommInterface commInterface = new CommInterface() {
            // port carries all reads and writes; connection starts as null.
            Country2 port;
            UsbDeviceConnection connection = null;

            @Override
            public int commOpen() {
                // The USB service is looked up from the captured context on every open.
                UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                if (usbManager != null) {
                    usbManager.getDeviceList();
                }
                final ArrayList availableDrivers = TypedHolder.createRegistry().openMatchingDevices(usbManager);
                LogUtils.error("availableDrivers size = {}", availableDrivers.size());
                // Returns -1 when no matching device is found, otherwise 0 after
                // DelayedAction.perform runs.
                if (availableDrivers.isEmpty()) {
                    return -1;
                }
                availableDrivers.get(0);
                DelayedAction.perform();
                return 0;
            }

            @Override
            public int commRead(byte[] buffer, int i) {
                try {
                    // Returns whatever count fillLocalRingbuffer reports for buffer and i.
                    int ss = port.fillLocalRingbuffer(buffer, i);
                    return ss;
                }
                catch (NullPointerException e) {
                    LogUtils.error("commRead(byte[], int)' on a null object reference");
                    return -1;
                }
            }

            @Override
            public int commWrite(byte[] data, int i) {
                try {
                    // Writes the whole array and reports its full length; i is not passed on.
                    port.write(data);
                    return data.length;
                }
                catch (NullPointerException e) {
                    LogUtils.error("commWrite(byte[], int)' on a null object reference");
                    return -1;
                }
            }

            @Override
            public void commClose() {
            }

            @Override
            public void commClearBuffer() {
            }
        };
        return commInterface;

    }

    /**
     * 由外部指定波特率串口参数
     *
     * @param baudRate 波特率
     * @param dataBits 数据位
     * @param stopBits 停止位
     * @param parity   奇偶校验位
     */
    public static void setParameters(int baudRate, int dataBits, int stopBits, int parity) {
        // Values are stored as given in the shared statics.
        mBaudRate = baudRate;
        mDataBits = dataBits;
        mStopBits = stopBits;
        mParity = parity;
    }

}
