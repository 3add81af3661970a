/*
 * Reports an int code for scanner setup, and an int code with text for each scan.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

public interface OnScannerListener {
    void onInitResult(int arg0);
    void onScannerResult(int arg0, String arg1);
}
