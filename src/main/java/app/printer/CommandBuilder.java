/*
 * Gathers unrelated callbacks behind one class. viewType picks which item type the list-diff
 * methods compare, and other methods act as a ViewModel factory, a GIF resource encoder, a
 * database open-helper factory and a lifecycle that starts listeners at once. The static helpers
 * build printer frames: buildInitCommand lays out a body with encodeLong, buildCommand wraps a
 * command byte and its data in a frame, and addChecksum computes the two trailing sum bytes.
 * encodeCyrillic swaps letters with diacritics for Cyrillic ones before encoding text in the
 * printer charset, and openUrl hands a link to another app. viewType is the only instance state
 * and is fixed at construction.
 */
package app.printer;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import app.adapters.ItemComparator;
import app.io.ByteArray;
import app.io.ByteWriter;
import app.callbacks.Callback;
import app.codec.Options;
import app.codec.ResourceEncoder;
import app.db.GlideRequest;
import app.errors.CommandException;
import app.dialog.Handler2;
import app.engine.Resource;
import app.gif.DrawableWrapper;
import app.gif.GifState;
import app.product.ProductStock;
import app.sqlite.OpenHelper;
import app.sqlite.OpenHelperConfiguration;
import app.sqlite.Registry;
import app.pool.BufferPoolHolder;
import app.tables.TableSummary;
import app.util.FormatUtils;
import app.util.ViewUtil;

import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.LifecycleListener;

import eu.ralsaren.pantheonra.entity.Document;
import eu.ralsaren.pantheonra.entity.DocumentItem;

import printer.protocol.PrinterCharsets;

import java.io.File;
import java.io.IOException;
import java.util.Objects;

import si.a1.blagajna.R;

public class CommandBuilder implements ItemComparator, ViewModelProvider.Factory, Callback, Handler2, ResourceEncoder, Lifecycle, com.bumptech.glide.manager.ActivityAttachListener, Registry {
    /**
     * Selects the branch taken by both diff switches: 1 compares DocumentItem, 2 compares
     * Document, 25 compares TableSummary, and 0 or any other value compares ProductStock.
     */
    public final int viewType;

    /**
     * Fixed span count, independent of viewType.
     */
    public int getSpanCount() {
        return 4;
    }

    /**
     * Ignores both arguments and fixes viewType at 20, which both diff switches send to the
     * ProductStock default branch.
     */
    public CommandBuilder(com.bumptech.glide.manager.ScreenLifecycle lifecycle, FragmentManager fm) {
        this.viewType = 20;
    }

    @Override
    public boolean areItemsTheSame(Object oldItem, Object newItem) {
        // Items count as the same when their ids match. The ProductStock and TableSummary branches
        // call equals on the old id, so that id must be non-null; Objects.equals in the document
        // branches accepts nulls on either side.
        switch (this.viewType) {
            case 0:
            default:
                ProductStock oss = (ProductStock) oldItem;
                ProductStock nss = (ProductStock) newItem;
                return oss.product.id.equals(nss.product.id);
            case 1:
                DocumentItem oldDI = (DocumentItem) oldItem;
                DocumentItem newDI = (DocumentItem) newItem;
                return Objects.equals(oldDI.id, newDI.id);
            case 2:
                Document oldDoc = (Document) oldItem;
                Document newDoc = (Document) newItem;
                return Objects.equals(oldDoc.id, newDoc.id);
            case 25:
                TableSummary oldSummary = (TableSummary) oldItem;
                TableSummary newSummary = (TableSummary) newItem;
                return oldSummary.table.id.equals(newSummary.table.id);
        }
    }

    @Override
    public boolean areContentsTheSame(Object oldItem, Object newItem) {
        switch (this.viewType) {
            case 0:
            default:
                ProductStock oss = (ProductStock) oldItem;
                ProductStock nss = (ProductStock) newItem;
                // Prices are compared after formatting, so two amounts that format to the same
                // text count as unchanged.
                return oss.isOutOfStock() == nss.isOutOfStock() && oss.isBelowMinStock() == nss.isBelowMinStock() && Objects.equals(oss.product.name, nss.product.name) && Objects.equals(FormatUtils.formatMoney(oss.product.price_with_tax), FormatUtils.formatMoney(nss.product.price_with_tax));
            case 1:
                DocumentItem oldDI = (DocumentItem) oldItem;
                DocumentItem newDI = (DocumentItem) newItem;
                // A document item's content is judged only by its url.
                return Objects.equals(oldDI.url, newDI.url);
            case 2:
                Document oldDoc = (Document) oldItem;
                Document newDoc = (Document) newItem;
                // A document counts as unchanged when its reference, creation time and status all
                // match.
                return Objects.equals(oldDoc.document_ref, newDoc.document_ref) && Objects.equals(oldDoc.creation_time, newDoc.creation_time) && oldDoc.status() == newDoc.status();
            case 25:
                TableSummary oldSummary = (TableSummary) oldItem;
                TableSummary newSummary = (TableSummary) newItem;
                return oldSummary.getStatus() == newSummary.getStatus() && Objects.equals(oldSummary.table.table_name, newSummary.table.table_name) && Objects.equals(FormatUtils.formatMoney(oldSummary.calculateTotal()), FormatUtils.formatMoney(newSummary.calculateTotal()));
        }
    }

