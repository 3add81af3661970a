/*
 * Measures and draws one PrinterData line with the Android Paint on a 384-pixel-wide canvas.
 * setPaintParam is applied before each measurement or draw, so the shared Paint's size, horizontal
 * scale, bold and underline always follow the PrinterData passed in. Text drawing changes the
 * Paint's alignment and resets it to left at the end.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

class DefaultVectorConvert implements Convert {

    public DefaultVectorConvert() {
    }

    @Override
    public int getTextWidth(Paint paint, PrinterData data, String text) {
        setPaintParam(paint, data);
        int length = text.length();
        float[] spacePlaces = new float[length];
        paint.getTextWidths(text, spacePlaces);
        int width = 0;
        for (int i = 0; i < length; i++) {
            // Each character's advance is rounded up before summing. For example, 7.2 + 7.5 gives
            // 8 + 8 = 16, not 15.
            width += (int) Math.ceil(spacePlaces[i]);
        }
        return width;
    }

    @Override
    public int getFontWidth(Paint paint, PrinterData data, char c) {
        setPaintParam(paint, data);
        char[] widths = new char[1];
        widths[0] = c;
        // This truncates the measured width, whereas getTextWidth rounds each advance up.
        return (int) paint.measureText(widths, 0, 1);
    }

    @Override
    public int getTextHeight(Paint paint, PrinterData data) {
        setPaintParam(paint, data);
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative. With ascent -22.3 and descent 5.8 the span is 28.1, which gives 29.
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    @Override
    public void drawToBitmap(Bitmap bitmap, Canvas c, Paint paint, int lineHeight, PrinterData data) {
        setPaintParam(paint, data);
        int type = data.getType();
        // type 1: bitmap line; 384: printable width
        if (type == 1) {
            int paddingLeft;
            switch (data.getAlignType()) {
                case 0: // left
                    paddingLeft = data.getMarginLeft();
                    break;
                case 1: // right
                    paddingLeft = Math.max(384 - data.getBitmap().getWidth(), 0);
                    break;
                case 2: // center
                    // Extra bitmap width clamps to 0. A 300-pixel bitmap is placed at 42.
                    paddingLeft = Math.max(384 - data.getBitmap().getWidth(), 0) / 2;
                    break;
                default:
                    paddingLeft = 0;
                    break;
            }
            c.drawBitmap(data.getBitmap(), paddingLeft, lineHeight, null);
            return;
        }

        String textLeft = data.getText();
        Paint.FontMetrics fm = paint.getFontMetrics();
        getTextWidth(paint, data, textLeft);
        // This is the baseline offset below lineHeight. With height 29, top -25 and bottom 7 it
        // gives (29 - 7 + 25) / 2 = 23.5.
        float paddingTopBottom = (getTextHeight(paint, data) - fm.bottom - fm.top) / 2.0f;
        int paddingLeft = 0;
        switch (data.getAlignType()) {
            case 0: // left
                paddingLeft = data.getMarginLeft();
                paint.setTextAlign(Paint.Align.LEFT);
                break;
            case 1: // right
                // For right and center alignment, x is the anchor that the Paint aligns to: the
                // right edge 384, or the middle 192.
                paddingLeft = 384;
                paint.setTextAlign(Paint.Align.RIGHT);
                break;
            case 2: // center
                paddingLeft = 384 / 2;
                paint.setTextAlign(Paint.Align.CENTER);
                break;
            default:
                break;
        }
        c.drawText(textLeft, paddingLeft, lineHeight + paddingTopBottom, paint);

        String textRight = data.getRightText();
        if (!TextUtils.isEmpty(textRight)) {
            // Right text is anchored at the right edge, 384, on the same baseline as the left
            // text.
            paint.setTextAlign(Paint.Align.RIGHT);
            c.drawText(textRight, 384, lineHeight + paddingTopBottom, paint);
        }
        // The alignment is set back to LEFT so the next user of this Paint does not inherit right
        // or center alignment.
        paint.setTextAlign(Paint.Align.LEFT);
    }

    private void setPaintParam(Paint paint, PrinterData data) {
        // The scale is reset first so a previous line's 0.5 or 2 does not carry over.
        paint.setTextScaleX(1f);
        if (data.isZoomX() && data.isZoomY()) {
            paint.setTextSize(data.getFontSize() * 2);
        } else {
            // With zoomY only, the size doubles but the width is halved back, so only height
            // grows. With zoomX only, the size stays and the width doubles.
            if (data.isZoomY()) {
                paint.setTextSize(data.getFontSize() * 2);
                paint.setTextScaleX(0.5f);
            } else if (data.isZoomX()) {
                paint.setTextSize(data.getFontSize());
                paint.setTextScaleX(2f);
            } else {
                paint.setTextSize(data.getFontSize());
            }
        }
        paint.setFakeBoldText(data.getIsBoldFont());
        // The underline is drawn by the Paint flag itself, unlike the DDI path, which draws a
        // separate line.
        paint.setUnderlineText(data.isUnderline());
    }
}
