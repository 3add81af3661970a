package com.dorvovan.libpboc.callback;

/**
 * Stand-in for the smart terminal's driver layer (com.dorvovan.libpboc.callback): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class CandidateAppInfo {
    public String getAid() {
        return null;
    }
    public byte[] getIcti() {
        return null;
    }
    public byte[] getLangPrefer() {
        return null;
    }
    public int getPriority() {
        return 0;
    }
    public String getPreferName() {
        return null;
    }
}
