/*
 * Builds, checks and decodes byte frames for a payment terminal, and also holds unrelated static
 * helpers for printer sources, billing-period dates, Room schema reads, hex text, theme attributes
 * and coroutine start-up. A frame is one or more leading 0x02 bytes, a body whose fields are split
 * by byte 28, an end byte 3 and a final XOR check byte. serialize writes that layout, and checkLrc
 * verifies it before parseRequest, parseResponse or parseMessage walk the body. The walk uses
 * three helpers: copyBytes for fixed-width fields, readUntilByte for variable-length ones, and
 * indexOfSeparator to jump from field to field. No method reads or writes shared state, so the
 * helpers can be called in any order.
 */
package app.protocol;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.TypedValue;

import androidx.emoji2.text.StarEncoder;

import app.arraymap.RetryState;
import app.asynctask.BackgroundWork;
import app.asynctask.ResultCallback;
import app.asynctask.UiTaskRunner;
import app.bluetooth.BluetoothConnection;
import app.bluetooth.PrinterCommands;
import app.bluetooth.UsbPrinterConnection;
import app.callbacks.CallbackWrapper;
import app.callbacks.ResultBuilder;
import kotlin.collections.CollectionsKt;
import app.syratra.AppUtils;
import app.syratra.FiscalUtils;
import app.fiscal2.DateRange;
import app.print.PrinterSession;
import app.solver.StringUtil;

import eu.ralsaren.pantheonra.entity.CashDeposit;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.BaseContinuationImpl;
import androidx.sqlite.db.SupportSQLiteDatabase;
import errors.ProtocolException;
import kotlin.jvm.functions.Function2;
import lifecycle.Stoppable;
import app.bill.layout.PrintHelper;
import kotlin.ResultKt;
import kotlin.Unit;
import androidx.room.util.TableInfo;
import connection.DataSource;

import terminal.MessageBuilder;
import terminal.MessageBuilder2;
import terminal.ReversalMessage;
import terminal.ConfirmationMessage;
import terminal.TransactionRequest;
import terminal.TransactionResponse;

import payment.protocol.CountryCurrency;
import payment.protocol.EntryMode;
import payment.protocol.MessageType;
import payment.protocol.ResponseCode;
import payment.protocol.TransactionType;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.lang.reflect.Field;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TreeMap;

/**
 * Every working method is static, and the Stoppable start and stop hooks at the end are empty, so
 * an instance adds no lifecycle behaviour of its own.
 */
public abstract class MessageUtils implements Stoppable {
    public static Field cachedField;
    public static boolean cachedFieldResolved;

    public static Class cachedClass;
    public static boolean cachedClassResolved;

    public static Field cachedSecondField;
    public static boolean cachedSecondFieldResolved;

    public static Field cachedThirdField;
    public static boolean cachedThirdFieldResolved;

    /**
     * Appends the bytes one by one, in order, as boxed values; serialize builds its frame in such
     * a list before unboxing it into an array.
     */
    public static void addBytes(ArrayList<Byte> data, byte[] requestIdBytes) {
        for (byte b : requestIdBytes) {
            data.add(Byte.valueOf(b));
        }
    }

    /**
     * Wraps an existing Bluetooth connection in a PrinterSession, picking the codec by tag with
     * the same numbers createSource uses for tags 0, 2, 3, 6 and 14. Any other tag, including 11
     * and 13, which createSource does handle, returns null.
     */
    public static PrinterSession buildDecoder(int printerType, BluetoothConnection sender) {
        int tag = StringUtil.ordinal(printerType);
        PrinterCommands printerCommands;
        // Tag 0 leads to codec 2, tag 6 to codec 0, tag 14 to codec 3, tag 2 to codec 1 and tag 3
        // to codec 2.
        if (tag != 0 && tag != 6) {
            if (tag != 14) {
                if (tag != 2) {
                    if (tag != 3) {
                        return null;
                    } else {
                        printerCommands = new PrinterCommands(new PrinterCommands(1), 2);
                    }
                } else {
                    printerCommands = new PrinterCommands(new PrinterCommands(1), 1);
                }
            } else {
                printerCommands = new PrinterCommands(new PrinterCommands(1), 3);
            }
        } else if (tag == 0) {
            // Tag 0 returns here directly; it gives the same codec as tag 3 does through the
            // shared return below.
            return new PrinterSession(sender, new PrinterCommands(new PrinterCommands(1), 2));
        } else {
            printerCommands = new PrinterCommands(new PrinterCommands(1), 0);
        }

        return new PrinterSession(sender, printerCommands);
    }

