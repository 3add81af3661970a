/*
 * Holds unrelated helpers behind one class. A type code fixed at construction picks which entity
 * kind the list-diff callbacks and the character mapper handle, and the terminal callbacks relay
 * payment-terminal messages to EventBus. The static helpers cover view visibility by tag, stroke
 * paints and line paths, USB enumeration, cloud calls for a PIN change and the server time, and
 * decoding bytes from hex and Base64. Instance behaviour depends only on the final type. The
 * static methods share no state apart from the lazily created instance.
 */
package app.fiscal3;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Path;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.view.View;
import android.view.ViewGroup;

import app.adapters.ItemComparator;
import app.bytes.Base64Table;
import app.bytes.Bounds;
import app.io.ByteArray;
import app.cart.CartItemLine;
import app.core.AppException;
import app.syratra.SyraTraHelper;
import app.syratra.RangeCheck;
import app.support.HexDigits;
import org.greenrobot.eventbus.EventBus;
import app.holder.ErrorReporter;
import app.json.JsonMapper;
import logging.Logger;
import androidx.appcompat.view.menu.MenuPresenter;
import androidx.appcompat.view.menu.MenuBuilder;
import app.pin.PinChangeEvent;
import app.pool.PoolFactory;
import app.sync.ApiClient;
import app.sync.ApiException;
import app.tables2.TableItemRow;
import app.text.Encodings;
import app.util.CharMapper;
import app.util.FormatUtils;


import eu.ralsaren.pantheonra.cloud.SyncDataWorker;
import eu.ralsaren.pantheonra.cloud.types.PinChange;
import eu.ralsaren.pantheonra.cloud.types.ServerDateTime;
import eu.ralsaren.pantheonra.cloud.types.ServerResponse;
import eu.ralsaren.pantheonra.entity.Entity;
import eu.ralsaren.pantheonra.entity.Inventory;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.Journal;
import eu.ralsaren.pantheonra.entity.Measure;
import eu.ralsaren.pantheonra.entity.Tax;
import eu.ralsaren.pantheonra.entity.TaxGroup;
import eu.ralsaren.pantheonra.entity.User;
import eu.ralsaren.pantheonra.monitor.Log;

import terminal.ConfirmationMessage;
import terminal.ResponseListener;
import terminal.ReversalMessage;
import terminal.TransactionResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Objects;

public final class CloudUtil implements ItemComparator, CharMapper, MenuPresenter.Callback, PoolFactory, ResponseListener {
    /**
     * Created on the first getInstance call with type 22, which every switch in this class handles
     * in its default case.
     */
    public static CloudUtil instance;
    /**
     * Selects the branch taken in areItemsTheSame, areContentsTheSame and mapChar; codes with no
     * case of their own fall to the Inventory and Measure defaults.
     */
    public final int type;

    /**
     * The worker argument is not read; type 26 also lands in the default branches.
     */
    public CloudUtil(SyncDataWorker worker) {
        this.type = 26;
    }

    public CloudUtil(int i) {
        this.type = i;
    }

    public static CloudUtil getInstance() {
        if (instance == null) {
            instance = new CloudUtil(22);
        }
        return instance;
    }

    @Override
    public void onCloseMenu(MenuBuilder menu, boolean allMenusAreClosing) {
    }

    @Override
    public boolean onOpenSubMenu(MenuBuilder menu) {
        return false;
    }

