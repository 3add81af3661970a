/*
 * Turns receipt content into printer byte sequences and also serves as a general callback object,
 * with each behaviour chosen by the integer mode fixed at construction. Mode 2 is the only branch
 * that emits command bytes for cutting, the drawer, images and barcodes. Mode 0 and the default
 * case give plain text, newlines, a fixed sequence or EMPTY. The same mode decides which types the
 * list-diff, id, label and sort-key callbacks cast their arguments to, so an instance must be
 * built with the mode that matches its data or those casts throw. The static helpers need no
 * instance: image thresholding and scaling, emoji-aware deletion around a cursor, and building an
 * invoice line from an order line.
 */
package app.bluetooth;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.text.Editable;
import android.text.Selection;

import androidx.emoji2.text.EmojiSpan;

import eu.ralsaren.pantheonra.PantheonRAApplication;
import eu.ralsaren.pantheonra.entity.Invoice;
import eu.ralsaren.pantheonra.entity.InvoiceItem;
import eu.ralsaren.pantheonra.entity.Order;
import eu.ralsaren.pantheonra.entity.OrderItem;

import app.util.FormatUtils;

import app.io.ByteArray;
import app.io.ByteWriter;

import app.codec.Key2;

import terminal.ConfirmationMessage;
import terminal.ResponseListener;
import terminal.ReversalMessage;
import terminal.TransactionResponse;

import app.fiscal3.CloudUtil;

import app.navigation.ItemAccessor;
import app.navigation.MasterDataSection;
import navigation.ProcessSection;

import app.adapters.ContentComparator;
import app.adapters.ItemComparator;

import app.orders.ConfigurableListAdapter;
import app.orders.InvoiceSummary;
import app.orders.OrderItemSummary;
import app.orders.OrderSummary;

import eu.ralsaren.pantheonra.entity.Invoice.InvoiceListItem;
import app.bill.ProgressEvent;

import app.tasks.TokenReceiver;

import app.pool.PoolFactory;
import app.holder.ArrayPool;

import app.dialog.ProgressDialogFragment;

import util.SoapPropertyHelper;

import org.greenrobot.eventbus.EventBus;

import logging.Logger;

import android.view.inputmethod.InputConnection;

import si.a1.blagajna.R;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Objects;

public class PrinterCommands implements Key2, ContentComparator, ItemAccessor, PoolFactory, ArrayPool, ItemComparator, ResponseListener, TokenReceiver {
    /**
     * Static slots for shared instances; nothing in this class assigns them.
     */
    public static PrinterCommands sharedSecond;
    public static PrinterCommands sharedFirst;
    public static PrinterCommands sharedThird;
    /**
     * Picks the branch in every switch below. The values tested are 0, 2, 8, 11, 12, 17 and 26,
     * and any other value takes the default path.
     */
    public final int mode;

    public PrinterCommands(int mode) {
        this.mode = mode;
    }

    /**
     * The first argument is accepted but not stored; only mode affects behaviour.
     */
    public PrinterCommands(Object outer, int mode) {
        this.mode = mode;
    }

    /**
     * Returns the reset sequence sent before a job, built from two fixed hex chunks per mode and
     * read back from the writer as one ByteArray.
     */
    public ByteArray initPrinter() {
        switch (mode) {
            case 0:
                ByteWriter brotherWriter = new ByteWriter();
                brotherWriter.write(CloudUtil.decodeHex(""));
                brotherWriter.write(CloudUtil.decodeHex(""));
                return brotherWriter.readByteArray(brotherWriter.size);
            case 2:
                ByteWriter epsonWriter = new ByteWriter();
                epsonWriter.write(CloudUtil.decodeHex("1b401b2100"));
                epsonWriter.write(CloudUtil.decodeHex("1b7412"));
                return epsonWriter.readByteArray(epsonWriter.size);
            default:
        }
        ByteWriter defaultWriter = new ByteWriter();
        defaultWriter.write(CloudUtil.decodeHex(""));
        defaultWriter.write(CloudUtil.decodeHex(""));
        return defaultWriter.readByteArray(defaultWriter.size);
    }