    /**
     * The tag selects transport and codec. Tags 0, 2, 3, 6, 11, 13 and 14 use Bluetooth, tags 1,
     * 4, 5 and 7 use USB, and tags 9, 10 and 12 pass the address string straight to
     * PrinterSession. Tag 8 returns a kind 3 PrintHelper with an empty item list instead of a printer
     * session. Unknown tags return null.
     */
    public static DataSource createSource(Context context, int type, String address) {
        // Each case builds a new connection from the address, unlike buildDecoder, which reuses
        // the connection it is given.
        switch (StringUtil.ordinal(type)) {
            case 0:
                return new PrinterSession(new BluetoothConnection(address), new PrinterCommands(new PrinterCommands(1), 2));
            case 1:
                return new PrinterSession(new UsbPrinterConnection(context, address), new PrinterCommands(new PrinterCommands(1), 2));
            case 2:
                return new PrinterSession(new BluetoothConnection(address), new PrinterCommands(new PrinterCommands(1), 1));
            case 3:
                return new PrinterSession(new BluetoothConnection(address), new PrinterCommands(new PrinterCommands(1), 2));
            case 4:
                return new PrinterSession(new UsbPrinterConnection(context, address), new PrinterCommands(new PrinterCommands(1), 1));
            case 5:
                return new PrinterSession(new UsbPrinterConnection(context, address), new PrinterCommands(new PrinterCommands(1), 2));
            case 6:
                return new PrinterSession(new BluetoothConnection(address), new PrinterCommands(new PrinterCommands(1), 0));
            case 7:
                return new PrinterSession(new UsbPrinterConnection(context, address), new PrinterCommands(new PrinterCommands(1), 0));
            // This case opens no connection: the context is stored on a StarEncoder, which becomes
            // the helper's first value next to a new empty list.
            case 8: {
                StarEncoder emojiConfig = new StarEncoder(2);
                emojiConfig.c = context;
                PrintHelper queueSource = new PrintHelper(3, false);
                queueSource.second = new ArrayList<>();
                queueSource.first = emojiConfig;
                return queueSource;
            }
            case 9:
                return new PrinterSession(address, new PrinterCommands(new PrinterCommands(1), 2));
            // Tags 10 to 13 wrap PrinterCommands(3) instead of PrinterCommands(1), and tags 12 and
            // 13 pair it with codec 13.
            case 10:
                return new PrinterSession(address, new PrinterCommands(new PrinterCommands(3), 0));
            case 11:
                return new PrinterSession(new BluetoothConnection(address), new PrinterCommands(new PrinterCommands(3), 0));
            case 12:
                return new PrinterSession(address, new PrinterCommands(new PrinterCommands(3), 13));
            case 13:
                return new PrinterSession(new BluetoothConnection(address), new PrinterCommands(new PrinterCommands(3), 13));
            case 14:
                return new PrinterSession(new BluetoothConnection(address), new PrinterCommands(new PrinterCommands(1), 3));
            default:
                return null;
        }
    }

    /**
     * Decodes a request frame into a ReversalMessage that carries only the optional text, in the
     * builder's charset; a bad check byte or a frame too short to hold the header throws
     * ProtocolException.
     */
    public static ReversalMessage parseRequest(byte[] buf) throws ProtocolException {
        MessageBuilder builder = new MessageBuilder(0);
        MessageType messageType = MessageType.REQUEST;
        // checkLrc runs first and throws when the frame holds only 0x02 bytes, so the skip loop
        // below always finds a non-0x02 byte inside the array.
        checkLrc(buf);
        int i = 0;
        // jump until not start transmission sign
        while (buf[i] == 2) {
            i++;
        }

        // Skips an 8-byte fixed header after the 0x02 prefix; the text, if any, starts right after
        // it.
        i = i + 8;
        if (i >= buf.length) {
            throw new ProtocolException("Message is too short");
        }
        // A 3 right after the header means no text. Otherwise the text runs up to the next 3, or
        // to the end of the buffer, check byte included, if no 3 follows.
        if (buf[i] != 3) {
            byte[] orgCode = readUntilByte((byte) 3, buf, i);
            builder.text = new String(orgCode, builder.charset);
        }
        ReversalMessage msg = new ReversalMessage(builder);
        return msg;
    }

    /**
     * Reads the same layout as parseRequest, but starts from MessageBuilder(1) and returns a
     * ConfirmationMessage.
     */
    public static ConfirmationMessage parseResponse(byte[] buf) throws ProtocolException {
        MessageBuilder builder2 = new MessageBuilder(1);
        MessageType messageType = MessageType.REQUEST;
        checkLrc(buf);
        int i = 0;
        // jump until not start transmission sign
        while (buf[i] == 2) {
            i++;
        }
        i = i + 8;
        if (i >= buf.length) {
            throw new ProtocolException("Message is too short");
        }
        if (buf[i] != 3) {
            byte[] orgCode = readUntilByte((byte) 3, buf, i);
            builder2.text = new String(orgCode, builder2.charset);
        }
        ConfirmationMessage msg1 = new ConfirmationMessage(builder2);
        return msg1;
    }

    /**
     * Copies count bytes from start. A range past the end throws IndexOutOfBoundsException, which
     * parseMessage turns into "Message is truncated".
     */
    public static byte[] copyBytes(int start, int count, byte[] dataBuffer) {
        byte[] bytes = new byte[count];
        // params : src, srcPos, dest, destPos, length
        System.arraycopy(dataBuffer, start, bytes, 0, bytes.length);
        return bytes;
    }

    /**
     * Returns i itself when it already points at a separator, and returns the array length when
     * none follows. Callers add 1 to step past the separator; on the last field that leaves the
     * index past the end.
     */
    public static int indexOfSeparator(int i, byte[] dataBuffer) {
        while (true) {
            // 28 is FS (File Separator)
            if (i < dataBuffer.length && dataBuffer[i] != 28) {
                i++;
            } else {
                return i;
            }
        }
    }

