/*
 * Byte link under ExternalComm and ElectronicSignComm, which treat a negative commWrite result as
 * failure and take commRead's return as the count of bytes read.
 */
package com.dorvovan.external.comm;

public interface CommInterface {
    int commWrite(byte[] data, int length);
    int commRead(final byte[] data, int length);
    int commOpen();
    void commClose();
    void commClearBuffer();
}
