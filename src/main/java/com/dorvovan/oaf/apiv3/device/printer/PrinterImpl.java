/*
 * Collects print jobs for a thermal printer as a queue of PrinterData items, then drives the
 * printer through the Ddi native calls. The append methods check their input, render barcodes and
 * QR codes to bitmaps with GenCode, pick a print type and an alignment code, and add items to
 * printerDatas. Text with line breaks becomes one item per line. startPrint opens the device,
 * applies the gray level, gives the queue to a PrinterDataConvert and prints the byte buffers that
 * arrive on a dedicated HandlerThread, one per message. handlePrintOver closes the device, clears
 * the queue and releases the handler, and only after that can another startPrint or initPrinter go
 * ahead.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;

import com.dorvovan.common.LogUtils;
import com.dorvovan.libgencode.GenCode;
import com.obmelio.ddiinterface.Ddi;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class PrinterImpl implements Printer {
    private final String TAG = "PrinterService";
    private Context mContext;
    /**
     * Non-null exactly while a print job runs. startPrint and initPrinter both check it to refuse
     * a second job, and handlePrintOver sets it back to null after quitting its looper.
     */
    private Handler mHandler;
    /**
     * Copied into each PrinterData at append time, so a change affects only items appended
     * afterwards; initPrinter resets it to 2.
     */
    private int letterSpacing = 2;
    /**
     * Built lazily by initAscFontEntityMap. It maps each regular ASCII dot-matrix font to its bold
     * counterpart, and some bold fonts to themselves, for use by changeAscFontEntity.
     */
    private HashMap<DotMatrixFontEnum, DotMatrixFontEnum> ascFontEntityMap;
    /**
     * Pending print items in append order. The list is passed to the PrinterDataConvert created in
     * startPrint, and initPrinter and handlePrintOver clear it.
     */
    private List<PrinterData> printerDatas = new CopyOnWriteArrayList();
    /**
     * The handler in startPrint switches on the literal values 0 and 1, which match these
     * constants: 0 carries a byte buffer to print, and 1 ends the job with its result in arg1.
     */
    public static final int MSG_START = 0;
    public static final int MSG_OVER = 1;
    /**
     * Starts true. It is switched off for the rest of this instance's life the first time the
     * newer Ddi param or print call throws, and from then on handleInsertPrintData uses only the
     * older buffer print call.
     */
    private boolean isSupportNewInterface = true;
    /**
     * Sent to the device in preparePrint. LEVEL_0 also forces every buffer's print type to
     * FONT_SMALL in handleInsertPrintData.
     */
    private GrayLevelEnum level;
    private Typeface typeface;

    /**
     * initPrinter always succeeds here because mHandler is still null, so the queue, spacing 2,
     * gray LEVEL_1 and the bold font map are all set up before first use.
     */
    public PrinterImpl(Context context) {
        this.mContext = context;
        this.initPrinter();
    }

    /**
     * Bold if the font entity says so, otherwise if the line option says so. A null font is never
     * bold, whatever the option holds.
     */
    private boolean fontEntityIsBold(FontEntity mFont, LineOptionEntity mOption) {
        if (mFont == null) {
            return false;
        } else {
            boolean isBold = mFont.isBold();
            if (!isBold && mOption != null) {
                isBold = mOption.isBold();
            }

            return isBold;
        }
    }

    /**
     * Swaps the entity's ASCII font for its bold variant, but only when bold is requested and the
     * ASCII font's width is at least 8. The loop stops at the first equal key, so it acts like a
     * map get. Fonts with no entry, or ones mapped to themselves, stay unchanged. For example,
     * ASC_SONG_12X24 becomes ASC_SONG_BOLD_12X24. Callers pass a fresh copy, so the caller's own
     * FontEntity is not modified.
     */
    private void changeAscFontEntity(FontEntity mFont, boolean isBold) {
        if (mFont != null && isBold) {
            DotMatrixFontEnum ascFont = mFont.getAscFont();
            LogUtils.debug("ascFont0 " + ascFont);
            if (ascFont != null && ascFont.getWidth() >= 8) {
                // initPrinter normally has built the map already; this keeps the lookup from
                // running on a null map.
                if (null == this.ascFontEntityMap) {
                    this.initAscFontEntityMap();
                }

                Iterator iterator = this.ascFontEntityMap.entrySet().iterator();

                while (iterator.hasNext()) {
                    Map.Entry<DotMatrixFontEnum, DotMatrixFontEnum> entry = (Map.Entry) iterator.next();
                    DotMatrixFontEnum key = entry.getKey();
                    DotMatrixFontEnum value = entry.getValue();
                    if (ascFont.equals(key)) {
                        mFont.setAscFont(value);
                        break;
                    }
                }

            }
        }
    }

    /**
     * Fills the map only once, because of the null check, so initPrinter can call it on every
     * reset without rebuilding it.
     */
    private void initAscFontEntityMap() {
        if (this.ascFontEntityMap == null) {
            this.ascFontEntityMap = new HashMap();
            this.ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_8X16, DotMatrixFontEnum.ASC_SONG_BOLD_8X16);
            this.ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_12X24, DotMatrixFontEnum.ASC_SONG_BOLD_12X24);
            this.ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_16X24, DotMatrixFontEnum.ASC_SONG_BOLD_16X24);
            this.ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_16X32, DotMatrixFontEnum.ASC_SONG_BOLD_16X32);
            this.ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_16X48, DotMatrixFontEnum.ASC_SONG_BOLD_16X48);
            this.ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_12X24, DotMatrixFontEnum.ASC_MYuen_BOLD_12X24);
            this.ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_16X24, DotMatrixFontEnum.ASC_MYuen_BOLD_16X24);
            this.ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_16X32, DotMatrixFontEnum.ASC_MYuen_BOLD_16X32);
            this.ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_16X48, DotMatrixFontEnum.ASC_MYuen_BOLD_16X48);
            this.ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_24X48, DotMatrixFontEnum.ASC_SONG_BOLD_24X48);
            this.ascFontEntityMap.put(DotMatrixFontEnum.ASC_MYuen_BOLD_20X32, DotMatrixFontEnum.ASC_MYuen_BOLD_20X32);
            this.ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_BOLD_28X48, DotMatrixFontEnum.ASC_SONG_BOLD_28X48);
            this.ascFontEntityMap.put(DotMatrixFontEnum.ASC_SONG_BOLD_16X16, DotMatrixFontEnum.ASC_SONG_BOLD_16X16);
        }

    }

    /**
     * Returns true as soon as one char survives a round trip through a signed byte. That holds for
     * 0 to 127 and also for 0xFF80 to 0xFFFF. For example, "中a" gives true because of 'a', and
     * "中文" gives false. Null or empty text gives false.
     */
    private boolean isHasAsc(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        } else {
            char[] chars = text.toCharArray();
            char[] array = chars;
            int length = chars.length;

            for (int index = 0; index < length; ++index) {
                char aChar = array[index];
                if ((char) ((byte) aChar) == aChar) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * The per-char opposite of isHasAsc: true if any char fails the byte round trip, such as any
     * CJK character. "abc" gives false and "a中" gives true; null or empty text gives false.
     */
    private boolean isHasChinese(String text) {
        if (TextUtils.isEmpty(text)) {
            return false;
        } else {
            char[] chars = text.toCharArray();
            char[] array = chars;
            int length = chars.length;

            for (int index = 0; index < length; ++index) {
                char aChar = array[index];
                if ((char) ((byte) aChar) != aChar) {
                    return true;
                }
            }

            return false;
        }
    }

    /**
     * Shared by every image, barcode and QR code append. Returns -1006 if any argument is null and
     * 0 once the item is queued; if scaling or queuing throws, it keeps -1003.
     */
    private int publicAppendImage(Bitmap bitmap, AlignEnum align, PrintTypeEnum printType) {
        int ret = -1003;
        if (bitmap != null && align != null && printType != null) {
            try {
                LogUtils.debug("bitmap width {},height {}", new Object[]{bitmap.getWidth(), bitmap.getHeight()});
                // Images wider than 384 are shrunk by the same factor on both axes, which keeps
                // the aspect ratio: 768x200 becomes 384x100. Narrower images are queued at their
                // own size.
                if (bitmap.getWidth() > 384) {
                    Matrix matrix = new Matrix();
                    matrix.postScale(384.0F / (float) bitmap.getWidth(), 384.0F / (float) bitmap.getWidth());
                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                }

                bitmap.getHeight();
                PrinterData data = new PrinterData();
                // Type 1 marks an image item; the text appends use type 0.
                data.setType(1);
                data.setLetterSpacing(this.letterSpacing);
                data.setBitmap(bitmap);
                // Alignment codes are LEFT 0, RIGHT 1 and CENTER 2, the same mapping every text
                // append uses. Any other value leaves the item's default.
                switch (align) {
                    case LEFT:
                        data.setAlignType(0);
                        break;
                    case CENTER:
                        data.setAlignType(2);
                        break;
                    case RIGHT:
                        data.setAlignType(1);
                        break;
                    default:
                        break;
                }

                // The enum ordinal itself is the byte the device receives, so the order of the
                // PrintTypeEnum constants matters.
                data.setDdiPrtType((byte) printType.ordinal());
                this.printerDatas.add(data);
                ret = 0;
            } catch (Exception e) {
                e.printStackTrace();
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        } else {
            ret = -1006;
        }

        return ret;
    }

    @Override
    public int appendImage(Bitmap bitmap, AlignEnum align) {
        return this.publicAppendImage(bitmap, align, PrintTypeEnum.IMAGE_SMALL);
    }

    @Override
    public int appendBarcode(String barcodeData, int height, int space, int leftPadding, BarcodeFormatEnum type, AlignEnum align) {
        return this.appendBarcode(barcodeData, height, space, leftPadding, type, align, true);
    }

    @Override
    public int appendBarcode(String barcode, int width, int scale, int level, BarcodeFormatEnum type, AlignEnum align, boolean isPrintCodes) {
        int ret = -1003;

        try {
            if (TextUtils.isEmpty(barcode) || width <= 0 || level < 0 || scale < 0 || type == null || align == null) {
                ret = -1003;
                return ret;
            }

            // A level of 0 is raised to 1 before it reaches the generator.
            if (level == 0) {
                level = 1;
            }

            String path = this.mContext.getFilesDir().getAbsolutePath() + File.separator + "tmpBarcode.png";
            // A null result means generation failed. A non-null result is the text printed under
            // the bars when isPrintCodes is set.
            String retStr = GenCode.genBarcode(barcode, width, scale, level, type.getValue(), path);
            if (retStr == null) {
                ret = -1003;
                return ret;
            }

            Bitmap bitmap = BitmapFactory.decodeFile(path);
            (new File(path)).delete();
            // The width only shrinks, to at most 384, while the height is stretched or squeezed to
            // exactly the width argument. For example, a 600x80 image with width 120 gets factors
            // 0.64 by 1.5 and becomes 384x120.
            Matrix matrix = new Matrix();
            float scale_x = 1.0F;
            if (bitmap.getWidth() > 384) {
                scale_x = 384.0F / (float) bitmap.getWidth();
            }

            float sclae_y = (float) width / (float) bitmap.getHeight();
            matrix.postScale(scale_x, sclae_y);
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            PrintTypeEnum printTypeEnum = PrintTypeEnum.BARCODE_BIG;
            // Letter spacing is set to 0 just for the image item and then restored, so the text
            // line keeps the caller's spacing. The text uses font size 20 and the same alignment,
            // and the returned code is the image's.
            if (isPrintCodes) {
                int space = this.letterSpacing;
                this.setLetterSpacing(0);
                ret = this.publicAppendImage(bitmap, align, printTypeEnum);
                this.setLetterSpacing(space);
                this.appendPrnStr(retStr, 20, align, false);
            } else {
                ret = this.publicAppendImage(bitmap, align, printTypeEnum);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public int appendQRcode(String qrcode, int size, AlignEnum align) {
        int ret = -1003;

        try {
            if (TextUtils.isEmpty(qrcode) || size <= 0 || align == null) {
                return ret;
            }

            String path = this.mContext.getFilesDir().getAbsolutePath() + File.separator + "tmpQrcode.png";
            int result = GenCode.genQrcode(qrcode, 1, 1, 2, path);
            if (result != 0) {
                return ret;
            }

            // The file is deleted right after decoding, so each call starts from a fresh PNG at
            // the same path.
            Bitmap bitmap = BitmapFactory.decodeFile(path);
            (new File(path)).delete();
            Matrix matrix = new Matrix();
            // Both factors come from the width alone, so a square stays square: a 50-pixel code
            // with size 200 is scaled 4x to 200x200.
            matrix.postScale((float) size / (float) bitmap.getWidth(), (float) size / (float) bitmap.getWidth());
            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            // A size of 180 or more uses QRCODE_BIG and anything smaller uses QRCODE_SMALL, so 200
            // picks QRCODE_BIG and 120 picks QRCODE_SMALL.
            PrintTypeEnum printType = size >= 180 ? PrintTypeEnum.QRCODE_BIG : PrintTypeEnum.QRCODE_SMALL;
            return this.publicAppendImage(bitmap, align, printType);
        } catch (Exception e) {
            e.printStackTrace();
            return ret;
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            return ret;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return ret;
        }
    }

    @Override
    public int appendQRcode(String qrcode, int size, int level, int space, AlignEnum align) {
        int ret = -1003;

        try {
            if (!TextUtils.isEmpty(qrcode) && size > 0 && level >= 0 && level <= 40 && space >= 0 && space <= 3 && align != null) {
                if (level == 0) {
                    level = 1;
                }

                String path = this.mContext.getFilesDir().getAbsolutePath() + File.separator + "tmpQrcode.png";
                int result = GenCode.genQrcode(qrcode, level, space, 2, path);
                if (result != 0) {
                    return -1003;
                }

                Bitmap bitmap = BitmapFactory.decodeFile(path);
                (new File(path)).delete();
                Matrix matrix = new Matrix();
                matrix.postScale((float) size / (float) bitmap.getWidth(), (float) size / (float) bitmap.getWidth());
                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                PrintTypeEnum printType = size >= 180 ? PrintTypeEnum.QRCODE_BIG : PrintTypeEnum.QRCODE_SMALL;
                return this.publicAppendImage(bitmap, align, printType);
            }

            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public int appendPrnStr(String content, int fontSize, AlignEnum align, boolean isBoldFont) {
        LineOptionEntity option = new LineOptionEntity();
        option.setBold(isBoldFont);
        return this.appendPrnStr(content, fontSize, align, option);
    }

    @Override
    public int appendPrnStr(String content, int fontSize, AlignEnum align, LineOptionEntity option) {
        int ret = -1002;

        try {
            if (TextUtils.isEmpty(content) || fontSize < 0 || align == null) {
                return -1006;
            }

            PrinterData data = new PrinterData();
            data.setType(0);
            data.setFontSize(fontSize);
            switch (align) {
                case LEFT:
                    data.setAlignType(0);
                    break;
                case CENTER:
                    data.setAlignType(2);
                    break;
                case RIGHT:
                    data.setAlignType(1);
                    break;
                default:
                    break;
            }

            data.setText(content);
            data.setLetterSpacing(this.letterSpacing);
            boolean isBoldFont;
            // With a null option, the item keeps PrinterData's own defaults for underline, margin,
            // bold and zoom.
            if (option != null) {
                data.setUnderline(option.isUnderline());
                data.setMarginLeft(option.getMarginLeft());
                isBoldFont = option.isBold();
                data.setIsBoldFont(isBoldFont);
                data.setZoomX(option.isZoomX());
                data.setZoomY(option.isZoomY());
            }

            // The bold flag is read back from the item, so a null option falls back to the item's
            // default.
            isBoldFont = data.getIsBoldFont();
            boolean isHasChinese = false;
            // FONT_BOLD is chosen only when the line is bold and holds a char outside the byte
            // round trip. Bold "合计" gets FONT_BOLD, while bold "Total" and any non-bold line get
            // FONT_SMALL.
            if (isBoldFont && this.isHasChinese(content)) {
                isHasChinese = true;
            }

            if (isHasChinese) {
                data.setDdiPrtType((byte) PrintTypeEnum.FONT_BOLD.ordinal());
            } else {
                data.setDdiPrtType((byte) PrintTypeEnum.FONT_SMALL.ordinal());
            }

            // Text containing line breaks is split into several items that share this one's
            // settings.
            if (!content.contains("\n")) {
                this.printerDatas.add(data);
            } else {
                this.dealLineBreak(content, data);
            }

            ret = 0;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return ret;
    }

    /**
     * Queues one clone of startData per line, so every line keeps the same font, alignment and
     * spacing, and startData itself is never added. Each newline closes a line, even an empty one,
     * so "a\n\nb" gives "a", "" and "b". Text after the last newline is queued only if it is
     * non-empty, so "a\n" gives the single item "a".
     */
    private void dealLineBreak(String content, PrinterData startData) {
        Pattern wordPattern = Pattern.compile("\n");
        Matcher wordMatcher = wordPattern.matcher(content);
        int start = 0;

        while (wordMatcher.find()) {
            String word = content.substring(start, wordMatcher.start());
            if (!TextUtils.isEmpty(word)) {
                PrinterData printerData = (PrinterData) startData.clone();
                printerData.setText(word);
                this.printerDatas.add(printerData);
            } else {
                PrinterData printerData = (PrinterData) startData.clone();
                printerData.setText("");
                this.printerDatas.add(printerData);
            }
            // The newline is one char, so the next line starts just after it.
            start = wordMatcher.start() + 1;
        }

        String rest = content.substring(start);
        if (!TextUtils.isEmpty(rest)) {
            PrinterData printerData = (PrinterData) startData.clone();
            printerData.setText(rest);
            this.printerDatas.add(printerData);
        }

    }

    @Override
    public int appendPrnStr(String left, String right, int fontSize, boolean isBoldFont) {
        LineOptionEntity option = new LineOptionEntity();
        option.setBold(isBoldFont);
        return this.appendPrnStr(left, right, fontSize, option);
    }

    @Override
    public int appendPrnStr(String left, String right, int fontSize, LineOptionEntity option) {
        int ret = -1002;

        try {
            if (left == null || right == null || TextUtils.isEmpty(left) && TextUtils.isEmpty(right) || fontSize < 0) {
                return -1006;
            }

            PrinterData data = new PrinterData();
            data.setType(0);
            data.setFontSize(fontSize);
            // Alignment is always LEFT, since the item itself carries both columns.
            data.setAlignType(0);
            data.setText(left);
            data.setRightText(right);
            data.setLetterSpacing(this.letterSpacing);
            if (option != null) {
                data.setUnderline(option.isUnderline());
                data.setMarginLeft(option.getMarginLeft());
                boolean isBoldFont = option.isBold();
                data.setIsBoldFont(isBoldFont);
                data.setZoomX(option.isZoomX());
                data.setZoomY(option.isZoomY());
            }

            boolean isBoldFont1 = data.getIsBoldFont();
            boolean isHasChinese = false;
            // The Chinese check runs on both columns joined, so a Chinese char on either side
            // selects FONT_BOLD for a bold line.
            if (isBoldFont1 && this.isHasChinese(left + right)) {
                isHasChinese = true;
            }

            if (isHasChinese) {
                data.setDdiPrtType((byte) PrintTypeEnum.FONT_BOLD.ordinal());
            } else {
                data.setDdiPrtType((byte) PrintTypeEnum.FONT_SMALL.ordinal());
            }

            // This form does no newline splitting; the texts are queued as given.
            this.printerDatas.add(data);
            ret = 0;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public int appendPrnStr(String content, FontEntity fontEntity, AlignEnum align) {
        return this.appendPrnStr(content, fontEntity, align, null);
    }

    @Override
    public int appendPrnStr(String content, FontEntity fontEntity, AlignEnum align, LineOptionEntity option) {
        int ret = -1006;
        if (!TextUtils.isEmpty(content) && fontEntity != null && align != null) {
            try {
                boolean isBold = this.fontEntityIsBold(fontEntity, option);
                boolean isHasAsc = this.isHasAsc(content);
                // Bold text with no char in the ASCII round-trip range, such as "合计", goes to the
                // size-based overload with the font's width as the size, where it becomes a
                // FONT_BOLD item. Any other text stays on the dot-matrix path below.
                if (isBold && !isHasAsc) {
                    LineOptionEntity lineOptionEntity = new LineOptionEntity();
                    lineOptionEntity.setBold(isBold);
                    if (fontEntity.isZoomX()) {
                        lineOptionEntity.setZoomX(true);
                    }

                    if (fontEntity.isZoomY()) {
                        lineOptionEntity.setZoomY(true);
                    }

                    // When an option is given, its zoom flags overwrite those taken from the font,
                    // so an option can also turn zoom off.
                    if (option != null) {
                        lineOptionEntity.setUnderline(option.isUnderline());
                        lineOptionEntity.setMarginLeft(option.getMarginLeft());
                        lineOptionEntity.setZoomX(option.isZoomX());
                        lineOptionEntity.setZoomY(option.isZoomY());
                    }

                    ret = this.appendPrnStr(content, fontEntity.getFont().getWidth(), align, lineOptionEntity);
                } else {
                    // A copy is made so changeAscFontEntity can swap the ASCII font without
                    // touching the caller's FontEntity.
                    FontEntity entity = new FontEntity(fontEntity.getFont(), fontEntity.getAscFont(), fontEntity.isZoomX(), fontEntity.isZoomY());
                    entity.setBold(fontEntity.isBold());
                    PrinterData data = new PrinterData();
                    data.setType(0);
                    switch (align) {
                        case LEFT:
                            data.setAlignType(0);
                            break;
                        case CENTER:
                            data.setAlignType(2);
                            break;
                        case RIGHT:
                            data.setAlignType(1);
                            break;
                        default:
                            break;
                    }

                    data.setText(content);
                    // On this path bold comes from the bold ASCII font, so the item's own bold
                    // flag is false and the print type stays FONT_SMALL. For example, bold "Total
                    // 12" with ASC_SONG_12X24 is queued with ASC_SONG_BOLD_12X24.
                    this.changeAscFontEntity(entity, isBold);
                    data.setDdiPrtType((byte) PrintTypeEnum.FONT_SMALL.ordinal());
                    data.setIsBoldFont(false);
                    data.setDotMatrixFont(entity);
                    data.setLetterSpacing(this.letterSpacing);
                    if (entity.isZoomX()) {
                        data.setZoomX(true);
                    }

                    if (entity.isZoomY()) {
                        data.setZoomY(true);
                    }

                    // As in the bold branch, the option's zoom flags replace the font's when an
                    // option is given.
                    if (option != null) {
                        data.setUnderline(option.isUnderline());
                        data.setMarginLeft(option.getMarginLeft());
                        data.setZoomX(option.isZoomX());
                        data.setZoomY(option.isZoomY());
                    }

                    if (!content.contains("\n")) {
                        this.printerDatas.add(data);
                    } else {
                        this.dealLineBreak(content, data);
                    }

                    ret = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1002;
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
                ret = -1002;
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                ret = -1002;
            }
        }

        return ret;
    }

    @Override
    public int appendPrnStr(String left, String right, FontEntity fontEntity) {
        return this.appendPrnStr(left, right, fontEntity, null);
    }

    @Override
    public int appendPrnStr(String left, String right, FontEntity fontEntity, LineOptionEntity option) {
        int ret = -1006;
        if (left != null && right != null && (!TextUtils.isEmpty(left) || !TextUtils.isEmpty(right)) && fontEntity != null) {
            try {
                boolean isBold = this.fontEntityIsBold(fontEntity, option);
                boolean isHasAsc = this.isHasAsc(left + right);
                if (isBold && !isHasAsc) {
                    LineOptionEntity lineOptionEntity = new LineOptionEntity();
                    lineOptionEntity.setBold(isBold);
                    if (fontEntity.isZoomX()) {
                        lineOptionEntity.setZoomX(true);
                    }

                    if (fontEntity.isZoomY()) {
                        lineOptionEntity.setZoomY(true);
                    }

                    if (option != null) {
                        lineOptionEntity.setUnderline(option.isUnderline());
                        lineOptionEntity.setMarginLeft(option.getMarginLeft());
                        lineOptionEntity.setZoomX(option.isZoomX());
                        lineOptionEntity.setZoomY(option.isZoomY());
                    }

                    ret = this.appendPrnStr(left, right, fontEntity.getFont().getWidth(), lineOptionEntity);
                } else {
                    FontEntity entity = new FontEntity(fontEntity.getFont(), fontEntity.getAscFont(), fontEntity.isZoomX(), fontEntity.isZoomY());
                    entity.setBold(fontEntity.isBold());
                    PrinterData data = new PrinterData();
                    data.setType(0);
                    data.setAlignType(0);
                    this.changeAscFontEntity(entity, isBold);
                    data.setDdiPrtType((byte) PrintTypeEnum.FONT_SMALL.ordinal());
                    data.setIsBoldFont(false);
                    data.setDotMatrixFont(entity);
                    data.setText(left);
                    data.setRightText(right);
                    data.setLetterSpacing(this.letterSpacing);
                    if (entity.isZoomX()) {
                        data.setZoomX(true);
                    }

                    if (entity.isZoomY()) {
                        data.setZoomY(true);
                    }

                    if (option != null) {
                        data.setUnderline(option.isUnderline());
                        data.setMarginLeft(option.getMarginLeft());
                        data.setZoomX(option.isZoomX());
                        data.setZoomY(option.isZoomY());
                    }

                    this.printerDatas.add(data);
                    ret = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                ret = -1002;
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
                ret = -1002;
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
                ret = -1002;
            }
        }

        return ret;
    }

    @Override
    public void cutPaper() {
        try {
            Ddi.ddi_thmprn_open();
            int feedret = Ddi.ddi_thmprn_feed_paper(Build.MODEL.equals("G870") ? 90 : 140);
            if (feedret == 0) {
                this.waitForFinish();
                Ddi.ddi_thmprn_close();
            } else {
                Ddi.ddi_thmprn_close();
                Ddi.ddi_thmprn_open();
                int status = Ddi.ddi_thmprn_get_status();
                Ddi.ddi_thmprn_close();
                this.convertStatus(status);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

    }

    @Override
    public void feedPaper(int space) {
        if (space >= 0 && space >= 0) {
            try {
                Ddi.ddi_thmprn_open();
                int ret = Ddi.ddi_thmprn_feed_paper(space);
                if (ret == 0) {
                    this.waitForFinish();
                }

                Ddi.ddi_thmprn_close();
            } catch (Exception e) {
                e.printStackTrace();
            } catch (NoSuchMethodError e) {
                e.printStackTrace();
            } catch (UnsatisfiedLinkError e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public int getStatus() {
        int ret = -1;

        try {
            int response = Ddi.ddi_thmprn_open();
            if (response != 0) {
                return this.convertStatus(response);
            }

            int status = Ddi.ddi_thmprn_get_status();
            LogUtils.debug("获取打印机的状态为：" + status);
            ret = this.convertStatus(status);
            Ddi.ddi_thmprn_close();
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return ret;
    }

    @Override
    public int initPrinter() {
        if (null != this.mHandler) {
            return -1004;
        } else {
            this.printerDatas.clear();
            this.letterSpacing = 2;
            this.level = GrayLevelEnum.LEVEL_1;
            this.typeface = null;
            this.initAscFontEntityMap();
            return 0;
        }
    }

    @Override
    public void setGray(GrayLevelEnum level) {
        if (level == null) {
            return;
        }

        this.level = level;
    }

    @Override
    public void setLetterSpacing(int space) {
        if (space < 0) {
            return;
        }

        this.letterSpacing = space;
    }

    @Override
    public void setTypeface(Typeface typeface) {
        if (typeface == null) {
            return;
        }

        this.typeface = typeface;
    }

    @Override
    public int startPrint(final boolean isRollPaperEnd, final OnPrintListener listener) {
        if (null == listener) {
            return -2;
        } else if (null != this.mHandler) {
            LogUtils.error("printer busy");
            listener.onPrintResult(-1004);
            return 0;
        } else if (this.printerDatas.size() == 0) {
            LogUtils.debug("Printer", "打印数据为空");
            return -1001;
        } else {
            LogUtils.debug("开始打印");
            int ret = this.preparePrint();
            if (ret != 0) {
                listener.onPrintResult(ret);
                return 0;
            } else {
                // The converter gets the queue list itself, which stays shared until
                // handlePrintOver clears it.
                final PrinterDataConvert printerDataConvert = new PrinterDataConvert(this.printerDatas);
                if (null != this.typeface) {
                    printerDataConvert.setTypeface(this.typeface);
                }

                // Each job gets its own HandlerThread; handlePrintOver quits its looper, which
                // ends the thread.
                HandlerThread handlerThread = new HandlerThread("Printer");
                handlerThread.start();
                this.mHandler = new Handler(handlerThread.getLooper()) {
                    @Override
                    public void handleMessage(Message msg) {
                        switch (msg.what) {
                            case 0:
                                // A buffer that arrives after the job ended finds mHandler null
                                // and is dropped.
                                if (null != PrinterImpl.this.mHandler) {
                                    int ret = PrinterImpl.this.handleInsertPrintData((byte[]) msg.obj);
                                    // When a buffer fails, the converter's handler, if it has one,
                                    // gets message 3 at the front of its queue. This handler also
                                    // puts message 1, carrying the error, at the front of its own
                                    // queue, so the job ends before any buffer still waiting.
                                    if (ret != 0) {
                                        Handler sendHandler = printerDataConvert.getHandler();
                                        if (null != sendHandler) {
                                            sendHandler.sendMessageAtFrontOfQueue(sendHandler.obtainMessage(3));
                                        }

                                        this.sendMessageAtFrontOfQueue(this.obtainMessage(1, ret, 0));
                                    }
                                }
                                break;
                            case 1:
                                // Buffer messages still pending are discarded before the job is
                                // finished off.
                                this.removeMessages(0);
                                PrinterImpl.this.handlePrintOver(msg.arg1, isRollPaperEnd, listener);
                        }

                        super.handleMessage(msg);
                    }
                };
                // Hands the handler to the converter; the handler itself acts only on what 0 and
                // what 1.
                printerDataConvert.convert(this.mHandler);
                return 0;
            }
        }
    }

    /**
     * Runs on the printer thread to end a job. With result 0 it may feed paper (90 on G870, 140
     * otherwise) and then waits for the printer. A failed feed or a non-zero result reads the
     * device status instead, and a status that converts to 0 becomes -1001, so on those paths the
     * listener never gets 0. The queue, device and looper are released and mHandler is nulled
     * before the listener runs, so the listener can start a new job.
     */
    private void handlePrintOver(int result, boolean isRollPaperEnd, OnPrintListener listener) {
        int ret = -1001;
        int status;
        if (result == 0) {
            int feedRet = 0;
            if (isRollPaperEnd) {
                status = Build.MODEL.equals("G870") ? 90 : 140;
                feedRet = Ddi.ddi_thmprn_feed_paper(status);
                if (feedRet == 0) {
                    feedRet = 0;
                }
            }

            if (feedRet == 0) {
                ret = this.waitForFinish();
            } else {
                status = Ddi.ddi_thmprn_get_status();
                ret = this.convertStatus(status);
                if (ret == 0) {
                    ret = -1001;
                }
            }
        } else {
            status = Ddi.ddi_thmprn_get_status();
            ret = this.convertStatus(status);
            if (ret == 0) {
                ret = -1001;
            }
        }

        this.printerDatas.clear();
        Ddi.ddi_thmprn_close();
        this.mHandler.getLooper().quit();
        this.mHandler = null;
        listener.onPrintResult(ret);
    }

    /**
     * Opens the device, which stays open until handlePrintOver closes it. If the open fails, it
     * returns the converted code. Otherwise it maps the gray level to device levels 0 to 4 and
     * returns 0; a null level sends nothing.
     */
    private int preparePrint() {
        int ret1 = Ddi.ddi_thmprn_open();
        if (ret1 != 0) {
            return this.convertStatus(ret1);
        } else {
            if (this.level != null) {
                switch (this.level) {
                    case LEVEL_0:
                        Ddi.ddi_thmprn_ioctl_setGray(0);
                        break;
                    case LEVEL_1:
                        Ddi.ddi_thmprn_ioctl_setGray(1);
                        break;
                    case LEVEL_2:
                        Ddi.ddi_thmprn_ioctl_setGray(2);
                        break;
                    case LEVEL_3:
                        Ddi.ddi_thmprn_ioctl_setGray(3);
                        break;
                    case LEVEL_4:
                        Ddi.ddi_thmprn_ioctl_setGray(4);
                        break;
                    default:
                        this.level = GrayLevelEnum.LEVEL_1;
                        Ddi.ddi_thmprn_ioctl_setGray(1);
                }
            }

            return 0;
        }
    }

    /**
     * Prints one buffer whose last byte is the print type and whose other bytes are the image
     * data, which is why data.length - 1 is passed. At LEVEL_0 that last byte is first rewritten
     * to FONT_SMALL. A device result of 0 gives 0, a result of 1 waits via waitForFinish and
     * returns its code, and any other value gives -1001.
     */
    private int handleInsertPrintData(byte[] data) {
        try {
            if (this.isSupportNewInterface) {
                if (this.level != null && this.level == GrayLevelEnum.LEVEL_0) {
                    data[data.length - 1] = (byte) PrintTypeEnum.FONT_SMALL.ordinal();
                }

                Ddi.ddi_thmprn_param_set(data[data.length - 1], 0, 0, 0, 0);
            }
        } catch (UnsatisfiedLinkError e) {
            LogUtils.error("不支持新打印接口");
            this.isSupportNewInterface = false;
        } catch (NoSuchMethodError e) {
            LogUtils.error("不支持新打印接口");
            this.isSupportNewInterface = false;
        } catch (Exception e) {
            LogUtils.error("不支持新打印接口");
            this.isSupportNewInterface = false;
        }

        int ret;
        if (this.isSupportNewInterface) {
            // If the newer print call is missing or throws, the same buffer is printed with the
            // older call and the flag is turned off.
            try {
                ret = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(data, data.length - 1);
            } catch (UnsatisfiedLinkError e) {
                LogUtils.error("不支持新打印接口");
                this.isSupportNewInterface = false;
                ret = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer(data, data.length - 1);
            } catch (NoSuchMethodError e) {
                LogUtils.error("不支持新打印接口");
                this.isSupportNewInterface = false;
                ret = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer(data, data.length - 1);
            } catch (Exception e) {
                LogUtils.error("不支持新打印接口");
                this.isSupportNewInterface = false;
                ret = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer(data, data.length - 1);
            }
        } else {
            ret = Ddi.ddi_thmprn_print_oneBitBMPImageByBuffer(data, data.length - 1);
        }

        LogUtils.debug("ddi打印返回值{}", ret);
        return ret != 0 ? (ret != 1 ? -1001 : this.waitForFinish()) : 0;
    }

    /**
     * Polls the status every 100 ms and returns the first converted status other than -1009,
     * polling for as long as it keeps seeing -1009. An interrupt only cuts that one sleep short.
     */
    private int waitForFinish() {
        int result;
        do {
            try {
                Thread.sleep(100L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }

            result = Ddi.ddi_thmprn_get_status();
            result = this.convertStatus(result);
        } while (result == -1009);

        return result;
    }

    /**
     * Maps raw Ddi status to result codes: -4 to -1010, 1 to 0, 2 to -1009, 3 to -1005 and 4 to
     * -1008. Every other value, including 0, becomes -1001, so only a raw 1 counts as success
     * here.
     */
    private int convertStatus(int result) {
        int ret = -1001;
        switch (result) {
            case -4:
                ret = -1010;
                break;
            case 1:
                ret = 0;
                break;
            case 2:
                ret = -1009;
                break;
            case 3:
                ret = -1005;
                break;
            case 4:
                ret = -1008;
        }

        LogUtils.debug("convertStatus in {},out {}", result, ret);
        return ret;
    }

    /**
     * Print types are sent to the device as their ordinal byte, from EXTEND at 0 to IMAGE_BOLD at
     * 8. Reordering or inserting constants changes what every append and handleInsertPrintData
     * send.
     */
    public static enum PrintTypeEnum {
        EXTEND,
        FONT_SMALL,
        FONT_BOLD,
        BARCODE_BIG,
        BARCODE_SMALL,
        QRCODE_BIG,
        QRCODE_SMALL,
        IMAGE_SMALL,
        IMAGE_BOLD;

        private PrintTypeEnum() {
        }
    }
}
