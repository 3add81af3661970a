/*
 * Names the channel, PICC or ICC, that a transaction runs over.
 */
package com.dorvovan.oaf.apiv3.emv;

public enum EmvChannelTypeEnum {
    FROM_PICC, FROM_ICC;
}
