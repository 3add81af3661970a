/*
 * Plain holder for one frame: header, frame id, two command bytes, data and end byte.
 */
package com.dorvovan.external.protocol;

public class FrameData {
    public byte cmd1;
    public byte cmd2;
    public byte[] data;
    public byte end;
    public byte frameId;
    public byte header;
}
