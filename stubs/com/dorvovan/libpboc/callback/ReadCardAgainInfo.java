package com.dorvovan.libpboc.callback;

/**
 * Stand-in for the smart terminal's driver layer (com.dorvovan.libpboc.callback): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class ReadCardAgainInfo {
    public byte getMode() {
        return 0;
    }
}
