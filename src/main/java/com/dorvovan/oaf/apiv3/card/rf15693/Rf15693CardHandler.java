/*
 * Calls on an Rf15693 card: open and close, presence check, tag selection and state changes, card
 * and security information, and block reads and writes given a start block, a block count and a
 * block size. It can also write or lock the AFI and DSFID and lock single blocks.
 */
package com.dorvovan.oaf.apiv3.card.rf15693;

public interface Rf15693CardHandler {
    void close();
    Rf15693CardEntity getCardInfo();
    byte[] getCardSecInfo(byte startBlock, byte blockNum);
    boolean isCardExist();
    int keepCalm();
    int lockAfi();
    int lockBlock(byte blockId);
    int lockDsfid();
    boolean open();
    byte[] readMultiBlock(byte startBlock, byte blockNum, byte blockSize);
    byte[] readSingleBlock(byte blockNum, byte blockSize);
    int resetReady();
    int selectTag();
    int writeAfi(byte afi);
    int writeDsfid(byte dsfid);
    int writeMultiBlock(byte startBlock, byte blockNum, byte blockSize, byte[] wData);
    int writeSingleBlock(byte blockNum, byte blockSize, byte[] wData);
}
