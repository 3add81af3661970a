package qrencoder;

/**
 * The modules of an encoded QR code, cells[row][column] 1 for dark and 0 for light.
 */
public final class ModuleMatrix {
    public final int columns;
    public final byte[][] cells;

    public ModuleMatrix(int columns, byte[][] cells) {
        this.columns = columns;
        this.cells = cells;
    }
}
