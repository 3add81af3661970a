package com.obmelio.ddiinterface2;

import android.graphics.Bitmap;

/**
 * Stand-in for the smart terminal's driver layer (com.obmelio.ddiinterface2): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class Ddi_BT {
    public void drawIntoBitmapDouble(Bitmap arg0, byte[] arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
    }
    public int drawdottextblod_TW(Bitmap arg0, byte[] arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {
        return 0;
    }
    public int drawdottextblod(Bitmap arg0, byte[] arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7, int arg8) {
        return 0;
    }
    public int drawdottext(Bitmap arg0, byte[] arg1, int arg2, int arg3, int arg4, int arg5, int arg6, int arg7) {
        return 0;
    }
}
