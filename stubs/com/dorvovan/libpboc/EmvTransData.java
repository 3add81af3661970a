package com.dorvovan.libpboc;

/**
 * Stand-in for the smart terminal's driver layer (com.dorvovan.libpboc): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class EmvTransData {
    public byte algType;
    public byte b9C;
    public byte[] cashbackAmt;
    public byte channelType;
    public byte[] countryCode;
    public byte[] currencyCode;
    public byte isContactlessSupportSelectApp;
    public byte isDefaultEC;
    public byte isExpressPaySeePhoneTapCardAgain;
    public byte isForceOnline;
    public byte isQpbocForGlobal;
    public byte isQpbocForceOnline;
    public byte isSupportCDCVM;
    public byte isSupportEC;
    public byte isSupportMasterContactQPS;
    public byte isSupportQpassFreePwd;
    public byte isSupportVisaContactQPS;
    public byte isTransitFlag;
    public byte[] masterContactNoCvmLimit;
    public byte[] merId;
    public byte[] merName;
    public int procType;
    public int supportQpassTypes;
    public byte[] termId;
    public byte[] traceNo;
    public byte[] transAmt;
    public byte[] transDate;
    public byte[] transTime;
    public byte[] visaContactNoCvmLimit;
}
