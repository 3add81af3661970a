/*
 * Holds the settings for one card transaction: flow type, channel, amounts, ids, a single B9C
 * byte, EC and force-online flags, per-brand QPS flags and limits, supported qpass kinds and a
 * P2PE security configuration. Unlike EmvTransConfigurationEntity, brand options sit here as flat
 * fields rather than in per-brand entities. There are only getters, so each field reads its Java
 * default as declared.
 */
package com.dorvovan.oaf.apiv3.emv;

import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;

public class EmvTransDataEntity {
    /**
     * Declared as Object, so getAlgType gives callers no type information, and they must check and
     * cast the value themselves.
     */
    private Object mAlgType;
    private EmvTransFlowEnum mProcType;
    private String mTraceNo;
    private String mTransAmt;
    private String mCashbackAmt;
    private String mTransDate;
    private String mTransTime;
    private byte[] mMerName;
    private String mMerId;
    private String mTermId;
    /**
     * Signed byte: a value above 127 reads negative when widened to int, for example 0x9C as -100.
     */
    private byte mB9C;
    private boolean mSupportEC;
    private EmvChannelTypeEnum mChannelType;
    private boolean mForceOnline;
    private boolean mDefaultEC;
    private boolean mSupportCDCVM;
    private boolean mSupportQpassFreePwd;
    private boolean mQpbocForGlobal;
    /**
     * getQpassSupport returns this same array object, so any element changed through the returned
     * array changes it here too.
     */
    private QpassEnum[] mQpassSupport;
    private boolean mSupportMasterContactQPS;
    private boolean mSupportVisaContactQPS;
    /**
     * The QPS no-CVM limits are strings, with no numeric check applied here.
     */
    private String mMasterContactNoCvmLimit;
    private String mVisaContactNoCvmLimit;
    private boolean mSupportUnionPayConactlessQps;
    private String mUnionPayConactlessQpsLimit;
    private P2PEConfiguration mSecurityConfiguration;
    public Object getAlgType() {
        return mAlgType;
    }
    public EmvTransFlowEnum getProcType() {
        return mProcType;
    }
    public String getTraceNo() {
        return mTraceNo;
    }
    public String getTransAmt() {
        return mTransAmt;
    }
    public String getCashbackAmt() {
        return mCashbackAmt;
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
    public byte getB9C() {
        return mB9C;
    }
    public boolean isSupportEC() {
        return mSupportEC;
    }
    public EmvChannelTypeEnum getChannelType() {
        return mChannelType;
    }
    public boolean isForceOnline() {
        return mForceOnline;
    }
    public boolean isDefaultEC() {
        return mDefaultEC;
    }
    public boolean isSupportCDCVM() {
        return mSupportCDCVM;
    }
    public boolean isSupportQpassFreePwd() {
        return mSupportQpassFreePwd;
    }
    public boolean isQpbocForGlobal() {
        return mQpbocForGlobal;
    }
    public QpassEnum[] getQpassSupport() {
        return mQpassSupport;
    }
    public boolean isSupportMasterContactQPS() {
        return mSupportMasterContactQPS;
    }
    public boolean isSupportVisaContactQPS() {
        return mSupportVisaContactQPS;
    }
    public String getMasterContactNoCvmLimit() {
        return mMasterContactNoCvmLimit;
    }
    public String getVisaContactNoCvmLimit() {
        return mVisaContactNoCvmLimit;
    }
    public boolean isSupportUnionPayConactlessQps() {
        return mSupportUnionPayConactlessQps;
    }
    public String getUnionPayConactlessQpsLimit() {
        return mUnionPayConactlessQpsLimit;
    }
    public P2PEConfiguration getSecurityConfiguration() {
        return mSecurityConfiguration;
    }
}
