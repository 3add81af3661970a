/*
 * Adapts one class to many printer-output and callback interfaces. The int kind chosen at
 * construction decides which branch each switch-based method runs and what the untyped first and
 * second fields hold. Receipt output follows one path per kind: printText, printLine, printLines,
 * cancelPrint and feedPaper queue work into second, print turns that queue into printer bytes,
 * terminal print transactions or a PDF, and finishPrint empties it. Other members serve single
 * kinds: a digest-based cache key built with a pooled digest holder, per-key lock release with
 * pooled lock objects, TLV value storage and payload building, keystore callbacks and
 * constraint-set parsing. Each method casts first and second to the types its kind expects, so
 * calling it on an instance whose fields hold other types ends in a ClassCastException at the
 * cast.
 */
package app.bill.layout;

import app.holder.ErrorReporter;
import app.holder.RangeValidator;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.SparseArray;
import android.util.Xml;

import androidx.emoji2.text.OwnerTask;
import androidx.emoji2.text.StarEncoder;
import androidx.fragment.app.Fragment;

import com.dorvovan.oaf.apiv3.device.printer.OnPrintListener;

import eu.ralsaren.pantheonra.monitor.Log;
import eu.ralsaren.webservice.moneta.MonetaService;
import eu.ralsaren.webservice.valu.ValuService;

import app.asynctask.ResultCallback;

import app.checks.Checks;
import app.io.ByteArray;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.security.KeyStore;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import com.bumptech.glide.util.LruCache;
import app.support.ErrorHolder;
import app.support.HexDigits;
import com.bumptech.glide.util.Preconditions;

import app.pools.Pools;
import app.bill.ItemHelper;

import app.bluetooth.core.BluetoothException;
import connection.DataSource;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import app.codec.CacheKey;
import app.codec.Options;
import app.codec.ResourceEncoder;

import terminal.Message2;
import terminal.ReversalMessage;
import terminal.TerminalConnection;
import terminal.TransactionConfig;
import terminal.TransactionRequest;

import app.solver.StringUtil;

import app.core.AppException;

import payment.protocol.Language;
import payment.protocol.PrintFormat;
import payment.protocol.TransactionType;

import app.config.ConfigStore;
import app.config.FiscalConfig;

import app.fiscal3.CloudUtil;

import app.print.PrinterSession;

import printer.protocol.PrinterErrorCode;

import app.print2.BillPdf;
import app.print2.ResultHolder;

import app.enums.Country2;

import app.background.KeyStoreCallback;
import app.background.KeyStoreLoadListener;
import app.background.MonetaConfigFragment;
import app.background.MonetaLogInFragment;
import app.background.ValuConfigFragment;
import app.background.ValuRegistrationFragment;

import app.util.ViewUtil;

import app.invoice.CategoryLoadResult;
import app.invoice.ProductBrowseFragment;

import app.memory.DigestKeyFactory;
import app.memory.KeyLock;

import app.transaction.DataElement;

import app.protocol.MessageUtils;

import asn1.Length;
import asn1.Tag;
import asn1.TlvElement;

import app.locking.ObjectPool;

import logging.Logger;

import app.holder.ArrayPool;

import androidx.core.util.Pools.Pool;

import app.star.PrintCommand;
import app.star.PrintHeader;

import app.engine.Resource;

import androidx.constraintlayout.widget.ConstraintSet;

import app.validation.DotValidator;
import app.validation.PatternValidator;
import app.validation.Validator;

import app.imaging.BitmapResource;
import app.imaging.BufferedStreamWrapper;
import app.imaging.PrinterOutput;

import si.a1.blagajna.R;

/**
 * One instance implements every listed interface, but only the methods that match its kind do
 * useful work; the others cast first and second to types that instance may not hold.
 */
public final class PrintHelper implements DataSource, KeyStoreCallback, KeyStoreLoadListener, OnPrintListener, ResultCallback, ResourceEncoder, PrinterOutput {
    /**
     * Selects the branch taken by the switch-based methods; values handled here include 2, 3, 5,
     * 8, 15 and 22, and any other value takes the default branches.
     */
    public final int kind;
    /**
     * Second collaborator: the command or part list for printer kinds, the fragment for callbacks,
     * or a pool for the cache and lock kinds.
     */
    public Object second;
    /**
     * First collaborator: the encoder, terminal connection, text buffer, cache, lock map or value
     * map, depending on kind.
     */
    public Object first;