    @Override
    public ViewModel create(Class modelClass) {
        // Returns a new empty ViewModel whatever class is requested.
        return new ViewModel() {
        };
    }

    @Override
    public boolean encode(Object resource, File file, Options options) {
        // Unwraps the resource to the GIF drawable and writes its frame loader's raw data to the
        // file; it returns false only when the write throws IOException.
        DrawableWrapper wrapper = (DrawableWrapper) ((Resource) resource).get();
        try {
            // asReadOnlyBuffer gives a view with its own position, so the write does not move the
            // position of the buffer held by the frame loader.
            BufferPoolHolder.writeBuffer(wrapper.drawable.state.frameLoader.data.asReadOnlyBuffer(), file);
            return true;
        } catch (IOException e) {
            // 5 is Log.WARN, so the failure is logged only when the GifEncoder tag is enabled at
            // warning level.
            if (Log.isLoggable("GifEncoder", 5)) {
                Log.w("GifEncoder", "Failed to encode GIF drawable data", e);
            }
            return false;
        }
    }

    @Override
    public int getEncodeStrategy(Options options) {
        return 1;
    }

    @Override
    public OpenHelper createOpenHelper(OpenHelperConfiguration configuration) {
        // Builds the helper from the configuration's context, name, callback, no-backup flag and
        // version.
        return new GlideRequest(configuration.context, configuration.name, configuration.callback, configuration.useNoBackupDirectory, configuration.version);
    }

    public boolean isValidInput(CharSequence text) {
        // Rejects every input.
        return false;
    }

    public Signature[] getSignatures(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        // Throws NameNotFoundException when the package is not installed; GET_SIGNATURES makes the
        // returned info carry the signatures array.
        return pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures;
    }

    @Override
    public void onActivityAttached(FragmentActivity whereAttached) {
    }

    @Override
    public void addListener(LifecycleListener listener) {
        // Starts the listener immediately. No list is kept and removeListener does nothing, so
        // each listener gets one onStart at registration and is never stopped from here.
        listener.onStart();
    }

    @Override
    public void removeListener(LifecycleListener listener) {
    }

    public static byte[] addChecksum(byte[] unsignedData) throws CommandException {
        // Sums the bytes as unsigned values from 0 to 255 and returns the sum as two bytes, high
        // then low. For example, {1, 110} sums to 111 and yields 0 then 111; an empty array yields
        // 0, 0.
        int checksum = 0;
        for (byte b : unsignedData) {
            checksum += b & 255;
        }
        // A sum above 65535 cannot fit in two bytes, so the command is rejected with
        // CommandException.
        if (checksum > 65535) {
            throw new CommandException("Invalid checksum for command");
        }
        ByteWriter outputStream = new ByteWriter();
        outputStream.writeByte((checksum / 256) % 4096);
        outputStream.writeByte(checksum % 4096);
        ByteArray checksumBytes = outputStream.readByteArray(outputStream.size);
        checksumBytes.hex();
        return checksumBytes.toByteArray();
    }

    // Writes the lowest byteCount bytes of the value, least significant byte first
    public static byte[] encodeLong(int byteCount, long command) {
        // Example: byteCount 4 with 9600, which is 0x2580, gives 128, 37, 0, 0.
        long[] commandBytes = new long[byteCount];
        for (int i = 0; i < byteCount; i++) {
            commandBytes[i] = ((command >> (i * 8)) & 255);
        }
        ByteWriter outputStream = new ByteWriter();
        for (long commandByte : commandBytes) {
            outputStream.writeByte((int) commandByte);
        }
        return outputStream.readBytes(outputStream.size);
    }

    public static byte[] encodeInt(int command) {
        // Uses the same little-endian layout as encodeLong(4, ...), but for an int. Masking after
        // each arithmetic shift keeps every entry to one byte, so -1 gives 255, 255, 255, 255.
        int[] commandBytes = new int[4];
        commandBytes[0] = command & 255;
        commandBytes[1] = (command >> 8) & 255;
        commandBytes[2] = (command >> 16) & 255;
        commandBytes[3] = (command >> 24) & 255;
        ByteWriter outputStream = new ByteWriter();
        for (int commandByte : commandBytes) {
            outputStream.writeByte(commandByte);
        }
        return outputStream.readBytes(outputStream.size);
    }

