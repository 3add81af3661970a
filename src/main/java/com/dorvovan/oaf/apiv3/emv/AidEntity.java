/*
 * Holds the terminal's parameters for one application: its AID and version, three TAC strings,
 * floor limit, threshold and target percentages, DDOL, online PIN capability, transaction type,
 * entry mode and four amount limits. Each setter stores its value unchanged, and most getters
 * return it unchanged. The boxed fields are the exception: getAsi and the four Long limit getters
 * turn null into 0, and the limit getters also narrow the value to int.
 */
package com.dorvovan.oaf.apiv3.emv;

public class AidEntity {
    private String mAid;
    /**
     * Boxed so an unset value stays null rather than 0; getAsi hides that difference from callers.
     */
    private Integer mAsi;
    private String mAppVerNum;
    private String mTacDefault;
    private String mTacOnline;
    private String mTacDenial;
    /**
     * Floor limit, threshold and both percentages are plain ints, so they default to 0 and are
     * never null.
     */
    private int mFloorLimit;
    private int mThreshold;
    private int mMaxTargetPercent;
    private int mTargetPercent;
    private String mDDOL;
    private int mOnlinePinCap;
    /**
     * Long, so null can mark a limit as unset; each of the four limit getters reports null as 0.
     */
    private Long mTransLimit;
    private Long mContactlessCvmLimit;
    private Long mContactlessTransLimit;
    private Long mContactlessFloorLimit;
    private String mTransType;
    /**
     * Null until setAidEntryModeEnum runs, and its getter has no fallback value, unlike getAsi.
     */
    private AidEntryModeEnum mAidEntryModeEnum;
    public void setAid(String arg0) {
        this.mAid = arg0;
    }
    public void setAsi(Integer arg0) {
        this.mAsi = arg0;
    }
    public void setAppVerNum(String arg0) {
        this.mAppVerNum = arg0;
    }
    public void setTacDefault(String arg0) {
        this.mTacDefault = arg0;
    }
    public void setTacOnline(String arg0) {
        this.mTacOnline = arg0;
    }
    public void setTacDenial(String arg0) {
        this.mTacDenial = arg0;
    }
    public void setFloorLimit(int arg0) {
        this.mFloorLimit = arg0;
    }
    public void setThreshold(int arg0) {
        this.mThreshold = arg0;
    }
    public void setMaxTargetPercent(int arg0) {
        this.mMaxTargetPercent = arg0;
    }
    public void setTargetPercent(int arg0) {
        this.mTargetPercent = arg0;
    }
    public void setDDOL(String arg0) {
        this.mDDOL = arg0;
    }
    public void setOnlinePinCap(int arg0) {
        this.mOnlinePinCap = arg0;
    }
    public void setTransLimit(Long arg0) {
        this.mTransLimit = arg0;
    }
    public void setContactlessCvmLimit(Long arg0) {
        this.mContactlessCvmLimit = arg0;
    }
    public void setContactlessTransLimit(Long arg0) {
        this.mContactlessTransLimit = arg0;
    }
    public void setContactlessFloorLimit(Long arg0) {
        this.mContactlessFloorLimit = arg0;
    }
    public String getAid() {
        return mAid;
    }
    public int getAsi() {
        // Unboxes a set value, so setAsi(3) gives 3. If never set, or set to null, it gives 0
        // instead of throwing a NullPointerException.
        return mAsi == null ? 0 : mAsi;
    }
    public String getAppVerNum() {
        return mAppVerNum;
    }
    public String getTacDefault() {
        return mTacDefault;
    }
    public String getTacOnline() {
        return mTacOnline;
    }
    public String getTacDenial() {
        return mTacDenial;
    }
    public int getFloorLimit() {
        return mFloorLimit;
    }
    public int getThreshold() {
        return mThreshold;
    }
    public int getMaxTargetPercent() {
        return mMaxTargetPercent;
    }
    public int getTargetPercent() {
        return mTargetPercent;
    }
    public String getDDOL() {
        return mDDOL;
    }
    public int getOnlinePinCap() {
        return mOnlinePinCap;
    }
    public int getTransLimit() {
        // intValue keeps only the low 32 bits: 5000L gives 5000, but 2147483648L gives -2147483648
        // and 4294967296L gives 0, so limits above Integer.MAX_VALUE wrap.
        return mTransLimit == null ? 0 : mTransLimit.intValue();
    }
    public int getContactlessCvmLimit() {
        // Same null-to-0 mapping and 32-bit narrowing as getTransLimit.
        return mContactlessCvmLimit == null ? 0 : mContactlessCvmLimit.intValue();
    }
    public int getContactlessTransLimit() {
        // Null becomes 0, and a set value narrows with intValue as in getTransLimit.
        return mContactlessTransLimit == null ? 0 : mContactlessTransLimit.intValue();
    }
    public int getContactlessFloorLimit() {
        // Null becomes 0, and a set value narrows with intValue as in getTransLimit.
        return mContactlessFloorLimit == null ? 0 : mContactlessFloorLimit.intValue();
    }
    public String getTransType() {
        return mTransType;
    }
    public AidEntryModeEnum getAidEntryModeEnum() {
        return mAidEntryModeEnum;
    }
    public void setTransType(String arg0) {
        this.mTransType = arg0;
    }
    public void setAidEntryModeEnum(AidEntryModeEnum arg0) {
        this.mAidEntryModeEnum = arg0;
    }
}