    /**
     * Converts text to one byte per char. In mode 0 the JDK's ASCII encoder turns non-ASCII chars
     * into '?'. Modes 2 and default map a fixed set of accented letters to single bytes, and each
     * branch uses its own table.
     */
    public ByteArray encodeText(String text) {
        switch (mode) {
            case 0:
                try {
                    return ByteArray.wrap(text.getBytes("ASCII"));
                } catch (UnsupportedEncodingException exception) {
                    Logger.warning("ASCII not supported when adding text to printer buffer", new Object[0], exception);
                    return CloudUtil.toByteString(text);
                }
            case 2:
                ByteWriter epsonWriter = new ByteWriter();
                int length = text.length();
                for (int i = 0; i < length; i++) {
                    char ch = text.charAt(i);
                    // Characters not in the table keep only the low 8 bits of their char value, so
                    // 'A' (65) is written as 65.
                    byte b = (byte) ch;
                    if ('\u0160' == ch) {
                        b = (byte) 230;
                    } else if ('\u0161' == ch) {
                        b = (byte) 231;
                    } else if ('\u0110' == ch) {
                        b = (byte) 209;
                    } else if ('\u0111' == ch) {
                        b = (byte) 208;
                    } else if ('\u010C' == ch) {
                        b = (byte) 172;
                    } else if ('\u010D' == ch) {
                        b = (byte) 159;
                    } else if ('\u0106' == ch) {
                        b = (byte) 143;
                    } else if ('\u0107' == ch) {
                        b = (byte) 134;
                    } else if ('\u017D' == ch) {
                        b = (byte) 166;
                    } else if ('\u017E' == ch) {
                        b = (byte) 167;
                    } else if (ch < ' ' && ch > '\u007F') {
                        b = (byte) 63; // ?
                    }
                    epsonWriter.writeByte(b);
                }
                return epsonWriter.readByteArray(epsonWriter.size);
            default:
        }
        // Same per-char loop as mode 2 but with a different byte table, so the same letter can
        // encode to a different byte depending on mode.
        ByteWriter defaultWriter = new ByteWriter();
        int length = text.length();
        for (int i = 0; i < length; i++) {
            char ch = text.charAt(i);
            byte b = (byte) ch;
            if ('\u00C7' == ch) {
                b = (byte) 199;
            } else if ('\u00CB' == ch) {
                b = (byte) 203;
            } else if ('\u00E7' == ch) {
                b = (byte) 231;
            } else if ('\u00EB' == ch) {
                b = (byte) 235;
            } else if ('\u0106' == ch) {
                b = (byte) 198;
            } else if ('\u0107' == ch) {
                b = (byte) 230;
            } else if ('\u010C' == ch) {
                b = (byte) 200;
            } else if ('\u010D' == ch) {
                b = (byte) 232;
            } else if ('\u0110' == ch) {
                b = (byte) 208;
            } else if ('\u0111' == ch) {
                b = (byte) 240;
            } else if ('\u0160' == ch) {
                b = (byte) 169;
            } else if ('\u0161' == ch) {
                b = (byte) 185;
            } else if ('\u017D' == ch) {
                b = (byte) 174;
            } else if ('\u017E' == ch) {
                b = (byte) 190;
            } else if (ch < ' ' && ch > '\u007f') {
                b = (byte) 63; // ?
            }
            defaultWriter.writeByte(b);
        }
        return defaultWriter.readByteArray(defaultWriter.size);
    }

    /**
     * Only mode 2 returns a cut command; every other mode returns EMPTY, so appending the result
     * is harmless there.
     */
    public ByteArray cutPaper() {
        switch (mode) {
            case 0:
                return ByteArray.EMPTY;
            case 2:
                ByteArray epsonByteArray = ByteArray.EMPTY;
                epsonByteArray = CloudUtil.decodeHex("1b69");
                return epsonByteArray;
            default:
        }
        return ByteArray.EMPTY;
    }

