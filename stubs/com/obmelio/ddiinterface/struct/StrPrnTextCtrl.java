package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the smart terminal's driver layer (com.obmelio.ddiinterface.struct): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class StrPrnTextCtrl {
    private int mOffset;
    private int mAlign;
    private int mAscsize;
    private int mAsczoom;
    private int mNativesize;
    private int mNativezoom;
    private int mFont;
    public void setOffset(int arg0) {
        this.mOffset = arg0;
    }
    public void setAlign(int arg0) {
        this.mAlign = arg0;
    }
    public void setAscsize(int arg0) {
        this.mAscsize = arg0;
    }
    public void setAsczoom(int arg0) {
        this.mAsczoom = arg0;
    }
    public void setNativesize(int arg0) {
        this.mNativesize = arg0;
    }
    public void setNativezoom(int arg0) {
        this.mNativezoom = arg0;
    }
    public void setFont(int arg0) {
        this.mFont = arg0;
    }
}
