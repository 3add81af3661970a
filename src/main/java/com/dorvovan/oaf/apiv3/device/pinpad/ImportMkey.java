package com.dorvovan.oaf.apiv3.device.pinpad;

public class ImportMkey {
    public void cancel() {
    }
    public int byCom(int arg0, int arg1) {
        return 0;
    }
    public ImportMkey(boolean arg0) {
    }
}
