/*
 * On-screen pin pad layout: one android.graphics.Rect per key, thirteen in all, namely mKey1 to
 * mKey10 plus cancel, clear and confirm. The declaration order groups them as keys 1 to 3 with
 * cancel, keys 4 to 6 with clear, and keys 7 to 10 with confirm. Fields are private and have
 * getters only.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public class PinpadLayoutEntity {
    private android.graphics.Rect mKey1;
    private android.graphics.Rect mKey2;
    private android.graphics.Rect mKey3;
    private android.graphics.Rect mKeyCancel;
    private android.graphics.Rect mKey4;
    private android.graphics.Rect mKey5;
    private android.graphics.Rect mKey6;
    private android.graphics.Rect mKeyClear;
    private android.graphics.Rect mKey7;
    private android.graphics.Rect mKey8;
    private android.graphics.Rect mKey9;
    private android.graphics.Rect mKey10;
    private android.graphics.Rect mKeyConfirm;
    /**
     * Each getter hands out the stored Rect itself, not a copy, so changing the returned Rect
     * changes this entity's layout too.
     */
    public android.graphics.Rect getKey1() {
        return mKey1;
    }
    public android.graphics.Rect getKey2() {
        return mKey2;
    }
    public android.graphics.Rect getKey3() {
        return mKey3;
    }
    public android.graphics.Rect getKeyCancel() {
        return mKeyCancel;
    }
    public android.graphics.Rect getKey4() {
        return mKey4;
    }
    public android.graphics.Rect getKey5() {
        return mKey5;
    }
    public android.graphics.Rect getKey6() {
        return mKey6;
    }
    public android.graphics.Rect getKeyClear() {
        return mKeyClear;
    }
    public android.graphics.Rect getKey7() {
        return mKey7;
    }
    public android.graphics.Rect getKey8() {
        return mKey8;
    }
    public android.graphics.Rect getKey9() {
        return mKey9;
    }
    public android.graphics.Rect getKey10() {
        return mKey10;
    }
    public android.graphics.Rect getKeyConfirm() {
        return mKeyConfirm;
    }
}
