package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the smart terminal's driver layer (com.obmelio.ddiinterface.struct): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class StrPiccBInfo {
    private int mAtqb_len;
    private byte[] mAtqb;
    private int mAttr_rsp_len;
    private byte[] mAttr_rsp;
    public int getAtqb_len() {
        return mAtqb_len;
    }
    public byte[] getAtqb() {
        return mAtqb;
    }
    public int getAttr_rsp_len() {
        return mAttr_rsp_len;
    }
    public byte[] getAttr_rsp() {
        return mAttr_rsp;
    }
}
