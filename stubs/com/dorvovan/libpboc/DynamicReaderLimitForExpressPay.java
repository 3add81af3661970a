package com.dorvovan.libpboc;

/**
 * Stand-in for the smart terminal's driver layer (com.dorvovan.libpboc): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class DynamicReaderLimitForExpressPay {
    public byte[] CVMLimit;
    public byte CVMLimitlen;
    public byte[] FloorLimit;
    public byte FloorLimitlen;
    public byte[] appProgID;
    public byte enable;
    public byte supportCVMLimitCheck;
    public byte supportFloorLimitCheck;
    public byte supportRCTLCheck;
    public byte[] transLimit;
    public byte transLimitlen;
}
