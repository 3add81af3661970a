/*
 * Key mode selector for DES calls: KEY_FIRST, KEY_LAST or KEY_ALL.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public enum DesKeyModeEnum {
    KEY_FIRST, KEY_LAST, KEY_ALL;
}
