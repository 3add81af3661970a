/*
 * Builds a QR symbol in matrix, indexed row first. setMask draws the patterns and marks them in
 * function, reserves the format areas, encodes data into 100 codewords and places them, masks only
 * the data modules and last writes the real format bits. data must be set before setMask;
 * getModule reads the result.
 */
package pdflib;

import app.galois.GenericGF;

/**
 * A QR code of version 4 (33 x 33 modules), error correction level L, holding data in byte mode;
 * it takes at most 78 bytes, further bytes are left out. setMask builds the symbol with one of the
 * eight mask patterns, so the caller can score them and keep the best.
 */
public final class Rollback {
    private static final int SIZE = 33;
    /**
     * Version 4 at level L has 100 codewords in one block: 80 data and 20 error correction, so the
     * correction simply follows the data.
     */
    private static final int DATA_CODEWORDS = 80;
    private static final int EC_CODEWORDS = 20;

    public byte[] data;
    public boolean[][] matrix;
    public float offsetX;
    public float offsetY;
    /** Whether the last symbol was built only to be scored. */
    public boolean trial;
    /**
     * Marks modules of patterns and format bits, which placing and masking leave alone.
     */
    private boolean[][] function;

    /** Builds the symbol with the given mask pattern (0 to 7). */
    public void setMask(int mask, boolean trial) {
        this.trial = trial;
        matrix = new boolean[SIZE][SIZE];
        function = new boolean[SIZE][SIZE];
        for (int i = 0; i < SIZE; i++) {
            set(6, i, i % 2 == 0);
            set(i, 6, i % 2 == 0);
        }
        // Finder centres at three corners; the reach of 4 also draws the light separator where it
        // falls inside the symbol.
        finder(3, 3);
        finder(SIZE - 4, 3);
        finder(3, SIZE - 4);
        for (int dy = -2; dy <= 2; dy++) {
            for (int dx = -2; dx <= 2; dx++) {
                set(26 + dx, 26 + dy, Math.max(Math.abs(dx), Math.abs(dy)) != 1);
            }
        }
        // Format areas must be marked before placing so codewords skip them; their real bits
        // depend on the mask and come last.
        format(0);
        place(codewords());
        for (int y = 0; y < SIZE; y++) {
            for (int x = 0; x < SIZE; x++) {
                if (!function[y][x] && masked(mask, x, y)) {
                    matrix[y][x] = !matrix[y][x];
                }
            }
        }
        format(mask);
    }

    public boolean getModule(int row, int column) {
        return matrix[row][column];
    }

    private void set(int x, int y, boolean dark) {
        matrix[y][x] = dark;
        function[y][x] = true;
    }

    private void finder(int cx, int cy) {
        for (int dy = -4; dy <= 4; dy++) {
            for (int dx = -4; dx <= 4; dx++) {
                int distance = Math.max(Math.abs(dx), Math.abs(dy));
                int x = cx + dx;
                int y = cy + dy;
                if (x >= 0 && x < SIZE && y >= 0 && y < SIZE) {
                    set(x, y, distance != 2 && distance != 4);
                }
            }
        }
    }

    /** The 15 format bits (level L, the mask) in both places, and the dark module. */
    private void format(int mask) {
        // Level L's bits 01 above the three mask bits; mask 2 gives 01010, which is 10.
        int value = 1 << 3 | mask;
        int remainder = value;
        // Ten shift-and-reduce rounds leave the 10-bit BCH remainder of value by 0x537, which goes
        // below the 5 value bits before the XOR.
        for (int i = 0; i < 10; i++) {
            remainder = (remainder << 1) ^ ((remainder >>> 9) * 0x537);
        }
        int bits = (value << 10 | remainder) ^ 0x5412;
        // First copy: bits 0 to 5 down column 8 skipping the timing row 6, then bits 9 to 14
        // leftwards along row 8.
        for (int i = 0; i <= 5; i++) {
            set(8, i, bit(bits, i));
        }
        set(8, 7, bit(bits, 6));
        set(8, 8, bit(bits, 7));
        set(7, 8, bit(bits, 8));
        for (int i = 9; i < 15; i++) {
            set(14 - i, 8, bit(bits, i));
        }
        // Second copy: bits 0 to 7 along row 8 from the right edge, bits 8 to 14 down column 8
        // over rows 26 to 32.
        for (int i = 0; i < 8; i++) {
            set(SIZE - 1 - i, 8, bit(bits, i));
        }
        for (int i = 8; i < 15; i++) {
            set(8, SIZE - 15 + i, bit(bits, i));
        }
        set(8, SIZE - 8, true);
    }

