package io;

/** Receives what a serial port's reader thread reads, or the error that stopped it. */
public interface Amount {
    void onNewData(byte[] data);

    void onRunError(Exception e);
}
