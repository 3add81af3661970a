/*
 * Printer gray level, in five steps from LEVEL_0 to LEVEL_4.
 */
package com.dorvovan.oaf.apiv3.device.printer;

public enum GrayLevelEnum {
    LEVEL_0, LEVEL_1, LEVEL_2, LEVEL_3, LEVEL_4;
}
