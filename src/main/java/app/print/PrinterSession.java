package app.print;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.ClipDescription;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.text.Editable;
import android.text.Selection;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Base64;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;

import androidx.emoji2.text.EmojiSpan;
import androidx.emoji2.text.EmojiMatchCallback;
import androidx.emoji2.text.EmojiWalkState;
import androidx.emoji2.text.EmojiNode;
import androidx.emoji2.text.Quadruple;
import androidx.emoji2.text.EmojiMetadata;
import androidx.lifecycle.ViewModelFactory;
import androidx.lifecycle.OwnerViewModels;
import androidx.lifecycle.SavedStateAttacher;
import androidx.lifecycle.OwnerLifecycle;
import androidx.lifecycle.SavedStateFactory;
import androidx.lifecycle.BaseViewModel;
import androidx.lifecycle.ViewModelKeys;

import app.bluetooth.BluetoothConnection;
import app.bluetooth.ConnectionException;
import app.bluetooth.PrinterCommands;
import app.bluetooth.UsbPrinterConnection;
import app.codec.CacheKey;
import app.codec.Options;
import app.compound.CompoundButtonTintHelper;
import app.compound.PrinterIoException;
import app.syratra.CursorUtils;
import app.enums.DocumentType2;
import app.enums.LanbeVelType;
import app.errors.CommandException;
import app.errors.PrinterErrorException;
import app.fiscal2.MoneyAmount;
import app.fiscal3.CloudUtil;
import app.fonts.NamedThreadFactory;
import app.holder.Article;
import app.holder.ErrorHelper;
import app.holder.ItemStyle;
import app.holder.TypedHolder2;
import app.fenrator.DialogHolder;
import licensing.SecurityArea;
import util.SoapPropertyHelper;
import app.printer.CommandBuilder;
import app.protocol.DiffHelper;
import app.receiver.UsbTransport;
import app.solver.JwtBuilder;
import app.solver.StringUtil;
import app.tables2.TableAdapter;
import app.tables2.TableItemAdapter;
import app.tables2.TableItemRow;
import units.ItemUnit;
import units.UnitOfMeasure;
import app.util.FormatUtils;

import bitmap.BitmapUtils;

import app.holder.ArrayPool;

import app.io.ByteArray;
import buffer.ByteStream;
import app.io.ByteWriter;

import cache.MemoryCache;

import app.cart.CartItemLine;

import com.google.android.material.datepicker.MaterialCalendar;

import androidx.appcompat.widget.AppCompatDrawableManager;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.content.res.ResourcesCompat.FontCallback;

import app.gif.DrawableWrapper;

import emojiscan.EmojiCollector;

import app.tasks.DelayedRunnable;
import engine.ImageResource;
import app.engine.Resource;
import engine.ResourceStore;
import engine.ResourceTracker;
import engine.ResourceWeakRefHolder;

import eu.ralsaren.obvimex.si.entity.JWSHeader;
import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Product;
import eu.ralsaren.pantheonra.entity.Session;
import eu.ralsaren.pantheonra.entity.Table;
import eu.ralsaren.pantheonra.entity.TableItem;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.entity.UserLog;
import eu.ralsaren.pantheonra.monitor.Log;

import org.greenrobot.eventbus.EventBus;

import events.AdapterRefreshEvent;
import events.ItemEvent;

import extras.EmptyExtras;
import extras.Extras;
import extras.MutableExtras;

import app.pool.PoolFactory;
import pool.Poolable;

import flatbuffer.MetadataTable;

import inputcontent.InputContentInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import logging.Logger;

import com.google.android.material.resources.MaterialAttributes;
import com.google.android.material.resources.MaterialResources;

import measure.MeasureResult;

import measurer.MeasureSpecs;

import androidx.core.util.Pools.Pool;
import androidx.core.util.Pools.SimplePool;

import app.bluetooth.core.BluetoothException;
import connection.DataSource;



import savedstate.StateRegistry;

import si.a1.blagajna.R;

import transcode.Loader;

import twilight.LocationCache;

import widgets.Widget;
import widgets.WidgetContainer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.ReferenceQueue;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.charset.UnsupportedCharsetException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Signature;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

public final class PrinterSession implements Loader, InputContentInfo, Pool, DataSource {
    public static PrinterSession sharedInstance;

    public static boolean initialized;

    public static PrinterSession instance;

    // Selects which role this instance plays; the meaning of the three slots depends on it.
    public int kind;

    /**
     * The type held here depends on kind. A method called on an instance of a different kind casts
     * this slot to a type it does not hold and throws ClassCastException.
     */
    public Object primary;

    /**
     * Like primary, this slot's type is fixed by the constructor that set kind.
     */
    public Object secondary;

    /**
     * Like the other slots, its type is fixed by kind; some roles fill it lazily, as loadFont
     * does, and print() on the USB kind replaces it.
     */
    public Object tertiary;

