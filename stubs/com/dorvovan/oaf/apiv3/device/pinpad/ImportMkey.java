package com.dorvovan.oaf.apiv3.device.pinpad;

/**
 * Stand-in for the smart terminal's master key import from a key loader on a serial port, a device
 * that is not rebuilt here: no key loader is attached, so an import fails (-1).
 */
public class ImportMkey {
    public void cancel() {
    }
    public int byCom(int arg0, int arg1) {
        return -1;
    }
    public ImportMkey(boolean arg0) {
    }
}
