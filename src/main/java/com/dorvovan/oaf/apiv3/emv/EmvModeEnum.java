/*
 * Four modes a transaction can take: MSD, EMV, UNDEF or LEGACY.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvModeEnum {
    MSD, EMV, UNDEF, LEGACY;
}
