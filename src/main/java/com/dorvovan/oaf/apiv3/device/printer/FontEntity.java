/*
 * Holds a dot-matrix font pair, a main font and a font for single-byte characters, together with
 * zoom and bold flags, all changeable through setters. The constructors and the Builder differ
 * only in which fields they fill. Fields a constructor leaves out stay null or false, and the
 * one-argument form reuses the main font for both slots.
 */
package com.dorvovan.oaf.apiv3.device.printer;

/**
 * 字体配置类
 */
public class FontEntity {
    private boolean isZoomX;
    private boolean isZoomY;
    /**
     * No constructor sets this, so it stays false unless setBold or the Builder sets it.
     */
    private boolean isBold;
    private DotMatrixFontEnum font;
    /**
     * Used for characters that fit in one byte; DotMatrixConvert passes its ordinal to the drawing
     * routines.
     */
    private DotMatrixFontEnum ascFont;

    public FontEntity(DotMatrixFontEnum font, DotMatrixFontEnum ascFont, boolean isZoomX, boolean isZoomY) {
        this.ascFont = ascFont;
        this.font = font;
        this.isZoomX = isZoomX;
        this.isZoomY = isZoomY;
    }

    public DotMatrixFontEnum getAscFont() {
        return ascFont;
    }

    public DotMatrixFontEnum getFont() {
        return font;
    }

    public boolean isBold() {
        return isBold;
    }

    public boolean isZoomX() {
        return isZoomX;
    }

    public boolean isZoomY() {
        return isZoomY;
    }

    public void setAscFont(DotMatrixFontEnum ascFont) {
        this.ascFont = ascFont;
    }

    public void setBold(boolean bold) {
        isBold = bold;
    }

    public void setFont(DotMatrixFontEnum font) {
        this.font = font;
    }

    public void setZoomX(boolean zoomX) {
        isZoomX = zoomX;
    }

    public void setZoomY(boolean zoomY) {
        isZoomY = zoomY;
    }

    /**
     * Collects the same five values. An unset zoom or bold stays false, and an unset font makes
     * build pass null to the constructor.
     */
    public static class Builder {
        private boolean isZoomX;
        private boolean isZoomY;
        private boolean isBold;
        private DotMatrixFontEnum font;
        private DotMatrixFontEnum ascFont;

        public FontEntity build() {
            // The one-argument constructor copies font into ascFont, and setAscFont then
            // overwrites it with the builder's value when one was given. Without a setAscFont call,
            // ascFont falls back to font.
            FontEntity fontEntity = new FontEntity(font);
            fontEntity.setAscFont(ascFont != null ? ascFont : font);
            fontEntity.setZoomX(isZoomX);
            fontEntity.setZoomY(isZoomY);
            fontEntity.setBold(isBold);
            return fontEntity;
        }

        public Builder setAscFont(DotMatrixFontEnum ascFont) {
            this.ascFont = ascFont;
            return this;
        }

        public Builder setBold(boolean bold) {
            isBold = bold;
            return this;
        }

        public Builder setFont(DotMatrixFontEnum font) {
            this.font = font;
            return this;
        }

        public Builder setZoomX(boolean zoomX) {
            isZoomX = zoomX;
            return this;
        }

        public Builder setZoomY(boolean zoomY) {
            isZoomY = zoomY;
            return this;
        }
    }

    /**
     * Leaves zoom and bold false. Unlike the Builder and the one-argument form, it stores ascFont
     * as given, even when that is null.
     */
    public FontEntity(DotMatrixFontEnum font, DotMatrixFontEnum ascFont) {
        this.ascFont = ascFont;
        this.font = font;
    }
    /**
     * Both slots point to the same enum, so single-byte and other characters share one cell size.
     */
    public FontEntity(DotMatrixFontEnum font) {
        this.font = font;
        this.ascFont = font;
    }
}