    // Frame layout: 0x02, length, command, data, checksum
    public static byte[] buildCommand(byte command, byte[] data) throws CommandException {
        // This first writer only measures the body: count is 1 for the command byte plus the data
        // length, for example 13 for a 12-byte body.
        ByteWriter os = new ByteWriter();
        os.writeByte(command);
        if (data != null) {
            os.write(data, 0, data.length);
        }
        byte count = (byte) os.readByteArray(os.size).bytes.length;
        // A fresh writer builds the checksummed part, with the length byte placed before the
        // command.
        os = new ByteWriter();
        if (data != null) {
            os.writeByte(count);
            os.writeByte(command);
            os.write(data, 0, data.length);
        } else {
            os.writeByte(count);
            os.writeByte(command);
        }
        ByteArray commandBytes = os.readByteArray(os.size);
        // The checksum covers the length, command and data but not the leading 2. Example: command
        // 110 with no data gives count 1, sum 111, and the frame 2, 1, 110, 0, 111.
        ByteArray checksumBytes = ByteArray.wrap(addChecksum(commandBytes.toByteArray()));
        ByteWriter outStream = new ByteWriter();
        outStream.writeByte(2);
        outStream.write(commandBytes);
        outStream.write(checksumBytes);
        return outStream.readBytes(outStream.size);
    }

    public static byte[] buildInitCommand(boolean A) throws CommandException {
        // The body is 12 bytes, so the framed result is 17 bytes: start byte, length 13, command
        // 110, the body and two checksum bytes.
        ByteWriter commandBodys = new ByteWriter();
        // 115200 encodes as 0, 194, 1, 0, and 9600 encodes as 128, 37, 0, 0.
        byte[] baudRate115200 = encodeLong(4, 115200L);
        commandBodys.write(baudRate115200, 0, baudRate115200.length);
        byte[] baudRate9600 = encodeLong(4, 9600L);
        commandBodys.write(baudRate9600, 0, baudRate9600.length);
        // The four trailing bytes differ only in the second one: 12 when A is true and 252
        // otherwise.
        if (A) {
            commandBodys.writeByte(178);
            commandBodys.writeByte(12);
            commandBodys.writeByte(15);
            commandBodys.writeByte(1);
        } else {
            commandBodys.writeByte(178);
            commandBodys.writeByte(252);
            commandBodys.writeByte(15);
            commandBodys.writeByte(1);
        }
        return buildCommand((byte) 110, commandBodys.readBytes(commandBodys.size));
    }

    /**
     * After substitution the text is encoded as Cp1251, so each substituted letter is sent as the
     * byte of its Cyrillic stand-in.
     */
    public static byte[] encodeCyrillic(String string) {
        // Works on a mutable copy so characters can be replaced in place without touching the
        // caller's string.
        StringBuilder resultString = new StringBuilder(string);
        // Replaces Latin letters with diacritics by Cyrillic characters
        for (int i = 0; i < resultString.length(); i = i + 1) {
            char symbol = resultString.charAt(i);
            // Each replacement swaps one char for one char, so the loop index stays aligned; any
            // character outside the listed cases is left as it is.
            switch (symbol) {
                case 262:
                    resultString.setCharAt(i, (char) 1068);
                    break;
                case 263:
                    resultString.setCharAt(i, (char) 1100);
                    break;
                case 268:
                    resultString.setCharAt(i, (char) 1069);
                    break;
                case 269:
                    resultString.setCharAt(i, (char) 1101);
                    break;
                case 272:
                    resultString.setCharAt(i, (char) 1066);
                    break;
                case 273:
                    resultString.setCharAt(i, (char) 1098);
                    break;
                case 352:
                    resultString.setCharAt(i, (char) 1070);
                    break;
                case 353:
                    resultString.setCharAt(i, (char) 1102);
                    break;
                case 381:
                    resultString.setCharAt(i, (char) 1067);
                    break;
                case 382:
                    resultString.setCharAt(i, (char) 1099);
                    break;
            }
        }

        // The substituted text is encoded with PrinterCharsets.charset and then rendered as a hex
        // string.
        String resultHex = ByteArray.of(resultString.toString().getBytes(PrinterCharsets.charset)).hex();

        // Every two characters are parsed as one hexadecimal byte
        ByteWriter output = new ByteWriter();
        // Each pair of hex digits, for example "4F", becomes one output byte, here 79, so the
        // bytes come out in the same order as the encoded text.
        for (int ri = 0; ri < resultHex.length(); ri += 2) {
            output.writeByte(
                    Integer.parseInt(resultHex.substring(ri, ri + 2), 16)
            );
        }
        return output.readBytes(output.size);
    }

    public static void openUrl(final String url, FragmentActivity context) {
        // Uses the generic VIEW action so any installed app that handles the URI can open it.
        Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
        // Checking resolveActivity first avoids the ActivityNotFoundException that startActivity
        // throws when no app can handle the intent; a toast is shown instead.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        } else {
            ViewUtil.showShortToast(R.string.toast_help_no_browser);
        }
    }

    /**
     * The given value chooses the branch in both diff switches, so it must match the type of the
     * items being compared.
     */
    public CommandBuilder(int viewType) {
        this.viewType = viewType;
    }
}
