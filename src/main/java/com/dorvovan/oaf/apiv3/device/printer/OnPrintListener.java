/*
 * Callback through which a finished print job reports one integer result code.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public interface OnPrintListener {
    void onPrintResult(int arg0);
}
