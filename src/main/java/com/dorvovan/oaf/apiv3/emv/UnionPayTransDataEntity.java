/*
 * Holds one brand's options: force-online, CDCVM support, the global flag, contactless QPS support
 * and its limit string. They match the same-named flat fields of EmvTransDataEntity. There are
 * only getters, so the flags read false and the limit reads null as declared.
 */
package com.dorvovan.oaf.apiv3.emv;

public class UnionPayTransDataEntity {
    private boolean mForceOnline;
    private boolean mSupportCDCVM;
    private boolean mQpbocForGlobal;
    private boolean mSupportContactlessQps;
    private String mContactlessQpsLimit;
    public boolean isForceOnline() {
        return mForceOnline;
    }
    public boolean isSupportCDCVM() {
        return mSupportCDCVM;
    }
    public boolean isQpbocForGlobal() {
        return mQpbocForGlobal;
    }
    public boolean isSupportContactlessQps() {
        return mSupportContactlessQps;
    }
    public String getContactlessQpsLimit() {
        return mContactlessQpsLimit;
    }
}
