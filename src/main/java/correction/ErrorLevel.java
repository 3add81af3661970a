package correction;

/**
 * QR code error correction levels, from L (about 7% of the code can be restored) to H (about 30%).
 */
public enum ErrorLevel {
    L, M, Q, H
}