    /**
     * Only mode 2 returns a drawer-kick sequence; other modes return EMPTY.
     */
    public ByteArray openCashDrawer() {
        switch (mode) {
            case 0:
                return ByteArray.EMPTY;
            case 2:
                ByteArray epsonByteArray = ByteArray.EMPTY;
                epsonByteArray = CloudUtil.decodeHex("1b70003232");
                return epsonByteArray;
            default:
        }
        return ByteArray.EMPTY;
    }

    /**
     * Emits blank lines, with the count clamped to 0..10 in every branch; for example -3 gives no
     * lines and 25 gives 10.
     */
    public ByteArray feedLines(int lines) {
        switch (mode) {
            case 0:
                if (lines < 0) {
                    lines = 0;
                } else if (lines > 10) {
                    lines = 10;
                }
                ByteWriter brotherWriter = new ByteWriter();
                for (int i = 0; i < lines; i++) {
                    brotherWriter.writeString("\n");
                }
                return brotherWriter.readByteArray(brotherWriter.size);
            case 2:
                if (lines < 0) {
                    lines = 0;
                } else if (lines > 10) {
                    lines = 10;
                }
                // Mode 2 returns the shared EMPTY constant for zero lines instead of building an
                // empty writer.
                if (lines > 0) {
                    ByteWriter epsonWriter = new ByteWriter();
                    for (int i = 0; i < lines; i++) {
                        ByteArray epsonByteArray = ByteArray.EMPTY;
                        epsonWriter.write(CloudUtil.decodeHex("0a"));
                    }
                    return epsonWriter.readByteArray(epsonWriter.size);
                } else {
                    return ByteArray.EMPTY;
                }
            default:
                break;
        }
        if (lines < 0) {
            lines = 0;
        } else if (lines > 10) {
            lines = 10;
        }
        ByteWriter defaultWriter = new ByteWriter();
        for (int i = 0; i < lines; i++) {
            defaultWriter.writeString("\n");
        }
        return defaultWriter.readByteArray(defaultWriter.size);
    }

    /**
     * Builds a raster image block for mode 2, with every pixel thresholded to one bit and packed 8
     * per byte. Other modes return EMPTY, and isWideFormat is not read.
     */
    public ByteArray encodeRasterImage(Bitmap bitmap, boolean isWideFormat) {
        switch (mode) {
            case 0:
                return ByteArray.EMPTY;
            case 2:
                // Wider images are scaled to 1000 px, keeping the aspect ratio, so 2000x500
                // becomes 1000x250. scaleBitmap recycles the bitmap that was passed in, so the
                // caller must not use it after this call when its width exceeds 1000.
                if (bitmap.getWidth() > 1000) {
                    bitmap = scaleBitmap(bitmap, 1000, bitmap.getHeight() * 1000 / bitmap.getWidth());
                }
                int width = bitmap.getWidth();
                int height = bitmap.getHeight();
                ByteWriter epsonWriter = new ByteWriter();
                epsonWriter.write(CloudUtil.decodeHex("1b6101"));
                epsonWriter.writeByte(29);
                epsonWriter.writeByte(118);
                epsonWriter.writeByte(48);
                epsonWriter.writeByte(0);
                // Bytes per row equals width / 8 with truncation, so a 803 px image gives 100
                // bytes covering 800 columns. Width is at most 1000 here, so the count (at most
                // 125) fits the single byte written next.
                int m3 = width / 8;
                epsonWriter.writeByte(m3);
                epsonWriter.writeByte(0);
                // Height goes out as low byte then high byte; for a height of 300 that is 44 then
                // 1.
                epsonWriter.writeByte(height % 256);
                epsonWriter.writeByte(height / 256);
                for (int y = 0; y < height; y++) {
                    for (int xt = 0; xt < m3; xt++) {
                        int rasterByte = 0;
                        // Pixel i2 of each group lands on bit 7 - i2, so the leftmost pixel is the
                        // most significant bit; dark, light, light, light and four light pixels
                        // give 128.
                        for (int i2 = 0; i2 < 8; i2++) {
                            rasterByte = (int) (rasterByte + isDarkPixel(bitmap, (xt * 8) + i2, y) * Math.pow(2, 7 - i2));
                        }
                        epsonWriter.writeByte(rasterByte);
                    }
                }
                ByteArray epsonByteArray = ByteArray.EMPTY;
                epsonWriter.write(CloudUtil.decodeHex("0a"));
                epsonWriter.write(CloudUtil.decodeHex("1b6100"));
                return epsonWriter.readByteArray(epsonWriter.size);
            default:
                break;
        }
        return ByteArray.EMPTY;
    }

