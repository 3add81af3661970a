/*
 * Key type held in AuthEntity.keyType; KEYTYPE_A is the only constant.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public enum M1KeyTypeEnum {
    KEYTYPE_A;
}
