package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Bitmap;

/**
 * The type Printer data.
 */
public class PrinterData implements Cloneable{
    /**
     * None of these fields is validated or range-checked. Unset ints and ddiPrtType read as 0, and
     * unset text, rightText, bitmap and dotMatrixFont read as null.
     */
    private int type;
    private String text;
    private Bitmap bitmap;
    private int fontSize;
    private String rightText;
    private int alignType;
    private boolean isBoldFont;
    /**
     * These initializers give the same values the fields would get by default. A new instance
     * starts with no left margin, no underline and no zoom.
     */
    private int marginLeft = 0;
    private boolean isUnderline = false;
    private boolean isZoomX = false;
    private boolean isZoomY = false;
    private int letterSpacing;
    private byte ddiPrtType;
    private FontEntity dotMatrixFont;

    /**
     * Returns an independent PrinterData with the same field values. Callers must cast the result.
     * It is null only if super.clone throws.
     */
    @Override
    public Object clone()
    {
        PrinterData stu=null;
        try
        {
            // Object.clone makes a shallow copy. The clone shares the same Bitmap and FontEntity
            // objects as this instance, so changing either one through the copy also changes the
            // original. Strings and primitives are immutable or copied by value, so they are
            // independent.
            stu=(PrinterData)super.clone();
        } catch(CloneNotSupportedException e)
        {
            e.printStackTrace();
        }
        return stu;
    }

    /**
     * Gets align type.
     *
     * @return the align type
     */
    public int getAlignType() {
        return alignType;
    }

    /**
     * Gets bitmap.
     *
     * @return the bitmap
     */
    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * Gets ddi printer type.
     *
     * @return the ddi printer type
     */
    public byte getDdiPrtType() {
        return ddiPrtType;
    }

    /**
     * Gets dot matrix font.
     *
     * @return the dot matrix font
     */
    public FontEntity getDotMatrixFont() {
        return dotMatrixFont;
    }

    /**
     * Gets font size.
     *
     * @return the font size
     */
    public int getFontSize() {
        return fontSize;
    }

    /**
     * Gets is bold font.
     *
     * @return the is bold font
     */
    public boolean getIsBoldFont() {
        return isBoldFont;
    }

    /**
     * Get letter spacing.
     *
     * @return the letter spacing
     */
    public int getLetterSpacing() {
        return letterSpacing;
    }

    /**
     * Gets margin left.
     *
     * @return the margin left
     */
    public int getMarginLeft() {
        return marginLeft;
    }

    /**
     * Gets right text.
     *
     * @return the right text
     */
    public String getRightText() {
        return rightText;
    }

    /**
     * Gets text.
     *
     * @return the text
     */
    public String getText() {
        return text;
    }

    /**
     * Gets type.
     *
     * @return the type
     */
    public int getType() {
        return type;
    }

    /**
     * Is underline.
     *
     * @return the is under line
     */
    public boolean isUnderline() {
        return isUnderline;
    }

    /**
     * Is zoom x.
     *
     * @return the is zoom x
     */
    public boolean isZoomX() {
        return isZoomX;
    }

    /**
     * Is zoom y.
     *
     * @return the is zoom y
     */
    public boolean isZoomY() {
        return isZoomY;
    }

    /**
     * Sets align type.
     *
     * @param alignType the align type
     */
    public void setAlignType(int alignType) {
        this.alignType = alignType;
    }

    /**
     * Sets bitmap.
     *
     * @param bitmap the bitmap
     */
    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    /**
     * Sets ddi printer type.
     *
     * @param ddiPrtType the ddi printer type
     */
    public void setDdiPrtType(byte ddiPrtType) {
        this.ddiPrtType = ddiPrtType;
    }

    /**
     * Sets dot matrix font.
     *
     * @param dotMatrixFont the dot matrix font
     */
    public void setDotMatrixFont(FontEntity dotMatrixFont) {
        this.dotMatrixFont = dotMatrixFont;
    }

    /**
     * Sets font size.
     *
     * @param fontSize the font size
     */
    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    /**
     * Sets is bold font.
     *
     * @param boldFont the bold font
     */
    public void setIsBoldFont(boolean boldFont) {
        // This setter and getIsBoldFont use the "Is" prefix, unlike isUnderline, isZoomX and
        // isZoomY. Keep the names as they are if callers rely on them.
        isBoldFont = boldFont;
    }

    /**
     * Set letter spacing.
     *
     * @param letterSpacing the letter spacing
     */
    public void setLetterSpacing(int letterSpacing) {
        this.letterSpacing = letterSpacing;
    }

    /**
     * Sets margin left.
     *
     * @param marginLeft the margin left
     */
    public void setMarginLeft(int marginLeft) {
        this.marginLeft = marginLeft;
    }

    /**
     * Sets right text.
     *
     * @param rightText the right text
     */
    public void setRightText(String rightText) {
        this.rightText = rightText;
    }

    /**
     * Sets text.
     *
     * @param text the text
     */
    public void setText(String text) {
        this.text = text;
    }

    /**
     * Sets type.
     *
     * @param type the type
     */
    public void setType(int type) {
        this.type = type;
    }

    /**
     * Sets under line.
     *
     * @param underLine the under line
     */
    public void setUnderline(boolean underLine) {
        isUnderline = underLine;
    }

    /**
     * Sets zoom x.
     *
     * @param zoomX the zoom x
     */
    public void setZoomX(boolean zoomX) {
        isZoomX = zoomX;
    }

    /**
     * Sets zoom y.
     *
     * @param zoomY the zoom y
     */
    public void setZoomY(boolean zoomY) {
        isZoomY = zoomY;
    }
}
