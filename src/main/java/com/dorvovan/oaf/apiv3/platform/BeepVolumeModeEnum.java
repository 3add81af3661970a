/*
 * Beep volume modes; only the system default mode is defined.
 */
package com.dorvovan.oaf.apiv3.platform;

public enum BeepVolumeModeEnum {
    BEEP_MODE_SYSTEM_DEFAULT;
}
