/*
 * Plain holder for one frame's fields; it is the type that MPosProtocol's form takes and its parse
 * returns.
 */
package com.dorvovan.external.protocol;

public class MPosFrameData {
    public byte cmd;
    public byte cmdClass;
    public byte[] data;
    public byte etx;
    public byte orderNo;
    public byte packageMode;
    public byte stx;
}