    /**
     * Identity check for list diffing. Each type compares one stable key (id, product id, cart key
     * or the "column1" value), so a row edited in place is still recognised as the same item.
     */
    @Override
    public final boolean areItemsTheSame(Object oldItem, Object newItem) {
        switch (this.type) {
            case 0:
            case 13: {
                // Types 0 and 13 both handle User rows; Objects.equals treats two null ids as the
                // same item.
                Entity oldUser = (User) oldItem;
                Entity newUser = (User) newItem;
                return Objects.equals(oldUser.id, newUser.id);
            }
            case 2: {
                Entity oldInvoice = (Invoice) oldItem;
                Entity newInvoice = (Invoice) newItem;
                // Unlike the other id branches, this calls equals directly, so it needs a non-null
                // id on the old invoice.
                return oldInvoice.id.equals(newInvoice.id);
            }
            case 3: {
                TableItemRow oldRow = (TableItemRow) oldItem;
                TableItemRow newRow = (TableItemRow) newItem;
                return oldRow.tableItem.product_id.equals(newRow.tableItem.product_id);
            }
            case 4: {
                String oldKey = ((CartItemLine) oldItem).key;
                String newKey = ((CartItemLine) newItem).key;
                return oldKey.equals(newKey);
            }
            case 12:
                return Objects.equals((String) oldItem, (String) newItem);
            case 19: {
                HashMap<String, String> oldRow = (HashMap) oldItem;
                HashMap<String, String> newRow = (HashMap) newItem;
                // Rows are string maps keyed by column name, and only the column1 value identifies
                // a row.
                return Objects.equals(oldRow.get("column1"), newRow.get("column1"));
            }
            case 23: {
                Entity oldJournal = (Journal) oldItem;
                Entity newJournal = (Journal) newItem;
                return Objects.equals(oldJournal.id, newJournal.id);
            }
            // Types 22 and 26, and any other type without a case, are treated as Inventory; an
            // item of another class fails the cast with ClassCastException.
            default: {
                Entity oldInventory = (Inventory) oldItem;
                Entity newInventory = (Inventory) newItem;
                return Objects.equals(oldInventory.id, newInventory.id);
            }
        }
    }

    /**
     * Decides whether a matched item needs rebinding by comparing the values its row displays,
     * mostly as formatted strings, so differences below display precision do not count as changes.
     */
    @Override
    public final boolean areContentsTheSame(Object oldItem, Object newItem) {
        switch (this.type) {
            case 0:
            case 13: {
                User oldFastLogin = (User) oldItem;
                User newFastLogin = (User) newItem;
                // User content is compared through toString, the same text a user row shows.
                return Objects.equals(oldFastLogin.toString(), newFastLogin.toString());
            }
            case 2: {
                Invoice oldInvoice = (Invoice) oldItem;
                Invoice newInvoice = (Invoice) newItem;
                // Totals are compared after formatMoney, so two amounts that format to the same
                // money string count as equal.
                return Objects.equals(oldInvoice.invoice_ref, newInvoice.invoice_ref) && Objects.equals(FormatUtils.formatMoney(oldInvoice.total_amount_with_tax), FormatUtils.formatMoney(newInvoice.total_amount_with_tax));
            }
            case 3: {
                TableItemRow oldTableItemRow = (TableItemRow) oldItem;
                TableItemRow newTableItemRow = (TableItemRow) newItem;
                // Compares the remaining quantity rounded to currency scale, and the line total
                // (price_with_tax times remaining quantity), both as text.
                return Objects.equals(oldTableItemRow.remainingQuantity().roundToCurrencyScale().toPlainString(), newTableItemRow.remainingQuantity().roundToCurrencyScale().toPlainString()) && Objects.equals(FormatUtils.formatMoney(oldTableItemRow.product.price_with_tax.multiply(oldTableItemRow.remainingQuantity())), FormatUtils.formatMoney(newTableItemRow.product.price_with_tax.multiply(newTableItemRow.remainingQuantity())));
            }
            case 4: {
                CartItemLine oldCartItemLine = (CartItemLine) oldItem;
                CartItemLine newCartItemLine = (CartItemLine) newItem;
                // The unit price is compared as an object, and the line total (price times
                // quantity) as formatted money.
                return Objects.equals(oldCartItemLine.price, newCartItemLine.price) && Objects.equals(FormatUtils.formatMoney(oldCartItemLine.price.multiply(oldCartItemLine.quantity)), FormatUtils.formatMoney(newCartItemLine.price.multiply(newCartItemLine.quantity)));
            }
            case 12:
                return Objects.equals((String) oldItem, (String) newItem);
            case 19:
                // Whole-map equality, so a change in any column causes a rebind.
                return ((HashMap) oldItem).equals((HashMap) newItem);
            case 23: {
                Journal oldJournal = (Journal) oldItem;
                Journal newJournal = (Journal) newItem;
                // Every journal field shown in a shift row takes part in the comparison.
                return Objects.equals(oldJournal.start_uts, newJournal.start_uts) && Objects.equals(oldJournal.end_uts, newJournal.end_uts) && Objects.equals(oldJournal.shift, newJournal.shift) && Objects.equals(oldJournal.initial_amount, newJournal.initial_amount) && Objects.equals(oldJournal.cash_revenue, newJournal.cash_revenue) && Objects.equals(oldJournal.total_revenue, newJournal.total_revenue);
            }
            default: {
                Inventory oldInventory = (Inventory) oldItem;
                Inventory newInventory = (Inventory) newItem;
                return Objects.equals(oldInventory.inventory_ref, newInventory.inventory_ref) && Objects.equals(oldInventory.inventory_date_start, newInventory.inventory_date_start) && Objects.equals(oldInventory.inventory_date_confirm, newInventory.inventory_date_confirm);
            }
        }
    }

