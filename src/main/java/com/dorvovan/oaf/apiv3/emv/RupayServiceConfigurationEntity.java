/*
 * Holds one service's configuration: id, qualifier and data bytes, a PRMiss key, one legacy
 * acquirer key and a list of non-legacy acquirer keys. Each getter returns its stored reference
 * directly, so a caller that changes a returned array or list changes this object as well.
 */
package com.dorvovan.oaf.apiv3.emv;

public class RupayServiceConfigurationEntity {
    private byte[] mServiceId;
    private byte[] mServiceQualifier;
    private byte[] mServiceData;
    private byte[] mPRMissKey;
    private RupayPRMAcqKeyLegacyEntity mPrmAcqKeyLegacyEntity;
    private java.util.List<RupayPRMAcqKeyNonLegacyEntity> mPrmAcqKeyNonLegacyEntities;
    public byte[] getServiceId() {
        return mServiceId;
    }
    public byte[] getServiceQualifier() {
        return mServiceQualifier;
    }
    public byte[] getServiceData() {
        return mServiceData;
    }
    public byte[] getPRMissKey() {
        return mPRMissKey;
    }
    public RupayPRMAcqKeyLegacyEntity getPrmAcqKeyLegacyEntity() {
        return mPrmAcqKeyLegacyEntity;
    }
    public java.util.List<RupayPRMAcqKeyNonLegacyEntity> getPrmAcqKeyNonLegacyEntities() {
        return mPrmAcqKeyNonLegacyEntities;
    }
}
