/*
 * Cipher block mode for pin pad calculations: ECB, CBC or OWF2.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum CipherModeEnum {
    ECB, CBC, OWF2;
}