    /**
     * Returns 1 when the pixel is dark and 0 otherwise. The alpha channel is ignored, so a fully
     * transparent black pixel counts as dark.
     */
    public static byte isDarkPixel(Bitmap bitmap, int x, int y) {
        int pixel = bitmap.getPixel(x, y);
        int red = Color.red(pixel);
        int green = Color.green(pixel);
        int blue = Color.blue(pixel);
        // Weighted luma truncated to int. (100,100,100) gives 100, which is dark; pure red
        // (255,0,0) gives 76, also dark; white gives 255, which is light.
        int brightness = (int) ((red * 0.299) + ((double) (green * 0.587)) + ((double) (blue * 0.114)));
        return brightness < 128 ? (byte) 1 : (byte) 0;
    }

    /**
     * Resizes through a scale matrix with filtering off and returns a new bitmap. The source is
     * recycled, so ownership passes to the returned bitmap.
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int newWidth, int newHeight) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        float scaleWidth = ((float) newWidth) / width;
        float scaleHeight = ((float) newHeight) / height;
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);
        Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, false);
        // After this call the input bitmap is unusable, and any later access to its pixels fails.
        bitmap.recycle();
        return resizedBitmap;
    }

    // Deletes text around the cursor; an emoji span touched by the range is removed whole.
    public static boolean handleDeleteSurroundingText(InputConnection connection, Editable editable, int beforeLength, int afterLength, boolean inCodePoints) {
        // Negative lengths or a null editable fall straight through to return false, leaving the
        // edit to the caller.
        if (editable != null && beforeLength >= 0 && afterLength >= 0) {
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            // Works only on a collapsed cursor. A real selection or a missing cursor (-1) returns
            // false.
            if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                int end;
                if (inCodePoints) {
                    // move back by code points; -1 marks an unpaired surrogate
                    int remaining = Math.max(beforeLength, 0);
                    int textLength = editable.length();
                    findStart: {
                        // For "a😀b" with the cursor at 3 and beforeLength 1, index 2 is a low
                        // surrogate and sets waitingForHigh. Index 1 is its high surrogate, which
                        // consumes the one code point, so the start ends at 1.
                        if (selectionStart >= 0 && textLength >= selectionStart && remaining >= 0) {
                            invalidStart: while (true) {
                                boolean waitingForHigh = false;
                                while (true) {
                                    if (remaining == 0) {
                                        break findStart;
                                    }
                                    // Running off the front is fine unless a low surrogate was
                                    // waiting for its high half; in that case the text is
                                    // malformed and the start becomes -1.
                                    if (--selectionStart < 0) {
                                        if (waitingForHigh) {
                                            break invalidStart;
                                        }
                                        selectionStart = 0;
                                        break findStart;
                                    }
                                    char ch = editable.charAt(selectionStart);
                                    if (waitingForHigh) {
                                        if (!Character.isHighSurrogate(ch)) {
                                            break invalidStart;
                                        }
                                        remaining--;
                                        break;
                                    }
                                    if (!Character.isSurrogate(ch)) {
                                        remaining--;
                                        continue;
                                    }
                                    // A high surrogate met first while walking backwards has no
                                    // low half after it in this walk, so it is treated as
                                    // unpaired.
                                    if (Character.isHighSurrogate(ch)) {
                                        break invalidStart;
                                    }
                                    waitingForHigh = true;
                                }
                            }
                        }
                        // Reached only by the invalidStart breaks or a bad starting position; the
                        // successful paths break findStart and skip this line.
                        selectionStart = -1;
                    }
                    // move forward by code points; -1 marks an unpaired surrogate
                    int remainingAfter = Math.max(afterLength, 0);
                    end = editable.length();
                    findEnd: {
                        // If the text ends before afterLength code points are consumed, end keeps
                        // editable.length(), so the deletion is clamped to the end of the text.
                        if (selectionEnd >= 0 && end >= selectionEnd && remainingAfter >= 0) {
                            invalidEnd: while (true) {
                                boolean waitingForLow = false;
                                while (true) {
                                    if (remainingAfter == 0) {
                                        end = selectionEnd;
                                        break findEnd;
                                    }
                                    // Running out of text while a high surrogate still waits for
                                    // its low half marks the end as invalid.
                                    if (selectionEnd >= end) {
                                        if (waitingForLow) {
                                            break invalidEnd;
                                        }
                                        break findEnd;
                                    }
                                    char ch = editable.charAt(selectionEnd);
                                    if (waitingForLow) {
                                        if (!Character.isLowSurrogate(ch)) {
                                            break invalidEnd;
                                        }
                                        remainingAfter--;
                                        selectionEnd++;
                                        break;
                                    }
                                    if (!Character.isSurrogate(ch)) {
                                        remainingAfter--;
                                        selectionEnd++;
                                        continue;
                                    }
                                    if (Character.isLowSurrogate(ch)) {
                                        break invalidEnd;
                                    }
                                    // A high surrogate is stepped over first, and the code point
                                    // is counted only when the matching low surrogate follows.
                                    selectionEnd++;
                                    waitingForLow = true;
                                }
                            }
                        }
                        end = -1;
                    }
                    // Either walk hitting an unpaired surrogate aborts without touching the text.
                    if (selectionStart == -1 || end == -1) {
                        return false;
                    }
                } else {
                    // Counts UTF-16 units directly, clamped to the text bounds, without any
                    // surrogate check.
                    selectionStart = Math.max(selectionStart - beforeLength, 0);
                    end = Math.min(selectionEnd + afterLength, editable.length());
                }
                // Returns true and deletes only when an emoji span overlaps the range. With no
                // emoji the method returns false, so the normal deletion path handles plain text.
                EmojiSpan[] spans = editable.getSpans(selectionStart, end, EmojiSpan.class);
                if (spans != null && spans.length > 0) {
                    for (EmojiSpan span : spans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        // The range widens to cover every overlapping span, so an emoji that is
                        // only partly inside is still deleted whole.
                        selectionStart = Math.min(spanStart, selectionStart);
                        end = Math.max(spanEnd, end);
                    }
                    int deleteStart = Math.max(selectionStart, 0);
                    int deleteEnd = Math.min(end, editable.length());
                    // Wrapping the delete in a batch edit makes the input method see a single
                    // change.
                    connection.beginBatchEdit();
                    editable.delete(deleteStart, deleteEnd);
                    connection.endBatchEdit();
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * For mode 2, splits text into fixed-size chunks and prints each one as a barcode. Each chunk
     * gets the prefix "4" plus its 1-based index, and the block is centred before and reset after.
     * Other modes return EMPTY.
     */
    public ByteArray wrapAndEncodeText(int width, String str) {
        switch (mode) {
            case 0:
                return ByteArray.EMPTY;
            case 2:
                int maxCharsPerLine;
                // Chunk size depends on width: 48..79 gives 30, 32..47 gives 20, below 32 gives
                // 12, and 80 or more gives 30.
                if (width >= 48 && width < 80) {
                    maxCharsPerLine = 30;
                } else if (width >= 32 && width < 48) {
                    maxCharsPerLine = 20;
                } else if (width < 32) {
                    maxCharsPerLine = 12;
                } else {
                    maxCharsPerLine = 30;
                }
                ArrayList<String> lines = new ArrayList<>();
                int start = 0;
                // With width 40 and a 45-char string, the chunk size is 20, giving "41" + chars
                // 0-19, "42" + chars 20-39 and "43" + chars 40-44.
                while (start < str.length()) {
                    int end = maxCharsPerLine;
                    String sublist = str.substring(start, str.length() > start + maxCharsPerLine ? start + maxCharsPerLine : str.length());
                    lines.add("4" + (lines.size() + 1) + sublist);
                    start += end;
                }
                ByteWriter epsonWriter = new ByteWriter();
                ByteArray epsonByteArray = ByteArray.EMPTY;
                epsonWriter.write(CloudUtil.decodeHex("1b6101"));
                epsonWriter.write(CloudUtil.decodeHex("0a"));
                // each chunk is printed as a barcode
                for (String line : lines) {
                    ByteArray epsonByteArray1 = ByteArray.EMPTY;
                    epsonWriter.write(CloudUtil.decodeHex("1d6828"));
                    epsonWriter.write(CloudUtil.decodeHex("1d6b49"));
                    ByteArray encodedLine = CloudUtil.toByteString(line);
                    // The payload length is written as a single byte before the data, so it must
                    // stay under 256. The chunk sizes above keep it well below that.
                    epsonWriter.writeByte(encodedLine.bytes.length);
                    epsonWriter.write(encodedLine);
                }
                ByteArray epsonByteArray1 = ByteArray.EMPTY;
                epsonWriter.write(CloudUtil.decodeHex("0a"));
                epsonWriter.write(CloudUtil.decodeHex("1b6100"));
                return epsonWriter.readByteArray(epsonWriter.size);
            default:
                break;
        }
        return ByteArray.EMPTY;
    }

