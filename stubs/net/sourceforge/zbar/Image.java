package net.sourceforge.zbar;

/**
 * Stand-in for the ZBar barcode library (net.sourceforge.zbar), which no registry serves for the JVM:
 * the members the program calls. It finds no symbol in an image, as a scan of a blank image would.
 */
public class Image {
    private byte[] data;

    public Image(int width, int height) {
    }

    public Image(int width, int height, String format) {
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void destroy() {
        data = null;
    }
}
