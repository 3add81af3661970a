package com.dorvovan.external.utils;

import java.util.Vector;

public class EscPosUtil {
    private Vector<Byte> mCommand;
    public void addPrintAndFeedLines(byte arg0) {
    }
    public void addSetLineSpacing(byte arg0) {
    }
    public void addSetBarcodeHeight(byte arg0) {
    }
    public void addSetBarcodeWidth(byte arg0) {
    }
    public static final int BARCODE_TYPE = 0;
    public void genCodeB(String arg0) {
    }
    public void addArrayToCommand(byte[] arg0) {
    }
    public void addInitializePrinter() {
    }
    public static final int JUSTIFICATION = 0;
    public void addText(String arg0, String arg1) {
    }
    public void addSelectErrorCorrectionLevelForQRCode(byte arg0) {
    }
    public void addSelectSizeOfModuleForQRCode(byte arg0) {
    }
    public void addStoreQRCodeData(String arg0) {
    }
    public void addPrintQRCode() {
    }
    public Vector<Byte> getCommand() {
        return mCommand;
    }
}
