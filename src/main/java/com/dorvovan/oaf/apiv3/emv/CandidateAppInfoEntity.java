package com.dorvovan.oaf.apiv3.emv;

public class CandidateAppInfoEntity {
    private int mIcti;
    private int mLangPrefer;
    private int mPriority;
    private int mPreferName;
    private String mAid;
    public void setIcti(int arg0) {
        this.mIcti = arg0;
    }
    public void setLangPrefer(int arg0) {
        this.mLangPrefer = arg0;
    }
    public void setPriority(int arg0) {
        this.mPriority = arg0;
    }
    public void setPreferName(int arg0) {
        this.mPreferName = arg0;
    }
    public void setAid(String arg0) {
        this.mAid = arg0;
    }
    public String aid;
    public byte[] icti;
    public byte[] langPrefer;
    public String preferName;
    public int priority;
}
