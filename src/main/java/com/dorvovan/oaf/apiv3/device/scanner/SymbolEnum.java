/*
 * Barcode symbologies a decoder can be told to look for.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

public enum SymbolEnum {
    EAN8, UPCE0, UPCE1, UPCA, EAN13, COMPOSITE, RSS, CODABAR, CODE39, CODE93, CODE128, PDF417, QR, DATAMATRIX, INT25;
}
