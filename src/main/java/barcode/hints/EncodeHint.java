/*
 * Constants naming the options an encoder can be given, such as error correction, character set,
 * margin, sizes and version.
 */
package barcode.hints;

public enum EncodeHint  {
    ERROR_CORRECTION,

    CHARACTER_SET,

    DATA_MATRIX_SHAPE,

    MIN_SIZE,

    MAX_SIZE,

    MARGIN,

    PDF417_COMPACT,

    PDF417_COMPACTION,

    PDF417_DIMENSIONS,

    AZTEC_LAYERS,

    QR_VERSION
}
