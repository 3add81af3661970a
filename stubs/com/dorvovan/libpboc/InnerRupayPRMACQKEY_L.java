package com.dorvovan.libpboc;

/**
 * Stand-in for the smart terminal's driver layer (com.dorvovan.libpboc): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class InnerRupayPRMACQKEY_L {
    public byte[] PRMacqKCVPermanent;
    public byte[] PRMacqKCVTemporary;
    public byte[] PRMacqKey;
}
