/*
 * Picks one of three shared Convert instances for each printed line. The choice depends on two
 * capability flags that are computed once at class load by probing the Ddi_BT interface. The
 * instances are static and reused by every caller.
 */
package com.dorvovan.oaf.apiv3.device.printer;

import android.graphics.Typeface;

import com.obmelio.ddiinterface2.Ddi_BT;

class ConvertFactory {

    private static Convert sDotMatrixConvert = new DotMatrixConvert();

    private static Convert sDdiVectorConvert = new DdiVectorConvert();

    private static Convert sDefaultVectorConvert = new DefaultVectorConvert();

    private static boolean isSupportDotMatrix = isSupportDotMatrixInterface();
    private static boolean isSupportDdiVector = isSupportDdiVectorInterface();

    public ConvertFactory() {
    }

    /**
     * A dot matrix font wins first. Next, the DDI vector path is used only when no typeface is
     * given. Otherwise the Paint-based converter is used.
     */
    public static Convert createConvert(PrinterData data, Typeface typeface) {
        if (isSupportDotMatrix && data.getDotMatrixFont() != null) {
            return sDotMatrixConvert;
        }
        if (isSupportDdiVector && typeface == null) {
            return sDdiVectorConvert;
        }
        return sDefaultVectorConvert;
    }

    private static boolean isSupportDdiVectorInterface() {
        boolean result;
        try {
            // This probe calls the drawing method with a null bitmap and empty bytes. Any
            // Exception, missing native library or missing method marks the interface as
            // unsupported.
            new Ddi_BT().drawIntoBitmapDouble(null, new byte[]{}, 0, 0, 0, 0, 0, 0);
            result = true;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            result = false;
        }
        return result;
    }

    private static boolean isSupportDotMatrixInterface() {
        boolean result;
        try {
            // Here support means only that a Ddi_BT can be constructed.
            new Ddi_BT();
            result = true;
        } catch (Exception | UnsatisfiedLinkError | NoSuchMethodError e) {
            result = false;
        }
        return result;
    }
}
