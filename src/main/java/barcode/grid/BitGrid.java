package barcode.grid;

/**
 * A width x height grid of dark and light points, packed 32 to an int, row after row: a QR code
 * drawn at its output size.
 */
public final class BitGrid {
    public final int width;
    public final int height;
    /** Ints in one row. */
    public final int rowSize;
    public final int[] bits;

    public BitGrid(int width, int height) {
        this.width = width;
        this.height = height;
        this.rowSize = (width + 31) / 32;
        this.bits = new int[rowSize * height];
    }

    public boolean isDark(int x, int y) {
        return ((bits[y * rowSize + x / 32] >>> (x & 0x1f)) & 1) != 0;
    }
}