    /** Mode, length, data, terminator and padding, then the Reed-Solomon error correction. */
    private byte[] codewords() {
        // At most 78 bytes: 12 header bits plus 624 data bits leave 4 for the terminator in the
        // 640 available.
        int length = Math.min(data.length, DATA_CODEWORDS - 2);
        byte[] all = new byte[DATA_CODEWORDS + EC_CODEWORDS];
        int bitCount = 0;
        bitCount = append(all, bitCount, 4, 4);
        bitCount = append(all, bitCount, length, 8);
        for (int i = 0; i < length; i++) {
            bitCount = append(all, bitCount, data[i] & 0xff, 8);
        }
        // E.g. 10 bytes give 92 bits, 96 with the terminator, so padding starts at codeword 12.
        bitCount = append(all, bitCount, 0, Math.min(4, DATA_CODEWORDS * 8 - bitCount));
        int next = (bitCount + 7) / 8;
        for (int pad = 0; next < DATA_CODEWORDS; next++, pad++) {
            all[next] = (byte) (pad % 2 == 0 ? 0xEC : 0x11);
        }
        GenericGF field = GenericGF.QR_CODE_FIELD_256;
        // divisor holds the generator polynomial, the product of (x - 2^i) for i from 0 to 19,
        // highest coefficient first and its leading 1 omitted; each round multiplies by the next
        // factor.
        int[] divisor = new int[EC_CODEWORDS];
        divisor[EC_CODEWORDS - 1] = 1;
        int root = 1;
        for (int i = 0; i < EC_CODEWORDS; i++) {
            for (int j = 0; j < EC_CODEWORDS; j++) {
                divisor[j] = field.multiply(divisor[j], root);
                if (j + 1 < EC_CODEWORDS) {
                    divisor[j] ^= divisor[j + 1];
                }
            }
            root = field.multiply(root, 2);
        }
        int[] remainder = new int[EC_CODEWORDS];
        // Polynomial long division of the data codewords by the generator; the remainder is the
        // error correction.
        for (int i = 0; i < DATA_CODEWORDS; i++) {
            int factor = (all[i] & 0xff) ^ remainder[0];
            System.arraycopy(remainder, 1, remainder, 0, EC_CODEWORDS - 1);
            remainder[EC_CODEWORDS - 1] = 0;
            for (int j = 0; j < EC_CODEWORDS; j++) {
                remainder[j] ^= field.multiply(divisor[j], factor);
            }
        }
        for (int i = 0; i < EC_CODEWORDS; i++) {
            all[DATA_CODEWORDS + i] = (byte) remainder[i];
        }
        return all;
    }

    private static int append(byte[] out, int bitCount, int value, int bits) {
        // Writes value's low bits most significant first; it only sets ones, relying on the zeroed
        // array.
        for (int i = bits - 1; i >= 0; i--, bitCount++) {
            if (((value >>> i) & 1) != 0) {
                out[bitCount >>> 3] |= (byte) (0x80 >>> (bitCount & 7));
            }
        }
        return bitCount;
    }

    /** Two-module columns from the bottom right, upwards and downwards in turn, skipping column 6. */
    private void place(byte[] codewords) {
        int i = 0;
        for (int right = SIZE - 1; right >= 1; right -= 2) {
            // Column 6 holds the timing pattern, so the pairs after column 8 shift to (5, 4), (3,
            // 2) and (1, 0).
            if (right == 6) {
                right = 5;
            }
            for (int vertical = 0; vertical < SIZE; vertical++) {
                for (int j = 0; j < 2; j++) {
                    int x = right - j;
                    // Direction alternates per pair: right 32 goes up, 30 down, and 5 down after 8
                    // went up.
                    boolean upward = ((right + 1) & 2) == 0;
                    int y = upward ? SIZE - 1 - vertical : vertical;
                    // Modules left once all 800 bits are placed stay light.
                    if (!function[y][x] && i < codewords.length * 8) {
                        matrix[y][x] = bit(codewords[i >>> 3], 7 - (i & 7));
                        i++;
                    }
                }
            }
        }
    }

    private static boolean masked(int mask, int x, int y) {
        switch (mask) {
            case 0:
                // x is the column and y the row; e.g. mask 0 flips (1, 1) as 2 is even.
                return (x + y) % 2 == 0;
            case 1:
                return y % 2 == 0;
            case 2:
                return x % 3 == 0;
            case 3:
                return (x + y) % 3 == 0;
            case 4:
                return (x / 3 + y / 2) % 2 == 0;
            case 5:
                return x * y % 2 + x * y % 3 == 0;
            case 6:
                return (x * y % 2 + x * y % 3) % 2 == 0;
            default:
                return ((x + y) % 2 + x * y % 3) % 2 == 0;
        }
    }

    private static boolean bit(int value, int index) {
        return ((value >>> index) & 1) != 0;
    }
}