    /**
     * Builds its own collaborators: kind 5 gets what cacheKey reads, and every other kind gets the
     * lock map and pool that releaseLock uses.
     */
    public PrintHelper(int n) {
        this.kind = n;
        switch (n) {
            case 5:
                // Glide's LruCache with a capacity of 1000 entries keyed by CacheKey; second
                // becomes a thread-safe pool of at most 10 of the digest holders that cacheKey
                // acquires.
                this.first = new LruCache(1000L);
                this.second = Pools.threadSafe(10, new ItemHelper(3));
                return;
            default:
                this.first = new HashMap<>();
                // The lock map starts empty; the ObjectPool receives KeyLock objects back from
                // releaseLock, which queues at most 10 of them.
                this.second = new ObjectPool(1);
                return;
        }
    }

    /**
     * Used for fragment callbacks such as onResult and onKeyStoreLoaded, where second is the
     * fragment and first carries extra data such as a Bundle or a login value.
     */
    public PrintHelper(Fragment fragment, Object object, int n) {
        this.kind = n;
        this.second = fragment;
        this.first = object;
    }

    /**
     * General form: the caller supplies both collaborators, in the order first, second.
     */
    public PrintHelper(int n, Object object, Object object2) {
        this.kind = n;
        this.first = object;
        this.second = object2;
    }

    /**
     * Leaves first and second null; the boolean argument is not used.
     */
    public PrintHelper(int n, boolean bl) {
        this.kind = n;
    }

    private final void resetState() {
    }

    private final void refresh() {
    }

    private final void notifyChanged() {
    }

    private final void setMode(int n) {
    }

    private final void finish() {
    }

    private final void prepare() {
    }

    private final void applyBitmap(Bitmap bitmap, boolean bl) {
    }

    private final void storeBitmap(Bitmap bitmap, boolean bl) {
    }

    private final void dispose() {
    }

    private final void releaseBitmap(Bitmap bitmap, boolean bl) {
    }

    @Override
    public void onResult(Object object) {
        // Receives the category load result. viewCreated is cleared on every delivery, but the
        // result is applied only while the fragment is attached and its search field exists,
        // together with the Bundle held in first.
        CategoryLoadResult productBrowseData = (CategoryLoadResult) object;
        ProductBrowseFragment productBrowseFragment = (ProductBrowseFragment) this.second;
        productBrowseFragment.viewCreated = false;
        if (productBrowseFragment.isAdded() && productBrowseFragment.searchField != null) {
            ProductBrowseFragment.applyLoadResult(productBrowseFragment, productBrowseData, (Bundle) this.first);
        }
    }

    @Override
    public void onKeyStoreLoaded(KeyStore keyStore, String string) {
        // The keystore and string are both passed into the service constructor. Kind 8 sets up
        // Moneta and starts a login, and every other kind sets up Valu and registers the terminal,
        // each using the string stored in first.
        switch (this.kind) {
            case 8: {
                MonetaConfigFragment monetaConfigFragment = (MonetaConfigFragment) this.second;
                try {
                    MonetaLogInFragment worker = monetaConfigFragment.worker;
                    worker.monetaService = new MonetaService(keyStore, string, worker);
                    MonetaLogInFragment loginWorker = monetaConfigFragment.worker;
                    String loginValue = (String) this.first;
                    // Guards the login step: a missing service becomes an AppException, which the
                    // catch below turns into a log entry and a short toast instead of a failure
                    // for the caller.
                    if (loginWorker.monetaService == null) {
                        throw new AppException(R.string.error_moneta_service_not_created);
                    }
                    // State 1 is stored and reported to the callback before LogInAsync is called,
                    // so the callback sees the pending login before any reply arrives.
                    loginWorker.state = 1;
                    MonetaConfigFragment callback = loginWorker.callback;
                    if (callback != null) {
                        callback.handleLoginState(1);
                    }
                    loginWorker.monetaService.LogInAsync(loginValue);
                } catch (AppException appException) {
                    Log.errorWithException("ConfigMonetaFragment", "moneta service not created", appException);
                    ViewUtil.showShortToast(R.string.toast_moneta_error_calling_ws);
                }
                return;
            }
            default: {
                ValuConfigFragment valuConfigFragment = (ValuConfigFragment) this.second;
                try {
                    // keeps the checked catch clause valid for calls that do not declare it
                    if (false) {
                        throw (AppException) null;
                    }
                    ValuRegistrationFragment walletWorker = valuConfigFragment.walletWorker;
                    walletWorker.valuService = new ValuService(keyStore, string, walletWorker);
                    // Registration uses the string from first; a failure in either step ends in a
                    // log entry and a toast, not an exception for the caller.
                    valuConfigFragment.walletWorker.registerTerminal((String) this.first);
                } catch (AppException appException) {
                    Log.errorWithException("ConfigValuFragment", "ts wallet service not created", appException);
                    ViewUtil.showShortToast(R.string.toast_valu_error_calling_ws);
                }
                return;
            }
        }
    }

