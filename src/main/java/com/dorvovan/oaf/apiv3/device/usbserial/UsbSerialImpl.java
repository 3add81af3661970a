/*
 * UsbSerialImpl opens a USB serial device and collects the bytes it receives through the mListener
 * callback. If a read listener was given at open, each chunk goes straight to it; otherwise chunks
 * are added to a 4096-byte buffer that the read methods drain and clrBuffer resets. To find a
 * device, both open overloads first probe the default TypedHolder registry. If that finds nothing,
 * they probe again with a table that maps the requested vid/pid pair to CursorUtils.
 */
package com.dorvovan.oaf.apiv3.device.usbserial;

import app.enums.Country2;
import app.syratra.CursorUtils;
import app.holder.TypedHolder;
import io.Amount;
import io.Party;
import app.checks.Checks;

import android.content.Context;
import android.hardware.usb.UsbManager;
import android.util.Log;
import android.util.Pair;

import app.holder.DelayedAction;

import com.dorvovan.common.ByteUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class UsbSerialImpl implements UsbSerial {
    private static final String TAG = "usbcdc";
    private Context mContext;
    private UsbManager mUsbManager;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private Party mSerialIoManager;
    private Country2 mUsbPort;
    private OnUsbSerialReadListener readListener;
    /**
     * rcvLen counts the valid bytes at the start of rcvData. onNewData fills them, the read
     * methods consume them and clrBuffer discards them.
     */
    private volatile byte[] rcvData = new byte[4096];
    private volatile int rcvLen = 0;

    private final Amount mListener =
            new Amount() {

                @Override
                public void onRunError(Exception e) {
                    Log.d(TAG, "Runner stopped.");
                }

                @Override
                public void onNewData(final byte[] data) {
                    Log.d(TAG, "new data = " + ByteUtils.byteArray2HexString(data));
                    // A registered listener takes precedence, so while one is set no data is
                    // buffered and the read methods find nothing to return.
                    if (readListener != null) {
                        readListener.onReadResult(data);
                    } else {
                        // Bytes beyond the buffer's free space are dropped. For example, with 4000
                        // bytes buffered and 200 arriving, copyLen = min(200, 96) = 96 and 104
                        // bytes are lost. Once the buffer is full, copyLen is 0 and nothing is
                        // copied.
                        int copyLen = Math.min(data.length, rcvData.length - rcvLen);
                        if (copyLen > 0) {
                            System.arraycopy(data, 0, rcvData, rcvLen, copyLen);
                            rcvLen += copyLen;
                        }
                    }
                }
            };

    public UsbSerialImpl(Context context) {
        mContext = context;
    }

    @Override
    public int open(UsbSerialCfgEntity cfgEntity, OnUsbSerialReadListener onReadListener) {

        // A null config returns -2 before any field is touched, so any earlier listener stays in
        // place.
        if (cfgEntity == null) {
            return -2;
        }
        // The listener is stored before the device lookup, so it stays set even when open later
        // returns -1.
        readListener = onReadListener;
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        int vid = cfgEntity.getVid();
        int pid = cfgEntity.getPid();

        Log.e(TAG, "open input :vid = " + cfgEntity.getVid() + "  pid = " + cfgEntity.getPid());
        ArrayList srr = TypedHolder.createRegistry().openMatchingDevices(mUsbManager);
        // The default registry found no device, so a one-entry table for this vid/pid pair is
        // built and the probe is repeated with it.
        if (srr.isEmpty()) {
            // register the vid/pid pair as a CDC device and probe again
            DelayedAction customTable = new DelayedAction(1);
            Pair vidPidPair = Pair.create(vid, pid);
            customTable.map.put(vidPidPair, CursorUtils.class);
            srr = new TypedHolder(customTable, 19).openMatchingDevices(mUsbManager);
            Log.e(TAG, "add usb cdc device");
        }

        // -1 means that neither the default probe nor the custom-table probe matched a device.
        if (srr.isEmpty()) {
            Log.e(TAG, "find device failed");
            return -1;
        }

        ArrayList ports = new ArrayList<>();
        Iterator iterator = srr.iterator();
        if (!iterator.hasNext()) {
            Iterator portIterator = ports.iterator();
            if (!portIterator.hasNext()) {
                Log.e(TAG, "no device: ");

                return -1;
            }
            portIterator.next().getClass();
            Checks.fail();
        } else {
            iterator.next().getClass();
            Checks.fail();
        }

        return 0;
    }

    /**
     * This overload has no config object and no null check, and it leaves readListener unchanged.
     * Otherwise it probes for devices the same way as open(UsbSerialCfgEntity, ...).
     */
    public int open(int vid, int pid, int baudrate, int dataBit, int stop, int parity) {
        mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        Log.e(TAG, "open input :vid = " + vid + "  pid = " + pid);
        ArrayList srr = TypedHolder.createRegistry().openMatchingDevices(mUsbManager);
        if (srr.isEmpty()) {
            // register the vid/pid pair as a CDC device and probe again
            DelayedAction customTable = new DelayedAction(1);
            Pair vidPidPair = Pair.create(vid, pid);
            customTable.map.put(vidPidPair, CursorUtils.class);
            srr = new TypedHolder(customTable, 19).openMatchingDevices(mUsbManager);
            Log.e(TAG, "add usb cdc device");
        }

        if (srr.isEmpty()) {
            Log.e(TAG, "find device failed");
            return -1;
        }

        ArrayList ports = new ArrayList<>();
        Iterator iterator = srr.iterator();
        if (!iterator.hasNext()) {
            Iterator portIterator = ports.iterator();
            if (!portIterator.hasNext()) {
                Log.e(TAG, "no device: ");

                return -1;
            }
            portIterator.next().getClass();
            Checks.fail();
        } else {
            iterator.next().getClass();
            Checks.fail();
        }

        return 0;
    }

    @Override
    public int close() {
        stopIoManager();
        Log.d(TAG, "usb close");
        return 0;
    }

    /**
     * 同步读，通常情况下不要使用
     */
    public int read(byte[] bytes) {
        // Copies every buffered byte at once, so the caller's array must hold at least rcvLen
        // bytes (up to 4096), or arraycopy throws IndexOutOfBoundsException. An empty buffer
        // returns 0.
        if(rcvLen != 0){
            int len = rcvLen;
            System.arraycopy(rcvData, 0, bytes, 0, rcvLen);
            rcvLen = 0;
            return len;
        }
        return 0;
    }

    public int write(byte[] bytes) {
        return -1;
    }
    /**
     * 同步读，通常情况下不要使用
     */
    @Override
    public int read(byte[] data, int timeout) {
        if(rcvLen != 0){
            // Returns at most data.length bytes and moves the remainder to the front. For example,
            // with rcvLen 10 and a 4-byte array, 4 bytes are returned, 6 are shifted down and
            // rcvLen becomes 6. The timeout is not consulted, and an empty buffer returns -1.
            int len = Math.min(rcvLen, data.length);
            System.arraycopy(rcvData, 0, data, 0, len);
            System.arraycopy(rcvData, len, rcvData, 0, rcvLen - len);
            rcvLen -= len;
            return len;
        }
        return -1;
    }

    @Override
    public int write(byte[] bytes, int timeout) {
        return -1;
    }

    /**
     * 清空缓冲区
     */
    @Override
    public void clrBuffer() {
        // Besides zeroing the count, the array is replaced with a fresh zero-filled one.
        rcvLen = 0;
        rcvData = new byte[4096];
    }


    private void onDeviceStateChange() {
        stopIoManager();
        startIoManager();
    }

    private void stopIoManager() {

    }

    private void startIoManager() {


    }

}
