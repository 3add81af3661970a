/*
 * Names the eight slots a reader can open, search or close.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public enum CardSlotTypeEnum {
    RF, ICC1, SWIPE, PSAM1, PSAM2, PSAM3, ICC2, ICC3;
}
