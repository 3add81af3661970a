/*
 * Style options for one printed line: bold, underline, left margin, and zoom along X and along Y.
 * A new entity has every flag false and a margin of 0 until the setters change them.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public class LineOptionEntity {
    private boolean mBold;
    private boolean mUnderline;
    private int mMarginLeft;
    private boolean mZoomX;
    private boolean mZoomY;
    public boolean isBold() {
        return mBold;
    }
    public void setBold(boolean arg0) {
        this.mBold = arg0;
    }
    public boolean isUnderline() {
        return mUnderline;
    }
    public int getMarginLeft() {
        return mMarginLeft;
    }
    public boolean isZoomX() {
        return mZoomX;
    }
    public boolean isZoomY() {
        return mZoomY;
    }
    public void setZoomX(boolean arg0) {
        this.mZoomX = arg0;
    }
    public void setZoomY(boolean arg0) {
        this.mZoomY = arg0;
    }
    public void setUnderline(boolean arg0) {
        this.mUnderline = arg0;
    }
    /**
     * The margin is stored exactly as given, with no range check here, so a negative value is kept
     * as is.
     */
    public void setMarginLeft(int arg0) {
        this.mMarginLeft = arg0;
    }
}
