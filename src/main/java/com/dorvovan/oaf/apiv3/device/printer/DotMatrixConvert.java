/*
 * Renders one PrinterData item onto a 384-pixel-wide bitmap using dot-matrix fonts. An image item
 * is copied onto the canvas at an aligned x. A text item is measured by summing per-character cell
 * widths and passed to the ddiDotMatrix drawing routines, with an optional flush-right second
 * string on the same row and underlines drawn on the canvas. Widths and heights come from the
 * FontEntity's two fonts, one for single-byte characters and one for all others, and each axis is
 * doubled when the item asks for zoom. The line splitter calls the same measuring methods, so they
 * must agree with what drawToBitmap draws.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.obmelio.ddiinterface2.Ddi_BT;

class DotMatrixConvert implements Convert {
    /**
     * One drawing instance per converter, reused for the left text and the right text on every
     * call.
     */
    private Ddi_BT ddiDotMatrix = new Ddi_BT();

    public DotMatrixConvert() {}

    /**
     * 获取英文字体高度
     */
    private int getAscFontHeight(PrinterData printerData) {
        // Doubles when the item's zoomY flag is set; a 24-high cell becomes 48. Zoom is read from
        // PrinterData, not from the FontEntity's own zoom flags.
        return printerData.getDotMatrixFont().getAscFont().getHeight() * (printerData.isZoomY() ? 2 : 1);
    }

    /**
     * 获取英文字体宽度
     */
    private int getAscFontWidth(PrinterData printerData) {
        // getFontWidth picks this width for characters that survive a byte round trip; zoomX
        // doubles it.
        return printerData.getDotMatrixFont().getAscFont().getWidth() * (printerData.isZoomX() ? 2 : 1);
    }

    /**
     * 获取汉字字体高度
     */
    private int getChFontHeight(PrinterData printerData) {
        // Cell height for every other character comes from the main font, with the same zoomY
        // doubling.
        return printerData.getDotMatrixFont().getFont().getHeight() * (printerData.isZoomY() ? 2 : 1);
    }

    /**
     * 获取汉字字体宽度
     */
    private int getChFontWidth(PrinterData printerData) {
        return printerData.getDotMatrixFont().getFont().getWidth() * (printerData.isZoomX() ? 2 : 1);
    }

    @Override
    public void drawToBitmap(Bitmap bitmap, Canvas canvas, Paint paint, int height, PrinterData printerData) {
        // Type 1 is an image item whose bitmap is copied as is; 384 matches the canvas width that
        // toBitmap creates.
        if (printerData.getType() == 1) {
            int drawStartX = 0;
            // Align 0 uses the left margin, 1 places the image flush right and 2 centres it. A
            // 200-pixel image lands at x 184 or 92, and anything 384 or wider is clamped to x 0.
            // Any other align value leaves x at 0.
            switch (printerData.getAlignType()) {
                case 0:
                    drawStartX = printerData.getMarginLeft();
                    break;
                case 1:
                    drawStartX = Math.max(0, 384 - printerData.getBitmap().getWidth());
                    break;
                case 2:
                    drawStartX = Math.max(0, 384 - printerData.getBitmap().getWidth()) / 2;
                    break;
                default:
                    break;
            }
            // height is the row offset inside the target bitmap; toBitmap passes 0.
            canvas.drawBitmap(printerData.getBitmap(), drawStartX, height, null);
        } else {
            FontEntity fontEntity = printerData.getDotMatrixFont();
            DotMatrixFontEnum ascFont = fontEntity.getAscFont();
            DotMatrixFontEnum font = fontEntity.getFont();
            // Factors are 1 or 2 and go straight to the drawing routines; the width getters apply
            // the same factors, so alignment matches the drawn size.
            int xMulti = printerData.isZoomX() ? 2 : 1;
            int yMulti = printerData.isZoomY() ? 2 : 1;
            int bold = printerData.getIsBoldFont()?1:0;

            String text = printerData.getText();
            // Alignment uses the same summed widths as line splitting. For example, 10 characters
            // of a 12-wide cell with zoomX measure 240, which centres at (384-240)/2 = 72.
            int textWidth = getTextWidth(paint, printerData, text);
            int textHeight = getTextHeight(paint, printerData);
            int drawStart;
            int drawRightStart;
            switch (printerData.getAlignType()) {
                case 0:
                    drawStart = printerData.getMarginLeft();
                    break;
                case 1:
                    drawStart = Math.max(0, 384 - textWidth);
                    break;
                case 2:
                    drawStart = Math.max(0, 384 - textWidth) / 2;
                    break;
                default:
                    drawStart = 0;
                    break;
            }
            // The choice depends on enum declaration order: fonts declared after CH_SONG_20X20 use
            // the _TW routine, which always takes the bold flag, so reordering DotMatrixFontEnum
            // changes which routine runs. The routines receive the main font height and the
            // single-byte font's ordinal.
            if (font.ordinal() > DotMatrixFontEnum.CH_SONG_20X20.ordinal()) {
                ddiDotMatrix.drawdottextblod_TW(bitmap,
                        ByteUtils.string2ASCIIByteArray(text),
                        font.getHeight(),
                        ascFont.ordinal(),
                        drawStart,
                        height,
                        xMulti,
                        yMulti,
                        bold);
            } else {
                // Bold is tried only when requested. If the bold routine cannot be linked or
                // found, the plain routine draws the same text without bold instead of failing the
                // item.
                if (printerData.getIsBoldFont()) {
                    try {
                        ddiDotMatrix.drawdottextblod(bitmap,
                                ByteUtils.string2ASCIIByteArray(text),
                                font.getHeight(),
                                ascFont.ordinal(),
                                drawStart,
                                height,
                                xMulti,
                                yMulti,
                                bold);
                    } catch (UnsatisfiedLinkError | NoSuchMethodError ex) {
                        ddiDotMatrix.drawdottext(bitmap,
                                ByteUtils.string2ASCIIByteArray(text),
                                font.getHeight(),
                                ascFont.ordinal(),
                                drawStart,
                                height,
                                xMulti,
                                yMulti);
                    }
                } else {
                    ddiDotMatrix.drawdottext(bitmap,
                            ByteUtils.string2ASCIIByteArray(text),
                            font.getHeight(),
                            ascFont.ordinal(),
                            drawStart,
                            height,
                            xMulti,
                            yMulti);
                }
            }
            // The underline sits at the bottom of the taller of the two cells and spans the
            // measured width; it must be drawn before textWidth is reused for the right text.
            if (printerData.isUnderline()) {
                canvas.drawLine(drawStart, height + textHeight, drawStart + textWidth, height + textHeight, paint);
            }
            // Right text shares the row and fonts and is always placed flush right, whatever the
            // align type.
            String rightText = printerData.getRightText();
            if (!TextUtils.isEmpty(rightText)) {
                // textWidth is overwritten here, so the right-hand underline spans only the right
                // text.
                textWidth = getTextWidth(paint, printerData, rightText);
                drawRightStart = Math.max(0, 384 - textWidth);

                // Same routine choice and bold fallback as for the left text.
                if (font.ordinal() > DotMatrixFontEnum.CH_SONG_20X20.ordinal()) {
                    ddiDotMatrix.drawdottextblod_TW(bitmap,
                            ByteUtils.string2ASCIIByteArray(rightText),
                            font.getHeight(),
                            ascFont.ordinal(),
                            drawRightStart,
                            height,
                            xMulti,
                            yMulti,
                            bold);
                } else {
                    if (printerData.getIsBoldFont()) {
                        try {
                            ddiDotMatrix.drawdottextblod(bitmap,
                                    ByteUtils.string2ASCIIByteArray(rightText),
                                    font.getHeight(),
                                    ascFont.ordinal(),
                                    drawRightStart,
                                    height,
                                    xMulti,
                                    yMulti,
                                    bold);
                        } catch (UnsatisfiedLinkError | NoSuchMethodError ex) {
                            ddiDotMatrix.drawdottext(bitmap,
                                    ByteUtils.string2ASCIIByteArray(rightText),
                                    font.getHeight(),
                                    ascFont.ordinal(),
                                    drawRightStart,
                                    height,
                                    xMulti,
                                    yMulti);
                        }
                    } else {
                        ddiDotMatrix.drawdottext(bitmap,
                                ByteUtils.string2ASCIIByteArray(rightText),
                                font.getHeight(),
                                ascFont.ordinal(),
                                drawRightStart,
                                height,
                                xMulti,
                                yMulti);
                    }
                }
                if (printerData.isUnderline()) {
                    canvas.drawLine(drawRightStart, height + textHeight, drawRightStart + textWidth, height + textHeight, paint);
                }
            }
        }
    }

    @Override
    public int getFontWidth(Paint paint, PrinterData printerData, char ch) {
        // Casting to byte and back returns the same char only for U+0000 to U+007F and for U+FF80
        // to U+FFFF, because of sign extension. 'A' (0x41) takes the single-byte width, while
        // 0x4E2D becomes 0x2D and takes the main font's width.
        if ((char) (byte) ch == ch) {
            return getAscFontWidth(printerData);
        } else {
            return getChFontWidth(printerData);
        }
    }

    @Override
    public int getTextHeight(Paint paint, PrinterData printerData) {
        // Row height is the taller of the two cells, even when the text uses only one kind of
        // character.
        return Math.max(getAscFontHeight(printerData), getChFontHeight(printerData));
    }

    @Override
    public int getTextWidth(Paint paint, PrinterData printerData, String text) {
        // An empty string measures 0. Each char is measured alone, so a surrogate pair counts as
        // two cells.
        int length = 0;
        for (char ch : text.toCharArray()) {
            length += getFontWidth(paint, printerData, ch);
        }
        return length;
    }
}
