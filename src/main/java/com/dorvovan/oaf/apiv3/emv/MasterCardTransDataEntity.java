/*
 * Brand contact QPS flag and no-CVM limit string; getters only, so these read false and null.
 */
package com.dorvovan.oaf.apiv3.emv;

public class MasterCardTransDataEntity {
    private boolean mSupportContactQPS;
    private String mContactNoCvmLimit;
    public boolean isSupportContactQPS() {
        return mSupportContactQPS;
    }
    public String getContactNoCvmLimit() {
        return mContactNoCvmLimit;
    }
}
