/*
 * Plain holder for one signature pad frame: start byte, command id, length, data, lrc and end
 * byte.
 */
package com.dorvovan.external.protocol;

public class ElecSignFrameData {
    public byte commandId;
    public byte[] data;
    public byte etx;
    public int length;
    public byte lrc;
    public byte stx;
}
