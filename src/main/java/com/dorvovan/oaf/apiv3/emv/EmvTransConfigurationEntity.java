/*
 * Holds one transaction's settings: entry mode, process flow, trace number, amounts, date and
 * time, merchant and terminal ids, a type byte, country and currency codes, a contact force-online
 * flag, contactless flags, a P2PE security configuration and one data entity per card brand. The
 * class has getters only and no constructor. As declared, the object fields read null, the flags
 * false and the type byte 0.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;

public class EmvTransConfigurationEntity {
    private boolean mContactlessTransitFlag;
    /**
     * Type from the hsm.p2pe package; it reads null here until the field is assigned.
     */
    private P2PEConfiguration mSecurityConfiguration;
    private EmvEntryModeEnum mEmvEntryModeEnum;
    private EmvProcessFlowEnum mEmvProcessFlowEnum;
    private String mTraceNo;
    /**
     * Amounts are strings, so no numeric range or decimal format is enforced here.
     */
    private String mTransAmount;
    private String mCashbackAmount;
    private String mTransDate;
    private String mTransTime;
    private byte[] mMerName;
    private String mMerId;
    private String mTermId;
    /**
     * A single Java byte, so it holds -128 to 127, and a value such as 0x9C reads negative when
     * widened to int.
     */
    private byte mEmvTransType;
    private boolean mContactForceOnline;
    private String mCountryCode;
    private String mCurrencyCode;
    /**
     * Each brand entity is read on its own and may be null, so check it before dereferencing.
     */
    private UnionPayTransDataEntity mUnionPayTransDataEntity;
    private MasterCardTransDataEntity mMasterCardTransDataEntity;
    private VisaTransDataEntity mVisaTransDataEntity;
    private AmexTransDataEntity mAmexTransDataEntity;
    private boolean mContactlessSupportSelectApp;
    public boolean isContactlessTransitFlag() {
        return mContactlessTransitFlag;
    }
    public P2PEConfiguration getSecurityConfiguration() {
        return mSecurityConfiguration;
    }
    public EmvEntryModeEnum getEmvEntryModeEnum() {
        return mEmvEntryModeEnum;
    }
    public EmvProcessFlowEnum getEmvProcessFlowEnum() {
        return mEmvProcessFlowEnum;
    }
    public String getTraceNo() {
        return mTraceNo;
    }
    public String getTransAmount() {
        return mTransAmount;
    }
    public String getCashbackAmount() {
        return mCashbackAmount;
    }
    public String getTransDate() {
        return mTransDate;
    }
    public String getTransTime() {
        return mTransTime;
    }
    public byte[] getMerName() {
        return mMerName;
    }
    public String getMerId() {
        return mMerId;
    }
    public String getTermId() {
        return mTermId;
    }
    public byte getEmvTransType() {
        return mEmvTransType;
    }
    public boolean isContactForceOnline() {
        return mContactForceOnline;
    }
    public String getCountryCode() {
        return mCountryCode;
    }
    public String getCurrencyCode() {
        return mCurrencyCode;
    }
    public UnionPayTransDataEntity getUnionPayTransDataEntity() {
        return mUnionPayTransDataEntity;
    }
    public MasterCardTransDataEntity getMasterCardTransDataEntity() {
        return mMasterCardTransDataEntity;
    }
    public VisaTransDataEntity getVisaTransDataEntity() {
        return mVisaTransDataEntity;
    }
    public AmexTransDataEntity getAmexTransDataEntity() {
        return mAmexTransDataEntity;
    }
    public boolean isContactlessSupportSelectApp() {
        return mContactlessSupportSelectApp;
    }
}