    /**
     * Copies the pricing, tax, product and note fields of an order line onto a new invoice line
     * tied to the invoice's id. The new line gets a freshly generated uid.
     */
    public static InvoiceItem createInvoiceItem(OrderItem item, Invoice invoice) {
        InvoiceItem invoiceItem = new InvoiceItem();
        invoiceItem.invoice_id = invoice.id;
        invoiceItem.invoice_item_uid = FormatUtils.generateUid();
        invoiceItem.product_id = item.product_id;
        invoiceItem.tax_group_id = item.tax_group_id;
        invoiceItem.product_name = item.product_name;
        // The invoiced quantity is the amount still to deliver, not the ordered quantity, so a
        // partly delivered line invoices only its remainder.
        invoiceItem.quantity = item.quantityToDeliver;
        invoiceItem.original_price = item.original_price;
        invoiceItem.original_price_fee = item.original_price_fee;
        invoiceItem.original_price_with_tax = item.original_price_with_tax;
        invoiceItem.original_price_commission = item.original_price_commission;
        invoiceItem.price = item.price;
        invoiceItem.price_with_tax = item.price_with_tax;
        invoiceItem.discount_factor = item.discount_factor;
        invoiceItem.total_price_with_tax = item.total_price_with_tax;
        invoiceItem.tax_factor = item.tax_factor;
        invoiceItem.measure_ref = item.measure_ref;
        invoiceItem.anPrice = item.anPrice;
        invoiceItem.acNote = item.acNote;
        // saveAndCommit runs before returning, so callers receive a line that has already gone
        // through it.
        invoiceItem.saveAndCommit();
        return invoiceItem;
    }

