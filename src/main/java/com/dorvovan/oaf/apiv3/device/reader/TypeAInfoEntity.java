/*
 * Raw byte fields for a Type A card, passed to getRfCardInfo to receive them.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public class TypeAInfoEntity {
    public byte[] atqa;
    public byte[] ats;
    public byte[] sak;
    public byte[] uid;
}
