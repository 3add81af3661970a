/*
 * Algorithm selector for pin pad operations: block ciphers, DUKPT and MAC9606.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum AlgorithmModeEnum {
    DES, SM4, AES, DUKPT, MAC9606;
}
