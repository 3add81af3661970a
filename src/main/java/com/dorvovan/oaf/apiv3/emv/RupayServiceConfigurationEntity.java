package com.dorvovan.oaf.apiv3.emv;

public class RupayServiceConfigurationEntity {
    private byte[] mServiceId;
    private byte[] mServiceQualifier;
    private byte[] mServiceData;
    private byte[] mPRMissKey;
    private Object mPrmAcqKeyLegacyEntity;
    private Object mPrmAcqKeyNonLegacyEntities;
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
    public Object getPrmAcqKeyLegacyEntity() {
        return mPrmAcqKeyLegacyEntity;
    }
    public Object getPrmAcqKeyNonLegacyEntities() {
        return mPrmAcqKeyNonLegacyEntities;
    }
}