    @Override
    public void onPrintResult(int n) {
        // Hands the print result code to the thread behind the Handler in first by posting an
        // OwnerTask. StarEncoder.release sits in finally, so it runs even if posting throws.
        try {
            ((Handler) this.first).post(new OwnerTask(n, 8, this));
        } finally {
            StarEncoder.release();
        }
    }

    /**
     * Finds the first attribute named id, resolves it to an int and stores a ConstraintSet loaded
     * from the parser under that id in the SparseArray in second. The method returns after that
     * attribute, so later attributes are never read.
     */
    public void parseConstraints(Context context, XmlPullParser xmlPullParser) {
        ConstraintSet constraintSet = new ConstraintSet();
        int attributeCount = xmlPullParser.getAttributeCount();
        for (int i = 0; i < attributeCount; ++i) {
            String attributeName = xmlPullParser.getAttributeName(i);
            String attributeValue = xmlPullParser.getAttributeValue(i);
            if (attributeName == null || attributeValue == null || !"id".equals(attributeName)) continue;
            int identifier;
            // A resource reference such as @+id/header is resolved by the name after the slash,
            // header, through the app's id resources.
            if (attributeValue.contains("/")) {
                String name = attributeValue.substring(attributeValue.indexOf(47) + 1);
                identifier = context.getResources().getIdentifier(name, "id", context.getPackageName());
            } else {
                identifier = -1;
            }
            // Without a slash, the id is read as the number after the first character, so @12
            // gives 12; a one-character value only logs an error and keeps -1.
            if (identifier == -1) {
                if (attributeValue.length() > 1) {
                    identifier = Integer.parseInt(attributeValue.substring(1));
                } else {
                    android.util.Log.e("ConstraintLayoutStates", "error in parsing id");
                }
            }
            // The library parses from the parser's current event to the closing constraintset tag.
            constraintSet.load(context, xmlPullParser);
            ((SparseArray) this.second).put(identifier, constraintSet);
            return;
        }
    }

    @Override
    public String toString() {
        // Kind 2 describes a folder by its Uri path, kind 22 builds a printer status report, and
        // other kinds fall back to Object.toString.
        switch (this.kind) {
            case 2: {
                Uri uri = (Uri) this.first;
                return uri != null ? uri.getPath() : "unknown folder";
            }
            case 22: {
                // Each status name is followed by a space, in the set's iteration order, and the
                // response comes after a new line. A null set prints no status and a null response
                // prints null.
                StringBuilder builder = new StringBuilder("Printer Status: ");
                HashSet statuses = (HashSet) this.first;
                if (statuses != null) {
                    for (PrinterErrorCode code : (HashSet<PrinterErrorCode>) statuses) {
                        builder.append(code.name());
                        builder.append(" ");
                    }
                } else {
                    builder.append("no status");
                }
                builder.append("\nResponse: ");
                String response = (String) this.second;
                if (response != null) {
                    builder.append(response);
                } else {
                    builder.append("null");
                }
                return builder.toString();
            }
            default: {
                return super.toString();
            }
        }
    }

    /**
     * Returns a hex digest string for the key. A cached value is reused when present; otherwise
     * the key is hashed with a digest holder borrowed from the pool in second.
     */
    public String cacheKey(CacheKey cacheKey) {
        String string;
        LruCache cache = (LruCache) this.first;
        // The cache is locked only around get and put, so two threads that miss the same key may
        // both compute it; the digest is deterministic, so both store the same string.
        synchronized (cache) {
            string = (String) cache.get(cacheKey);
        }
        if (string == null) {
            // The holder comes from the pool in second and goes back in finally, so a failure in
            // updateDigest does not keep it out of the pool.
            DigestKeyFactory digestKeyFactory = (DigestKeyFactory) ((Pool) this.second).acquire();
            try {
                cacheKey.updateDigest(digestKeyFactory.digest);
                byte[] hash = digestKeyFactory.digest.digest();
                char[] hexChars = HexDigits.SHA_256_CHARS;
                // The char buffer is a shared static array, so it stays locked for the whole fill
                // and copy; new String copies it before another thread can overwrite it.
                synchronized (hexChars) {
                    for (int i = 0; i < hash.length; i++) {
                        byte value = hash[i];
                        // Byte i fills positions 2i and 2i+1; a 32-byte digest, for example, fills
                        // 64 chars.
                        int index = i * 2;
                        char[] digits = HexDigits.HEX_CHARS;
                        // Each byte gives two chars, high nibble first: for byte -1, (value &
                        // 0xff) >>> 4 is 15 and value & 0xf is 15. The mask matters because a byte
                        // widens with its sign, and -1 >>> 4 without the mask would be a huge
                        // index.
                        hexChars[index] = digits[(value & 0xff) >>> 4];
                        hexChars[index + 1] = digits[value & 0xf];
                    }
                    string = new String(hexChars);
                }
            } finally {
                ((Pool) this.second).release(digestKeyFactory);
            }
        }
        // The put also runs on a cache hit, rewriting the same value under the key.
        synchronized (cache) {
            cache.put(cacheKey, string);
            return string;
        }
    }