    // Builds a signed JWS: header JSON, payload and SHA256withRSA signature.
    public PrinterSession(String payload, KeyStore store, String alias, int variant) {
        try {
            // Kind 29 is the JWS role: primary holds the header JSON, secondary the payload and
            // tertiary the raw signature bytes, the same layout the parsing constructor produces.
            kind = 29;
            // A null payload is signed as the empty string, so the getBytes calls below always
            // have a string to work on.
            if (payload == null) {
                payload = "";
            }
            secondary = payload;
            JWSHeader header = new JWSHeader();
            // The subject, issuer and serial number all come from the keystore's first
            // certificate, fetched again for each field.
            String subject = com.bumptech.glide.QueryHelpers.getFirstCertificate(store).getSubjectDN().getName();
            Log.log(3, "KEYSTORE", subject);
            header.subject_name = subject;
            String issuer = com.bumptech.glide.QueryHelpers.getFirstCertificate(store).getIssuerDN().getName();
            Log.log(3, "KEYSTORE", issuer);
            header.issuer_name = issuer;
            BigInteger serialNumber = com.bumptech.glide.QueryHelpers.getFirstCertificate(store).getSerialNumber();
            Log.log(3, "KEYSTORE", serialNumber.toString());
            header.serial = serialNumber;
            // The header declares a JSON content type and the JOSE type; these go into the
            // serialized header and are covered by the signature.
            header.cty = "application/json";
            header.typ = "JOSE";
            JwtBuilder jsonBuilder = new JwtBuilder();
            jsonBuilder.escapeHtml = false;
            String headerJson = jsonBuilder.create().toJson(header);
            // The exact header string is kept because the signature covers its encoded bytes;
            // buildJwsToken encodes this same string again, so its token matches the signature.
            primary = headerJson;
            StringBuilder builder = new StringBuilder();
            byte[] signature;
            try {
                // The signing input is base64(header) + "." + base64(payload); Base64 flags 10
                // combine the library's URL_SAFE and NO_WRAP flags, giving URL-safe text without
                // line breaks.
                String signingInput = builder.append(Base64.encodeToString(headerJson.getBytes("UTF-8"), 10)).append(".")
                        .append(Base64.encodeToString(payload.getBytes("UTF-8"), 10)).toString();
                try {
                    byte[] bytes = signingInput.getBytes("UTF-8");
                    Signature signer = Signature.getInstance("SHA256withRSA");
                    // The private key is looked up in the keystore under the given alias; the
                    // signature is SHA-256 with RSA over the UTF-8 bytes of the signing input.
                    signer.initSign(com.bumptech.glide.QueryHelpers.getFirstPrivateKey(store, alias));
                    signer.update(bytes);
                    signature = signer.sign();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                    org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("UTF-8 not supported, wrong system?");
                    signature = null;
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                    org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("SHA256withRSA not supported, wrong system?");
                    signature = null;
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("UTF-8 not supported, wrong system?");
                throw null;
            }
            tertiary = signature;
        } catch (Throwable thrown) {
            // Checked exceptions from the keystore and the signer, which this constructor does not
            // declare, are rethrown unchanged by sneakyThrow instead of being wrapped.
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Reads the user stored in the login state's secondary slot; null when no login state exists
     * yet.
     */
    public static User getUser() {
        PrinterSession state = PantheonRAApplication.loginState;
        if (state != null) {
            return (User) state.secondary;
        }
        return null;
    }

    /**
     * Reloads from storage when either the cached user or the session is missing: the stored
     * session is read first and the user is then fetched by that session's id. If no session is
     * found, the cached user is left as it was and returned, even when it is non-null. setSession
     * creates the login state on the way, so it exists after this call.
     */
    public static User getOrLoadUser() {
        if (getCachedUser() == null || getSession() == null) {
            setSession(Session.get());
            if (getSession() != null) {
                setCachedUser(User.get(getSession().id));
            }
        }
        return getCachedUser();
    }

    /**
     * The session sits in the login state's tertiary slot; null before any login state exists.
     */
    public static Session getSession() {
        PrinterSession state = PantheonRAApplication.loginState;
        if (state != null) {
            return (Session) state.tertiary;
        }
        return null;
    }

    /**
     * The cached user is the login state's primary slot, separate from the user set by setUser.
     */
    public static User getCachedUser() {
        PrinterSession state = PantheonRAApplication.loginState;
        if (state != null) {
            return (User) state.primary;
        }
        return null;
    }

    /**
     * A missing cached user triggers a load through getOrLoadUser first; the answer is false when
     * no user can be found, otherwise the user's own permission check for the area.
     */
    public static boolean hasPermission2(SecurityArea area) {
        if (getCachedUser() == null) {
            setCachedUser(getOrLoadUser());
        }
        return getCachedUser() != null && getCachedUser().hasPermission(area);
    }

    /**
     * True only when a user and a session are both present and the session's relative end
     * timestamp is still after the current time.
     */
    public static boolean isSessionActive() {
        if (getOrLoadUser() != null && getSession() != null) {
            Calendar now = Calendar.getInstance();
            return getSession().getEndTsRelative().after(now.getTime());
        }
        return false;
    }

    /**
     * Wraps the styled attributes and the context in a kind 11 instance for the resolve and load
     * methods below; the caller has to call recycleArray() when done with it.
     */
    public static PrinterSession obtain(Context context, AttributeSet set, int[] attrs, int defStyleAttr) {
        return new PrinterSession(context, context.obtainStyledAttributes(set, attrs, defStyleAttr, 0));
    }

    /**
     * The three setters each create an empty kind 6 login state on first use, so they can be
     * called in any order.
     */
    public static void setUser(User user) {
        if (PantheonRAApplication.loginState == null) {
            PantheonRAApplication.loginState = new PrinterSession(6, false);
        }
        PantheonRAApplication.loginState.secondary = user;
    }

    public static void setSession(Session session) {
        if (PantheonRAApplication.loginState == null) {
            PantheonRAApplication.loginState = new PrinterSession(6, false);
        }
        PantheonRAApplication.loginState.tertiary = session;
    }

    public static void setCachedUser(User user) {
        if (PantheonRAApplication.loginState == null) {
            PantheonRAApplication.loginState = new PrinterSession(6, false);
        }
        PantheonRAApplication.loginState.primary = user;
    }

    /**
     * The cached user's cache is cleared before the reference is dropped. Unlike clearSession, the
     * stored session is not deleted and no user log is closed.
     */
    public static void clearLogin() {
        Log.log(3, "Login", "Clear");
        if (getCachedUser() != null) {
            getCachedUser().clearCache();
        }
        setCachedUser(null);
        setSession(null);
        setUser(null);
    }

    /**
     * Deletes a whole emoji span in one key press instead of part of it. This acts only with no
     * modifier keys and a collapsed cursor. A span is removed when forward delete starts at the
     * span's start, when backspace starts at its end, or when the cursor is strictly inside it;
     * for a span at 3..5 and the cursor at 5, backspace deletes 3..5. Only the first matching span
     * is removed, and true tells the caller the key was handled.
     */
    public static boolean deleteSpanAtCursor(Editable editable, KeyEvent event, boolean forwardDelete) {
        if (KeyEvent.metaStateHasNoModifiers(event.getMetaState())) {
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                EmojiSpan[] spans = editable.getSpans(selectionStart, selectionEnd, EmojiSpan.class);
                if (spans != null && spans.length > 0) {
                    for (EmojiSpan span : spans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        if (forwardDelete && spanStart == selectionStart || !forwardDelete && spanEnd == selectionStart
                                || selectionStart > spanStart && selectionStart < spanEnd) {
                            editable.delete(spanStart, spanEnd);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Deletes the stored session before the in-memory references are cleared, then stamps the
     * current time as the session end on the open user log, if there is one.
     */
    public static void clearSession() {
        if (getSession() != null) {
            getSession().deleteAndCommit();
        }
        setCachedUser(null);
        setUser(null);
        setSession(null);
        UserLog openLog = UserLog.getOpenLog();
        if (openLog != null) {
            openLog.session_end_uts = Calendar.getInstance().getTime();
            openLog.saveAndCommit();
        }
    }

    /**
     * The response's buttonTintList slot holds a set and its buttonTintMode slot the reply bytes;
     * the kind 10 holder keeps the set in primary and the bytes in secondary. Secondary stays null
     * for a missing or empty reply, which readArticle treats as an invalid response.
     */
    public static TypedHolder2 parseResponse(CompoundButtonTintHelper response) {
        TypedHolder2 holder = new TypedHolder2(10, false);
        holder.primary = (HashSet) response.buttonTintList;
        byte[] data = (byte[]) response.buttonTintMode;
        if (data != null && data.length > 0) {
            holder.secondary = data;
        }
        return holder;
    }

    @Override
    public void printLine(int style, String text) {
        // The pending buffer and the commands sit in different slots per kind: kind 18 keeps the
        // buffer in secondary and the commands in tertiary, kind 19 the buffer in primary and the
        // commands in tertiary, and any other kind (the USB constructor's 20) the buffer in
        // tertiary and the commands in secondary. The same mapping holds in every append method
        // below, and nothing is sent until print().
        switch (kind) {
            case 18:
                ((ByteWriter) secondary).write(((PrinterCommands) tertiary).wrapAndEncodeText(style, text));
                return;
            case 19:
                ((ByteWriter) primary).write(((PrinterCommands) tertiary).wrapAndEncodeText(style, text));
                return;
            default:
                ((ByteWriter) tertiary).write(((PrinterCommands) secondary).wrapAndEncodeText(style, text));
                return;
        }
    }

    @Override
    public void print() throws BluetoothException {
        // Sends the pending buffer over the transport its kind selects. Bluetooth and Ethernet
        // leave the buffer as it is for finishPrint() to reset, while the USB branch replaces it
        // after a successful send.
        switch (kind) {
            case 18: {
                BluetoothConnection connection = (BluetoothConnection) primary;
                BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
                // A device without a Bluetooth radio gets a ConnectionException before any
                // connection is tried.
                if (adapter == null) {
                    Logger.debug("BluetoothAdapter.getDefaultAdapter() returned null. Aborting.");
                    throw new ConnectionException("Bluetooth not supported.");
                }
                Logger.debug("BT radio present");
                if (!adapter.isEnabled()) {
                    Logger.debug("Enabling BT");
                    adapter.enable();
                }
                Logger.debug("BT enabled");
                // Connection failures become a BluetoothException; a connection that is still not
                // ready afterwards is reported as busy.
                if (!connection.isReady()) {
                    try {
                        Logger.debug("BT device disconnected - connecting to: " + connection.device);
                        connection.connect();
                    } catch (IOException e) {
                        Logger.errorWithException("Error connecting to printer: " + e.getMessage(), new Object[0], e);
                        throw new BluetoothException("Error connecting to Bluetooth device");
                    }
                }
                Logger.debug("BT printer connected: " + connection.isReady());
                if (!connection.isReady()) {
                    throw new ConnectionException("Bluetooth device busy or not connected");
                }
                ByteWriter pending = (ByteWriter) secondary;
                // The job bytes are read from the buffer before sending, so the write below sends
                // everything appended since the buffer was last seeded.
                byte[] data = pending.readBytes(pending.size);
                Logger.debug("print");
                try {
                    // Readiness is checked again just before writing. Any IOException from
                    // connecting, writing or flushing closes the connection, so the next print()
                    // starts a fresh connect.
                    if (!connection.isReady()) {
                        connection.connect();
                    }
                    if (connection.isReady()) {
                        OutputStream out = connection.outputStream;
                        if (out != null) {
                            out.write(data);
                            connection.outputStream.flush();
                            return;
                        }
                    }
                    throw new ConnectionException("Bluetooth device busy");
                } catch (IOException e) {
                    Logger.errorWithException("Error sending data to printer: " + e.getMessage(), new Object[0], e);
                    connection.close();
                    throw new ConnectionException("Bluetooth device busy");
                }
            }
            case 19: {
                Logger.debug("Printing on Ethernet");
                // The address must be "host:port" with a numeric port; for "host:9100" the job
                // goes to host on port 9100. Parts after the second are ignored, and a missing or
                // non-numeric port throws before any socket is opened.
                String[] parts = ((String) secondary).split(":");
                boolean validAddress = parts.length >= 2;
                if (validAddress) {
                    try {
                        Integer.parseInt(parts[1]);
                    } catch (NumberFormatException e) {
                        validAddress = false;
                    }
                }
                if (!validAddress) {
                    throw new ConnectionException("Invalid Ethernet address.");
                }
                String host = parts[0];
                int port = Integer.parseInt(parts[1]);
                Socket socket = null;
                try {
                    socket = new Socket();
                    // The connect attempt waits at most 2500 ms.
                    socket.connect(new InetSocketAddress(host, port), 2500);
                    OutputStream outputStream = socket.getOutputStream();
                    InputStream inputStream = socket.getInputStream();
                    // The pending bytes are copied into a new writer and streamed out in 100-byte
                    // chunks until the stream reports -1.
                    ByteWriter copy = new ByteWriter();
                    ByteWriter pending = (ByteWriter) primary;
                    copy.write(pending.readByteArray(pending.size));
                    InputStream stream = new ByteStream(copy, 0);
                    byte[] chunk = new byte[100];
                    while (true) {
                        int read = stream.read(chunk);
                        if (read == -1) {
                            break;
                        }
                        outputStream.write(chunk, 0, read);
                    }
                    // A single byte 4 follows the job, and the stream is flushed before the
                    // printer's replies are read.
                    outputStream.write(4);
                    outputStream.flush();
                    try {
                        // Drain the printer's replies until it closes the stream or goes quiet.
                        socket.setSoTimeout(1000);
                        while (inputStream.read() != -1) {}
                    } catch (SocketTimeoutException e) {
                        Logger.debug("Ethernet printer went quiet after the job was sent");
                    } finally {
                        outputStream.close();
                        inputStream.close();
                    }
                } catch (SocketException e) {
                    Logger.error("LAN printing socket error", e);
                    throw new BluetoothException("LAN printing socket error.", e);
                } catch (IOException e) {
                    Logger.error("LAN printing IO error", e);
                    throw new BluetoothException("LAN printing IO error.", e);
                } finally {
                    // The socket is closed in every case, and errors while closing are ignored so
                    // they cannot hide the original failure.
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (IOException ignored) {}
                    }
                }
                return;
            }
            default: {
                // An empty USB device list fails at once, before the pending buffer is read.
                HashMap devices = CloudUtil.listUsbDevices(((UsbPrinterConnection) primary).context);
                if (devices == null || devices.isEmpty()) {
                    throw new ConnectionException("USB printer not detected");
                }
                UsbPrinterConnection connection = (UsbPrinterConnection) primary;
                ByteWriter pending = (ByteWriter) tertiary;
                byte[] data = pending.readBytes(pending.size);
                String deviceName = connection.deviceName;
                HashMap currentDevices = CloudUtil.listUsbDevices(connection.context);
                // The device is looked up again by its stored name, and the connection is reopened
                // only when it is still attached; otherwise the previously stored device is used.
                if (!currentDevices.isEmpty() && (connection.device = (UsbDevice) currentDevices.get(deviceName)) != null) {
                    connection.openConnection();
                }
                UsbDevice device = connection.device;
                try {
                    if (((UsbManager) connection.context.getSystemService(Context.USB_SERVICE)).hasPermission(device)) {
                        connection.sendData(device, data);
                    } else {
                        // Without permission, a fresh latch and a cleared error are set up, a
                        // receiver is registered for the permission broadcast, and the system is
                        // asked for permission with a broadcast intent carrying the job bytes. The
                        // calling thread then blocks on the latch until it is counted down; an
                        // error left in connection.error by then is rethrown.
                        connection.latch = new CountDownLatch(1);
                        connection.error = null;
                        connection.context.registerReceiver(connection.handler,
                                new IntentFilter("eu.ralsaren.posprinting.USB_PERMISSION"));
                        Context context = connection.context;
                        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
                        Intent intent = new Intent();
                        intent.setAction("eu.ralsaren.posprinting.USB_PERMISSION");
                        intent.putExtra("dataToSend", data);
                        usbManager.requestPermission(device, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
                        connection.latch.await();
                        if (connection.error != null) {
                            throw connection.error;
                        }
                    }
                } catch (Exception e) {
                    throw new ConnectionException("No USB printers detected", e);
                }
                // After a successful USB send the buffer is replaced by a new one seeded with
                // initPrinter(), so the next job starts with the init sequence without a call to
                // finishPrint().
                ByteWriter fresh = new ByteWriter();
                tertiary = fresh;
                fresh.write(((PrinterCommands) secondary).initPrinter());
                return;
            }
        }
    }

    /**
     * Returns the model stored under the key when it is an instance of the requested class, and
     * otherwise creates, stores and returns a new one. A reused model is attached to saved state
     * again only when the factory is a SavedStateFactory that has a lifecycle.
     */
    public BaseViewModel obtainViewModel(Class modelClass, String key) {
        ViewModelFactory factory = (ViewModelFactory) secondary;
        OwnerViewModels store = (OwnerViewModels) primary;
        LinkedHashMap models = store.models;
        BaseViewModel existing = (BaseViewModel) models.get(key);
        if (modelClass.isInstance(existing)) {
            SavedStateFactory savedStateFactory;
            if (factory instanceof SavedStateFactory) {
                savedStateFactory = (SavedStateFactory) factory;
            } else {
                savedStateFactory = null;
            }
            if (savedStateFactory != null) {
                OwnerLifecycle lifecycle = savedStateFactory.lifecycle;
                if (lifecycle != null) {
                    StateRegistry registry = savedStateFactory.registry;
                    SavedStateAttacher.attach(existing, registry, lifecycle);
                }
            }
            return existing;
        }
        // The new model's extras copy the default extras in tertiary and add the key under
        // VIEW_MODEL_KEY.
        MutableExtras extras = new MutableExtras((Extras) tertiary);
        extras.map.put(ViewModelKeys.VIEW_MODEL_KEY, key);
        BaseViewModel created;
        try {
            created = factory.createWithExtras(modelClass, extras);
        } catch (AbstractMethodError e) {
            created = factory.create(modelClass);
        }
        // A model of another class stored under the same key is replaced, and the displaced one
        // has onCleared() called.
        BaseViewModel previous = (BaseViewModel) models.put(key, created);
        if (previous != null) {
            previous.onCleared();
        }
        return created;
    }

    /**
     * A resource id is resolved through DiffHelper first. A missing id, an id of 0 or a null
     * result falls back to the TypedArray's own value, which covers plain color literals.
     */
    public ColorStateList resolveColorStateList(int index) {
        TypedArray array = (TypedArray) secondary;
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0) {
                ColorStateList list = DiffHelper.getColorStateList((Context) primary, resourceId);
                if (list != null) {
                    return list;
                }
            }
        }
        return array.getColorStateList(index);
    }

    @Override
    public void finishPrint() {
        // Empties the pending buffer and seeds it with initPrinter(), so the next job starts from
        // the init sequence and keeps nothing from the previous one.
        switch (kind) {
            case 18: {
                ByteWriter pending = (ByteWriter) secondary;
                pending.clear();
                pending.write(((PrinterCommands) tertiary).initPrinter());
                return;
            }
            case 19: {
                ByteWriter pending = (ByteWriter) primary;
                pending.clear();
                pending.write(((PrinterCommands) tertiary).initPrinter());
                return;
            }
            default:
                ((ByteWriter) tertiary).clear();
                ((ByteWriter) tertiary).write(((PrinterCommands) secondary).initPrinter());
                return;
        }
    }

    @Override
    public void feedPaper() {
        // Appends the commands' cutPaper() bytes to the pending buffer; the cut happens when
        // print() sends it.
        switch (kind) {
            case 18:
                ((ByteWriter) secondary).write(((PrinterCommands) tertiary).cutPaper());
                return;
            case 19:
                ((ByteWriter) primary).write(((PrinterCommands) tertiary).cutPaper());
                return;
            default:
                ((ByteWriter) tertiary).write(((PrinterCommands) secondary).cutPaper());
                return;
        }
    }

    /**
     * Same resolution order as resolveColorStateList: a resource id goes through DiffHelper, and
     * anything else falls back to the TypedArray's own drawable.
     */
    public Drawable resolveDrawable(int index) {
        TypedArray array = (TypedArray) secondary;
        if (array.hasValue(index)) {
            int resourceId = array.getResourceId(index, 0);
            if (resourceId != 0) {
                return DiffHelper.getDrawable((Context) primary, resourceId);
            }
        }
        return array.getDrawable(index);
    }

    /**
     * Returns null unless the attribute holds a non-zero resource id; the drawable manager is one
     * shared instance, so the lookup holds its lock.
     */
    public Drawable loadDrawable(int index) {
        if (((TypedArray) secondary).hasValue(index)) {
            int resourceId = ((TypedArray) secondary).getResourceId(index, 0);
            if (resourceId != 0) {
                AppCompatDrawableManager cache = AppCompatDrawableManager.get();
                Context context = (Context) primary;
                Drawable drawable;
                synchronized (cache) {
                    drawable = cache.getDrawable(context, resourceId);
                }
                return drawable;
            }
        }
        return null;
    }

    /**
     * A single TypedValue is created on first use and kept in tertiary for later calls. The result
     * is null for a missing resource or a restricted context; the callback is passed on to
     * ResourcesCompat.getFont.
     */
    public Typeface loadFont(int index, int style, FontCallback callback) {
        int resourceId = ((TypedArray) secondary).getResourceId(index, 0);
        if (resourceId != 0) {
            if (tertiary == null) {
                tertiary = new TypedValue();
            }
            Context context = (Context) primary;
            TypedValue value = (TypedValue) tertiary;
            if (!context.isRestricted()) {
                return ResourcesCompat.getFont(context, resourceId, value, style, callback);
            }
        }
        return null;
    }

    public boolean checkEmojiGlyph(CharSequence text, int start, int end, EmojiMetadata metadata) {
        // The low two bits of metadata.glyphCache cache the answer: 0 means not yet checked, 1 no glyph, 2
        // glyph; bit 4 is preserved. Only the first call for a given metadata measures.
        if ((metadata.glyphCache & 3) == 0) {
            androidx.emoji2.text.PaintGlyphChecker glyphChecker = (androidx.emoji2.text.PaintGlyphChecker) tertiary;
            MetadataTable table = metadata.getTable();
            int offset = table.fieldOffset(8);
            if (offset != 0) {
                table.buffer.getShort(offset + table.position);
            }
            // The builder is per thread and reused, so its length is reset to 0 before each use to
            // drop whatever the last caller left in it.
            ThreadLocal builderCache = androidx.emoji2.text.PaintGlyphChecker.builderCache;
            if (builderCache.get() == null) {
                builderCache.set(new StringBuilder());
            }
            StringBuilder builder = (StringBuilder) builderCache.get();
            builder.setLength(0);
            for (; start < end; start++) {
                builder.append(text.charAt(start));
            }
            Paint paint = glyphChecker.paint;
            String candidate = builder.toString();
            // Paint.hasGlyph tells whether the paint's font can draw the whole candidate string as
            // a single glyph.
            boolean hasGlyph = paint.hasGlyph(candidate);
            // For example, with glyphCache 4 and a glyph found the new value is 6, and (6 & 3) ==
            // 2 makes the method return true.
            int flags = metadata.glyphCache & 4;
            metadata.glyphCache = hasGlyph ? flags | 2 : flags | 1;
        }
        return (metadata.glyphCache & 3) == 2;
    }

    /**
     * Kind 8 role: tertiary is the table and secondary the cart lines. The invoice is saved first
     * so that its id exists for the items. Each line becomes an item priced from its product, with
     * total = quantity × price with tax (2 × 3.50 gives 7.00). Every table item's partial quantity
     * is then reset to zero, the invoice is linked to the table, and the invoice totals are
     * recalculated.
     */
    public Invoice createInvoice() {
        Table table = (Table) tertiary;
        Invoice invoice = com.bumptech.glide.QueryHelpers.newInvoice(DocumentType2.INVOICE);
        invoice.saveAndCommit();
        ArrayList lines = (ArrayList) secondary;
        for (Object entry : lines) {
            CartItemLine line = (CartItemLine) entry;
            InvoiceItem item = InvoiceItem.invoiceItemFromProduct(Product.get(line.productId.longValue()));
            item.invoice_id = invoice.id;
            item.total_price_with_tax = (item.quantity = line.quantity).multiply(item.price_with_tax);
            item.saveAndCommit();
        }
        ArrayList<TableItem> tableItems = TableItem.queryByTable(table.id);
        for (TableItem item : tableItems) {
            item.partial_quantity = MoneyAmount.ZERO;
            item.saveAndCommit();
        }
        table.saveRelationAndCommit(invoice.id);
        CursorUtils.getInvoiceCalculator().recalculateInvoice(invoice, true);
        return invoice;
    }

    /**
     * Copies the widget's dimension behaviours and current size into the shared MeasureResult in
     * secondary, so results from one call are overwritten by the next. An axis with behaviour 3, a
     * positive dimension ratio and a match-constraint default of 4 is handed to the measurer with
     * behaviour 1.
     */
    public boolean measure(int strategy, Widget widget, MeasureSpecs measurer) {
        MeasureResult result = (MeasureResult) secondary;
        int[] behaviour = widget.dimensionBehaviour;
        int[] matchDefault = widget.matchConstraintDefault;
        result.horizontalBehavior = behaviour[0];
        result.verticalBehavior = behaviour[1];
        result.horizontalDimension = widget.getWidth();
        result.verticalDimension = widget.getHeight();
        result.measuredNeedsSolverPass = false;
        result.measureStrategy = strategy;
        boolean horizontalMatch = result.horizontalBehavior == 3;
        boolean verticalMatch = result.verticalBehavior == 3;
        boolean horizontalRatio = horizontalMatch && widget.dimensionRatio > 0.0F;
        boolean verticalRatio = verticalMatch && widget.dimensionRatio > 0.0F;
        if (horizontalRatio && matchDefault[0] == 4) {
            result.horizontalBehavior = 1;
        }
        if (verticalRatio && matchDefault[1] == 4) {
            result.verticalBehavior = 1;
        }
        measurer.measure(widget, result);
        // The measured size and baseline are written back to the widget; hasBaseline ends up true
        // only when the measured baseline distance is greater than 0, since the second assignment
        // replaces the first.
        widget.setWidth(result.measuredWidth);
        widget.setHeight(result.measuredHeight);
        widget.hasBaseline = result.measuredHasBaseline;
        widget.hasBaseline = (widget.baselineDistance = result.measuredBaseline) > 0;
        // The strategy is reset to 0 after measuring; the returned flag says whether the measurer
        // asked for another solver pass.
        result.measureStrategy = 0;
        return result.measuredNeedsSolverPass;
    }

    public void printDateRange(Date from, Date to) throws CommandException, PrinterIoException {
        // Each date is written as day, month and year in the device zone and then parsed as a GMT
        // midnight. The calendar day is kept whatever the zone, and offsets are whole days: a day
        // one day after the base gives 86,400,000 ms.
        DateFormat format = new SimpleDateFormat("dd.MM.yyyy");
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        String fromText = (String) android.text.format.DateFormat.format("dd", from) + "."
                + (String) android.text.format.DateFormat.format("MM", from) + "."
                + (String) android.text.format.DateFormat.format("yyyy", from);
        String toText = (String) android.text.format.DateFormat.format("dd", to) + "."
                + (String) android.text.format.DateFormat.format("MM", to) + "."
                + (String) android.text.format.DateFormat.format("yyyy", to);
        Date base = null;
        Date start = null;
        Date end = null;
        try {
            base = format.parse("01.01.2000");
            start = format.parse(fromText);
            end = format.parse(toText);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        long startOffset = start.getTime() - base.getTime();
        long endOffset = end.getTime() - base.getTime();
        ByteWriter payload = new ByteWriter();
        // The start and end offsets, in milliseconds from the base date, are each encoded in 8
        // bytes and sent as command 90.
        byte[] startBytes = CommandBuilder.encodeLong(8, startOffset);
        payload.write(startBytes, 0, startBytes.length);
        byte[] endBytes = CommandBuilder.encodeLong(8, endOffset);
        payload.write(endBytes, 0, endBytes.length);
        byte[] command = CommandBuilder.buildCommand((byte) 90, payload.readBytes(payload.size));
        parseResponse(((UsbTransport) tertiary).sendWithPermission(command));
    }

    /**
     * Walks the code points of text through the emoji trie whose root is the third element of the
     * metadata repository in secondary, and hands each completed match to the callback. At most
     * maxCount matches are reported, and a false return from handleEmoji stops the walk. With
     * replaceAll false, a match the font can already draw is skipped and left as text.
     */
    public Object walkEmojiSequence(CharSequence text, int start, int end, int maxCount, boolean replaceAll, EmojiMatchCallback callback) {
        EmojiWalkState state = new EmojiWalkState((EmojiNode) ((Quadruple) secondary).third);
        int codePoint = Character.codePointAt(text, start);
        int addedCount = 0;
        boolean keepGoing = true;
        outer: while (true) {
            int currentStart = start;
            // currentStart marks where the current candidate began; start advances one code point
            // per matched step.
            while (start < end && addedCount < maxCount && keepGoing) {
                SparseArray children = ((EmojiNode) state.node).children;
                EmojiNode node;
                if (children == null) {
                    node = null;
                } else {
                    node = (EmojiNode) children.get(codePoint);
                }
                // 1 = no match, 2 = keep walking, 3 = emoji found
                int action;
                if (state.mode != 2) {
                    if (node == null) {
                        state.reset();
                        action = 1;
                    } else {
                        state.mode = 2;
                        state.node = node;
                        state.matchedCount = 1;
                        action = 2;
                    }
                } else if (node != null) {
                    state.node = node;
                    state.matchedCount++;
                    action = 2;
                } else if (codePoint == 65038) {
                    state.reset();
                    action = 1;
                } else if (codePoint != 65039) {
                    EmojiNode current = (EmojiNode) state.node;
                    // Reaching a node with metadata ends a match. A single-code-point match is
                    // kept only when state.lastIsPresentationSelector() holds.
                    if (current.metadata != null) {
                        if (state.matchedCount == 1) {
                            if (!state.lastIsPresentationSelector()) {
                                state.reset();
                                action = 1;
                            } else {
                                state.matchNode = (EmojiNode) state.node;
                                state.reset();
                                action = 3;
                            }
                        } else {
                            state.matchNode = current;
                            state.reset();
                            action = 3;
                        }
                    } else {
                        state.reset();
                        action = 1;
                    }
                } else {
                    action = 2;
                }
                state.lastCodePoint = codePoint;
                if (action != 1) {
                    if (action != 2) {
                        if (action != 3) {
                            // After a match, start is not advanced, so the code point that failed
                            // to extend the match begins the next candidate when the outer loop
                            // restarts.
                            continue;
                        }
                        if (!replaceAll && checkEmojiGlyph(text, currentStart, start, ((EmojiNode) state.matchNode).metadata)) {
                            continue outer;
                        }
                        keepGoing = callback.handleEmoji(text, currentStart, start, ((EmojiNode) state.matchNode).metadata);
                        addedCount++;
                        continue outer;
                    }
                    start = Character.charCount(codePoint) + start;
                    if (start < end) {
                        codePoint = Character.codePointAt(text, start);
                    }
                    continue;
                }
                // On a non-match the scan restarts one code point after the candidate's start, not
                // after the failing code point, so an emoji that begins inside a failed candidate
                // is still found.
                start = Character.charCount(Character.codePointAt(text, currentStart)) + currentStart;
                if (start < end) {
                    codePoint = Character.codePointAt(text, start);
                }
                continue outer;
            }
            // A candidate still open at the end of text is reported under the same rules: a node
            // with metadata, more than one code point or a trailing presentation selector, room
            // under maxCount, and the glyph check unless replaceAll.
            if (state.mode == 2 && ((EmojiNode) state.node).metadata != null && (state.matchedCount > 1 || state.lastIsPresentationSelector()) && addedCount < maxCount && keepGoing
                    && (replaceAll || !checkEmojiGlyph(text, currentStart, start, ((EmojiNode) state.node).metadata))) {
                callback.handleEmoji(text, currentStart, start, ((EmojiNode) state.node).metadata);
            }
            return callback.getResult();
        }
    }

    /**
     * Returns the TypedArray to the system; it must not be read through this instance afterwards,
     * so this is called once, after the last resolve or load.
     */
    public void recycleArray() {
        ((TypedArray) secondary).recycle();
    }

    /**
     * Kind 10 role: primary is the table and tertiary the row adapter. Products sold whole have
     * their quantity rounded to an integer. The stored total is the entered quantity plus all
     * quantities of this product already on the table's related invoices: entering 2 with 3
     * already invoiced saves 5. A null or negative quantity saves nothing, but the adapter is
     * still refreshed.
     */
    public void updateTableItemQuantity(TableItemRow row, MoneyAmount quantity) {
        Product product = Product.get(row.tableItem.product_id.longValue());
        if (product.is_whole && quantity != null) {
            quantity = quantity.roundToInteger();
        }
        MoneyAmount invoiced = MoneyAmount.ZERO;
        if (quantity != null && quantity.isAtLeast(invoiced)) {
            ArrayList<Invoice> relatedInvoices = Table.get(((Table) primary).id.longValue()).getRelatedInvoices();
            for (Invoice invoice : relatedInvoices) {
                ArrayList<InvoiceItem> invoiceItems = invoice.getInvoiceItems();
                for (InvoiceItem item : invoiceItems) {
                    if (item.product_id.equals(product.id)) {
                        invoiced = invoiced.add(item.quantity);
                    }
                }
            }
            MoneyAmount total = quantity.add(invoiced);
            TableItem tableItem = row.tableItem;
            tableItem.total_quantity = total;
            tableItem.saveAndCommit();
        }
        ((TableItemAdapter) tertiary).refresh();
    }

    // Sends the bitmap as a 256x192 monochrome logo, one row per command.
    public void printBitmap(Bitmap bitmap) throws CommandException, PrinterIoException {
        Bitmap scaled = bitmap;
        if (bitmap != null) {
            // The dot grid is fixed at 192 rows of 256 dots; dots beyond the scaled image stay
            // false and print blank.
            boolean[][] dots = new boolean[192][256];
            // Width is scaled to 256 first with the aspect kept, then height to 192: a 512×300
            // bitmap becomes 256×150 and needs no second step.
            if (bitmap.getWidth() > 256) {
                int width = bitmap.getWidth();
                scaled = Bitmap.createScaledBitmap(bitmap, 256, bitmap.getHeight() * 256 / width, false);
            }
            if (scaled.getHeight() > 192) {
                scaled = Bitmap.createScaledBitmap(scaled, scaled.getWidth() * 192 / scaled.getHeight(), 192, false);
            }
            int height = scaled.getHeight();
            int width = scaled.getWidth();
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    boolean[] line = dots[y];
                    int pixel = scaled.getPixel(x, y);
                    // A pixel is dark when its weighted luminance is under 128; pure red gives 255
                    // × 0.299 ≈ 76 and prints. Alpha is ignored, so transparent pixels with zero
                    // RGB count as dark.
                    double red = Color.red(pixel) * 0.299;
                    double redGreen = Color.green(pixel) * 0.587 + red;
                    line[x] = Color.blue(pixel) * 0.114 + redGreen < 128.0;
                }
            }
            for (int row = 0; row < height; row++) {
                ByteWriter rowData = new ByteWriter();
                // Eight dots are packed per byte with the leftmost dot in the high bit, giving 32
                // bytes per row, which is 64 hex characters and within the 108-character limit
                // checked below.
                for (int x = 0; x < 256; x += 8) {
                    boolean[] line = dots[row];
                    rowData.writeByte((line[x] ? 128 : 0) + (line[x + 1] ? 64 : 0) + (line[x + 2] ? 32 : 0) + (line[x + 3] ? 16 : 0)
                            + (line[x + 4] ? 8 : 0) + (line[x + 5] ? 4 : 0) + (line[x + 6] ? 2 : 0)
                            + (line[x + 7] ? 1 : 0));
                }
                String hex = rowData.readByteArray(rowData.size).hex();
                if (row < 0 || row > 192) {
                    throw new CommandException("Invalid row number");
                }
                if (hex.length() > 108) {
                    throw new CommandException("Data overflow");
                }
                // Each row command 43 carries a zero byte, the row index and the row's hex text in
                // Cp1251. The calls pause 300 ms between rows.
                ByteWriter payload = new ByteWriter();
                payload.writeByte(0);
                payload.writeByte(row);
                byte[] encoded;
                try {
                    encoded = hex.getBytes(java.nio.charset.Charset.forName("Cp1251"));
                } catch (UnsupportedCharsetException e) {
                    Logger.errorWithException("Serbian charset Cp1251 not supported", new Object[0], e);
                    throw new CommandException("Serbian charset Cp1251 not supported");
                }
                payload.write(encoded, 0, encoded.length);
                byte[] command = CommandBuilder.buildCommand((byte) 43, payload.readBytes(payload.size));
                ((UsbTransport) tertiary).sendWithPermission(command);
                SystemClock.sleep(300L);
            }
            // After the rows, command 44 sends the number of rows, and an init command with true
            // follows. A null bitmap sends only the init command with false.
            ByteWriter footer = new ByteWriter();
            footer.writeByte(0);
            footer.writeByte(height);
            byte[] finish = CommandBuilder.buildCommand((byte) 44, footer.readBytes(footer.size));
            ((UsbTransport) tertiary).sendWithPermission(finish);
            SystemClock.sleep(300L);
            byte[] enable = CommandBuilder.buildInitCommand(true);
            ((UsbTransport) tertiary).sendWithPermission(enable);
            return;
        }
        byte[] disable = CommandBuilder.buildInitCommand(false);
        ((UsbTransport) tertiary).sendWithPermission(disable);
    }

    @Override
    public boolean release(Object item) {
        // Poolable items are flagged as released before they are handed back to the pool.
        if (item instanceof Poolable) {
            ((Poolable) item).getHashState().released = true;
        }
        // For any pool type other than 15 the item is cleared as a List before release, so such
        // pools must hold lists.
        switch (((CloudUtil) secondary).type) {
            case 15:
                break;
            default:
                ((List) item).clear();
                break;
        }
        return ((SimplePool) tertiary).release(item);
    }

    @Override
    public void cancelPrint() {
        // Appends the commands' openCashDrawer() bytes to the pending buffer; nothing happens
        // until print() sends it.
        switch (kind) {
            case 18:
                ((ByteWriter) secondary).write(((PrinterCommands) tertiary).openCashDrawer());
                return;
            case 19:
                ((ByteWriter) primary).write(((PrinterCommands) tertiary).openCashDrawer());
                return;
            default:
                ((ByteWriter) tertiary).write(((PrinterCommands) secondary).openCashDrawer());
                return;
        }
    }

    /**
     * The container's minimum sizes are zeroed while the new width and height are set, then
     * restored, with negative saved values restored as 0. The layout of the container in tertiary
     * then runs with the given pass number.
     */
    public void applyWidgetBounds(WidgetContainer container, int pass, int width, int height) {
        int minWidth = container.minWidth;
        int minHeight = container.minHeight;
        container.minWidth = 0;
        container.minHeight = 0;
        container.setWidth(width);
        container.setHeight(height);
        if (minWidth < 0) {
            container.minWidth = 0;
        } else {
            container.minWidth = minWidth;
        }
        if (minHeight < 0) {
            container.minHeight = 0;
        } else {
            container.minHeight = minHeight;
        }
        WidgetContainer target = (WidgetContainer) tertiary;
        target.pass = pass;
        target.layout();
    }

    /**
     * primary, secondary and tertiary hold the content URI, the description and the fallback URI
     * when this role is built through the four-argument constructor.
     */
    @Override
    public Uri getUri() {
        return (Uri) primary;
    }

    /**
     * Refills the reused list in primary with the children whose behaviour is 3 on either axis,
     * then marks the container's graph invalidated so it is rebuilt.
     */
    public void collectWrapContent(WidgetContainer container) {
        ArrayList list = (ArrayList) primary;
        list.clear();
        int count = container.children.size();
        for (int i = 0; i < count; i++) {
            Widget child = container.children.get(i);
            int[] behaviour = child.dimensionBehaviour;
            if (behaviour[0] == 3 || behaviour[1] == 3) {
                list.add(child);
            }
        }
        container.graph.invalidated = true;
    }

    @Override
    public void closeConnection() {
        // Ethernet has nothing to close because print() opens and closes a socket per job. USB
        // releases the claimed interface before closing the device connection, and only when a
        // connection exists.
        switch (kind) {
            case 18: {
                BluetoothConnection connection = (BluetoothConnection) primary;
                if (connection != null) {
                    connection.close();
                }
                return;
            }
            case 19:
                break;
            default: {
                UsbPrinterConnection connection = (UsbPrinterConnection) primary;
                UsbDeviceConnection usbConnection = connection.connection;
                if (usbConnection != null) {
                    usbConnection.releaseInterface(connection.intf);
                    connection.connection.close();
                }
                break;
            }
        }
    }

    /**
     * Detaching needs no clean-up in any role, so this does nothing.
     */
    @Override
    public void onDetach() {}

    public void printAmounts(BigDecimal... amounts) throws CommandException, PrinterIoException {
        ByteWriter payload = new ByteWriter();
        for (BigDecimal amount : amounts) {
            // Each amount is sent in hundredths as 2 bytes, and anything past two decimals is
            // truncated toward zero; 5.5 gives 550.
            byte[] bytes = CommandBuilder.encodeLong(2, amount.multiply(new BigDecimal(100)).longValue());
            payload.write(bytes, 0, bytes.length);
        }
        // All amounts go in one command 31, in the order they are given.
        byte[] command = CommandBuilder.buildCommand((byte) 31, payload.readBytes(payload.size));
        parseResponse(((UsbTransport) tertiary).sendWithPermission(command));
    }

    @Override
    public Uri getFallbackUri() {
        return (Uri) tertiary;
    }

    @Override
    public Object acquire() {
        // A pooled item is reused when one is available, and the factory builds a new one
        // otherwise; creation is logged only when verbose logging is on for the tag.
        Object item = ((SimplePool) tertiary).acquire();
        if (item == null) {
            item = ((PoolFactory) primary).create();
            if (android.util.Log.isLoggable("FactoryPools", 2)) {
                android.util.Log.v("FactoryPools", "Created new " + String.valueOf(item.getClass()));
            }
        }
        // Clears the released flag set by release(), so an item taken from the pool is marked as
        // in use.
        if (item instanceof Poolable) {
            ((Poolable) item).getHashState().released = false;
        }
        return item;
    }

    @Override
    public Object getEmptyValue() {
        return null;
    }

    @Override
    public ClipDescription getDescription() {
        return (ClipDescription) secondary;
    }

    /**
     * Bitmap drawables are wrapped with the array pool and encoded by the handler in secondary;
     * wrapped drawables go to the loader in tertiary; any other drawable gives null, which means
     * no transcoding.
     */
    @Override
    public Resource transcodeResource(Resource resource, Options options) {
        Drawable drawable = (Drawable) resource.get();
        if (drawable instanceof BitmapDrawable) {
            return ((DialogHolder) secondary).encodeBitmap(
                    BitmapUtils.obtain(((BitmapDrawable) drawable).getBitmap(), (ArrayPool) primary), options);
        }
        if (drawable instanceof DrawableWrapper) {
            return ((Loader) tertiary).transcodeResource(resource, options);
        }
        return null;
    }

    /**
     * Replacing a key's entry drops the resource from the old holder and clears that reference, so
     * onResourceReleased returns early for it and never hands it back to the tracker.
     */
    public synchronized void putWeakRef(CacheKey key, ImageResource resource) {
        ResourceWeakRefHolder reference = new ResourceWeakRefHolder(key, resource, (ReferenceQueue) secondary);
        ResourceWeakRefHolder previous = (ResourceWeakRefHolder) ((HashMap) primary).put(key, reference);
        if (previous != null) {
            previous.resource = null;
            previous.clear();
        }
    }

    /**
     * Kind 8 role: the event's quantity is added to the cart line for the product, or to a new
     * line, and also to the table item's partial quantity, with null counted as zero.
     */
    public void addTableItem(ItemEvent event) {
        TableItemRow row = event.row;
        MoneyAmount quantity = event.quantity;
        MoneyAmount limit = event.limit;
        ArrayList lines = (ArrayList) secondary;
        CartItemLine line = null;
        for (Object entry : lines) {
            CartItemLine candidate = (CartItemLine) entry;
            if (candidate.productId.equals(row.tableItem.product_id)) {
                line = candidate;
                break;
            }
        }
        if (line == null) {
            line = new CartItemLine();
            line.productId = row.tableItem.product_id;
            line.name = row.getProductName();
            line.price = row.product.price_with_tax;
            line.quantity = quantity;
            line.row = row;
            lines.add(line);
            TableItem item = row.tableItem;
            MoneyAmount partial = item.partial_quantity;
            item.partial_quantity = (partial == null ? MoneyAmount.ZERO : partial).add(quantity);
            item.saveAndCommit();
        } else {
            line.quantity = line.quantity.add(quantity);
            TableItem item = row.tableItem;
            MoneyAmount partial = item.partial_quantity;
            item.partial_quantity = (partial == null ? MoneyAmount.ZERO : partial).add(quantity);
            item.saveAndCommit();
        }
        // The cart line is capped at the limit, and the partial quantity is then set to that
        // limit: a line of 2 plus 3 with a limit of 4 ends at 4 on both.
        if (line.quantity.isGreaterThan(limit)) {
            line.quantity = limit;
            TableItem item = row.tableItem;
            item.partial_quantity = limit;
            item.saveAndCommit();
        }
        ((TableAdapter) primary).refresh();
        EventBus.getDefault().post(new AdapterRefreshEvent());
    }

    /**
     * Kind 10 role: a product not yet on the table gets a new saved table item with a random uid,
     * the given total and zero partial quantity, plus a row in the list the adapter shows. A
     * product already there has the quantity added to its total.
     */
    public void addProductToTable(Product product, MoneyAmount quantity) {
        ArrayList rows = (ArrayList) secondary;
        TableItemRow row = null;
        for (Object entry : rows) {
            TableItemRow candidate = (TableItemRow) entry;
            if (candidate.tableItem.product_id.equals(product.id)) {
                row = candidate;
                break;
            }
        }
        if (row == null) {
            TableItem item = new TableItem();
            item.table_id = ((Table) primary).id;
            item.table_item_uid = FormatUtils.randomUuid();
            item.product_id = product.id;
            item.total_quantity = quantity;
            item.partial_quantity = MoneyAmount.ZERO;
            item.saveAndCommit();
            TableItemRow newRow = new TableItemRow(item);
            ((ArrayList) secondary).add(newRow);
        } else {
            TableItem item = row.tableItem;
            item.total_quantity = item.total_quantity.add(quantity);
            item.saveAndCommit();
        }
        ((TableItemAdapter) tertiary).refresh();
    }

    public void printArticle(Article article) throws CommandException, PrinterIoException {
        int plu = article.plu;
        String name = (String) article.name;
        int measureCode = ((UnitOfMeasure) article.unit).code;
        int vatCode = ((ItemUnit) article.taxGroup).code;
        BigDecimal price = (BigDecimal) article.price;
        // The PLU must be in 0..75000, the measure code in 0..15, the VAT code in 0..8 and the
        // name 1 to 32 characters; each check throws before anything is sent.
        if (plu < 0 || plu > 75000) {
            throw new CommandException("Invalid plu");
        }
        if (measureCode < 0 || measureCode > 15) {
            throw new CommandException("Invalid measure code");
        }
        if (vatCode < 0 || vatCode > 8) {
            throw new CommandException("Invalid vat code");
        }
        if (name.length() <= 0 || name.length() > 32) {
            throw new CommandException("Invalid article name");
        }
        ByteWriter payload = new ByteWriter();
        byte[] pluBytes = CommandBuilder.encodeLong(4, plu);
        payload.write(pluBytes, 0, pluBytes.length);
        // Each name character is mapped to its code through character table 145; a character
        // missing from the table is sent as 0.
        for (int i = 0; i < name.length(); i++) {
            char ch = name.charAt(i);
            int[] table = StringUtil.getCharTable(145);
            int code = 0;
            for (int entry : table) {
                if (ch == SoapPropertyHelper.toChar(entry)) {
                    code = SoapPropertyHelper.toIndex(entry);
                    break;
                }
            }
            payload.writeByte(code);
        }
        ByteWriter flags = new ByteWriter();
        // The measure code fills the high nibble and the VAT code the low one: measure 2 with VAT
        // 3 gives 0x23, which is 35.
        flags.writeByte((measureCode << 4) + vatCode & 0xff);
        byte[] flagBytes = flags.readBytes(flags.size);
        payload.write(flagBytes, 0, flagBytes.length);
        // The price is sent in hundredths as 4 bytes, truncated toward zero: 12.34 gives 1234.
        byte[] priceBytes = CommandBuilder.encodeLong(4, price.multiply(new BigDecimal(100)).intValue());
        payload.write(priceBytes, 0, priceBytes.length);
        byte[] command = CommandBuilder.buildCommand((byte) 12, payload.readBytes(payload.size));
        parseResponse(((UsbTransport) tertiary).sendWithPermission(command));
    }

    public void printQuantity() throws PrinterErrorException, PrinterIoException {
        BigDecimal quantity = BigDecimal.ZERO;
        // Quantities are sent in thousandths, so the check allows 0 to 99999 thousandths.
        int scaledQuantity = quantity.multiply(new BigDecimal(1000)).intValue();
        if (scaledQuantity < 0 || scaledQuantity > 99999) {
            throw new CommandException("Invalid quantity");
        }
        ByteWriter payload = new ByteWriter();
        byte[] allBytes = CommandBuilder.encodeInt(65535);
        payload.write(allBytes, 0, allBytes.length);
        byte[] quantityBytes = CommandBuilder.encodeInt(scaledQuantity);
        payload.write(quantityBytes, 0, quantityBytes.length);
        byte[] command = CommandBuilder.buildCommand((byte) 50, payload.readBytes(payload.size));
        CompoundButtonTintHelper response = ((UsbTransport) tertiary).sendWithPermission(command);
        // A non-empty set in the response counts as a printer error and throws with the whole
        // response text.
        if (!((HashSet) response.buttonTintList).isEmpty()) {
            throw new PrinterErrorException("Printer error: " + response.toString());
        }
        parseResponse(response);
    }

    @Override
    public void printText(String text) {
        // Appends the encoded text to the pending buffer without the style and wrapping that
        // printLine applies.
        switch (kind) {
            case 18:
                ((ByteWriter) secondary).write(((PrinterCommands) tertiary).encodeText(text));
                return;
            case 19:
                ((ByteWriter) primary).write(((PrinterCommands) tertiary).encodeText(text));
                return;
            default:
                ((ByteWriter) tertiary).write(((PrinterCommands) secondary).encodeText(text));
                return;
        }
    }

    /**
     * Runs when a weak reference is released. The map entry is removed under the lock; a cacheable
     * reference that still holds its resource is wrapped in a new ImageResource and given to the
     * tracker in tertiary outside the lock.
     */
    public void onResourceReleased(ResourceWeakRefHolder reference) {
        Resource resource;
        synchronized (this) {
            ((HashMap) primary).remove(reference.key);
            if (!reference.isCacheable) {
                return;
            }
            resource = reference.resource;
            if (resource == null) {
                return;
            }
        }
        ImageResource released = new ImageResource(resource, true, false, reference.key, (ResourceTracker) tertiary);
        ((ResourceTracker) tertiary).put(reference.key, released);
    }

    @Override
    public void printImage(Bitmap bitmap, boolean center) {
        // Appends a raster image, centred when asked, to the pending buffer.
        switch (kind) {
            case 18:
                ((ByteWriter) secondary).write(((PrinterCommands) tertiary).encodeRasterImage(bitmap, center));
                return;
            case 19:
                ((ByteWriter) primary).write(((PrinterCommands) tertiary).encodeRasterImage(bitmap, center));
                return;
            default:
                ((ByteWriter) tertiary).write(((PrinterCommands) secondary).encodeRasterImage(bitmap, center));
                return;
        }
    }

    @Override
    public void printLines(int count) {
        // Appends line feeds for count lines to the pending buffer.
        switch (kind) {
            case 18:
                ((ByteWriter) secondary).write(((PrinterCommands) tertiary).feedLines(count));
                return;
            case 19:
                ((ByteWriter) primary).write(((PrinterCommands) tertiary).feedLines(count));
                return;
            default:
                ((ByteWriter) tertiary).write(((PrinterCommands) secondary).feedLines(count));
                return;
        }
    }

    // Tries the secure and insecure RFCOMM sockets, then the hidden reflective variants.
    public void connectSocket() throws Exception {
        // Kind 0 role: primary holds the service UUID and tertiary the device, and secondary
        // receives each socket as it is tried. A failed insecure attempt rethrows the first error,
        // which the outer catch turns into the reflective attempts on channel 1.
        BluetoothDevice device = (BluetoothDevice) tertiary;
        try {
            UUID uuid = (UUID) primary;
            try {
                BluetoothSocket socket = device.createRfcommSocketToServiceRecord(uuid);
                secondary = socket;
                connectOrClose(socket);
            } catch (IOException secureError) {
                try {
                    BluetoothSocket socket = device.createInsecureRfcommSocketToServiceRecord(uuid);
                    secondary = socket;
                    connectOrClose(socket);
                } catch (Exception insecureError) {
                    throw new Exception(secureError);
                }
            }
        } catch (Exception e) {
            try {
                BluetoothSocket socket = (BluetoothSocket) device.getClass().getMethod("createRfcommSocket", int.class)
                        .invoke(device, 1);
                secondary = socket;
                connectOrClose(socket);
            } catch (Exception reflectionError) {
                android.util.Log.e(PrinterSession.class.getSimpleName(), "Error opening secure socket with reflection", reflectionError);
                try {
                    BluetoothSocket socket = (BluetoothSocket) device.getClass().getMethod("createInsecureRfcommSocket", int.class)
                            .invoke(device, 1);
                    secondary = socket;
                    connectOrClose(socket);
                } catch (Exception insecureError) {
                    android.util.Log.e(PrinterSession.class.getSimpleName(), "Error opening insecure socket with reflection", insecureError);
                    throw new Exception("Bluetooth reflection connect failed", insecureError);
                }
            }
        }
    }

    // Cuts the paper on the fiscal printer: command 45 with no data.
    public void cutPaper() throws CommandException, PrinterIoException {
        // The reply is run through parseResponse, but its result is not used.
        parseResponse(((UsbTransport) tertiary).sendWithPermission(CommandBuilder.buildCommand((byte) 45, null)));
    }

    /**
     * An existing transport re-detects the device, and the return value says whether it has an
     * open session. Without a transport, one is created from the context in primary and the call
     * repeats once with it; without a context it throws.
     */
    public boolean ensureConnected() throws PrinterIoException {
        UsbTransport transport = (UsbTransport) tertiary;
        if (transport != null) {
            transport.detectDevice();
            return ((UsbTransport) tertiary).session != null;
        }
        Context context = (Context) primary;
        if (context == null) {
            throw new PrinterIoException("Can not open USB connection without context");
        }
        tertiary = UsbTransport.createSecondary(context);
        return ensureConnected();
    }

    /**
     * Joins base64(header), base64(payload) and base64(signature) with dots, using the same
     * URL-safe, no-wrap flags as signing, and returns it as {"token": ...}, the shape the parsing
     * constructor accepts. Null is returned when UTF-8 is missing.
     */
    public String buildJwsToken() {
        String header = (String) primary;
        Log.log(3, "HEADER", header);
        String payload = (String) secondary;
        Log.log(3, "PAYLOAD", payload);
        StringBuilder builder = new StringBuilder();
        StringBuilder token;
        try {
            token = builder.append(Base64.encodeToString(header.getBytes("UTF-8"), 10)).append(".")
                    .append(Base64.encodeToString(payload.getBytes("UTF-8"), 10)).append(".")
                    .append(Base64.encodeToString((byte[]) tertiary, 10));
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("UTF-8 not supported, wrong system?");
            return null;
        }
        JsonObject json = new JsonObject();
        String tokenText = token.toString();
        JsonPrimitive value = new JsonPrimitive(tokenText);
        json.add("token", value);
        return json.toString();
    }

    public Article readArticle(int plu) throws CommandException, PrinterIoException {
        if (plu <= 0 || plu > 75000) {
            throw new CommandException("Invalid plu");
        }
        // Unlike the other commands, this frame is built by hand: a 2-byte length that counts the
        // command byte plus the body, the command byte 19, and the 4-byte PLU. For PLU 42 the body
        // is 4 bytes and the length 5.
        ByteWriter pluWriter = new ByteWriter();
        byte[] pluBytes = CommandBuilder.encodeLong(4, plu);
        pluWriter.write(pluBytes, 0, pluBytes.length);
        byte[] body = pluWriter.readBytes(pluWriter.size);
        int frameLength = body.length + 1;
        ByteWriter frame = new ByteWriter();
        byte[] lengthBytes = CommandBuilder.encodeLong(2, frameLength);
        frame.write(lengthBytes, 0, lengthBytes.length);
        frame.writeByte(19);
        frame.write(body, 0, body.length);
        ByteArray frameBytes = frame.readByteArray(frame.size);
        // The checksum is computed over the frame, and the packet sent is the byte 3, then the
        // frame, then the checksum.
        ByteArray checksum = ByteArray.of(CommandBuilder.addChecksum(frameBytes.toByteArray()));
        ByteWriter packet = new ByteWriter();
        packet.writeByte(3);
        packet.write(frameBytes);
        packet.write(checksum);
        byte[] command = packet.readBytes(packet.size);
        TypedHolder2 response = parseResponse(((UsbTransport) tertiary).sendWithPermission(command));
        Article article = new Article(1);
        byte[] data = (byte[]) response.secondary;
        if (data == null || data.length < 1) {
            throw new CommandException("Invalid response from the printer");
        }
        // The first reply byte is the data length L. Bytes 1..4 hold the PLU, bytes 5 up to L-4
        // the name, byte L-4 the flags and bytes L-3..L the price. With L = 14 the name is bytes
        // 5..9, the flags byte 10 and the price bytes 11..14.
        int dataLength = data[0] & 0xff;
        Logger.debug(SoapPropertyHelper.formatWithPrefix(dataLength, "Length: "));
        byte[] pluField = Arrays.copyOfRange((byte[]) response.secondary, 1, 5);
        if (pluField != null) {
            // the printer sends numbers little-endian
            int high = pluField.length - 1;
            int low = 0;
            for (; high > low; high--, low++) {
                byte swap = pluField[high];
                pluField[high] = pluField[low];
                pluField[low] = swap;
            }
        }
        String pluHex = ByteArray.of(pluField).hex();
        int pluHexLength = pluHex.length();
        int pluZeros;
        for (pluZeros = 0; pluZeros < pluHexLength - 1 && pluHex.charAt(pluZeros) == '0'; pluZeros++) {}
        pluHex.substring(pluZeros);
        // Parsing in base 16 gives the PLU; a value above Integer.MAX_VALUE throws
        // NumberFormatException. A PLU that differs from the one asked for returns null instead of
        // an article.
        int readPlu = Integer.valueOf(pluHex, 16);
        if (plu != readPlu) {
            return null;
        }
        article.plu = readPlu;
        int nameEnd = dataLength - 4;
        byte[] nameBytes = Arrays.copyOfRange((byte[]) response.secondary, 5, nameEnd);
        String name = "";
        for (int i = 0; i < nameBytes.length; i++) {
            StringBuilder builder = StringUtil.toBuilder(name);
            // Each name byte is mapped back through character table 145, and a code missing from
            // the table becomes the character '0'.
            int code = (int) Long.parseLong(ByteArray.of(nameBytes[i]).hex(), 16);
            int[] table = StringUtil.getCharTable(145);
            char ch = '0';
            for (int entry : table) {
                if (code == SoapPropertyHelper.toIndex(entry)) {
                    ch = SoapPropertyHelper.toChar(entry);
                    break;
                }
            }
            name = builder.append(ch).toString();
        }
        article.name = name;
        int flagsEnd = dataLength - 3;
        String flagsHex = ByteArray.of(Arrays.copyOfRange((byte[]) response.secondary, nameEnd, flagsEnd)).hex();
        // The first hex digit of the flags byte is the measure code and the rest is the tax code,
        // the reverse of the packing in printArticle; codes not in the maps give null.
        Integer measureCode = Integer.valueOf(flagsHex.substring(0, 1), 16);
        article.unit = UnitOfMeasure.byCode.get(measureCode);
        Integer taxCode = Integer.valueOf(flagsHex.substring(1), 16);
        article.taxGroup = ItemUnit.byCode.get(taxCode);
        byte[] priceField = Arrays.copyOfRange((byte[]) response.secondary, flagsEnd, dataLength + 1);
        if (priceField != null) {
            // The price bytes come least significant first and are reversed; bytes D2 04 00 00
            // become 000004D2, which is 1234 hundredths, so 12.34.
            int high = priceField.length - 1;
            int low = 0;
            for (; high > low; high--, low++) {
                byte swap = priceField[high];
                priceField[high] = priceField[low];
                priceField[low] = swap;
            }
        }
        String priceHex = ByteArray.of(priceField).hex();
        int priceHexLength = priceHex.length();
        int priceZeros;
        for (priceZeros = 0; priceZeros < priceHexLength - 1 && priceHex.charAt(priceZeros) == '0'; priceZeros++) {}
        priceHex.substring(priceZeros);
        article.price = BigDecimal.valueOf(Integer.valueOf(priceHex, 16).intValue()).divide(BigDecimal.valueOf(100L));
        Logger.debug("article name: " + (String) article.name + " article plu: " + article.plu + " article.price: "
                + (BigDecimal) article.price + " article measure: " + (UnitOfMeasure) article.unit
                + " article tax group: " + (ItemUnit) article.taxGroup);
        return article;
    }

    /**
     * The slots are stored as given, so the caller picks kind and slot contents to match a role.
     */
    public PrinterSession(Object primary, Object secondary, Object tertiary, int kind) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
        this.tertiary = tertiary;
    }

    /**
     * Kind 20 is the USB receipt printer: the buffer lives in tertiary and is seeded with
     * initPrinter(), so every job starts with the init sequence.
     */
    public PrinterSession(UsbPrinterConnection connection, PrinterCommands commands) {
        kind = 20;
        ByteWriter pending = new ByteWriter();
        tertiary = pending;
        primary = connection;
        secondary = commands;
        pending.write(commands.initPrinter());
    }

    /**
     * Kind 18 is the Bluetooth receipt printer, with the buffer in secondary and the commands in
     * tertiary.
     */
    public PrinterSession(BluetoothConnection connection, PrinterCommands commands) {
        kind = 18;
        ByteWriter pending = new ByteWriter();
        secondary = pending;
        tertiary = commands;
        primary = connection;
        pending.write(commands.initPrinter());
    }

    /**
     * Kind 10 role: one row per stored item of the table, or an empty list for a null table. The
     * adapter wraps that same list, so rows added later appear after refresh().
     */
    public PrinterSession(Table table) {
        kind = 10;
        primary = table;
        secondary = new ArrayList<>();
        if (table != null) {
            ArrayList<TableItem> tableItems = TableItem.queryByTable(table.id);
            for (TableItem item : tableItems) {
                ((ArrayList) secondary).add(new TableItemRow(item));
            }
        }
        tertiary = new TableItemAdapter((ArrayList) secondary);
    }

    /**
     * Kind 0 holds the service UUID used by connectSocket; secondary stays empty until a socket is
     * tried.
     */
    public PrinterSession(BluetoothDevice device) {
        kind = 0;
        primary = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        tertiary = device;
    }

    /**
     * Kind 19 is the Ethernet receipt printer: the address is the "host:port" string print()
     * splits, and the buffer sits in primary.
     */
    public PrinterSession(String address, PrinterCommands commands) {
        kind = 19;
        ByteWriter pending = new ByteWriter();
        primary = pending;
        secondary = address;
        tertiary = commands;
        pending.write(commands.initPrinter());
    }

    /**
     * Kind 8 role: the cart adapter shares the list, so addTableItem changes show after refresh().
     * The table is loaded by id here, once.
     */
    public PrinterSession(ArrayList lines, long tableId) {
        kind = 8;
        secondary = lines;
        primary = new TableAdapter(1, lines);
        tertiary = Table.get(tableId);
    }

    /**
     * Kind 28 starts with YEARLY in primary and an empty list in tertiary. Any other kind sets up
     * the weak-reference map and reference queue used by putWeakRef and onResourceReleased, and
     * starts a single-thread executor running a DelayedRunnable over this instance.
     */
    public PrinterSession(int kind) {
        this.kind = kind;
        switch (kind) {
            case 28:
                primary = LanbeVelType.YEARLY;
                tertiary = new ArrayList<>();
                return;
            default: {
                Executor executor = Executors.newSingleThreadExecutor(new NamedThreadFactory(1));
                primary = new HashMap<>();
                secondary = new ReferenceQueue<>();
                executor.execute(new DelayedRunnable(this, 0));
                return;
            }
        }
    }

    /**
     * All three slots start null; the login helpers build their kind 6 state with this
     * constructor.
     */
    public PrinterSession(int kind, boolean empty) {
        this.kind = kind;
    }

    /**
     * Kind 2 role for obtainViewModel: the store maps keys to models, the factory creates missing
     * ones and the extras are copied into each creation.
     */
    public PrinterSession(OwnerViewModels store, ViewModelFactory factory, Extras extras) {
        kind = 2;
        primary = store;
        secondary = factory;
        tertiary = extras;
    }

    // Splits a received JWS message into header, payload and signature.
    public PrinterSession(KeyStore store, String message, String alias) {
        kind = 29;
        // The message must be a JSON object with a "token" property whose value splits on a
        // literal dot (the regex is escaped) into exactly three parts; anything else throws
        // IllegalArgumentException.
        JsonObject json = JsonParser.parseString(message).getAsJsonObject();
        if (TextUtils.isEmpty(json.toString())) {
            ErrorHelper.throwIllegalArgument("JWS message cannot be empty");
            throw null;
        }
        if (!json.has("token")) {
            ErrorHelper.throwIllegalArgument("JWS message mush have a token property");
            throw null;
        }
        String[] parts = TextUtils.split(json.get("token").getAsString(), "\\.");
        if (parts == null || parts.length != 3) {
            ErrorHelper.throwIllegalArgument("JWS message token mush have three parts");
            throw null;
        }
        try {
            // The header and payload are decoded to UTF-8 strings and the signature is kept as raw
            // bytes, the layout the signing constructor produces.
            primary = new String(Base64.decode(parts[0], 10), "UTF-8");
            secondary = new String(Base64.decode(parts[1], 10), "UTF-8");
            tertiary = Base64.decode(parts[2], 10);
            return;
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("UTF-8 not supported, wrong system?");
            throw null;
        }
    }

    /**
     * Creates with the shared empty extras, so created models receive only the key.
     */
    public PrinterSession(OwnerViewModels store, ViewModelFactory factory) {
        this(store, factory, EmptyExtras.INSTANCE);
    }

    /**
     * Kind 12 keeps the callback in primary with a thread-safe list in secondary and a map in
     * tertiary.
     */
    public PrinterSession(Runnable callback) {
        kind = 12;
        secondary = new CopyOnWriteArrayList<>();
        tertiary = new HashMap<>();
        primary = callback;
    }

    /**
     * Kind 11 role behind obtain(): the resolve and load methods read the array with this context.
     */
    public PrinterSession(Context context, TypedArray array) {
        kind = 11;
        primary = context;
        secondary = array;
    }

    /**
     * Kind 7 keeps the context and location manager together with a new location cache in
     * tertiary.
     */
    public PrinterSession(Context context, LocationManager locationManager) {
        kind = 7;
        tertiary = new LocationCache();
        primary = context;
        secondary = locationManager;
    }

    /**
     * Kind 26 role: the list and the MeasureResult are reused by collectWrapContent and measure,
     * and the container in tertiary is what applyWidgetBounds lays out.
     */
    public PrinterSession(WidgetContainer container) {
        kind = 26;
        primary = new ArrayList<>();
        secondary = new MeasureResult();
        tertiary = container;
    }

    // Reads the calendar item styles from the theme.
    public PrinterSession(Context context) {
        kind = 3;
        TypedArray array = context.obtainStyledAttributes(MaterialAttributes.resolveOrThrow(context, R.attr.materialCalendarStyle,
                MaterialCalendar.class.getCanonicalName()), com.google.android.material.R.styleable.MaterialCalendar);
        ItemStyle.create(context, array.getResourceId(3, 0));
        // The styles kept are those at indices 8, 9 and 1, stored in primary, secondary and
        // tertiary; the array is recycled once reading is done.
        tertiary = ItemStyle.create(context, array.getResourceId(1, 0));
        ItemStyle.create(context, array.getResourceId(2, 0));
        ItemStyle.create(context, array.getResourceId(4, 0));
        ColorStateList list = MaterialResources.getColorStateList(context, array, 6);
        primary = ItemStyle.create(context, array.getResourceId(8, 0));
        ItemStyle.create(context, array.getResourceId(7, 0));
        secondary = ItemStyle.create(context, array.getResourceId(9, 0));
        new Paint().setColor(list.getDefaultColor());
        array.recycle();
    }

    public PrinterSession(Quadruple metadataRepo, CommandBuilder commands, androidx.emoji2.text.PaintGlyphChecker glyphChecker, Set excluded) {
        // Kind 1 role: each excluded code-point sequence is run through walkEmojiSequence with
        // replaceAll true and a limit of one match, with an EmojiCollector as the callback.
        kind = 1;
        primary = commands;
        secondary = metadataRepo;
        tertiary = glyphChecker;
        if (!excluded.isEmpty()) {
            for (int[] codePoints : (Set<int[]>) excluded) {
                String text = new String(codePoints, 0, codePoints.length);
                EmojiCollector collector = new EmojiCollector(text, 1);
                walkEmojiSequence(text, 0, text.length(), 1, true, collector);
            }
        }
    }

    /**
     * Kind 16 role for acquire and release: the pool holds spare items, the factory builds new
     * ones, and the type decides whether released items are cleared.
     */
    public PrinterSession(SimplePool pool, PoolFactory factory, CloudUtil type) {
        kind = 16;
        tertiary = pool;
        primary = factory;
        secondary = type;
    }

    /**
     * Kind 25 keeps the tracker, the memory cache and the resource store together in the three
     * slots.
     */
    public PrinterSession(ResourceTracker tracker, MemoryCache cache, ResourceStore store) {
        kind = 25;
        tertiary = tracker;
        secondary = cache;
        primary = store;
    }

    /**
     * A failed connect closes the socket so it is not left open; an error while closing is ignored
     * so the original connect exception is the one that propagates.
     */
    private static void connectOrClose(BluetoothSocket socket) throws IOException {
        try {
            socket.connect();
        } catch (IOException e) {
            try {
                socket.close();
            } catch (IOException ignored) {}
            throw e;
        }
    }

    /**
     * The unchecked cast is erased at runtime, so any Throwable, checked or not, is thrown
     * unwrapped. The RuntimeException return type lets callers write "throw sneakyThrow(t)" to
     * satisfy flow analysis.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
