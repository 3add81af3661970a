/*
 * Barcode format selector; it defines no constants, and getValue returns 0.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public enum BarcodeFormatEnum {
    ;

    public int getValue() {
        return 0;
    }
}
