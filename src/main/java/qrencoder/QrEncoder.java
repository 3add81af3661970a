/*
 * Encodes text as a QR code with ZXing. The hint map and error level are turned into ZXing's own
 * enums by name, the encoder is run, and its module grid is wrapped in a ModuleMatrix held in
 * result. A ZXing WriterException is rethrown as an EncodeException.
 */
package qrencoder;

import barcode.hints.EncodeException;
import barcode.hints.EncodeHint;

import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.google.zxing.qrcode.encoder.ByteMatrix;
import com.google.zxing.qrcode.encoder.Encoder;

import correction.ErrorLevel;

import java.util.EnumMap;
import java.util.Map;

/**
 * Encodes text as a QR code with ZXing; result holds the code's ModuleMatrix.
 */
public final class QrEncoder {
    public final Object result;

    public QrEncoder(Object result) {
        this.result = result;
    }

    public static QrEncoder encode(String content, ErrorLevel level, Map hints) throws EncodeException {
        Map<EncodeHintType, Object> zxingHints = new EnumMap<>(EncodeHintType.class);
        // A null hints map encodes with no hints.
        if (hints != null) {
            for (Object entry : hints.entrySet()) {
                Map.Entry hint = (Map.Entry) entry;
                // Each key is matched to EncodeHintType by its enum name, so a name ZXing lacks
                // makes valueOf throw IllegalArgumentException.
                zxingHints.put(EncodeHintType.valueOf(((EncodeHint) hint.getKey()).name()), hint.getValue());
            }
        }
        try {
            ByteMatrix matrix = Encoder.encode(content, ErrorCorrectionLevel.valueOf(level.name()), zxingHints).getMatrix();
            // getArray is indexed by row, then column, which is the layout ModuleMatrix expects;
            // the height is the array's length.
            return new QrEncoder(new ModuleMatrix(matrix.getWidth(), matrix.getArray()));
        } catch (WriterException e) {
            throw new EncodeException(e);
        }
    }
}
