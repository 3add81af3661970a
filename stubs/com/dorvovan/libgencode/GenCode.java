package com.dorvovan.libgencode;

/**
 * Stand-in for the smart terminal's driver layer (com.dorvovan.libgencode): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs: it makes no code
 * images (no QR code file: -1; no barcode file: null).
 */
public class GenCode {
    public static int genQrcode(String arg0, int arg1, int arg2, int arg3, String arg4) {
        return -1;
    }
    public static String genBarcode(String arg0, int arg1, int arg2, int arg3, int arg4, String arg5) {
        return null;
    }
}