    /**
     * Derives a list id from the hash of the section's name(). Mode 17 expects MasterDataSection
     * and every other mode expects ProcessSection.
     */
    @Override
    public long getId(Object object) {
        switch (mode) {
            case 17:
                return (long) ((MasterDataSection) object).name().hashCode();
            default:
        }
        return (long) ((ProcessSection) object).name().hashCode();
    }

    @Override
    public void update(byte[] data, Object value, MessageDigest messageDigest) {}

    /**
     * Allocates a new bitmap on every call with no reuse. The dirty variant below behaves the
     * same.
     */
    @Override
    public Bitmap getBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    /**
     * A returned bitmap is recycled immediately instead of being kept for reuse.
     */
    @Override
    public void putBitmap(Bitmap bitmap) {
        bitmap.recycle();
    }

    @Override
    public Bitmap getDirtyBitmap(int width, int height, Bitmap.Config config) {
        return Bitmap.createBitmap(width, height, config);
    }

    /**
     * Identity check for list diffing. Modes 8, 11 and 12 compare a summary (old) against an
     * entity (new) by id. Mode 26 compares invoice ids, and the default compares the "column0"
     * entries of two maps.
     */
    @Override
    public boolean areItemsTheSame(Object oldItem, Object newItem) {
        switch (mode) {
            case 8:
                return Objects.equals(((InvoiceSummary) oldItem).invoiceId, ((Invoice) newItem).id);
            case 11:
                return Objects.equals(((OrderItemSummary) oldItem).id, ((OrderItem) newItem).id);
            case 12:
                return Objects.equals(((OrderSummary) oldItem).id, ((Order) newItem).id);
            case 26:
                // A row without an invoice never matches, so it is redrawn as a new item.
                if (((InvoiceListItem) oldItem).invoice == null || ((InvoiceListItem) newItem).invoice == null) {
                    return false;
                }
                return Objects.equals(((InvoiceListItem) oldItem).invoice.id, ((InvoiceListItem) newItem).invoice.id);
            default:
                break;
        }
        // Two maps that both lack "column0" compare as equal here.
        return Objects.equals(((HashMap) oldItem).get("column0"), ((HashMap) newItem).get("column0"));
    }

