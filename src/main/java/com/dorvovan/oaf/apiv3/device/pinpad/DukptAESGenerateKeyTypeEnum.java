/*
 * Key type selector for DUKPT AES key generation; it defines no constants.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DukptAESGenerateKeyTypeEnum {
    ;

    public int getValue() {
        return 0;
    }
}