    /**
     * Delegates to the getNextCode of the entity class picked by type: 1 and 14 use User, 5 Tax, 6
     * TaxGroup and any other type Measure. NewUserFragment builds one with type 1 and hands it to
     * UppercaseWatcher.
     */
    @Override
    public String mapChar(char originalChar) {
        switch (this.type) {
            case 1:
            case 14:
                return User.getNextCode(originalChar);
            case 5:
                return Tax.getNextCode(originalChar);
            case 6:
                return TaxGroup.getNextCode(originalChar);
            default:
                return Measure.getNextCode(originalChar);
        }
    }

    /**
     * The three terminal callbacks only forward their message to the default EventBus;
     * handling happens in its subscribers.
     */
    @Override
    public void onResponse(TransactionResponse response) {
        EventBus.getDefault().post(response);
    }

    /**
     * Each call yields a new, empty ArrayList.
     */
    @Override
    public Object create() {
        return new ArrayList<>();
    }

    @Override
    public void onConfirmation(ConfirmationMessage confirmationMessage) {
        EventBus.getDefault().post(confirmationMessage);
    }

    @Override
    public void onReversal(ReversalMessage reversalMessage) {
        EventBus.getDefault().post(reversalMessage);
    }

    private final void ignore(Object task) {
    }

    /**
     * Returns null for zero, negative or NaN widths, because the negated comparison is also true
     * for NaN, so callers must check for null before drawing.
     */
    public static final Paint createStrokePaint(int color, float strokeWidth) {
        Paint paint = null;
        if (!(strokeWidth > 0.0f)) {
            return null;
        }
        Paint newPaint = new Paint();
        newPaint.setColor(color);
        newPaint.setStrokeWidth(strokeWidth);
        newPaint.setStyle(Paint.Style.STROKE);
        newPaint.setAntiAlias(true);
        paint = newPaint;
        return paint;
    }

    /**
     * Builds a single straight segment from the start point to the end point.
     */
    public static final Path createLinePath(float startX, float startY, float endX, float endY) {
        Path path = new Path();
        path.moveTo(startX, startY);
        path.lineTo(endX, endY);
        return path;
    }

    /**
     * A null group is ignored; each tag is applied on its own through setVisibilityByTag.
     */
    public static void showByTags(ViewGroup group, String... tags) {
        if (group != null) {
            for (String str : tags) {
                setVisibilityByTag(true, group, str);
            }
        }
    }

    /**
     * Same as showByTags, but sets each matching child to GONE.
     */
    public static void hideByTags(ViewGroup group, String... tags) {
        if (group != null) {
            for (String str : tags) {
                setVisibilityByTag(false, group, str);
            }
        }
    }

