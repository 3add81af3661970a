/*
 * Finds one USB device by a fixed product and vendor id pair, wraps it in a session object, asks
 * the user for USB permission and sends byte payloads to it, blocking the calling thread until a
 * reply object lands in the volatile response field or a timeout passes. A factory method
 * registers a receiver for the permission action and for attach and detach events on its own
 * HandlerThread, so broadcasts arrive while a caller waits. A non-null latch marks a call in
 * progress and is also what callers wait on; it is replaced with a fresh one before each wait and
 * cleared when a call ends. The variant picks the id pair and the session and listener variants.
 * One path returns CompoundButtonTintHelper replies and the other returns PrinterResponse replies.
 */
package app.receiver;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;

import app.errors.CommandException;
import app.compound.CompoundButtonTintHelper;
import command.PermissionDeniedException;
import logging.Logger;
import printer.protocol.PrinterException;
import printer.protocol.PrinterResponse;
import transport.DeviceException;

import java.util.Iterator;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public final class UsbTransport {

    public UsbManager usbManager;
    public Context context;
    /**
     * Non-null only while a send is in progress, so it doubles as the busy flag checked at the
     * start of both send methods; each wait uses whatever latch is stored here at that moment.
     */
    public volatile CountDownLatch latch;
    /**
     * Reset to false before each permission request and only read in this class, never set to
     * true, so another thread must set it before the permission wait ends.
     */
    public volatile boolean permissionGranted;
    /**
     * A FinishInvoiceViewModel, going by the casts, holding the device (invoice), interface
     * (insurance), two endpoints (helper, executor) and connection (futures); null means no device
     * is attached.
     */
    public Object session;
    /**
     * Cast to CompoundButtonTintHelper or PrinterResponse depending on which exchange method reads
     * it, so each instance must only be used through one of the two paths.
     */
    public volatile Object response;
    // holds the broadcast receiver for the primary variant, or partially received data
    public Object pendingData;
    /**
     * Switches test only for 0; any other value takes the secondary branch.
     */
    public final int variant;

    public UsbTransport(int variant) {
        this.variant = variant;
    }

    /**
     * Builds a variant 0 transport and keeps its receiver in pendingData, unlike createSecondary,
     * which holds its receiver only in a local variable.
     */
    public static UsbTransport createPrimary(Context context) {
        UsbTransport t = new UsbTransport(0);
        t.response = null;
        t.latch = null;
        t.pendingData = new DeviceEventReceiver(t, 0);
        t.context = context;
        t.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter("eu.ralsaren.usb.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        HandlerThread thread = new HandlerThread("MyHandlerThread");
        thread.start();

        // Passing a Handler on the new thread makes onReceive run on that thread rather than the
        // caller's, so a broadcast can still be handled while a send method blocks in await.
        context.registerReceiver((DeviceEventReceiver) t.pendingData, filter, null, new Handler(thread.getLooper()));
        return t;
    }

    /**
     * Same setup as createPrimary but with variant 1 and pendingData left null.
     */
    public static UsbTransport createSecondary(Context context) {
        UsbTransport t = new UsbTransport(1);
        t.response = null;
        t.latch = null;
        t.pendingData = null;
        DeviceEventReceiver receiver = new DeviceEventReceiver(t, 1);
        t.context = context;
        t.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter("eu.ralsaren.usb.USB_PERMISSION");
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);

        HandlerThread thread = new HandlerThread("MyHandlerThread");
        thread.start();

        context.registerReceiver(receiver, filter, null, new Handler(thread.getLooper()));
        return t;
    }

    /**
     * Keeps the current session only when its interface, both endpoints and connection are all
     * set; otherwise it tears the session down and scans the attached devices for this variant's
     * id pair. If no device matches, or the scan throws, session ends up null and the send methods
     * report that they cannot connect.
     */
    public final void detectDevice() {
        switch (variant) {
        case 0: {
            boolean clearDevice = true;
            if (session != null) {
                UsbInterface ui = (UsbInterface) ((FinishInvoiceViewModel) session).insurance;
                if (ui != null) {
                    UsbEndpoint orig = (UsbEndpoint) ((FinishInvoiceViewModel) session).helper;
                    if (orig != null) {
                        UsbEndpoint dest = (UsbEndpoint) ((FinishInvoiceViewModel) session).executor;
                        if (dest != null) {
                            UsbDeviceConnection dc = (UsbDeviceConnection) ((FinishInvoiceViewModel) session).futures;
                            if (dc != null) {
                                clearDevice = false;
                            }
                        }
                    }
                }
            }
            if (clearDevice) {
                // Boxed so equals can compare against the autoboxed int from getProductId;
                // Integer.equals compares by value, so a device reporting these exact two numbers
                // matches.
                Integer productId = 22336;
                Integer vendorId = 1155;
                Logger.debug("detecting usb devices");
                if (session != null) {
                    // The interface is released before the connection is closed, and all four
                    // handles are nulled, so a later check sees the session as incomplete.
                    UsbDeviceConnection con = (UsbDeviceConnection) ((FinishInvoiceViewModel) session).futures;
                    if (con != null) {
                        con.releaseInterface((UsbInterface) ((FinishInvoiceViewModel) session).insurance);
                        con.close();
                    }
                    ((FinishInvoiceViewModel) session).insurance = null;
                    ((FinishInvoiceViewModel) session).helper = null;
                    ((FinishInvoiceViewModel) session).executor = null;
                    ((FinishInvoiceViewModel) session).futures = null;
                    ((FinishInvoiceViewModel) session).startWorker(false);
                }
                // Cleared even when the scan below finds nothing, so the caller can test for null
                // to learn detection failed.
                this.session = null;
                try {
                    Iterator<UsbDevice> it = usbManager.getDeviceList().values().iterator();
                    while (it.hasNext()) {
                        UsbDevice device = it.next();
                        if (productId.equals(device.getProductId()) && vendorId.equals(device.getVendorId())) {
                            attachDevice(device);
                            // Only the first matching device is attached; any further matching
                            // devices are ignored.
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.error("usb manager internal exception, skipping detection", e);
                }
            }
            return;
        }
        // Same steps as the variant 0 branch, but matching the second id pair.
        default: {
            boolean clearDevice = true;
            if (session != null) {
                UsbInterface ui = (UsbInterface) ((FinishInvoiceViewModel) session).insurance;
                if (ui != null) {
                    UsbEndpoint orig = (UsbEndpoint) ((FinishInvoiceViewModel) session).helper;
                    if (orig != null) {
                        UsbEndpoint dest = (UsbEndpoint) ((FinishInvoiceViewModel) session).executor;
                        if (dest != null) {
                            UsbDeviceConnection dc = (UsbDeviceConnection) ((FinishInvoiceViewModel) session).futures;
                            if (dc != null) {
                                clearDevice = false;
                            }
                        }
                    }
                }
            }
            if (clearDevice) {
                Integer productId = 24577;
                Integer vendorId = 1027;
                Logger.debug("detecting usb devices");
                if (session != null) {
                    UsbDeviceConnection con = (UsbDeviceConnection) ((FinishInvoiceViewModel) session).futures;
                    if (con != null) {
                        con.releaseInterface((UsbInterface) ((FinishInvoiceViewModel) session).insurance);
                        con.close();
                    }
                    ((FinishInvoiceViewModel) session).insurance = null;
                    ((FinishInvoiceViewModel) session).helper = null;
                    ((FinishInvoiceViewModel) session).executor = null;
                    ((FinishInvoiceViewModel) session).futures = null;
                    ((FinishInvoiceViewModel) session).startWorker(false);
                }
                this.session = null;
                try {
                    Iterator<UsbDevice> it = usbManager.getDeviceList().values().iterator();
                    while (it.hasNext()) {
                        UsbDevice device = it.next();
                        if (productId.equals(device.getProductId()) && vendorId.equals(device.getVendorId())) {
                            attachDevice(device);
                            break;
                        }
                    }
                } catch (Exception e) {
                    Logger.error("usb manager internal exception, skipping detection", e);
                }
            }
            return;
        }
        }
    }

    /**
     * Flow: reject a concurrent call, detect a device lazily, request permission on every call,
     * wait up to 30 seconds, then exchange data if permission was granted. Failures surface as
     * CommandException, or PermissionDeniedException when permission is missing.
     */
    public CompoundButtonTintHelper sendWithPermission(byte[] data) throws DeviceException, CommandException {
        if (latch != null) {
            throw new CommandException("concurrent calls not supported");
        }
        if (session == null) {
            detectDevice();
        }
        if (session == null) {
            throw new CommandException("Cannot connect to device");
        }
        response = null;
        latch = new CountDownLatch(1);
        permissionGranted = false;
        Logger.debug("Requesting usb permission");
        Context context = this.context;
        UsbManager manager = usbManager;
        // Request code 0 with FLAG_UPDATE_CURRENT makes each call reuse and update the same
        // PendingIntent rather than create a new one.
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("eu.ralsaren.usb.USB_PERMISSION"), PendingIntent.FLAG_UPDATE_CURRENT);
        manager.requestPermission((UsbDevice) ((FinishInvoiceViewModel) session).invoice, permissionIntent);
        try {
            Logger.debug("Waiting for permission broadcast");
            CountDownLatch permissionLatch = latch;
            // The boolean result of await is ignored, so a timeout and a countdown both fall
            // through to the permissionGranted check; an interrupt also just ends the wait.
            permissionLatch.await((long) 30, TimeUnit.SECONDS);
            Logger.debug("Waited 30 for permission, moving on");
        } catch (InterruptedException e) {
            Logger.debug("Waited for permission and interrupt received");
        }
        if (!permissionGranted) {
            Logger.debug("Usb permission not granted, throwing exception");
            // Cleared before throwing so the next call is not rejected as concurrent.
            latch = null;
            throw new PermissionDeniedException("Permission not granted");
        } else {
            // A fresh latch is needed because a latch that was already counted down would make the
            // next await return at once.
            latch = new CountDownLatch(1);
            return exchangeResponse(data, false);
        }
    }

    /**
     * Same permission flow as sendWithPermission, but concurrency and connect failures throw
     * DeviceException and the data exchange goes through exchangeReply.
     */
    public PrinterResponse transferWithPermission(byte[] data) throws DeviceException, PrinterException {
        if (latch != null) {
            throw new DeviceException("concurrent calls not supported");
        }
        if (session == null) {
            detectDevice();
        }
        if (session == null) {
            throw new DeviceException("Cannot connect to device");
        }
        response = null;
        latch = new CountDownLatch(1);
        permissionGranted = false;
        Logger.debug("Requesting usb permission");
        Context context = this.context;
        UsbManager manager = usbManager;
        PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, new Intent("eu.ralsaren.usb.USB_PERMISSION"), PendingIntent.FLAG_UPDATE_CURRENT);
        manager.requestPermission((UsbDevice) ((FinishInvoiceViewModel) session).invoice, permissionIntent);
        CountDownLatch permissionLatch;
        try {
            Logger.debug("Waiting for permission broadcast");
            // Reads the latch into a local so the await uses the latch created for this request,
            // even if the field is swapped meanwhile.
            permissionLatch = latch;
            permissionLatch.await((long) 30, TimeUnit.SECONDS);
            Logger.debug("Waited 30 for permission, moving on");
        } catch (InterruptedException e) {
            Logger.debug("Waited for permission and interrupt received");
        }
        if (!permissionGranted) {
            Logger.debug("Usb permission not granted, throwing exception");
            latch = null;
            // A missing permission is reported with PermissionDeniedException on this path as
            // well, not a PrinterException.
            throw new PermissionDeniedException("Permission not granted");
        } else {
            latch = new CountDownLatch(1);
            return exchangeReply(data, false);
        }
    }

    /**
     * With synPacket false it sends the data through the session and then waits; with true it only
     * waits for a further reply without resending. Each wait lasts at most 1.5 seconds, its result
     * is ignored, and callers inspect response afterwards. Requires a non-null latch, and a
     * non-null session when sending.
     */
    public void sendAndAwait(byte[] data, boolean synPacket) {
        try {
            if (!synPacket) {
                Logger.debug("Sending data and waiting for response");
                ((FinishInvoiceViewModel) session).connectFiscalDevice(data, usbManager);
            }
            latch.await(1500L, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            // ignore
        }
    }

    /**
     * Replaces the current session with a new one of the matching variant that points back to this
     * transport and owns a running UsbResponseListener aimed at it. Only invoice, activity and
     * adapter are filled here; the interface, endpoint and connection fields are not set. The rest
     * only logs the device's interfaces and endpoints.
     */
    public final void attachDevice(UsbDevice device) {
        switch (variant) {
        case 0: {
            FinishInvoiceViewModel session = new FinishInvoiceViewModel(0);
            session.invoice = device;
            session.activity = this;
            UsbResponseListener reader = new UsbResponseListener(0);
            reader.running = true;
            reader.target = session;
            session.adapter = reader;
            this.session = session;
            // A null device still yields a session with a null invoice; only the logging is
            // skipped.
            if (device != null) {
                Logger.debug("%1$s total interfaces: %2$s", "USB INTERFACES", device.getInterfaceCount());
                for (int k = 0; k < device.getInterfaceCount(); k++) {
                    UsbInterface iface = device.getInterface(k);
                    // Class codes 2 and 10 are logged by name as COMM and CDC_DATA; any other
                    // class is logged as its number.
                    switch (iface.getInterfaceClass()) {
                    case 2:
                        Logger.debug("%s interface class: USB_CLASS_COMM", "USB INTERFACES");
                        break;
                    case 10:
                        Logger.debug("%s interface class: USB_CLASS_CDC_DATA", "USB INTERFACES");
                        break;
                    default:
                        Logger.debug("%1$s interface class: %2$s", "USB INTERFACES", iface.getInterfaceClass());
                    }
                    for (int j = 0; j < iface.getEndpointCount(); j++) {
                        UsbEndpoint endpoint = iface.getEndpoint(j);
                        // Direction 0 is logged as OUT and any other value as IN.
                        String direction = endpoint.getDirection() == 0 ? "USB_DIR_OUT" : "USB_DIR_IN";
                        // Type 3 is logged as interrupt and type 2 as bulk; other types are logged
                        // as their number.
                        switch (endpoint.getType()) {
                        case 3:
                            Logger.debug("%1$s     endpoint type: USB_ENDPOINT_XFER_INT direction: %2$s", "USB INTERFACES", direction);
                            break;
                        case 2:
                            Logger.debug("%1$s     endpoint type: USB_ENDPOINT_XFER_BULK direction: %2$s", "USB INTERFACES", direction);
                            break;
                        default:
                            Logger.debug("%1$s     endpoint type: %2$s  direction: %3$s", "USB INTERFACES", endpoint.getType(), direction);
                        }
                    }
                }
                UsbDevice dev = (UsbDevice) ((FinishInvoiceViewModel) this.session).invoice;
                Logger.debug("detected %s", dev != null ? new StringBuilder().append(dev.getDeviceName()).append(" vendor_id:").append(dev.getVendorId()).append(" product_id:").append(dev.getProductId()).toString() : "No device");
            }
            return;
        }
        // Mirrors the variant 0 branch, creating variant 1 session and listener objects.
        default: {
            FinishInvoiceViewModel session = new FinishInvoiceViewModel(1);
            session.invoice = device;
            session.activity = this;
            UsbResponseListener reader = new UsbResponseListener(1);
            reader.running = true;
            reader.target = session;
            session.adapter = reader;
            this.session = session;
            if (device != null) {
                Logger.debug("%1$s total interfaces: %2$s", "USB INTERFACES", device.getInterfaceCount());
                for (int k = 0; k < device.getInterfaceCount(); k++) {
                    UsbInterface iface = device.getInterface(k);
                    switch (iface.getInterfaceClass()) {
                    case 2:
                        Logger.debug("%s interface class: USB_CLASS_COMM", "USB INTERFACES");
                        break;
                    case 10:
                        Logger.debug("%s interface class: USB_CLASS_CDC_DATA", "USB INTERFACES");
                        break;
                    default:
                        Logger.debug("%1$s interface class: %2$s", "USB INTERFACES", iface.getInterfaceClass());
                    }
                    for (int j = 0; j < iface.getEndpointCount(); j++) {
                        UsbEndpoint endpoint = iface.getEndpoint(j);
                        String direction = endpoint.getDirection() == 0 ? "USB_DIR_OUT" : "USB_DIR_IN";
                        switch (endpoint.getType()) {
                        case 3:
                            Logger.debug("%1$s     endpoint type: USB_ENDPOINT_XFER_INT direction: %2$s", "USB INTERFACES", direction);
                            break;
                        case 2:
                            Logger.debug("%1$s     endpoint type: USB_ENDPOINT_XFER_BULK direction: %2$s", "USB INTERFACES", direction);
                            break;
                        default:
                            Logger.debug("%1$s     endpoint type: %2$s  direction: %3$s", "USB INTERFACES", endpoint.getType(), direction);
                        }
                    }
                }
                UsbDevice dev = (UsbDevice) ((FinishInvoiceViewModel) this.session).invoice;
                Logger.debug("detected %s", dev != null ? new StringBuilder().append(dev.getDeviceName()).append(" vendor_id:").append(dev.getVendorId()).append(" product_id:").append(dev.getProductId()).toString() : "No device");
            }
            return;
        }
        }
    }

    /**
     * Makes up to two attempts, counting i from 2 down to 1. A timed-out attempt renews the latch
     * and resends unless synPacket is set. For example, two silent 1.5 second waits give up after
     * about 3 seconds with DeviceException. A reply with an error rethrows it, hasTintList means a
     * syntax error, and hasTintMode (SYN) or hasError (partial data) recurse without resending. A
     * partial reply stores its bytes in pendingData first. Each recursion gets its own two
     * attempts.
     */
    public CompoundButtonTintHelper exchangeResponse(byte[] data, boolean synPacket) throws DeviceException, CommandException {
        for (int i = 2; i > 0; i--) {
            sendAndAwait(data, synPacket);
            Logger.debug("Response or timeout received. Setting latch to null.");
            if (response != null) {
                latch = null;
                // The error is cast to CommandException, so any other exception type stored in
                // button would fail with ClassCastException here.
                if (((CompoundButtonTintHelper) response).button != null) {
                    throw (CommandException) ((CompoundButtonTintHelper) response).button;
                }
                if (((CompoundButtonTintHelper) response).hasTintList) {
                    throw new CommandException("Syntax error");
                }
                if (((CompoundButtonTintHelper) response).hasTintMode) {
                    Logger.debug("SYN signal received - waiting for response");
                    response = null;
                    latch = new CountDownLatch(1);
                    // Recursing with synPacket true means the next wait does not resend the
                    // command; it only waits for the real reply.
                    return exchangeResponse(data, true);
                }
                if (((CompoundButtonTintHelper) response).hasError) {
                    Logger.debug("Partial data received - waiting for rest");
                    pendingData = (byte[]) ((CompoundButtonTintHelper) response).buttonTintMode;
                    response = null;
                    latch = new CountDownLatch(1);
                    return exchangeResponse(data, true);
                }
                return (CompoundButtonTintHelper) response;
            }
            // Renewed after a timeout so the second attempt waits on an unreleased latch.
            latch = new CountDownLatch(1);
        }
        // Cleared before throwing so the transport can accept the next call.
        latch = null;
        throw new DeviceException("Timeout when waiting for response");
    }

    /**
     * Same retry scheme as exchangeResponse for PrinterResponse replies: an attached exception is
     * rethrown, the success flag is treated as a syntax error, and the fiscal flag means a SYN.
     * Timeouts after both attempts throw PrinterException.
     */
    public PrinterResponse exchangeReply(byte[] data, boolean synPacket) throws DeviceException, PrinterException {
        for (int i = 2; i > 0; i--) {
            sendAndAwait(data, synPacket);
            Logger.debug("Response or timeout received. Setting latch to null.");
            if (response != null) {
                latch = null;
                if (((PrinterResponse) response).exception != null) {
                    throw ((PrinterResponse) response).exception;
                }
                if (((PrinterResponse) response).success) {
                    throw new DeviceException("Syntax error");
                }
                // Trace: a fiscal reply arrives, so the loop clears response and waits again
                // without resending. Each further fiscal reply repeats this. When a non-fiscal
                // reply arrives, or a wait ends with nothing, the recursive call below makes two
                // more non-resending attempts and then returns the reply, throws its error or
                // times out.
                if (((PrinterResponse) response).fiscal) {
                    Logger.debug("SYN signal received - waiting for response");
                    latch = new CountDownLatch(1);
                    while (response != null && ((PrinterResponse) response).fiscal) {
                        response = null;
                        latch = new CountDownLatch(1);
                        sendAndAwait(data, true);
                    }
                    return exchangeReply(data, true);
                }
                return (PrinterResponse) response;
            }
            // Fresh latch for the retry, as in exchangeResponse.
            latch = new CountDownLatch(1);
        }
        latch = null;
        throw new PrinterException("Timeout when waiting for response");
    }
}
