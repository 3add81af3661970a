package app.star;

/**
 * The header that starts a job for the Star printer, before any command bytes: it starts the
 * printer's mode with ESC * r A (the job ends with ESC * r B) and sends mode, line height,
 * columns and density as one byte each.
 */
public final class PrintHeader {
    public int mode;
    public int height;
    public int columns;
    public int density;

    public byte[] toBytes() {
        return new byte[]{27, '*', 'r', 'A', (byte) mode, (byte) height, (byte) columns, (byte) density};
    }
}
