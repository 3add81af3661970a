/*
 * MAC calculation mode selector: ECB, CBC, X919 or MAC9606.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum MacAlgorithmModeEnum {
    ECB, CBC, X919, MAC9606;
}
