/*
 * Contactless card kinds returned by getRfCardType and accepted by setReadOnlyOneCardType.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public enum RfCardTypeEnum {
    ULTRALIGHT, TYPE_A_CPU, S50, S70, S50_PRO, S70_PRO, MEMORY_OTHER, TYPE_B_CPU, FELICA;
}
