package net.sourceforge.zbar;

/**
 * Stand-in for the ZBar barcode library (net.sourceforge.zbar), which no registry serves for the JVM:
 * the members the program calls. It finds no symbol in an image, as a scan of a blank image would.
 */
public class Symbol {
    private byte[] data;

    public byte[] getDataBytes() {
        return data;
    }
}
