/*
 * Argument of M1CardHandler.authority: block number, key type, key bytes and the card's uid.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

public class AuthEntity {
    public int blkNo;
    public M1KeyTypeEnum keyType;
    public byte[] pwd;
    public String uid;
}