    // Hides every tagged child, then shows the ones carrying the given tag.
    public static void showOnlyTag(ViewGroup group, String tag) {
        if (group == null) {
            return;
        }
        // Only direct children are visited, and children without a tag keep their visibility.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            if (v.getTag() != null) {
                v.setVisibility(View.GONE);
            }
        }
        showByTags(group, tag);
    }

    // A child's tag is a comma-separated list of tag names.
    public static void setVisibilityByTag(boolean show, ViewGroup group, String tag) {
        // Direct children only; unlike the wrappers, this method needs a non-null group.
        for (int i = 0; i < group.getChildCount(); i++) {
            View v = group.getChildAt(i);
            // The tag is cast to String, so a child tagged with any other object type throws
            // ClassCastException.
            String tagList = (String) v.getTag();
            // Each comma-separated piece must match exactly, with no trimming: a tag "a, b"
            // matches "a" and " b" but not "b".
            if (tagList != null && new ArrayList<>(Arrays.asList(tagList.split(","))).contains(tag)) {
                if (show) {
                    v.setVisibility(View.VISIBLE);
                } else {
                    v.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Sends the user's new PIN to the user/change_pin endpoint. Every outcome becomes a
     * PinChangeEvent, and nothing is thrown.
     */
    public static PinChangeEvent changePin(String username, String newPin) {
        ApiClient apiClient = new ApiClient("user/change_pin", true);
        try {
            try {
                ServerResponse serverResp = (ServerResponse) apiClient.sendPinChange(new PinChange(username, newPin));
                String str = serverResp.status;
                // Only a status equal to "ok", ignoring case, counts as success. A success event
                // carries no error and puts the server's message where the PIN would go; a failure
                // keeps the PIN and carries error_message.
                return (str == null || !str.equalsIgnoreCase("ok")) ? new PinChangeEvent(serverResp.error_message, username, newPin, false) : new PinChangeEvent(null, username, serverResp.message, true);
            } catch (ApiException ex) {
                Log.i("UtilCloudController", "Error changing pin", ex);
                ServerResponse serverResponse = ex.serverResponse;
                // Prefers the error text from the server's response body and falls back to the
                // exception's message when no response came back.
                String error_message = serverResponse != null ? serverResponse.error_message : ex.getMessage();
                return new PinChangeEvent(error_message, username, newPin, false);
            }
        } catch (AppException ex2) {
            // Any other application error yields a failed event with no message.
            Log.d("UtilCloudController", "Error changing pin", ex2);
            return new PinChangeEvent(null, username, newPin, false);
        }
    }

    /**
     * Returns the attached USB devices keyed by name, as reported by UsbManager. Any exception,
     * such as the system returning no USB service, yields an empty map instead.
     */
    public static HashMap<String, UsbDevice> listUsbDevices(Context context) {
        try {
            HashMap<String, UsbDevice> deviceList = ((UsbManager) context.getSystemService(Context.USB_SERVICE)).getDeviceList();
            // Device names are logged only when SyraTraHelper.enabled is set.
            if (SyraTraHelper.enabled) {
                Logger.info("Enumerated devices: " + deviceList.size());
                if (deviceList.size() > 0) {
                    Logger.info("Enumerated devices: " + deviceList.keySet());
                }
            }
            return deviceList;
        } catch (Exception ex) {
            return new HashMap<>();
        }
    }

    // A byteCount of -1234567890 means "up to the end of the array".
    public static ByteArray copyRange(int offset, int byteCount, byte[] bytes) {
        if (byteCount == -1234567890) {
            byteCount = bytes.length;
        }
        // Offset and count are checked against the array length first, and the summed end index is
        // checked again before copying.
        Bounds.checkOffsetAndCount(bytes.length, offset, byteCount);
        Object empty = ByteArray.EMPTY;
        int end = byteCount + offset;
        RangeCheck.checkEndIndex(end, bytes.length);
        // Example: offset 2 and byteCount 3 on a 10-byte array copy bytes 2 to 4 into a new
        // ByteArray.
        return new ByteArray(Arrays.copyOfRange(bytes, offset, end));
    }

    /**
     * Fetches info/server_time with a GET, maps the JSON to ServerDateTime and parses its
     * server_datetime field. Request failures propagate as AppException, and so do dates that
     * cannot be parsed.
     */
    public static Date fetchServerTime() throws AppException {
        ApiClient apiClient = new ApiClient("info/server_time", false);
        String responseStr = ByteArray.fromBytes(apiClient.executeBytes(apiClient.buildGetRequest(true))).asString();
        ServerDateTime serverTime = (ServerDateTime) new JsonMapper().fromJson(ServerDateTime.class, responseStr);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ", Locale.US);
        try {
            // The pattern's Z letter accepts only numeric offsets such as +0200, so a trailing
            // literal Z is first rewritten to +0000.
            return sdf.parse(serverTime.server_datetime.replaceAll("Z$", "+0000"));
        } catch (ParseException ex) {
            Log.d("UtilCloudController", "Error parsing server datetime", ex);
            throw new AppException("Error parsing server datetime", ex);
        }
    }

    public static ByteArray toByteString(String text) {
        // Encodes with the charset held in Encodings and keeps the source text on the ByteArray
        // alongside the bytes.
        ByteArray byteArray = new ByteArray(text.getBytes(Encodings.charset));
        byteArray.text = text;
        return byteArray;
    }

    public static ByteArray decodeHex(String hex) {
        // Each pair of characters becomes one byte, high nibble first, so "1f" gives 0x1F. A
        // string of odd length is reported and null is returned.
        if (hex.length() % 2 == 0) {
            int size = hex.length() / 2;
            byte[] result = new byte[size];
            for (int i = 0; i < size; i++) {
                int pos = i * 2;
                int high = HexDigits.digitValue(hex.charAt(pos)) << 4;
                // For valid digits the sum lies in 0 to 255 and is narrowed to a signed byte, so
                // "ff" is stored as -1.
                result[i] = (byte) (HexDigits.digitValue(hex.charAt(pos + 1)) + high);
            }
            return new ByteArray(result);
        }
        ErrorReporter.report("Unexpected hex string: ".concat(hex));
        return null;
    }

    // Accepts both the standard and the URL-safe alphabet; whitespace is skipped.
    public static ByteArray decodeBase64(String text) {
        byte[] alphabet = Base64Table.ALPHABET;
        int limit;
        // Trailing padding and whitespace are cut off first, so they count neither toward the
        // output size nor toward the remainder of a four-character group.
        for (limit = text.length(); limit > 0; limit--) {
            char last = text.charAt(limit - 1);
            if (last != '=' && last != '\n' && last != '\r' && last != ' ' && last != '\t') {
                break;
            }
        }
        // Upper bound of 6 bits per kept character: "QUI=" trims to 3 characters, and 3 * 6 / 8
        // gives 2 bytes.
        int outSize = (int) (limit * 6L / 8L);
        byte[] out = new byte[outSize];
        int inCount = 0;
        int word = 0;
        int outCount = 0;
        for (int pos = 0; pos < limit; pos++) {
            char c = text.charAt(pos);
            int bits;
            // Maps each character to a 6-bit value: A to Z give 0 to 25, a to z give 26 to 51, and
            // 0 to 9 give 52 to 61.
            if (c >= 'A' && c <= 'Z') {
                bits = c - 65;
            } else if (c >= 'a' && c <= 'z') {
                bits = c - 71;
            } else if (c >= '0' && c <= '9') {
                bits = c + 4;
            } else if (c == '+' || c == '-') {
                bits = 62;
            } else if (c == '/' || c == '_') {
                bits = 63;
            } else if (c == '\n' || c == '\r' || c == ' ' || c == '\t') {
                continue;
            } else {
                // Any other character, including an '=' inside the text, rejects the whole input
                // with null.
                return null;
            }
            // Each character adds 6 bits to word. After every fourth character the low 24 bits
            // hold three bytes, written high to low; older bits higher up are dropped by the byte
            // casts.
            word = word << 6 | bits;
            inCount++;
            if (inCount % 4 == 0) {
                out[outCount++] = (byte) (word >> 16);
                out[outCount++] = (byte) (word >> 8);
                out[outCount++] = (byte) word;
            }
        }
        // One leftover character carries only 6 bits, less than a byte, so the input is rejected.
        switch (inCount % 4) {
            case 1:
                return null;
            case 2:
                // Two leftover characters hold 12 bits; shifting left by 12 and right by 16 keeps
                // the top 8 of them as one byte and drops the 4 padding bits.
                out[outCount++] = (byte) (word << 12 >> 16);
                break;
            case 3:
                // Three leftover characters hold 18 bits; one more shift of 6 aligns them as a
                // 24-bit group whose top two bytes are real.
                word <<= 6;
                out[outCount++] = (byte) (word >> 16);
                out[outCount++] = (byte) (word >> 8);
                break;
            default:
                break;
        }
        // Whitespace inside the text makes the estimate larger than the bytes actually written, so
        // the array is shrunk to fit.
        if (outCount != outSize) {
            out = Arrays.copyOf(out, outCount);
        }
        return new ByteArray(out);
    }
}
