/*
 * Raw byte fields for a Type B card, passed to getRfCardInfo to receive them.
 */
package com.dorvovan.oaf.apiv3.device.reader;

public class TypeBInfoEntity {
    public byte[] atqb;
    public byte[] attrResp;
}
