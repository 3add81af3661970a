package com.dorvovan.oaf.apiv3.emv;

/** The acquirer's legacy PRM key of a RuPay service, with its permanent and temporary check values. */
public class RupayPRMAcqKeyLegacyEntity {
    private byte[] mPRMacqKey;
    private byte[] mPRMacqKCVPermanent;
    private byte[] mPRMacqKCVTemporary;

    public byte[] getPRMacqKey() {
        return mPRMacqKey;
    }

    public byte[] getPRMacqKCVPermanent() {
        return mPRMacqKCVPermanent;
    }

    public byte[] getPRMacqKCVTemporary() {
        return mPRMacqKCVTemporary;
    }
}
