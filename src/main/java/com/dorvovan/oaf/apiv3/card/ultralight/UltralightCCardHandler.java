/*
 * Card calls: authority with a key bytes, reading or writing a block by address, and sending raw
 * commands.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

public interface UltralightCCardHandler {
    int authority(byte[] key);
    byte[] exchangeCmd(byte[] sendData);
    byte[] readBlock(byte blockAddr);
    int writeBlock(byte blockAddr, final byte[] data);
}
