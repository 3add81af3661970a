/*
 * Builds ESC/POS print jobs in memory and sends them to a USB CDC printer through one shared
 * instance. Callers open a link; every open variant ends in open(CommInterface). They then call
 * printerInit to start a command buffer, append text, barcodes, QR codes, bitmaps and layout
 * commands, and send with a startPrint variant. Each startPrint variant swaps in a fresh buffer
 * and writes the bytes to the link. The buffer (escPosUtil) and the link (mCommInterface) are
 * shared mutable state across all callers. getStatus and the asynchronous startPrint read a reply
 * byte and map three values to -1005.
 */
package com.dorvovan.external.device;

import android.content.Context;
import android.graphics.Bitmap;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;
import com.dorvovan.external.utils.EscPosUtil;
import com.dorvovan.external.utils.ImageUtils;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Vector;

import app.text.StringUtils;

public class PrinterDevice implements Device {

    /**
     * Created eagerly, so every caller of getInstance shares the same buffer and connection.
     */
    private static PrinterDevice instance = new PrinterDevice();
    private Context mContext;
    private EscPosUtil escPosUtil;
    /**
     * The opened link used for all reads and writes; null means closed, as isDeviceClosed reports.
     */
    private CommInterface mCommInterface;
    /**
     * The USB CDC interface found by the Context-based open methods; kept so open(Context) can
     * skip a second lookup.
     */
    private CommInterface mUsbCdc = null;
    /**
     * Default ids for open(Context); setUsbConfig can replace them, but the five-argument open
     * uses its own fixed ids.
     */
    private int mPid = 0xC401;
    private int mVid = 0x294A;

    private PrinterDevice() {
    }

    public static PrinterDevice getInstance() {
        return instance;
    }

    public void addPrintAndFeedLines(byte feedLines) {
        if(null == this.escPosUtil) {
            return;
        }
        this.escPosUtil.addPrintAndFeedLines(feedLines);
    }

    public void addSetLineSpacing(byte lineSpacing) {
        if(null == this.escPosUtil) {
            return;
        }
        this.escPosUtil.addSetLineSpacing(lineSpacing);
    }

    /**
     * Unlike the layout setters, this dereferences escPosUtil without a check, so printerInit must
     * run first. Width and height are cast to byte, so values above 255 wrap.
     */
    public void appendBarcode(String bar_data, int w, int h, EscPosUtil.HRI_POSITION hpos, EscPosUtil.BARCODE_TYPE type) {
        LogUtils.debug("Enter appendCodeBar");

        this.escPosUtil.addSetBarcodeHeight((byte) h);
        this.escPosUtil.addSetBarcodeWidth((byte) w);

        this.escPosUtil.addSelectPrintingPositionForHRICharacters(hpos);

        if(type == EscPosUtil.BARCODE_TYPE.BARCODE_UPC_A) {
            this.escPosUtil.addUPCA(this.escPosUtil.genCodeB(bar_data));
        }else if(type == EscPosUtil.BARCODE_TYPE.BARCODE_UPC_E) {
            this.escPosUtil.addUPCE(this.escPosUtil.genCodeB(bar_data));
        }else if(type == EscPosUtil.BARCODE_TYPE.BARCODE_JAN13) {
            this.escPosUtil.addEAN13( this.escPosUtil.genCodeB(bar_data));
        }else if(type == EscPosUtil.BARCODE_TYPE.BARCODE_JAN8) {
            this.escPosUtil.addEAN8(this.escPosUtil.genCodeB(bar_data));
        } else if(type == EscPosUtil.BARCODE_TYPE.BARCODE_CODE39) {
            this.escPosUtil.addCODE39(this.escPosUtil.genCodeB(bar_data));
        } else if(type == EscPosUtil.BARCODE_TYPE.BARCODE_ITF) {
            this.escPosUtil.addITF(this.escPosUtil.genCodeB(bar_data));
        } else if(type == EscPosUtil.BARCODE_TYPE.BARCODE_CODABAR) {
            this.escPosUtil.addCODABAR(this.escPosUtil.genCodeB(bar_data));
        } else if(type == EscPosUtil.BARCODE_TYPE.BARCODE_CODE93) {
            this.escPosUtil.addCODE93(this.escPosUtil.genCodeB(bar_data));
        } else { // any other type is printed as CODE128
            this.escPosUtil.addCODE128(this.escPosUtil.genCodeB(bar_data));
        }
    }

