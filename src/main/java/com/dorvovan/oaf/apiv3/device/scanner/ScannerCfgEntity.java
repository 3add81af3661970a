/*
 * Scanner settings, exposed through getters. Only the front CCD and autofocus flags have setters.
 * The bundle, bulk mode, interval and preview flag therefore keep their Java defaults of null,
 * false, 0 and false, since the class has no constructor or other setter.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

public class ScannerCfgEntity {
    private android.os.Bundle mCustomBundle;
    private boolean mUsedFrontCcd;
    private boolean mBulkMode;
    private int mInterval;
    private boolean mAutoFocus;
    private boolean mNeedPreview;
    public android.os.Bundle getCustomBundle() {
        return mCustomBundle;
    }
    public boolean isUsedFrontCcd() {
        return mUsedFrontCcd;
    }
    public boolean isBulkMode() {
        return mBulkMode;
    }
    public int getInterval() {
        return mInterval;
    }
    public boolean isAutoFocus() {
        return mAutoFocus;
    }
    public boolean isNeedPreview() {
        return mNeedPreview;
    }
    public void setUsedFrontCcd(boolean usedFrontCcd) {
        mUsedFrontCcd = usedFrontCcd;
    }
    public void setAutoFocus(boolean autoFocus) {
        mAutoFocus = autoFocus;
    }
}