    /**
     * On day 15 or earlier, the range runs from
     * 15 days back to the first of the current month, which leaves the current month out. Later in
     * the month, it runs from the later of 15 days back and the first of the month to the start of
     * tomorrow. On the 20th that gives the 5th up to the 21st.
     */
    public static DateRange getBillingPeriod(Date date) {
        Date startDate;
        Date endDate;
        // The day of month is read from the value returned by CashDeposit.startOfCalendarDay, and
        // every candidate date below is built from that same value.
        Calendar calendarRef = Calendar.getInstance();
        calendarRef.setTime(CashDeposit.startOfCalendarDay(date));
        int currentDay = calendarRef.get(Calendar.DAY_OF_MONTH);

        Calendar start15DaysRef = Calendar.getInstance();
        start15DaysRef.setTime(CashDeposit.startOfCalendarDay(date));
        // Calendar.add rolls back across month ends, so on the 10th of a month this lands in the
        // previous month.
        start15DaysRef.add(Calendar.DAY_OF_MONTH, -15);
        Date start15DaysAgo = start15DaysRef.getTime();

        Date today = calendarRef.getTime();

        Calendar firstDayOfCurrentMonthRef = Calendar.getInstance();
        firstDayOfCurrentMonthRef.setTime(today);
        // Sets only the day field, so the first of the month keeps the same time of day as the
        // base value.
        firstDayOfCurrentMonthRef.set(Calendar.DAY_OF_MONTH, 1);
        Date firstDayOfCurrentMonth = firstDayOfCurrentMonthRef.getTime();

        // If it is early in the month, referencing period starts from the start of the previous month
        if (currentDay <= 15) {

            Calendar firstDayOfPreviousMonthRef = Calendar.getInstance();
            firstDayOfPreviousMonthRef.setTime(firstDayOfCurrentMonth);
            firstDayOfPreviousMonthRef.add(Calendar.MONTH, -1);
            Date firstDayOfPreviousMonth = firstDayOfPreviousMonthRef.getTime();
            // On the 10th of a month after a 30-day month, 15 days back is the 25th of that month,
            // which is later than its 1st, so the range runs from the 25th to the 1st of the
            // current month.
            startDate = start15DaysAgo.getTime() < firstDayOfPreviousMonth.getTime() ? firstDayOfPreviousMonth : start15DaysAgo;

            endDate = firstDayOfCurrentMonth;
            return new DateRange(startDate, endDate);
        }

        // After the 15th, 15 days back is never earlier than the 1st; on the 16th both candidates
        // fall on the 1st.
        Date startDate2 = start15DaysAgo.getTime() < firstDayOfCurrentMonth.getTime() ? firstDayOfCurrentMonth : start15DaysAgo;
        Date endDate2 = CashDeposit.startOfCalendarDay(date);

        // The end is one calendar day after the base value, so the range reaches past the given
        // day.
        Calendar tomorrowRef = Calendar.getInstance();
        tomorrowRef.setTime(endDate2);
        tomorrowRef.add(Calendar.DAY_OF_MONTH, 1);
        Date tomorrow = tomorrowRef.getTime();

        return new DateRange(startDate2, tomorrow);
    }

    /**
     * True when fiscalDay is on an earlier calendar day than date and is either in the same month
     * or in the previous month while date falls on day 15 or earlier.
     */
    public static boolean isSameBillingPeriod(Date fiscalDay, Date date) {
        Date startOfFiscalDay = CashDeposit.startOfCalendarDay(fiscalDay);
        Date startOfDate = CashDeposit.startOfCalendarDay(date);

        // A fiscal day on the same calendar day as date, or a later one, always gives false.
        if (startOfFiscalDay.getTime() < startOfDate.getTime()) {
            Calendar fiscalCal = Calendar.getInstance();
            fiscalCal.setTime(startOfFiscalDay);

            Calendar currentCal = Calendar.getInstance();
            currentCal.setTime(startOfDate);

            // year * 12 + month gives a running month count, so a
            // December and the following January differ by exactly one.
            int fiscalMonth = fiscalCal.get(Calendar.YEAR)*12 + fiscalCal.get(Calendar.MONTH);
            int currentMonth = currentCal.get(Calendar.YEAR)*12 + currentCal.get(Calendar.MONTH);

            // Same month, or the previous month while the current date is within the first 15 days of the month
            if (fiscalMonth == currentMonth ||
                    (fiscalMonth == currentMonth - 1 && currentCal.get(Calendar.DAY_OF_MONTH) <= 15)) {
                // Example: a fiscal day in the previous month with date on the 10th gives true;
                // with date on the 16th it gives false.
                return true;
            }
        }
        return false;
    }

