/*
 * Turns a list of PrinterData items into 1-bit BMP byte arrays on a private background thread and
 * hands each array to a caller-supplied Handler. On each MSG_START, convert's message loop takes
 * the next item, and handleStart cuts over-wide text into line-sized clones. It queues one
 * MSG_CONVERT per piece and then the next MSG_START, so every piece of an item is rendered before
 * the next item begins. Each piece is drawn on a white 384-pixel-wide bitmap through its Convert,
 * packed into a monochrome BMP and tagged with the item's printer type byte. When the list runs
 * out, the caller's handler gets an end signal and the thread's looper quits.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PrinterDataConvert {
    /**
     * Full-colour working bitmap; toBmpBytes reduces it to one bit per pixel.
     */
    private static final Bitmap.Config BITMAP_CONFIG = Bitmap.Config.ARGB_8888;
    /**
     * Set once at construction by setIsSupply8; when true, BMP heights are padded up to a multiple
     * of 8 rows.
     */
    private boolean isSupply8 = false;

    private List<PrinterData> printerDataList;
    /**
     * Created by convert and set back to null by handleOver or handleTerminate, so it is null
     * before a run and after one ends.
     */
    private Handler mHandler;
    /**
     * Stays null until setTypeface is called; ConvertFactory reads it for each item.
     */
    private Typeface typeface;
    /**
     * One Paint, used for measuring and drawing on the conversion thread and also changed by
     * setTypeface.
     */
    private final Paint paint;


    public PrinterDataConvert(List<PrinterData> printerDataList) {
        // The list is wrapped, not copied, so changes made through the caller's reference reach
        // the iterator created in convert.
        this.printerDataList = Collections.synchronizedList(printerDataList);

        paint = new Paint();
        //设置字库
        paint.setTypeface(Typeface.create("宋体", Typeface.NORMAL));
        //设置画笔颜色
        paint.setColor(Color.BLACK);
        //设置线性文本
        paint.setLinearText(true);
        //打开抗锯齿
        paint.setAntiAlias(true);

        paint.setFilterBitmap(true);
        paint.setDither(true);
        // The probe runs once, before any conversion.
        setIsSupply8();
    }

    private void handleConvert(Convert convert, PrinterData printerData, Handler printerHandler) {
        // Rendering runs on the conversion thread while the message is built; the caller's handler
        // receives MSG_START carrying one finished byte array.
        Message printerMessage = printerHandler.obtainMessage(MSG_START, toFormatBmpBytes(convert, printerData));
        printerHandler.sendMessage(printerMessage);
    }

    private void handleOver(Handler printerHandler) {
        // The caller's handler receives MSG_CONVERT with both args 0 as the end-of-job signal, so
        // the codes mean different things on the two handlers. quitSafely still delivers messages
        // that are already due.
        Message printerMessage = printerHandler.obtainMessage(MSG_CONVERT, 0, 0);
        printerHandler.sendMessage(printerMessage);
        mHandler.getLooper().quitSafely();
        mHandler = null;
    }

    private void handleStart(PrinterData printerData) {
        //通过工厂模式创建Convert对象
        Convert convert = ConvertFactory.createConvert(printerData, typeface);
        // Type 0 is text, which may be split, and type 1 is an image sent whole. Other types queue
        // nothing and only move on to the next item.
        if (printerData.getType() == 0) {
            //执行Convert的具体实现：1.判断是否需要分段，若不需要则直接将Convert和PrinterData数据发送出去
            int wholeWidth = convert.getTextWidth(paint, printerData, printerData.getText());
            // Splitting starts only when the full line plus the left margin is wider than 384.
            if (wholeWidth + printerData.getMarginLeft() > 384) {
                //需要分段
                char[] textChar = printerData.getText().toCharArray();
                int currentWidth = 0;
                int sep = 0;

                for (int i = 0; i < textChar.length; i++) {
                    int fontWidth = convert.getFontWidth(paint, printerData, textChar[i]);
                    currentWidth += fontWidth;
                    // With margin 0 and 12-pixel cells, 32 chars fill 384 exactly. At index 32 the
                    // sum reaches 396, so chars 0 to 31 go out as one piece, and char 32 opens the
                    // next piece with its width already counted.
                    if (currentWidth > 384 - printerData.getMarginLeft()) {
                        String sepStr = printerData.getText().substring(sep, i);
                        // Each piece is a clone, so the original item stays unchanged.
                        PrinterData sepPrinterData = (PrinterData) printerData.clone();
                        sepPrinterData.setText(sepStr);
                        //拆分后右对齐的情况不支持
                        sepPrinterData.setRightText(null);
                        Message printerMessage = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, sepPrinterData));
                        mHandler.sendMessage(printerMessage);
                        currentWidth = fontWidth;
                        sep = i;
                    }
                }
                // The tail piece keeps the clone's right text. If sep is still 0, no cut was made
                // and the unsplit item is sent.
                if (sep != 0) {
                    String sepStr = printerData.getText().substring(sep, printerData.getText().length());
                    PrinterData sepPrinterData = (PrinterData) printerData.clone();
                    sepPrinterData.setText(sepStr);
                    Message printerMessage = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, sepPrinterData));
                    mHandler.sendMessage(printerMessage);
                } else {
                    Message printerMessage = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, printerData));
                    mHandler.sendMessage(printerMessage);
                }
            } else {
                Message printerMessage = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, printerData));
                mHandler.sendMessage(printerMessage);
            }
        } else if (printerData.getType() == 1) {
            Message printerMessage = mHandler.obtainMessage(MSG_CONVERT, new ConvertBean(convert, printerData));
            mHandler.sendMessage(printerMessage);
        }
        // Queued after the pieces, so the looper's first-in-first-out order renders all of them
        // before the next item is taken.
        mHandler.sendEmptyMessage(MSG_START);
    }

    /**
     * 取消转换，并退出线程
     */
    private void handleTerminate() {
        // A second call, or a call after handleOver, finds mHandler null and returns.
        if (mHandler == null) {
            return;
        }
        mHandler.removeMessages(MSG_START);
        mHandler.removeMessages(MSG_CONVERT);
        mHandler.removeMessages(MSG_OVER);
        // Pending messages are removed first and quit stops the looper. On this path the caller's
        // handler receives no end signal.
        mHandler.getLooper().quit();
        mHandler = null;
    }

    private void setIsSupply8() {
        try {
            // The call only probes whether the routine exists. Any Exception, UnsatisfiedLinkError
            // or NoSuchMethodError it raises switches on the pad-to-8 mode.
            Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(null, 0);
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            LogUtils.error("ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing is not exist");
            isSupply8 = true;
        }
    }

    /**
     * 将需要发送给底层执行打印的内容转换为bitmap对象
     *
     * @param convert     转换器
     * @param printerData 需要绘制成图片的数据
     * @return Bitmap格式的数据
     */
    private Bitmap toBitmap(Convert convert, PrinterData printerData) {
        //首先绘制出可见的数据，然后将它放到定高的区块中
        //TODO: 需要考虑有两个字号不一致的打印对象，它们的起始位置可能不一致的情况，可以考虑根据由上而下创建对象，依次移动起始位置。
        int designHeight;
        if (printerData.getType() == 0) {
            // Text uses the Convert's cell height; images keep their own height.
            designHeight = convert.getTextHeight(paint, printerData);
        } else {
            designHeight = printerData.getBitmap().getHeight();
        }
        //TODO: 规定宽384应该定义成常量，将其转换成相应printer的默认宽
        Bitmap result = Bitmap.createBitmap(384, designHeight + printerData.getLetterSpacing(), BITMAP_CONFIG);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        // 设置带有抗锯齿的画布
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));

        // Each item gets a fresh bitmap drawn from row 0, so nothing carries over between items.
        convert.drawToBitmap(result, canvas, paint, 0, printerData);
        return result;
    }

    /**
     * 将bitmap转换成字节数据文件
     *
     * @param result bitmap对象
     * @return 字节数据
     */
    private byte[] toBmpBytes(Bitmap result) {
        int w = result.getWidth();
        int h = (result.getHeight());

        if (isSupply8) {
            // 30 rows become 32; the two extra rows are filled white below the image.
            h = (h + 7) >> 3 << 3;
        }

        /*
        * 每行字节数按32位对齐
        * */
        int lineBytes = (w + 31 & ~31) >> 3;
        // 62 bytes covers the 14-byte file header, the 40-byte info header and a two-entry
        // palette; a 384x24 image gives 48*24+62 = 1214 bytes.
        long fileSize = lineBytes * h + 62;
        ByteBuffer buffer = ByteBuffer.allocate((int) fileSize);
        // BMP signature and header, little-endian: 1 plane, 1 bit per pixel, no compression, and
        // the image size excluding the 62 header bytes.
        writeWord(buffer, 0x4D42);
        writeDword(buffer, fileSize);
        writeWord(buffer, 0);
        writeWord(buffer, 0);
        writeDword(buffer, 62);
        writeDword(buffer, 40);
        writeLong(buffer, w);
        writeLong(buffer, h);
        writeWord(buffer, 1);
        writeWord(buffer, 1);
        writeDword(buffer, 0);
        writeDword(buffer, fileSize - 62);
        writeLong(buffer, 0);
        writeLong(buffer, 0);
        writeDword(buffer, 0);
        writeDword(buffer, 0);
        // The palette entries are stored as blue, green, red, reserved: index 0 is black and index
        // 1 is white, so a set bit prints white.
        writeLong(buffer, 0xFF000000L);
        writeLong(buffer, 0xFFFFFFFFL);

        if (isSupply8) {
            // BMP rows run bottom-up, so the padding rows written first end up at the bottom of
            // the image.
            byte[] supplyBuffer = new byte[lineBytes * (h - result.getHeight())];
            Arrays.fill(supplyBuffer, (byte) 0xff);
            buffer.put(supplyBuffer);
        }
        byte[] array = buffer.array();
        int bufferPosition = buffer.position();
        int current = 0;
        // Source rows are read from the bottom up to match BMP row order; current counts the
        // output rows written after the header and padding.
        for (int y = result.getHeight() - 1; y >= 0; y--) {
            int singleLinePixel = 0;
            for (int x = 0; x < lineBytes << 3; x++) {
                if (x < w) {
                    int pixel = result.getPixel(x, y);
                    //对于只展现黑白色的方法，简化如下
                    singleLinePixel = (singleLinePixel << 1) | ((Color.red(pixel) + Color.green(pixel) + Color.blue(pixel)) / 3 > 180 ? 1 : 0);
                } else {
                    // Bits past the image width are left 0.
                    singleLinePixel <<= 1;
                }

                if (x % 8 == 7) {
                    // A byte is stored after every 8th bit, at its row offset plus x/8.
                    array[bufferPosition + current * lineBytes + (x >> 3)] = (byte) singleLinePixel;
                    singleLinePixel = 0;
                }
            }
            current++;
        }

        return array;
    }

    /**
     * 将需要发送给底层执行打印的内容转换为字节数据
     *
     * @param convert     转换器
     * @param printerData 需要绘制成图片的数据
     * @return 字节数据
     */
    private byte[] toFormatBmpBytes(Convert convert, PrinterData printerData) {
        Bitmap bitmapData = toBitmap(convert, printerData);
        byte[] buf = toBmpBytes(bitmapData);

        byte[] printerBuf = new byte[buf.length + 1];
        System.arraycopy(buf, 0, printerBuf, 0, buf.length);
        // The printer type rides as one extra byte after the BMP data, so the array is one byte
        // longer than the BMP's fileSize.
        printerBuf[buf.length] = printerData.getDdiPrtType();
        return printerBuf;
    }


    private static void writeDword(ByteBuffer b, long data) {
        b.put((byte) (data & 0xff));
        b.put((byte) (data >> 8 & 0xff));
        b.put((byte) (data >> 16 & 0xff));
        b.put((byte) (data >> 24 & 0xff));
    }

    /**
     * Same as writeDword: the low four bytes, least significant first; used for the header's
     * width, height and palette fields.
     */
    private static void writeLong(ByteBuffer b, long data) {
        b.put((byte) (data & 0xff));
        b.put((byte) (data >> 8 & 0xff));
        b.put((byte) (data >> 16 & 0xff));
        b.put((byte) (data >> 24 & 0xff));
    }

    private static void writeWord(ByteBuffer b, int data) {
        b.put((byte) (data & 0xff));
        b.put((byte) (data >> 8 & 0xff));
    }

    /**
     * 调用转换类，并用循环的方式将转换后的PrinterData发送出去。
     */
    public void convert(final Handler printerHandler) {

        // Only the conversion thread advances this iterator, one item per MSG_START.
        final Iterator<PrinterData> it = printerDataList.iterator();

        HandlerThread printerThread = new HandlerThread("Printer_Convert");
        printerThread.start();
        mHandler = new Handler(printerThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_START: {
                        if (it.hasNext()) {
                            handleStart(it.next());
                        } else {
                            // MSG_OVER is queued rather than handled inline, so it runs after any
                            // messages already waiting.
                            sendEmptyMessage(MSG_OVER);
                        }
                        break;
                    }
                    case MSG_CONVERT: {
                        ConvertBean convertBean = ConvertBean.class.cast(msg.obj);
                        handleConvert(convertBean.convert, convertBean.printerData, printerHandler);
                        break;
                    }
                    case MSG_OVER: {
                        handleOver(printerHandler);
                        break;
                    }
                    // Only reached when a caller posts MSG_TERMINATE through getHandler.
                    case MSG_TERMINATE: {
                        handleTerminate();
                        break;
                    }
                }
                super.handleMessage(msg);
            }
        };

        Message printerMessage = mHandler.obtainMessage(MSG_START);
        mHandler.sendMessage(printerMessage);
    }

    /**
     * A caller can post MSG_TERMINATE here to cancel a run; the value is null outside a run.
     */
    public Handler getHandler() {
        return mHandler;
    }

    public static final int MSG_START = 0;
    public static final int MSG_CONVERT = 1;
    public static final int MSG_OVER = 2;
    public static final int MSG_TERMINATE = 3;

    /**
     * Carries the Convert and the piece it must render inside a MSG_CONVERT message.
     */
    public class ConvertBean {
        Convert convert;
        PrinterData printerData;

        public ConvertBean(Convert convert, PrinterData printerData) {
            this.convert = convert;
            this.printerData = printerData;
        }
    }

    /**
     * Applies to items started after the call, since ConvertFactory and the shared paint read it
     * then; calling it before convert covers the whole run.
     */
    public void setTypeface(Typeface typeface) {
        this.typeface = typeface;
        this.paint.setTypeface(typeface);
    }
}