    /**
     * The scaled width comes from StringUtils.alignedLength, and the height keeps the aspect
     * ratio. For example, if width is 384 and the bitmap is 200x100, height is 384*100/200 = 192.
     * Needs printerInit first, since escPosUtil is not checked.
     */
    public void appendBitmap(Bitmap bmp, int printWidth, int  offset) {

        LogUtils.debug("Enter appendBitmap");

        if(bmp == null) {
            LogUtils.debug("bmp.  null ");
            return;
        }

        bmp = ImageUtils.toGrayscale(bmp);

        // Only the lowest bit of offset is used, as the mode byte of the raster command.
        int method = offset & 0x1;
        int width = StringUtils.alignedLength(printWidth, 7, 8,
                8);
        int height = width * bmp.getHeight() / bmp.getWidth();
        bmp = ImageUtils.resizeImage(bmp, width, height);
        byte[] pixs = ImageUtils.bitmapToBWPix(bmp);
        // widthBytes and h are written low byte then high byte. For example, widthBytes 48 gives
        // 0x30, 0x00, and h 300 gives 0x2C, 0x01.
        int widthBytes = width / 8;
        // Row count is derived from the pixel array length rather than from the resized height.
        int h = pixs.length / width;
        // GS v 0: print raster bit image
        byte[] command = {0x1D, 0x76, 0x30, (byte)method,
                (byte) (widthBytes % 256), (byte) (widthBytes / 256),
                (byte) (h % 256), (byte) (h / 256) };
        escPosUtil.addArrayToCommand(command);
        command = ImageUtils.pixToEscRastBitImageCmd(pixs);
        escPosUtil.addArrayToCommand(command);
    }


    // starts a new command buffer that begins by initializing the printer
    public void printerInit(byte initialLineSpacing) {
        LogUtils.debug("Enter printerInit");
        this.escPosUtil = new EscPosUtil();
        this.escPosUtil.addInitializePrinter();
        this.escPosUtil.addPrintAndFeedLines(initialLineSpacing);
        this.escPosUtil.addSelectJustification(EscPosUtil.JUSTIFICATION.CENTER);
    }

    public int appendPrnStr(String str) {
        LogUtils.debug("Enter appendPrnStr");
        if(this.escPosUtil == null) {
            return -1;
        }
        // A newline is appended so each call ends its own line; text is encoded as GBK.
        this.escPosUtil.addText(str+"\n", "GBK");

        return 0;
    }

    /**
     * The error-correction level byte is fixed at 0x31, and size is cast to a byte module size.
     * Needs printerInit first, since escPosUtil is not checked.
     */
    public void appendQRCode(String data, int size) {
        LogUtils.debug("Enter appendQRCode");
        this.escPosUtil.addSelectErrorCorrectionLevelForQRCode((byte) 0x31);
        this.escPosUtil.addSelectSizeOfModuleForQRCode((byte) size);
        this.escPosUtil.addStoreQRCodeData(data);
        this.escPosUtil.addPrintQRCode();
    }

    @Override
    public void close() {
        // Both references are cleared, so the next open(Context) performs a fresh USB lookup.
        if (mCommInterface != null) {
            mCommInterface.commClose();
        }
        mCommInterface = null;
        mUsbCdc = null;
    }