    /**
     * Content check used after areItemsTheSame matched. Each mode compares only the listed fields,
     * and returning false makes the row rebind.
     */
    @Override
    public boolean areContentsTheSame(Object oldItem, Object newItem) {
        switch (mode) {
            case 8:
                InvoiceSummary oldSummary = (InvoiceSummary) oldItem;
                Invoice newInvoice = (Invoice) newItem;
                // The invoice number is compared as a string. Totals match when both are null, the
                // same reference, or compareTo returns 0, and the paid flags must also match.
                if (!Objects.equals(
                        oldSummary.invoiceNumber,
                        newInvoice.getInvoiceNumber() != null ? newInvoice.getInvoiceNumber().toString() : null)
                        || !(oldSummary.totalAmountWithTax == newInvoice.total_amount_with_tax || (oldSummary.totalAmountWithTax != null && newInvoice.total_amount_with_tax != null && oldSummary.totalAmountWithTax.compareTo(newInvoice.total_amount_with_tax) == 0))
                        || oldSummary.paid != newInvoice.is_paid
                )
                    return false;
                return true;
            case 11:
                OrderItemSummary oldSummary2 = (OrderItemSummary) oldItem;
                OrderItem newOrderItem = (OrderItem) newItem;
                // Amounts go through amountsEqual, and the delivered and partially-delivered flags
                // must also match.
                return Objects.equals(oldSummary2.productName, newOrderItem.product_name) && ConfigurableListAdapter.amountsEqual(oldSummary2.originalPrice, newOrderItem.original_price) && ConfigurableListAdapter.amountsEqual(oldSummary2.originalPriceWithTax, newOrderItem.original_price_with_tax) && ConfigurableListAdapter.amountsEqual(oldSummary2.price, newOrderItem.price) && ConfigurableListAdapter.amountsEqual(oldSummary2.priceWithTax, newOrderItem.price_with_tax) && ConfigurableListAdapter.amountsEqual(oldSummary2.totalPriceWithTax, newOrderItem.total_price_with_tax) && ConfigurableListAdapter.amountsEqual(oldSummary2.discountPercentage, newOrderItem.getDiscountPercentage()) && ConfigurableListAdapter.amountsEqual(oldSummary2.quantity, newOrderItem.quantity) && ConfigurableListAdapter.amountsEqual(oldSummary2.quantityToDeliver, newOrderItem.quantityToDeliver) && ConfigurableListAdapter.amountsEqual(oldSummary2.quantityDelivered, newOrderItem.quantity_delivered) && oldSummary2.delivered == newOrderItem.isDelivered() && oldSummary2.partiallyDelivered == newOrderItem.isPartiallyDelivered();
            case 12:
                OrderSummary oldSummary3 = (OrderSummary) oldItem;
                Order newOrder = (Order) newItem;
                // The clerk name is read only when a clerk user exists, otherwise it is compared
                // as null. Dates, partner, number and delivery flags must all match.
                if (!Objects.equals(oldSummary3.deliveryDate, newOrder.delivery_uts) || !Objects.equals(oldSummary3.orderDate, newOrder.order_uts) || !Objects.equals(
                        oldSummary3.clerkName,
                        newOrder.getClerkUser() != null ? newOrder.getClerkName() : null)
                        || !Objects.equals(oldSummary3.partnerName, newOrder.getPartnerName()) || !Objects.equals(oldSummary3.partnerId, newOrder.partner_id) || !Objects.equals(
                        oldSummary3.orderNumber,
                        newOrder.getOrderNumber() != null ? newOrder.getOrderNumber().toString() : null)
                        || oldSummary3.delivered != newOrder.isDelivered() || oldSummary3.partiallyDelivered != newOrder.isPartiallyDelivered()
                )
                    return false;
                return true;
            // Compares only status and message, so changes to other invoice fields do not redraw the
            // row.
            case 26:
                InvoiceListItem oldInvoice = (InvoiceListItem) oldItem;
                InvoiceListItem newInvoiceItem = (InvoiceListItem) newItem;
                return oldInvoice.status == newInvoiceItem.status && Objects.equals(oldInvoice.message, newInvoiceItem.message);
        }
        // Default rows compare the whole map with equals, so any changed column counts as a
        // content change.
        return ((HashMap) oldItem).equals((HashMap) newItem);
    }

