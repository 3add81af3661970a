package matrix;

import com.google.zxing.common.BitMatrix;

/**
 * A QR code rendered to a width x height grid of dark and light points.
 */
public final class QrMatrix {
    public final int width;
    public final int height;
    public final BitMatrix bits;

    public QrMatrix(BitMatrix bits) {
        this.bits = bits;
        this.width = bits.getWidth();
        this.height = bits.getHeight();
    }

    public boolean isDark(int x, int y) {
        return bits.get(x, y);
    }
}