    public int getStatus() {
        int ret;
        byte status = 0;
        // Only buf[0] is inspected; the other bytes of the reply are ignored.
        byte[] buf = new byte[4];
        byte[] data = new byte[] {16,4,4};

        LogUtils.debug("Enter getStatus");

        if (isDeviceClosed() == true) {
            return -1;
        }

        // Clearing first keeps stale bytes from an earlier exchange from being read as this reply.
        mCommInterface.commClearBuffer();
        ret = mCommInterface.commWrite(data, 3);
        if(ret != 3){
            LogUtils.error("getStatus | commWrite = {}", ret);
            return -1;
        }

        long begin = System.currentTimeMillis();
        // Busy-polls for up to 1000 ms. If nothing arrives, status stays 0 and the method returns
        // 0.
        while (System.currentTimeMillis() - begin < 1000) {
            if(mCommInterface.commRead(buf,4)>0){
                status = buf[0];
                break;
            }
        }
        LogUtils.debug("getStatus status {}",String.format("0x%02X", status));

        // status bytes 0x16, 0x72 and 0x32 are reported as an error
        if(status == 22 || status == 114 || status == 50) {
            return -1005;
        }
        return 0;
    }

    @Override
    public boolean isDeviceClosed() {
        if(mCommInterface == null) {
            LogUtils.debug("Device is closed!");
            return true;
        } else {
            return false;
        }
    }

    /**
     * open printer
     * @param ctx
     * @param baudrate
     * @param dataBits
     * @param stopBits
     * @param parity
     */
    public int open(Context ctx,int baudrate, int dataBits, int stopBits, int parity) {
        // Any existing USB interface is closed, and the serial parameters are applied before the
        // lookup. The lookup uses fixed ids 0x294A/0xC401, not mVid/mPid.
        mContext = ctx;

        if (mUsbCdc != null) {
            close();
        }

        DeviceHelper.setParameters(baudrate, dataBits, stopBits, parity);
        mUsbCdc = DeviceHelper.getUsbCdc(mContext, 0x294A, 0xC401);
        if (mUsbCdc == null) {
            return -1;
        }
        int ret = open(mUsbCdc);
        if (ret != 0) {
            // Clearing mUsbCdc on failure lets a later call retry the lookup.
            mUsbCdc = null;
        }
        return ret;
    }

    /**
     * open printer
     * @param ctx
     */
    public int open(Context ctx) {
        mContext = ctx;
        // If an interface was already found, this returns 0 without reopening or checking that the
        // link is still open.
        if (mUsbCdc == null) {
            mUsbCdc = DeviceHelper.getUsbCdc(mContext, mVid, mPid);
            if (mUsbCdc == null) {
                return -1;
            }
            int ret = open(mUsbCdc);
            if (ret != 0) {
                mUsbCdc = null;
            }
            return ret;
        }
        return 0;
    }

    @Override
    public int open(CommInterface commInterface) {
        int initial;
        if(null == commInterface) {
            LogUtils.debug("commInterface null");
            // -2 distinguishes a missing interface from a failed commOpen, whose own code is
            // returned.
            return -2;
        }
        this.mCommInterface = commInterface;
        // Closing before opening resets an interface that may already be open.
        this.mCommInterface.commClose();
        initial = this.mCommInterface.commOpen();
        if(initial != 0) {
            LogUtils.debug("commOpen err = {}", initial);
            // On failure the link is dropped, so isDeviceClosed reports true and startPrint
            // refuses to send.
            this.mCommInterface = null;
        }
        return initial;
    }

    public void printerInit() {
        LogUtils.debug("Enter printerInit");
        // Default of 3 feed lines after initialization.
        printerInit((byte)3);
    }

    public void setAlign(EscPosUtil.JUSTIFICATION justification) {
        if(null == this.escPosUtil) {
            return;
        }
        LogUtils.debug("Enter setAlign {}", justification.toString());
        this.escPosUtil.addSelectJustification(justification);
    }

    public void setPrintModes(EscPosUtil.FONT font, EscPosUtil.ENABLE character_size,
                              EscPosUtil.ENABLE width_expanded, EscPosUtil.ENABLE height_expanded,
                              EscPosUtil.ENABLE emphasized) {
        if(null == this.escPosUtil) {
            return;
        }
        LogUtils.debug("Enter setPrintModes {}", font.toString());
        this.escPosUtil.addSelectPrintModes(font, character_size, width_expanded, height_expanded, emphasized);

    }

