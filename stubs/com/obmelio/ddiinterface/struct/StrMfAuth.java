package com.obmelio.ddiinterface.struct;

/**
 * Stand-in for the smart terminal's driver layer (com.obmelio.ddiinterface.struct): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class StrMfAuth {
    private byte mAuthmode;
    private byte mBlock;
    private byte[] mKey;
    private byte[] mUid;
    public void setAuthmode(byte arg0) {
        this.mAuthmode = arg0;
    }
    public void setBlock(byte arg0) {
        this.mBlock = arg0;
    }
    public void setKey(byte[] arg0) {
        this.mKey = arg0;
    }
    public void setUid(byte[] arg0) {
        this.mUid = arg0;
    }
}