    /**
     * Throws ProtocolException unless the last byte equals the XOR of every byte between the
     * leading run of 0x02 bytes and that last byte. serialize computes its check byte over the
     * same span.
     */
    public static void checkLrc(byte[] messageBytes) throws ProtocolException {
        int validatedLength = 0;

        while(validatedLength < messageBytes.length && messageBytes[validatedLength] == 2){
            validatedLength++;
        }

        // An empty array, or one made only of 0x02 bytes, has no body to check.
        if (validatedLength >= messageBytes.length) {
            throw new ProtocolException("Message is too short");
        }

        // The copy leaves out both the 0x02 prefix and the check byte. Example: with a 2-byte
        // prefix and 10 bytes in all, 7 bytes are checked.
        byte[] validatedMessageBytes = new byte[messageBytes.length - 1 - validatedLength];
        System.arraycopy(messageBytes, validatedLength, validatedMessageBytes, 0, validatedMessageBytes.length);
        byte lrc = messageBytes[messageBytes.length - 1];

        int dataLength = validatedMessageBytes.length;
        byte calculatedLrc = 0;

        // XOR starts at 0, so an empty span gives 0 and a one-byte body passes only when its check
        // byte is 0.
        for (int i = 0; i < dataLength; i++) {
            calculatedLrc = (byte) (calculatedLrc ^ validatedMessageBytes[i]);
        }

        if (lrc != calculatedLrc) {
            throw new ProtocolException("LRC check failed");
        }

        while(messageBytes[validatedLength] == 2){
            validatedLength++;
        }
    }

    /**
     * Collects bytes from start up to, but not including, the first stopByte. It returns an empty
     * array when start is already on stopByte or at or past the end, and never throws for a start
     * past the end.
     */
    public static byte[] readUntilByte(byte stopByte, byte[] reqData, int start) {
        List<Byte> orgCode = new ArrayList();
        byte currRead;
        while (start < reqData.length && (currRead = reqData[(start)]) != stopByte) {
            start++;
            orgCode.add(Byte.valueOf(currRead));
        }

        byte[] body = new byte[orgCode.size()];
        for (int i = 0; i < orgCode.size(); i++) {
            body[i] = orgCode.get(i);
        }
        return body;
    }

