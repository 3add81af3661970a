/*
 * Defines a printer that builds a job by appending images, barcodes, QR codes and text, and then
 * runs it with startPrint, which reports the outcome through OnPrintListener. Each append returns
 * an int code. Gray level, letter spacing and typeface are set through their own methods.
 * appendPrnStr comes as a single aligned string or a left and right pair, styled by a font size
 * with a bold flag or by a FontEntity, and optionally given a LineOptionEntity.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Typeface;

public interface Printer {
    int appendImage(Bitmap bitmap, AlignEnum align);
    /**
     * The two appendBarcode overloads differ in their parameters: this one takes height, space and
     * left padding, and the next takes width, scale, level and whether to print the code's
     * characters.
     */
    int appendBarcode(String barcodeData, int height, int space, int leftPadding, BarcodeFormatEnum type, AlignEnum align);
    int appendBarcode(String barcode, int width, int scale, int level, BarcodeFormatEnum type, AlignEnum align, boolean isPrintCodes);
    int appendQRcode(String qrcode, int size, AlignEnum align);
    int appendQRcode(String qrcode, int size, int level, int space, AlignEnum align);
    int appendPrnStr(String content, int fontSize, AlignEnum align, boolean isBoldFont);
    int appendPrnStr(String content, int fontSize, AlignEnum align, LineOptionEntity option);
    int appendPrnStr(String left, String right, int fontSize, boolean isBoldFont);
    int appendPrnStr(String left, String right, int fontSize, LineOptionEntity option);
    int appendPrnStr(String content, FontEntity fontEntity, AlignEnum align);
    int appendPrnStr(String content, FontEntity fontEntity, AlignEnum align, LineOptionEntity option);
    int appendPrnStr(String left, String right, FontEntity fontEntity);
    int appendPrnStr(String left, String right, FontEntity fontEntity, LineOptionEntity option);
    void cutPaper();
    void feedPaper(int space);
    int getStatus();
    int initPrinter();
    void setGray(GrayLevelEnum level);
    void setLetterSpacing(int space);
    void setTypeface(Typeface typeface);
    int startPrint(final boolean isRollPaperEnd, final OnPrintListener listener);
}
