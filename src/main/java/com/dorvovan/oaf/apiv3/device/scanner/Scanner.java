/*
 * Sets itself up from a ScannerCfgEntity and scans up to a timeout in seconds, reporting through
 * OnScannerListener. It can also decode supplied image bytes directly.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import java.util.Set;

public interface Scanner {
    void initScanner(ScannerCfgEntity config, OnScannerListener listener);
    int startScan(int scannerTimeoutSec, final OnScannerListener listener);
    void stopScan();
    void closeDecoder();
    String decode(Set<SymbolEnum> symbolEnums, byte[] imageData, int width, int height);
    String decode(byte[] imageData, int width, int height);
}