    /**
     * Decodes a terminal response into a TransactionResponse. Fixed-width fields come first at set
     * offsets; the rest are reached by stepping over byte-28 separators, and many of them are
     * optional.
     */
    public static TransactionResponse parseMessage(byte[] reqData) throws ProtocolException {
        TransactionType tt;
        MessageBuilder2 builder = new MessageBuilder2();
        builder.charSet = Charset.forName("US-ASCII");
        builder.responseCode = ResponseCode.ACCEPTED_WITH_AUTHORIZATION;
        CountryCurrency countryCurrency = CountryCurrency.DEFAULT;
        MessageType reqMt = MessageType.REQUEST;
        // This runs outside the try block, so a bad check byte or an all-0x02 frame reaches the
        // caller with its own message instead of "Message is truncated".
        checkLrc(reqData);

        try {
        int start = 0;

        // checkLrc has already shown that a non-0x02 byte exists, so this loop stops inside the
        // array.
        while(reqData[start] == 2){
            start++;
        }
        // Offsets count from the first byte after the 0x02 prefix, and the two bytes at offsets 0
        // and 1 are skipped. Example: with a 2-byte prefix, this field is read from array index 4.
        byte[] code = copyBytes(start + 2, 2, reqData);
        builder.asciiStringToEbcdic(code);

        // creation date (day) 2
        byte[] creationDateDay = copyBytes(start + 4, 2, reqData);
        builder.asciiStringToEbcdic(creationDateDay);

        // creation date (year) 4
        byte[] creationDateYear = copyBytes(start + 6, 4, reqData);
        builder.asciiStringToEbcdic(creationDateYear);

        // transaction type 2
        String tranTypeCode = builder.asciiStringToEbcdic(copyBytes(start + 10, 2, reqData));
        tt = (TransactionType) TransactionType.byCode.get(tranTypeCode);

        // response code 2
        String responseCode = builder.asciiStringToEbcdic(copyBytes(start + 12, 2, reqData));
        builder.responseCode = (ResponseCode) ResponseCode.byCode.get(responseCode);
        // approved is true only for the two accepted codes; any other looked-up value leaves it
        // false.
        builder.approved = builder.responseCode == ResponseCode.ACCEPTED_WITH_AUTHORIZATION || builder.responseCode == ResponseCode.ACCEPTED_WITHOUT_AUTHORIZATION;

        // authorization number 6
        builder.authorizationNumber = builder.asciiStringToEbcdic(copyBytes(start + 14, 6, reqData));
        // rrn 4
        builder.rrn = builder.asciiStringToEbcdic(copyBytes(start + 20, 4, reqData));
        // traceNumber 6
        builder.traceNumber = builder.asciiStringToEbcdic(copyBytes(start + 24, 6, reqData));

        // 30 is the width of the fixed part before this point: 2+2+2+4+2+2+6+4+6 bytes after the
        // 2-byte start offset.
        start = start + 30;
        builder.creationDateTime = builder.asciiStringToEbcdic(copyBytes(start, 6, reqData));

        // Example of the separator walk: for "AB", 28, 28, "C" with start at A, the first step
        // lands on the second 28, an empty field, and the next step lands on C.
        start = indexOfSeparator(start, reqData) + 1;
        builder.text = builder.asciiStringToEbcdic(readUntilByte((byte) 28, reqData, start));

        start = indexOfSeparator(start, reqData) + 1;
        start = indexOfSeparator(start, reqData) + 1;
        builder.asciiStringToEbcdic(copyBytes(start, 2, reqData));

        start = indexOfSeparator(start, reqData) + 1;
        // This field is read when the text is non-empty or the field itself is non-empty, and
        // skipped only when both are empty.
        if(!TextUtils.isEmpty(builder.text) || reqData[start] != 28){
            builder.asciiStringToEbcdic(copyBytes(start, 2, reqData));
        }

        start = indexOfSeparator(start, reqData) + 1;
        // A one-byte entry mode is looked up in EntryMode.codeMap; start moves past it so the next
        // scan begins after the code.
        if(reqData[start] != 28){
            String receiverIdStr = builder.asciiStringToEbcdic(copyBytes(start, 1, reqData));
            builder.receiverId = (EntryMode) EntryMode.codeMap.get(receiverIdStr);
            start = start + 1;
        }

        start = indexOfSeparator(start, reqData) + 1;
        builder.senderId = builder.asciiStringToEbcdic(readUntilByte((byte) 28, reqData, start));

        start = indexOfSeparator(start, reqData) + 1;
        builder.asciiStringToEbcdic(copyBytes(start, 4, reqData));

        start = indexOfSeparator(start, reqData) + 1;
        start = indexOfSeparator(start, reqData) + 1;
        start = indexOfSeparator(start, reqData) + 1;
        // deniedAuthID is read when the response is accepted without authorization, or when the
        // field is present.
        if (builder.responseCode == ResponseCode.ACCEPTED_WITHOUT_AUTHORIZATION || reqData[start] != 28) {
            builder.deniedAuthID = builder.asciiStringToEbcdic(
                    readUntilByte((byte) 28, reqData, start));
        }
        start = indexOfSeparator(start, reqData) + 1;
        // deniedPIN is read every time; an empty field gives an empty string, because
        // readUntilByte stops at once on the separator.
        builder.deniedPIN = builder.asciiStringToEbcdic(
                readUntilByte((byte) 28, reqData, start));
        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28){
            builder.notAccountedAmount = builder.asciiStringToEbcdic(readUntilByte((byte) 28, reqData, start));
        }
        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28){
            builder.remainingAccountedAmount = builder.asciiStringToEbcdic(readUntilByte((byte) 28, reqData, start));
        }
        start = indexOfSeparator(start, reqData) + 1;
        start = indexOfSeparator(start, reqData) + 1;
        start = indexOfSeparator(start, reqData) + 1;
        start = indexOfSeparator(start, reqData) + 1;
        start = indexOfSeparator(start, reqData) + 1;
        start = indexOfSeparator(start, reqData) + 1;
        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28){

            builder.regNumber = builder.asciiStringToEbcdic(readUntilByte((byte) 28, reqData, start));
        }


        start = indexOfSeparator(start, reqData) + 1;
        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28){
            builder.asciiStringToEbcdic(readUntilByte((byte) 28, reqData, start));
        }
        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28){
            builder.textLanguageCode = builder.asciiStringToEbcdic(readUntilByte((byte) 28, reqData, start));
        }

        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28) {
            // isProductCard is true only for a raw byte 0x01; any other byte sets it false, and an
            // empty field keeps the builder's value.
            builder.isProductCard = copyBytes(start, 1, reqData)[0] == 0x01;
        }

        // five fixed-width parts of 10, 4, 12, 4 and 12 bytes
        start = indexOfSeparator(start, reqData) + 1;
        // start moves past all 42 bytes of the block, so the next separator scan begins after it.
        if(reqData[start] != 28){
            builder.asciiStringToEbcdic(copyBytes(start, 10, reqData));
            builder.asciiStringToEbcdic(copyBytes(start + 10, 4, reqData));
            builder.asciiStringToEbcdic(copyBytes(start + 14, 12, reqData));
            builder.asciiStringToEbcdic(copyBytes(start + 26, 4, reqData));
            builder.asciiStringToEbcdic(copyBytes(start + 30, 12, reqData));
            start = start + 42;
        }

        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28){
            byte flagByte = copyBytes(start, 1, reqData)[0];

        }

        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28){
            builder.asciiStringToEbcdic(readUntilByte((byte) 28, reqData, start));
        }
        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28){
            builder.asciiStringToEbcdic(readUntilByte((byte) 28, reqData, start));
        }


        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28){
            builder.asciiStringToEbcdic(copyBytes(start, 2, reqData));
        }

        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28){
            builder.asciiStringToEbcdic(copyBytes(start, 69, reqData));
        }

        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28){
            builder.asciiStringToEbcdic(copyBytes(start, 69, reqData));
        }

        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28){
            builder.asciiStringToEbcdic(copyBytes(start, 16, reqData));
        }

        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28){
            builder.asciiStringToEbcdic(readUntilByte((byte) 28, reqData, start));
        }

        start = indexOfSeparator(start, reqData) + 1;
        if(reqData[start] != 28){
            builder.asciiStringToEbcdic(copyBytes(start, 12, reqData));
        }
        start = indexOfSeparator(start, reqData) + 1;
        } catch (IndexOutOfBoundsException e) {
            // Any field that reaches past the array, whether in copyBytes or in a direct index,
            // ends up here. A missing final separator does too, because indexOfSeparator then
            // returns the length and the next index is out of range.
            throw new ProtocolException("Message is truncated");
        }

        TransactionResponse msg3 = new TransactionResponse(builder);
        return msg3;
    }
    /**
     * Builds an outgoing frame. The fields up to the currency code are written back to back with
     * no separators, so each must already have the exact width the terminal expects. kind,
     * protocolVersion, messageClass, sessionId, transactionType, sequenceNumber, reserved and securityMode must be non-null.
     * Null optional fields are written as empty, and their separator bytes (28) stay in place so
     * later fields keep their positions.
     */
    public static byte[] serialize(TransactionRequest input) {
        // Byte 28 separates fields, byte 2 is the prefix added at the very end, and byte 3 ends
        // the body.
        byte SOH = 28;
        byte cachedByte = 2;
        byte ETX = 3;

        ArrayList<Byte> bytes = new ArrayList<Byte>();

        // These seven fixed fields have no separators between them, so one field of the wrong
        // width shifts every offset parseRequest and parseMessage read.
        String tmp = input.kind.code;
        addBytes(bytes, tmp.getBytes(input.charset));
        addBytes(bytes, input.protocolVersion.getBytes(input.charset));
        addBytes(bytes, input.messageClass.getBytes(input.charset));
        addBytes(bytes, input.sessionId.getBytes(input.charset));
        tmp = input.transactionType.code;
        addBytes(bytes, tmp.getBytes(input.charset));
        String amount3 = input.sequenceNumber;
        addBytes(bytes, amount3.getBytes(input.charset));
        addBytes(bytes, input.reserved.getBytes(input.charset));
        String amount2 = input.requestId;
        // A null optional field writes no bytes, but its separator is still written, so the field
        // count stays the same.
        addBytes(bytes, amount2 == null ? new byte[]{} : amount2.getBytes(input.charset));
        bytes.add(SOH);
        String amount1 = input.terminalId;
        addBytes(bytes, amount1 == null ? new byte[]{} : amount1.getBytes(input.charset));
        bytes.add(SOH);
        // Two separators in a row leave one empty field between them.
        bytes.add(SOH);
        String message = input.timeZoneOffset;
        addBytes(bytes, message == null ? new byte[]{} : message.getBytes(input.charset));
        bytes.add(SOH);
        CountryCurrency countryCurrency = input.processingMode;
        // The currency's numericCode is written, not its name.
        addBytes(bytes, countryCurrency == null ? new byte[]{} : countryCurrency.numericCode.getBytes(input.charset));
        // The run of separators up to the entry-mode group writes ten empty field boundaries;
        // their count fixes where each later field sits.
        bytes.add(SOH);
        bytes.add(SOH);
        bytes.add(SOH);
        bytes.add(SOH);
        addBytes(bytes, new byte[]{});
        bytes.add(SOH);
        bytes.add(SOH);
        bytes.add(SOH);
        addBytes(bytes, new byte[]{});
        bytes.add(SOH);
        addBytes(bytes, new byte[]{});
        bytes.add(SOH);
        addBytes(bytes, new byte[]{});
        bytes.add(SOH);

        // Entry mode, condition code and fallback indicator are joined with no separator between
        // them and share one field.
        String entryMode = input.posEntryMode;
        addBytes(bytes, entryMode == null ? new byte[]{} : entryMode.getBytes(input.charset));
        String posConditionCode = input.posConditionCode;
        addBytes(bytes, posConditionCode == null ? new byte[]{} : posConditionCode.getBytes(input.charset));
        String fallbackIndicator = input.fallbackIndicator;
        addBytes(bytes, fallbackIndicator == null ? new byte[]{} : fallbackIndicator.getBytes(input.charset));
        bytes.add(SOH);

        addBytes(bytes, input.securityMode.code.getBytes(input.charset));
        bytes.add(SOH);

        String authNumber = input.authCode;

        byte[] dataBytes;
        if (authNumber == null) {
            dataBytes = new byte[]{};
        } else {
            byte[] authNumberBytes = authNumber.getBytes(input.charset);

            ByteArrayOutputStream output = new ByteArrayOutputStream();

            int CR = 13;
            int pos = 0;
            // Each line of the text gets a digit prefix from the ordinal of responseMode. Example:
            // with ordinal 0, "AB", CR, "C" becomes "1AB", CR, "1C". Ordinals above 4 add no
            // prefix.
            while (pos < authNumberBytes.length) {
                // each line is prefixed with '1'..'5' depending on the line style
                switch (input.responseMode.ordinal()) {
                case 0:
                    output.write('1');
                    break;
                case 1:
                    output.write('2');
                    break;
                case 2:
                    output.write('3');
                    break;
                case 3:
                    output.write('4');
                    break;
                case 4:
                    output.write('5');
                    break;
                }
                // iterate to the end or CR
                while (pos < authNumberBytes.length && authNumberBytes[pos] != CR) {
                    output.write(authNumberBytes[pos]);
                    pos++;
                }

                // The CR is kept and counted. A trailing CR ends the loop with no new prefix,
                // because pos then equals the length.
                if (pos < authNumberBytes.length) {
                    output.write(CR);
                    pos++;
                }
            }

            // empty text is sent as a space before the form feed
            if (input.signatureRequired) {
                if (authNumberBytes.length == 0) {
                    output.write(' ');
                }
                // The form feed 0x0C is added only when a signature is required, after all text
                // lines.
                output.write(0xC);
            }
            dataBytes = output.toByteArray();


        }
        addBytes(bytes, dataBytes);
        bytes.add(SOH);

        bytes.add(ETX);

        // The check byte is the XOR of the whole body and the end byte 3, taken before the 0x02
        // prefix is added. This is the span checkLrc checks.
        byte lrc = 0;
        for (Byte b : bytes) {
            lrc = (byte) (lrc ^ b.byteValue());
        }
        bytes.add(lrc);

        // Inserted at index 0 after the check byte is computed, so the two 0x02 bytes stay outside
        // it.
        bytes.add(0, cachedByte);
        bytes.add(0, cachedByte);


        byte[] result = new byte[bytes.size()];

        // Unboxes the list into the result array in order.
        for(int i= 0; i < bytes.size(); i++){
            result[i] = (byte)bytes.get(i);
        }

        return result;
    }

    /**
     * Needs byte 0 to be 0x02 and at least three bytes. It reads bytes 1 and 2 in the platform
     * default charset and throws ProtocolException when MessageType.byCode has no entry for them.
     */
    public static MessageType parseMessageType(byte[] reqData) throws ProtocolException {
        if (reqData.length > 2 && reqData[0] == 0x02) {
            String mtStr = new String(copyBytes(1, 2, reqData));
            MessageType mt = (MessageType) MessageType.byCode.get(mtStr);
            if (mt != null) {
                return mt;
            } else {
                throw new ProtocolException("Unknown message type");
            }
        } else {
            throw new ProtocolException("Invalid start of message");
        }
    }

    /**
     * Reads the id, seq, from and to columns of every remaining row into ForeignKeyWithSequence
     * entries. The caller keeps the cursor, which is not closed here.
     */
    public static final List readRanges(Cursor cursor) {

        final int seqNoColumnIndex = cursor.getColumnIndex("id");
        final int cidColumnIndex = cursor.getColumnIndex("seq");
        final int nameColumnIndex = cursor.getColumnIndex("from");
        final int descColumnIndex = cursor.getColumnIndex("to");


        RetryState collector = new RetryState(10);

        TableInfo.ForeignKeyWithSequence info;
        while (cursor.moveToNext()) {
            int id = cursor.getInt(seqNoColumnIndex);
            int seq = cursor.getInt(cidColumnIndex);
            String from = cursor.getString(nameColumnIndex);
            String to = cursor.getString(descColumnIndex);
            info = new TableInfo.ForeignKeyWithSequence(id, seq, from, to);
            collector.add(info);
        }
        // Results of size 0 or 1 are returned as a list without sorting.
        RetryState res = FiscalUtils.markDoneAndReturn(collector);
        if (res.getSize() <= 1) {
            return CollectionsKt.toList(res);
        }
        // sort the entries by their natural order
        Object[] sorted = res.toArray(new Comparable[0]);
        // Sorts by the entries' own compareTo; the returned list is backed by the sorted array, so
        // its size is fixed.
        Comparable[] comparables = (Comparable[]) sorted;
        if (comparables.length > 1) {
            Arrays.sort(comparables);
        }
        return Arrays.asList(sorted);
    }

    public static final TableInfo.Index readIndexInfo(SupportSQLiteDatabase db, String name, boolean isUnique) {
        Closeable closeable = (Closeable) db.query("PRAGMA index_xinfo(`" + name + "`)");
        TableInfo.Index info;
        try {
            Cursor cursor = (Cursor) closeable;
            int seqNoColumnIndex = cursor.getColumnIndex("seqno");
            int cidColumnIndex = cursor.getColumnIndex("cid");
            int nameColumnIndex = cursor.getColumnIndex("name");
            int descColumnIndex = cursor.getColumnIndex("desc");

            if (seqNoColumnIndex == -1 || cidColumnIndex == -1 || nameColumnIndex == -1 || descColumnIndex == -1) {
                info = null;
            } else {
                TreeMap tmpMap = new TreeMap();
                TreeMap tmpMap2 = new TreeMap();

                Integer seqKey;
                String name2;
                String orders;

                while (cursor.moveToNext()) {
                    // A negative cid marks an index entry that is not a table column, such as the
                    // rowid, so that row is skipped.
                    if (cursor.getInt(cidColumnIndex) < 0) {
                        continue;
                    }

                    seqKey = Integer.valueOf(cursor.getInt(seqNoColumnIndex));
                    name2 = cursor.getString(nameColumnIndex);
                    // A desc value above 0 marks a descending column; 0 gives "ASC".
                    orders = cursor.getInt(descColumnIndex) > 0 ? "DESC" : "ASC";

                    tmpMap.put(seqKey, name2);
                    tmpMap2.put(seqKey, orders);
                }

                // Both maps are keyed by seqno, so the column names and orders come out sorted by
                // position, whatever order the rows arrived in.
                info = new TableInfo.Index(
                        name,
                        isUnique,
                        CollectionsKt.toList((Iterable) tmpMap.values()),
                        CollectionsKt.toList((Iterable) tmpMap2.values())
                );
            }
        } catch (Throwable e) {
            // close the cursor, keeping the original failure
            kotlin.io.CloseableKt.closeFinally(closeable, e);
            throw e;
        }
        // closeFinally closes the cursor on success too; on failure the catch block closes it,
        // keeping the original throwable, and rethrows it.
        kotlin.io.CloseableKt.closeFinally(closeable, null);
        return info;
    }


    /**
     * Maps one hex digit to its value in either case. Example: 'F' is 0x46, its low four bits are
     * 6, and 6 plus 9 gives 15. Any other character gives 0.
     */
    public static byte hexCharToNibble(char ch) {
        byte nibble = 0;

        if (ch >= 'a' && ch <= 'f') {
            nibble = (byte) ((ch & 0xf) + 9);
        } else if (ch >= 'A' && ch <= 'F') {
            nibble = (byte) ((ch & 0xf) + 9);
        } else if (ch >= '0' && ch <= '9') {
            nibble = (byte) (ch & 0xf);
        }

        return nibble;
    }

    /**
     * Returns null for null, empty or odd-length input. Characters that are not hex digits decode
     * as 0 rather than failing.
     */
    public static byte[] hexStringToBytes(String hexString) {

        if (hexString == null || hexString.isEmpty()) {
            return null;
        }

        int hexStringLength = hexString.length();

        // every two hex characters are one byte,
        // if hex string is not properly formatted
        // return null
        if ((hexStringLength % 2) != 0) return null;

        byte[] returnBytes = new byte[hexStringLength/2];

        for (int i = 0; i < hexStringLength; i+=2) {
            byte nibble1 = hexCharToNibble(hexString.charAt(i));
            byte nibble2 = hexCharToNibble(hexString.charAt(i+1));

            // The first character of each pair is the high nibble. Example: "1F" gives 1 shifted
            // left 4, ORed with 15, which is 0x1F.
            returnBytes[i/2 ] = (byte) ((nibble1 << 4) | nibble2);
        }
        return returnBytes;
    }

    /**
     * Returns two upper-case hex digits per byte, high nibble first, and returns null for a null
     * or empty array.
     */
    public static String bytesToHexString(byte[] bytesIn){
        int byteArrayLength = bytesIn != null ? bytesIn.length : 0;

        if (bytesIn == null || bytesIn.length < byteArrayLength) {
            return null;
        }

        if (byteArrayLength <= 0) {
            return null;
        }
        String hexString = "";
        for (int i = 0; i < byteArrayLength; i++) {
            // Masking with 0xf0 before the shift clears the sign bits of negative bytes. Example:
            // (byte) 0xF3 gives F then 3.
            byte upperNibble = (byte) ((bytesIn[i] & 0xf0) >> 4);


            char val = (char) (upperNibble & 0xf);
            if (val > 9) {
                val += 'A' - 10;
            } else {
                val += '0';
            }

            hexString = StringUtil.newBuilder(hexString).append(val).toString();

            byte lowerNibble = (byte) (bytesIn[i] & 0x0f);

            val = (char) (lowerNibble & 0xf);
            if (val > 9) {
                val += 'A' - 10;
            } else {
                val += '0';
            }

            hexString = StringUtil.newBuilder(hexString).append(val).toString();
        }

        return hexString;

    }

    /**
     * The runnable runs on the calling thread before the background work is handed to UiTaskRunner
     * with no owner. Both wrappers are built from the same callback, builder and value.
     */
    public static void runAndNotify(Runnable runnable, ResultBuilder resultBuilder, ResultCallback resultCallback, BackgroundWork backgroundWork, String computedValue){
        runnable.run();

        UiTaskRunner uiTaskRunner = UiTaskRunner.INSTANCE;
        CallbackWrapper wrappedCallback = new CallbackWrapper(resultCallback, resultBuilder, computedValue);
        CallbackWrapper wrappedCallback2 = new CallbackWrapper(resultCallback, resultBuilder, computedValue);
        uiTaskRunner.executeBackground(UiTaskRunner.NO_OWNER, backgroundWork, wrappedCallback, wrappedCallback2);
    }

    /**
     * Resolves the attribute through the context's theme, following references, and returns null
     * when the theme does not set it.
     */
    public static TypedValue resolveThemeValue(Context context, int resId) {
        TypedValue outValue = new TypedValue();
        boolean resolveAttribute = context.getTheme().resolveAttribute(resId, outValue, true);
        return resolveAttribute ? outValue : null;
    }

    /**
     * Returns the raw data word of the resolved attribute. It throws IllegalArgumentException
     * naming the library and the resource when the theme does not set it.
     */
    public static int requireThemeAttribute(Context context, int attributeRes, String libraryName) {
        TypedValue value = resolveThemeValue(context, attributeRes);
        if (value == null) {
            throw new IllegalArgumentException(String.format("%1$s requires a value for the %2$s attribute to be set in your app theme. You can either set the attribute in your theme or update your theme to inherit from Theme.MaterialComponents (or a descendant).", libraryName, context.getResources().getResourceName(attributeRes)));
        } else {
            return value.data;
        }
    }

    /**
     * Builds a fresh coroutine from the function and its receiver, passes it through
     * AppUtils.intercept and resumes it with Unit to start it.
     */
    public static void startCoroutine(Function2 continuation, Continuation receiver, Continuation completion) {
        try {
            Continuation completionEnhanced = AppUtils.intercept(((BaseContinuationImpl) continuation).create(receiver, completion));
            completionEnhanced.resumeWith(Unit.INSTANCE);

        } catch (Throwable e) {
            // Any throwable raised while creating or first resuming the coroutine, including a
            // failed cast, is first sent to completion as a failure result and then rethrown to
            // the caller.
            completion.resumeWith(ResultKt.createFailure(e));
            throw e;
        }
    }

    /**
     * Empty Stoppable hooks; the class keeps no resources to open or release.
     */
    @Override
    public void start() {}

    @Override
    public void stop() {}
}
