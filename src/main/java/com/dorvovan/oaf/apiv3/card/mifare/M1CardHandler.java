/*
 * Calls on an M1 card. authority takes an AuthEntity, the block calls take a BlockEntity and
 * return an int status, and readUid returns a String.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public interface M1CardHandler {
    int readBlock(BlockEntity blockEntity);
    int writeBlock(BlockEntity blockEntity);
    int authority(AuthEntity authEntity);
    int readBlockValue(BlockEntity blockEntity);
    int writeBlockValue(BlockEntity blockEntity);
    int operateBlock(BlockEntity blockEntity);
    String readUid();
}
