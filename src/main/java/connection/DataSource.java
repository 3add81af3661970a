package connection;


import android.graphics.Bitmap;

import app.bluetooth.core.BluetoothException;

/**
 * A printer the receipt and report lines are queued for: text, barcode lines, feeds, images, the
 * cut and the cash drawer; print() sends the queue, finishPrint() drops it and starts afresh.
 */
public interface DataSource {
    void printText(String text);

    void printLine(int style, String text);

    void printLines(int count);

    void printImage(Bitmap bitmap, boolean center);

    void feedPaper();

    void cancelPrint();

    void print() throws BluetoothException;

    void finishPrint();

    void closeConnection();
}
