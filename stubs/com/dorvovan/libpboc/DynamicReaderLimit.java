package com.dorvovan.libpboc;

/**
 * Stand-in for the smart terminal's driver layer (com.dorvovan.libpboc): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class DynamicReaderLimit {
    public byte[] appProgID;
    public byte appProgIDlen;
    public byte[] paywaveCVMLimit;
    public byte[] paywaveFloorLimit;
    public byte[] paywaveRCP;
    public byte[] paywaveTransLimit;
}
