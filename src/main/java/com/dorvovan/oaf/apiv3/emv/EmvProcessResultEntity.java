/*
 * Collects what a finished card process yields, and is passed with a code to onFinish: currency
 * codes, balances, load and transaction logs, and script result bytes. All values are written
 * through setters, and the class has no getters.
 */
package com.dorvovan.oaf.apiv3.emv;

import java.util.List;

public class EmvProcessResultEntity {
    private byte[] mCurrencyCode;
    private byte[] mEcBalance;
    private byte[] mSecondCurrencyCode;
    private byte[] mSecondEcBalance;
    private List<EmvCardLoadLogEntity> mEmvLoadLog;
    private List<EmvCardLogEntity> mEmvLog;
    private byte[] mScriptResult;
    public void setCurrencyCode(byte[] arg0) {
        this.mCurrencyCode = arg0;
    }
    public void setEcBalance(byte[] arg0) {
        this.mEcBalance = arg0;
    }
    public void setSecondCurrencyCode(byte[] arg0) {
        this.mSecondCurrencyCode = arg0;
    }
    public void setSecondEcBalance(byte[] arg0) {
        this.mSecondEcBalance = arg0;
    }
    public void setEmvLoadLog(List<EmvCardLoadLogEntity> arg0) {
        this.mEmvLoadLog = arg0;
    }
    public void setEmvLog(List<EmvCardLogEntity> arg0) {
        this.mEmvLog = arg0;
    }
    public void setScriptResult(byte[] arg0) {
        this.mScriptResult = arg0;
        // Stores the same array reference in the public field, so callers can read the script
        // result without a getter; a later change to the array shows through both fields.
        this.scriptResult = arg0;
    }
    public byte[] scriptResult;
}