    /**
     * Formats the token into the localized label and posts it as a ProgressEvent on the default
     * event bus, with both flags false.
     */
    @Override
    public void onToken(String message) {
        EventBus eventBus = EventBus.getDefault();
        String text = PantheonRAApplication.context.getString(R.string.label_moneta_input_token, message);
        eventBus.post(new ProgressEvent(text, false, false));
    }

    /**
     * Mode 17 uses the section's toString, and other modes look up the ProcessSection's string
     * resource.
     */
    @Override
    public String getLabel(Object object) {
        switch (mode) {
            case 17:
                return ((MasterDataSection) object).toString();
            default:
        }
        return PantheonRAApplication.instance.getString(((ProcessSection) object).labelRes);
    }

    @Override
    public void onProgress(int i) {}

    @Override
    public void onComplete() {}

    /**
     * Each call builds a new dialog fragment; nothing is pooled.
     */
    @Override
    public Object create() {
        return new ProgressDialogFragment();
    }

    @Override
    public int getSortKey(Object object) {
        switch (mode) {
            case 17:
                return ((MasterDataSection) object).iconRes;
            default:
        }
        return 0; // the process entries have no icon
    }

    @Override
    public void onResponse(TransactionResponse response) {}

    /**
     * The confirmation and reversal payloads are forwarded unchanged as progress text on the
     * default event bus.
     */
    @Override
    public void onConfirmation(ConfirmationMessage message) {
        EventBus.getDefault().post(new ProgressEvent(message.payload, false, false));
    }

    @Override
    public void onReversal(ReversalMessage message) {
        EventBus.getDefault().post(new ProgressEvent(message.payload, false, false));
    }
}
