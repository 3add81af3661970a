/*
 * Lays out and draws one PrinterData line on a 384-pixel-wide bitmap. It measures text as fixed
 * cells derived from the font size rather than from the Paint, and renders text through the native
 * Ddi_BT drawIntoBitmapDouble. The Canvas and Paint are used only for bitmap lines and underlines.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.obmelio.ddiinterface2.Ddi_BT;

import java.io.UnsupportedEncodingException;

class DdiVectorConvert implements Convert {

    private Ddi_BT ddiVector = new Ddi_BT();

    public DdiVectorConvert() {
    }

    @Override
    public int getTextWidth(Paint paint, PrinterData data, String text) {
        // The total is the sum of per-character cells. For example, size 24 without zoomX gives
        // "A中" = 12 + 24 = 36.
        char[] chars = text.toCharArray();
        int len = chars.length;
        int width = 0;
        for (int i = 0; i < len; i++) {
            char c = chars[i];
            width += getFontWidth(paint, data, c);
        }
        return width;
    }

    @Override
    public int getFontWidth(Paint paint, PrinterData data, char c) {
        // zoomX doubles the cell. Size 24 with zoomX gives 48, or 24 for a half-width character.
        int fontSize = data.getFontSize() * (data.isZoomX() ? 2 : 1);
        // 'A' casts to byte and back unchanged, so it is half width. '中' loses its high byte and
        // stays full width.
        byte charByte = (byte) c;
        // characters that survive a round trip through a byte are drawn half width
        return (char) charByte == c ? (fontSize / 2) : fontSize;
    }

    @Override
    public int getTextHeight(Paint paint, PrinterData data) {
        // The line height is the font size, doubled when zoomY is set.
        return data.getFontSize() * (data.isZoomY() ? 2 : 1);
    }

    @Override
    public void drawToBitmap(Bitmap bitmapOri, Canvas c, Paint paint, int lineHeight, PrinterData data) {
        int type = data.getType();
        // type 1: bitmap line; 384: printable width
        if (type == 1) {
            int paddingLeft;
            switch (data.getAlignType()) {
                case 0: // left
                    paddingLeft = data.getMarginLeft();
                    break;
                case 1: // right
                    // Extra bitmap width clamps to 0. A 300-pixel bitmap gives 84 for right
                    // alignment and 42 for center.
                    paddingLeft = Math.max(384 - data.getBitmap().getWidth(), 0);
                    break;
                case 2: // center
                    paddingLeft = Math.max(384 - data.getBitmap().getWidth(), 0) / 2;
                    break;
                default:
                    paddingLeft = 0;
                    break;
            }
            // The bitmap's top edge is placed at lineHeight.
            c.drawBitmap(data.getBitmap(), paddingLeft, lineHeight, null);
            return;
        }

        int zoomX = data.isZoomX() ? 2 : 1;
        int zoomY = data.isZoomY() ? 2 : 1;
        int isBold = data.getIsBoldFont() ? 1 : 0;
        String textLeft = data.getText();
        int widthLeft = getTextWidth(paint, data, textLeft);
        int heightLeft = getTextHeight(paint, data);
        int paddingLeft;
        switch (data.getAlignType()) {
            case 0: // left
                paddingLeft = data.getMarginLeft();
                break;
            case 1: // right
                // Text padding is not clamped. A width of 400 gives -16 for right alignment and -8
                // for center.
                paddingLeft = 384 - widthLeft;
                break;
            case 2: // center
                paddingLeft = (384 - widthLeft) / 2;
                break;
            default:
                paddingLeft = 0;
                break;
        }

        try {
            // The y passed is the bottom of the line, heightLeft + lineHeight. The base font size
            // is passed unzoomed, with the zoom factors given separately, and the text goes in as
            // UTF-8 bytes.
            ddiVector.drawIntoBitmapDouble(bitmapOri, textLeft.getBytes("utf-8"), data.getFontSize(), paddingLeft, heightLeft + lineHeight, zoomX, zoomY, isBold);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        if (data.isUnderline()) {
            // The underline is drawn along the line's bottom edge across the measured width, not
            // the width the native call actually drew.
            c.drawLine(paddingLeft, heightLeft + lineHeight, paddingLeft + widthLeft, heightLeft + lineHeight, paint);
        }

        String textRight = data.getRightText();
        if (!TextUtils.isEmpty(textRight)) {

            int widthRight = getTextWidth(paint, data, textRight);
            // Right text ends at 384 on the same row as the left text, whether or not the two
            // overlap.
            int paddingRight = 384 - widthRight;

            try {
                ddiVector.drawIntoBitmapDouble(bitmapOri, textRight.getBytes("utf-8"), data.getFontSize(), paddingRight, heightLeft + lineHeight, zoomX, zoomY, isBold);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }

            if (data.isUnderline()) {
                c.drawLine(paddingRight, heightLeft + lineHeight, paddingRight + widthRight, heightLeft + lineHeight, paint);
            }
        }
    }
}