    @Override
    public boolean encode(Object object, File file, Options options) {
        // Unwraps the drawable resource to its Bitmap, wraps it with the array pool from first in
        // a BitmapResource, and lets the encoder in second write it to the file.
        Resource resource = (Resource) object;
        return ((ResourceEncoder) this.second).encode(
                new BitmapResource(((BitmapDrawable) resource.get()).getBitmap(), (ArrayPool) this.first), file, options);
    }

    @Override
    public void printText(String string) {
        // Kind 3 queues a text command, kind 15 splits the text into terminal-sized parts, and
        // other kinds append the text to the StringBuilder in first, which print later renders as
        // a PDF.
        switch (this.kind) {
            case 3: {
                ((ArrayList) this.second).add(new PrintCommand(1, string));
                return;
            }
            case 15: {
                ArrayList parts = (ArrayList) this.second;
                // Line breaks become carriage returns, which both the chunking and the per-line
                // split below rely on.
                String text = string.replace("\n", "\r");
                int length = text.length();
                ArrayList chunks = new ArrayList<>();
                int end = 0;
                while (true) {
                    int start = end;
                    if (end >= length) {
                        break;
                    }
                    // Each part aims at 800 chars: from start the end jumps 799 ahead, or to the
                    // last index when fewer than 800 chars remain.
                    if (end + 800 > length) {
                        end = length - 1;
                    } else {
                        end += 799;
                    }
                    int next;
                    // move on until just past the next line break
                    for (; end < length; end = next) {
                        next = end + 1;
                        if (text.charAt(end) == '\r') {
                            end = next;
                            break;
                        }
                    }
                    // For a 30-char text with no breaks, end becomes 29, the scan moves it to 30,
                    // end equals the length, and the whole text becomes one part.
                    String chunk = end < length ? text.substring(start, text.charAt(end) == '\r' ? end - 1 : end)
                            : text.substring(start, end);
                    StringBuilder builder = new StringBuilder();
                    // Each line of a part is cut to 48 chars, so a 60-char line keeps its first 48
                    // and the rest is dropped, not wrapped.
                    for (String line : TextUtils.split(chunk, "\r")) {
                        if (line.length() > 48) {
                            builder.append(line.substring(0, 48));
                            builder.append("\r");
                        } else {
                            builder.append(line);
                            builder.append("\r");
                        }
                    }
                    // The return added after the last line is removed, so a part does not end with
                    // an empty line.
                    String trimmed = builder.charAt(builder.length() - 1) == '\r'
                            ? builder.substring(0, builder.length() - 1) : builder.toString();
                    chunks.add(new ResultHolder(trimmed, PrintFormat.NORMAL));
                }
                // The parts are added together after the loop, and print sends them in this order.
                parts.addAll(chunks);
                return;
            }
            default: {
                ((StringBuilder) this.first).append(string);
                return;
            }
        }
    }

    @Override
    public void printLine(int n, String string) {
        // Kind 3 queues a command of kind 2, kind 15 queues the string as a QR-code part, and
        // other kinds add non-null strings as paragraphs for the PDF.
        switch (this.kind) {
            case 3: {
                ((ArrayList) this.second).add(new PrintCommand(2, string));
                return;
            }
            case 15: {
                ((ArrayList) this.second).add(new ResultHolder(string, PrintFormat.QR_CODE));
                return;
            }
            default: {
                if (string != null) {
                    ((ArrayList) this.second).add(string);
                }
                return;
            }
        }
    }