    /**
     * sets the USB vendor and product id used by open(Context)
     * @param vid
     * @param pid
     */
    public void setUsbConfig(int vid, int pid){
        this.mVid = vid;
        this.mPid = pid;
    }

    public int startPrint() {
        LogUtils.debug("Enter startPrint");
        if(this.escPosUtil == null || mCommInterface == null) {
            return -1;
        }
        // The Vector<Byte> is unboxed into a plain array because commWrite takes a byte array and
        // a length.
        Vector<Byte> cmds = this.escPosUtil.getCommand();
        int vectorSize = cmds.size();
        byte [] byteData = new byte[vectorSize];
        int index= 0;
        for(Byte c : cmds){
            byteData[index] = c;
            index++;
        }
        // The buffer is replaced before writing, so a failed write still discards the job. The new
        // buffer has no initialize command, unlike one from printerInit.
        this.escPosUtil = new EscPosUtil();

        LogUtils.error(ByteUtils.byteArray2HexString(byteData));

        int ret = this.mCommInterface.commWrite(byteData, vectorSize);
        // A short write counts as failure, and -1 is returned.
        if(ret != vectorSize) {
            LogUtils.error("startPrint | commWrite = {}", ret);
            return -1;
        }
        return 0;
    }

    public int appendPrnStr(String str, String encoding) {
        LogUtils.debug("Enter appendPrnStr");
        if(this.escPosUtil == null) {
            return -1;
        }
        this.escPosUtil.addText(str+"\n", encoding);

        return 0;
    }

    /**
     * Returns 0 as soon as the worker thread starts; the real outcome arrives through
     * frameListener.onCommResult on that thread.
     */
    public int startPrint(OnFrameListener frameListener) {
        LogUtils.debug("Enter startPrint");

        if(this.escPosUtil == null || mCommInterface == null || frameListener == null) {
            return -1;
        }

        // The current buffer is captured as the job and a new one installed, so callers can build
        // the next job while this one is sent.
        final EscPosUtil job = this.escPosUtil;
        this.escPosUtil = new EscPosUtil();

        new Thread() {
            @Override
            public void run() {
                byte[] statusByte = new byte[3];
                Vector<Byte> cmds = job.getCommand();
                int vectorSize = cmds.size();
                byte[] byteData = new byte[vectorSize];
                int index = 0;
                for (Byte c : cmds){
                    byteData[index] = c;
                    index++;
                }
                mCommInterface.commClearBuffer();
                int ret = mCommInterface.commWrite(byteData, vectorSize);

                LogUtils.error("data.length {}", vectorSize);
                int pack = 1000;
                int timeout = 10000;
                // The chunk loop only logs the data in 1000-byte pieces. For example, 2500 bytes
                // give 3 chunks: 0-1000, 1000-2000, 2000-2500. An exact multiple such as 2000 logs
                // an extra empty chunk, 2000-2000.
                int len = vectorSize / pack + 1;
                for(int i=0;i< len;i++) {
                    int start = i * pack;
                    int end =  Math.min((i+1) * pack, vectorSize);
                    LogUtils.error("start {}; end {}",start,end);
                    LogUtils.error("print data {}",ByteUtils.byteArray2HexString(Arrays.copyOfRange(byteData, start,end)));
                }

                if (ret != vectorSize) {
                    frameListener.onCommResult(-1, null);
                } else {
                    long timeStart = System.currentTimeMillis();
                    // Waits up to 10 seconds for a reply. If none comes, statusByte[0] stays 0 and
                    // rc stays 0.
                    while (System.currentTimeMillis() - timeStart < timeout) {

                        int n = mCommInterface.commRead(statusByte, 3);
                        if (n > 0) {
                            LogUtils.debug("commRead ret {}", n);
                            break;
                        }
                    }
                    // status bytes 0x16, 0x72 and 0x32 are reported as an error
                    int rc = 0;
                    if (statusByte[0] == 0x16 || statusByte[0] == 0x72 || statusByte[0] == 0x32) {
                        rc = -1005;
                    }
                    frameListener.onCommResult(rc, null);
                }
            }
        }.start();
        return 0;
    }
}