    @Override
    public void printLines(int n) {
        // Kind 3 stores n as the text of one command, kind 15 adds n separate feed parts, and
        // other kinds ignore the call.
        switch (this.kind) {
            case 3: {
                ((ArrayList) this.second).add(new PrintCommand(4, String.valueOf(n)));
                return;
            }
            case 15: {
                for (int i = 0; i < n; ++i) {
                    ArrayList arrayList = (ArrayList) this.second;
                    StringBuilder builder = new StringBuilder(" ");
                    StringBuilder feed = new StringBuilder();
                    int j = 0;
                    while (true) {
                        Date deadline = FiscalConfig.croatiaDeadline;
                        // The printer_feed setting, default 0, sets how many returns follow the
                        // leading space, and it is read again on every pass; with a setting of 2,
                        // each part is a space followed by two returns.
                        if (j >= ConfigStore.getIntOrDefault(0, "printer_feed")) {
                            break;
                        }
                        feed.append("\r");
                        j++;
                    }
                    String string = builder.append(feed.toString()).toString();
                    arrayList.add(new ResultHolder(string, PrintFormat.NORMAL));
                }
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public void cancelPrint() {
        // Only kind 3 records the cancel, as a command that print handles along with the rest of
        // the queue.
        switch (this.kind) {
            case 3: {
                ((ArrayList) this.second).add(new PrintCommand(3, null));
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public void feedPaper() {
        // Only kind 3 records the feed, as a command that print handles along with the rest of the
        // queue.
        switch (this.kind) {
            case 3: {
                ((ArrayList) this.second).add(new PrintCommand(5, null));
                return;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public void print() throws BluetoothException {
        // Sends what the earlier calls queued. Kind 3 builds one byte stream for the Star printer
        // and sends it, kind 15 sends each part as its own terminal transaction, and other kinds
        // render a PDF and open it.
        switch (this.kind) {
            case 3: {
                StarEncoder encoder = (StarEncoder) this.first;
                try {
                    // An empty queue sends nothing and leaves the list as it is.
                    if (((ArrayList) this.second).size() > 0) {
                        ByteArrayOutputStream stream = new ByteArrayOutputStream();
                        // The header fields are fixed, and the header bytes are written first so
                        // they come before every command.
                        PrintHeader header = new PrintHeader();
                        header.mode = 2;
                        header.height = 6;
                        header.columns = 3;
                        header.density = 2;
                        stream.write(header.toBytes());
                        ArrayList commands = (ArrayList) this.second;
                        int size = commands.size();
                        int index = 0;
                        while (index < size) {
                            PrintCommand command = (PrintCommand) commands.get(index);
                            index++;
                            int commandKind = command.kind;
                            String text = command.text;
                            // Commands are dispatched on StringUtil.ordinal of their kind and
                            // written in queue order; any other ordinal writes nothing.
                            switch (StringUtil.ordinal(commandKind)) {
                                case 0: {
                                    stream.write(StarEncoder.encodeText(text));
                                    break;
                                }
                                case 1: {
                                    ByteArray emptyBytes = ByteArray.EMPTY;
                                    byte[] bytes = CloudUtil.toByteString(text).toByteArray();
                                    stream.write(StarEncoder.encodeBytes(bytes));
                                    break;
                                }
                                case 2: {
                                    stream.write(new byte[]{7});
                                    break;
                                }
                                case 3: {
                                    // The text must be a decimal line count: 3 writes three
                                    // encoded newlines, and text that is not a number throws
                                    // NumberFormatException.
                                    int lines = Integer.parseInt(text);
                                    for (int i = 0; i < lines; i++) {
                                        stream.write(StarEncoder.encodeText("\n"));
                                    }
                                    break;
                                }
                                case 4: {
                                    byte[] cutCommand = {27, 100, 0};
                                    // The third byte is set to 48 after the array is created, so
                                    // the bytes written are 27, 100, 48.
                                    cutCommand[2] = 48;
                                    stream.write(cutCommand);
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                        }
                        // Fixed trailing bytes follow all the commands, just before the stream is
                        // sent.
                        stream.write("\u001b*rB".getBytes());
                        encoder.send(stream.toByteArray());
                        // A fresh list replaces the sent one, so the next receipt starts empty.
                        this.second = new ArrayList<>();
                    }
                    return;
                } catch (IOException iOException) {
                    String message = "Error creating byte stream for Star printer " + iOException.getLocalizedMessage();
                    Object[] args = new Object[0];
                    Logger.INSTANCE.log(iOException, message, args);
                    throw new BluetoothException("Error creating byte stream for Star printer", iOException);
                }
            }
            case 15: {
                ArrayList parts = (ArrayList) this.second;
                int n = 0;
                while (n < parts.size()) {
                    // Parts go out one per transaction, and the flag is true only for the last:
                    // with 3 parts the calls pass false, false, true, so only the last one closes
                    // the connection.
                    int next = n + 1;
                    Log.log(3, "AssecoICT220Printer", "printing part " + String.valueOf(next) + " of " + parts.size());
                    try {
                        this.printBatch((ResultHolder) parts.get(n), n >= parts.size() - 1);
                        n = next;
                    } catch (AppException appException) {
                        // A failed part clears the queue, so no part of this receipt remains for a
                        // later print.
                        parts.clear();
                        throw new BluetoothException(appException);
                    }
                }
                parts.clear();
                return;
            }
            default: {
                // The PDF takes the buffered text plus any paragraphs added by printLine; the logo
                // is loaded only for Kosovo and Montenegro.
                BillPdf billPdf = new BillPdf("pdf_print", ((StringBuilder) this.first).toString());
                ArrayList paragraphs = (ArrayList) this.second;
                if (!paragraphs.isEmpty()) {
                    billPdf.setParagraphs(paragraphs);
                }
                if (FiscalConfig.getCountry() == Country2.KOSOVO || FiscalConfig.getCountry() == Country2.MONTENEGRO) {
                    billPdf.loadLogo();
                }
                try {
                    // keeps the checked catch clause valid for calls that do not declare it
                    if (false) {
                        throw (AppException) null;
                    }
                    billPdf.generate();
                } catch (AppException appException) {
                    throw new BluetoothException(appException);
                }
                // The buffers are reset after generate and before the PDF opens, so they are empty
                // even if opening fails.
                this.finishPrint();
                try {
                    if (false) {
                        throw (AppException) null;
                    }
                    billPdf.openPdf();
                    return;
                } catch (AppException appException) {
                    throw new BluetoothException(appException);
                }
            }
        }
    }

    @Override
    public void finishPrint() {
        // Empties the queue for every kind; the default branch also replaces the text buffer with
        // a new StringBuilder.
        switch (this.kind) {
            case 3: {
                ((ArrayList) this.second).clear();
                return;
            }
            case 15: {
                ((ArrayList) this.second).clear();
                return;
            }
            default: {
                this.first = new StringBuilder();
                ((ArrayList) this.second).clear();
                return;
            }
        }
    }

    @Override
    public void resetPosition() {
        // Sets the limit back to the full buffer length while holding the stream's lock.
        BufferedStreamWrapper stream = (BufferedStreamWrapper) this.first;
        synchronized (stream) {
            stream.limit = stream.buffer.length;
        }
    }

    @Override
    public void printImage(Bitmap bitmap, boolean bl) {
    }

    public String buildPayload() {
        // Encodes the stored values as concatenated TLV elements and returns them as a hex string.
        // Elements follow the key iteration order of the map in first, and only keys with a tag
        // other than -1 and a non-null value are used.
        ConcurrentHashMap values = (ConcurrentHashMap) this.first;
        Set keys = ((AbstractMap) values).keySet();
        if (keys != null) {
            LinkedList<TlvElement> linkedList = new LinkedList<>();
            Iterator iterator = keys.iterator();
            TlvElement tlvElement;
            byte[] payload;
            while (true) {
                boolean hasNext = iterator.hasNext();
                payload = null;
                tlvElement = null;
                if (!hasNext) {
                    break;
                }
                DataElement dataElement = (DataElement) iterator.next();
                if (dataElement != null) {
                    int tag = dataElement.tag;
                    if (tag != -1 && values.containsKey(dataElement)) {
                        String string = (String) values.get(dataElement);
                        if (string != null) {
                            // Format ordinals 0 to 2 use the string's bytes in the platform
                            // default charset, 3 is padded to even length and then hex-decoded, 4
                            // and 5 are hex-decoded as given, and any other ordinal is skipped.
                            int format = StringUtil.ordinal(dataElement.format);
                            if (format != 0 && format != 1 && format != 2) {
                                if (format != 3) {
                                    if (format == 4 || format == 5) {
                                        tlvElement = new TlvElement(tag, MessageUtils.hexStringToBytes(string));
                                    }
                                } else {
                                    // An odd digit count gets a leading zero so every byte has two
                                    // digits: 123 becomes 0123, which gives the bytes 0x01 0x23.
                                    if (string.length() % 2 != 0) {
                                        string = "0".concat(string);
                                    }
                                    tlvElement = new TlvElement(tag, MessageUtils.hexStringToBytes(string));
                                }
                            } else {
                                tlvElement = new TlvElement(tag, string.getBytes());
                            }
                        }
                        if (tlvElement != null) {
                            linkedList.add(tlvElement);
                        }
                    }
                }
            }
            // The first pass sizes the buffer. Elements whose length value is not positive are
            // skipped both here and in the copy pass, so the two passes agree; a 1-byte tag, a
            // 1-byte length and a 2-byte value add 4.
            int total = 0;
            for (TlvElement element : linkedList) {
                Length length = element.length;
                if (length.value > 0) {
                    byte[] tagBytes = element.tag.bytes;
                    int tagSize = tagBytes == null ? 0 : tagBytes.length;
                    byte[] lengthBytes = length.bytes;
                    int headerSize = (lengthBytes == null ? 0 : lengthBytes.length) + tagSize;
                    byte[] valueBytes = element.value;
                    total += headerSize + (valueBytes == null ? 0 : valueBytes.length);
                }
            }
            if (total != 0) {
                payload = new byte[total];
                int offset = 0;
                // The second pass writes the tag, then the length, then the value bytes at a
                // running offset, in list order.
                for (TlvElement element : linkedList) {
                    Length length = element.length;
                    byte[] value = element.value;
                    Tag tag = element.tag;
                    int lengthValue = length.value;
                    byte[] lengthBytes = length.bytes;
                    if (lengthValue > 0) {
                        byte[] tagBytes = tag.bytes;
                        System.arraycopy(tagBytes, 0, payload, offset, tagBytes == null ? 0 : tagBytes.length);
                        int lengthOffset = (tagBytes == null ? 0 : tagBytes.length) + offset;
                        System.arraycopy(lengthBytes, 0, payload, lengthOffset, lengthBytes == null ? 0 : lengthBytes.length);
                        int valueOffset = (lengthBytes == null ? 0 : lengthBytes.length) + lengthOffset;
                        System.arraycopy(value, 0, payload, valueOffset, value.length);
                        offset = valueOffset + value.length;
                    }
                }
            }
            return MessageUtils.bytesToHexString(payload);
        }
        ErrorReporter.report("Set of elements not specified");
        return null;
    }

    public void putValue(DataElement dataElement, String string) throws app.transactionerror.TransactionException {
        // Normalizes the string to the element's format, checks its length and characters, and
        // stores it in the map in first that buildPayload reads. The element's offset serves as
        // the minimum length.
        int format = dataElement.format;
        int minLength = dataElement.offset;
        // Format 4 is made even with a leading zero and then left-padded with zeros to twice the
        // minimum: with a minimum of 3, 123 becomes 0123 and then 000123.
        if (format == 4) {
            String evenString;
            if (string.length() % 2 != 0) {
                evenString = "0".concat(string);
            } else {
                evenString = string;
            }
            int digits = minLength * 2;
            if (digits > string.length()) {
                StringBuilder builder = new StringBuilder();
                StringBuilder zeros = new StringBuilder();
                for (int missing = digits - evenString.length(); missing > 0; --missing) {
                    zeros.append("0");
                }
                string = builder.append(zeros.toString()).append(evenString).toString();
            } else {
                string = evenString;
            }
        } else if (format == 6) {
            if (string.length() % 2 != 0) {
                string = string.concat("F");
            }
        } else if (format == 5 && string.length() % 2 != 0) {
            string = string.concat("0");
        }
        int maxLength = dataElement.length;
        Validator validator;
        // No validator is used when the minimum exceeds the maximum or the maximum is 0, so the
        // value is stored without checks.
        if (minLength <= maxLength && maxLength != 0) {
            int formatIndex = StringUtil.ordinal(format);
            if (formatIndex == 0) {
                validator = new PatternValidator(minLength, maxLength, "[^\\p{Cntrl}]");
            } else if (formatIndex == 1) {
                validator = new PatternValidator(minLength, maxLength, "[^\\p{Cntrl}]");
            } else if (formatIndex == 2) {
                validator = new DotValidator(minLength, maxLength, ".");
            } else if (formatIndex == 3) {
                // Hex-based formats count two chars per byte, so their bounds are doubled: lengths
                // 2 to 4 accept 4 to 8 digits.
                validator = new PatternValidator(minLength * 2, maxLength * 2, "\\d");
            } else if (formatIndex == 4) {
                validator = new PatternValidator(minLength * 2, maxLength * 2, "[a-fA-F0-9]");
            } else if (formatIndex == 5) {
                int minDigits = minLength * 2;
                int maxDigits = maxLength * 2;
                RangeValidator rangeValidator = new RangeValidator();
                validator = rangeValidator;
                // A bad range reports the error and returns before storing, so the map keeps any
                // earlier value for the element.
                if (minDigits < 0 || maxDigits < 1 || minDigits > maxDigits) {
                    ErrorReporter.report("Invalid values for minimum and maximum length");
                    return;
                }
                rangeValidator.minLength = minDigits;
                rangeValidator.maxLength = maxDigits;
            } else {
                validator = null;
            }
        } else {
            validator = null;
        }
        if (validator != null) {
            validator.validate(dataElement, string);
        }
        ((ConcurrentHashMap) this.first).put(dataElement, string);
        Iterator iterator = ((ConcurrentLinkedQueue) this.second).iterator();
        if (!iterator.hasNext()) {
            return;
        }
        iterator.next();
        Checks.fail();
    }

    @Override
    public void closeConnection() {
        // Only kind 15 closes the terminal connection; kind 3 and the other kinds do nothing.
        switch (this.kind) {
            case 3: {
                break;
            }
            case 15: {
                ((TerminalConnection) this.first).close();
                break;
            }
            default: {
                return;
            }
        }
    }

    @Override
    public void awaitBitmap(Bitmap bitmap, ArrayPool arrayPool) {
        // Raises an IOException recorded in the ErrorHolder in second. The bitmap goes back to the
        // pool first, so it is not lost when the call fails.
        try {
            IOException exception = ((ErrorHolder) this.second).exception;
            if (exception != null) {
                if (bitmap != null) {
                    arrayPool.putBitmap(bitmap);
                }
                throw exception;
            }
        } catch (Throwable throwable) {
            // The throw before the call tells the compiler this path ends, while rethrow itself
            // throws the original exception unchanged.
            throw rethrow(throwable);
        }
    }

    public void printBatch(ResultHolder resultHolder, boolean bl) throws AppException {
        // Sends one part as a PRINT_DATA transaction over the terminal connection in first. The
        // flag marks the last part: it sets signatureRequired, lets an error reply pass with only
        // a log entry, and closes the connection afterwards.
        TerminalConnection connection = (TerminalConnection) this.first;
        TransactionConfig transactionConfig = new TransactionConfig();
        // The session id is a fixed four-digit zero, 0000.
        transactionConfig.sessionId = String.format(Locale.US, "%04d", Integer.valueOf(0));
        transactionConfig.transactionType = TransactionType.PRINT_DATA;
        transactionConfig.signatureRequired = bl;
        // The language is set only for Slovenia and Croatia; other countries keep whatever
        // TransactionConfig starts with.
        if (FiscalConfig.getCountry() == Country2.SLOVENIA) {
            transactionConfig.securityMode = Language.SLOVENE;
        } else if (FiscalConfig.getCountry() == Country2.CROATIA) {
            transactionConfig.securityMode = Language.CROATIAN;
        }
        // The part's text and format travel in the authCode and responseMode fields.
        transactionConfig.authCode = resultHolder.label;
        transactionConfig.responseMode = resultHolder.payload;
        transactionConfig.processingMode = null;
        // The printer_hr_slova setting switches the charset to ISO8859_2; otherwise the config's
        // own charset applies.
        if (ConfigStore.getBoolean("printer_hr_slova")) {
            transactionConfig.charset = Charset.forName("ISO8859_2");
        }
        try {
            Message2 response = connection.transmit(new TransactionRequest(transactionConfig));
            // A ReversalMessage reply fails a middle part, but on the last part it is only logged.
            if (response instanceof ReversalMessage) {
                if (!bl) {
                    throw new AppException(((ReversalMessage) response).payload);
                }
                Log.log(3, "AssecoICT220Printer",
                        "Asseco terminal - always returns an error at last print transaction: " + ((ReversalMessage) response).payload);
            }
        } catch (Exception exception) {
            // Every failure, including the AppException thrown just above, is wrapped once more
            // with the part's text in the message.
            throw new AppException("Error printing text batch: " + resultHolder.label + "\n on POS terminal printer (ICT220)", exception);
        } finally {
            // Because the close is in finally, the last part closes the connection whether it
            // succeeded or not.
            if (bl) {
                connection.close();
            }
        }
    }

    @Override
    public int getEncodeStrategy(Options options) {
        return 2;
    }

    public void releaseLock(String string) {
        // Drops one hold on the lock for this key; when the count reaches 0, the map entry is
        // removed and the KeyLock goes back to the pool. A count of 2 becomes 1 and the entry
        // stays, while a count of 1 becomes 0 and the entry is removed.
        KeyLock keyLock;
        synchronized (this) {
            Object object = ((HashMap) this.first).get(string);
            // A key with no entry fails here with the Preconditions exception, so every release
            // must follow an acquire that added the entry.
            Preconditions.checkNotNull(object, "Argument must not be null");
            keyLock = (KeyLock) object;
            int holdCount = keyLock.holdCount;
            if (holdCount < 1) {
                throw new IllegalStateException("Cannot release a lock that is not held, safeKey: " + string
                        + ", interestedThreads: " + keyLock.holdCount);
            }
            if ((keyLock.holdCount = holdCount - 1) == 0) {
                KeyLock removed = (KeyLock) ((HashMap) this.first).remove(string);
                if (!removed.equals(keyLock)) {
                    throw new IllegalStateException("Removed the wrong lock, expected to remove: " + keyLock
                            + ", but actually removed: " + removed + ", safeKey: " + string);
                }
                ObjectPool pool = (ObjectPool) this.second;
                synchronized (pool.queue) {
                    // The pool keeps at most 10 spare locks; any extra KeyLock is simply dropped.
                    if (pool.queue.size() < 10) {
                        pool.queue.offer(removed);
                    }
                }
            }
        }
        // Unlocking happens outside the synchronized block, so this object's monitor is not held
        // during the unlock; keyLock is a local reference, so it still works after removal from
        // the map.
        keyLock.lock.unlock();
    }

    // rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        // The cast is unchecked, so at runtime the original throwable is thrown as it is, whether
        // checked or not.
        throw (T) throwable;
    }
}
