/*
 * Builds a TLV byte block that carries the option settings for one EMV transaction. The fields
 * hold those settings: init() resets them to defaults, the setters or
 * getTransTlv(EmvTransDataEntity) fill them, and getTransTlv() writes them in a fixed tag order
 * into the shared mBuffer, which it resets on each call. The entity overload maps channel, flow
 * type, category byte and scheme list onto the fields and left-pads numeric strings with zeros. It
 * then hands off to the no-argument serializer. Serializing also trims several string fields in
 * place, so after a call the fields hold the trimmed values.
 */
package com.dorvovan.oaf.apiv3.emv;

import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.TlvUtils;

class EmvOptionAttribute {

    private static final String TAG_9C = "";
    private static final String TAG_PROCESS_TYPE = "";
    private static final String TAG_FORCE_ONLINE = "";
    private static final String TAG_TRANS_TYPE = "";
    private static final String TAG_TRACE_NO = "";
    private static final String TAG_AMOUNT = "";
    private static final String TAG_OTHER_AMOUNT = "";
    private static final String TAG_TRANS_DATE = "";
    private static final String TAG_TRANS_TIME = "";
    private static final String TAG_MER_NAME = "";
    private static final String TAG_MER_ID = "";
    private static final String TAG_TERM_ID = "";
    private static final String TAG_SUPPORT_GM = "";
    private static final String TAG_DEFAULT_EC = "";
    private static final String TAG_SUPPORT_Q = "";
    private static final String TAG_SUPPORT_CDCVM = "";
    private static final String TAG_QPASS_SUPPORT = "";
    private static final String TAG_SUPPORT_QPASS_FREE_PWD = "";

// 9c
    private byte transCategory;
    private byte processType;
    private boolean isForceOnline;
    private byte transType;
    private String traceNo;
    private String amount;
    private String otherAmount;
    private String transDate;
    private String transTime;
    /**
     * Raw bytes that are written to the TLV unchanged, unlike merId and termId, which are
     * converted with string2ASCIIByteArray.
     */
    private byte[] merName;
    private String merId;
    private String termId;
    private boolean isSupportGM;
    private boolean isDefaultEC;
    private boolean isSupportQ;
    private boolean isSupportCDCVM;
    /**
     * Bit mask with one bit per contactless scheme (0x01 to 0x20). The init value 0xFF stays in
     * place until the entity overload receives a non-null scheme list.
     */
    private int qpassSupport;
    private boolean isSupportQpassFreePwd;


    /**
     * Grows past its initial 256 bytes as needed. Each serialization resets it first, so one
     * result never holds data from an earlier call.
     */
    private AutoIncreaseBuffer mBuffer = new AutoIncreaseBuffer(256);

    /**
     * Calls init() so that a new instance starts from the same defaults that a reset gives.
     */
    public EmvOptionAttribute() {
        init();
    }

    /**
     * Never truncates: a source at least len long is returned as is, and null becomes len pad
     * characters. Example: leftPad("123", 8, '0') inserts five zeros at index 0 to give
     * "00000123".
     */
    private static String leftPad(String source, int len, char append){
        if(!(source == null || source.length() < len)){
            return source;
        }

        StringBuilder str = new StringBuilder(source == null ? "" : source);
        while(str.length() < len){
            str.insert(0, append);
        }

        return str.toString();
    }

    /**
     * Works like leftPad but appends at the end. Example: rightPad("AB", 4, ' ') gives "AB  ", and
     * a longer source comes back unchanged.
     */
    private static String rightPad(String source, int len, char append){
        if(!(source == null || source.length() < len)){
            return source;
        }

        StringBuilder str = new StringBuilder(source == null ? "" : source);
        while(str.length() < len){
            str.append(append);
        }

        return str.toString();
    }

    /**
     * 获取交易属性TLV
     */
    public byte[] getTransTlv(){
        // Clears output from any earlier call, because the buffer is shared state.
        mBuffer.reset();
        // Flag and type values are single bytes, and booleans are written as 1 or 0.
        TlvUtils.getTLVData(mBuffer, TAG_PROCESS_TYPE, new byte[]{processType});
        TlvUtils.getTLVData(mBuffer, TAG_9C, new byte[]{transCategory});
        TlvUtils.getTLVData(mBuffer, TAG_TRANS_TYPE, new byte[]{transType});
        TlvUtils.getTLVData(mBuffer, TAG_FORCE_ONLINE, new byte[]{(byte)(isForceOnline ? 1 : 0)});
        // Keeps the first 8 characters. Example: "123456789" becomes "12345678". The field itself
        // is overwritten with the trimmed value.
        traceNo = traceNo.length() > 8 ? traceNo.substring(0, Math.min(8, traceNo.length())) : traceNo;
        TlvUtils.getTLVData(mBuffer, TAG_TRACE_NO, ByteUtils.hexString2ByteArray(traceNo));

        // A null amount skips the tag entirely, while longer values keep their leftmost 12
        // characters. Example: "1234567890123" becomes "123456789012". Nothing pads here; only the
        // entity path pads.
        amount = amount == null ? amount : amount.length() > 12 ? amount.substring(0, Math.min(12, amount.length())) : amount;
        if(amount != null) {
            TlvUtils.getTLVData(mBuffer, TAG_AMOUNT, ByteUtils.hexString2ByteArray(amount));
        }
        otherAmount = otherAmount == null ? otherAmount : otherAmount.length() > 12 ? otherAmount.substring(0, Math.min(12, otherAmount.length())) : otherAmount;
        if(otherAmount != null) {
            TlvUtils.getTLVData(mBuffer, TAG_OTHER_AMOUNT, ByteUtils.hexString2ByteArray(otherAmount));
        }
        // Date and time keep their last 6 characters rather than their first. Example: "12345678"
        // becomes "345678".
        transDate = transDate.length() > 6 ? transDate.substring(transDate.length() - 6, transDate.length()) : transDate;
        TlvUtils.getTLVData(mBuffer, TAG_TRANS_DATE, ByteUtils.hexString2ByteArray(transDate));
        transTime = transTime.length() > 6 ? transTime.substring(transTime.length() - 6, transTime.length()) : transTime;
        TlvUtils.getTLVData(mBuffer, TAG_TRANS_TIME, ByteUtils.hexString2ByteArray(transTime));
        TlvUtils.getTLVData(mBuffer, TAG_MER_NAME, merName);
        // Keeps the first 15 characters, then writes them as ASCII bytes rather than as a hex
        // string.
        merId = merId.length() > 15 ? merId.substring(0, Math.min(15, merId.length())) : merId;
        TlvUtils.getTLVData(mBuffer, TAG_MER_ID, ByteUtils.string2ASCIIByteArray(merId));
        termId = termId.length() > 8 ? termId.substring(0, Math.min(8, termId.length())) : termId;
        TlvUtils.getTLVData(mBuffer, TAG_TERM_ID, ByteUtils.string2ASCIIByteArray(termId));
        TlvUtils.getTLVData(mBuffer, TAG_SUPPORT_GM, new byte[]{(byte)(isSupportGM ? 1 : 0)});
        TlvUtils.getTLVData(mBuffer, TAG_DEFAULT_EC, new byte[]{(byte)(isDefaultEC ? 1 : 0)});
        TlvUtils.getTLVData(mBuffer, TAG_SUPPORT_Q, new byte[]{(byte)(isSupportQ ? 1 : 0)});
        TlvUtils.getTLVData(mBuffer, TAG_SUPPORT_CDCVM, new byte[]{(byte)(isSupportCDCVM ? 1 : 0)});
        // The cast keeps only the low byte of the mask. The default 0xFF is written as 0xFF.
        TlvUtils.getTLVData(mBuffer, TAG_QPASS_SUPPORT, new byte[]{(byte)qpassSupport});
        TlvUtils.getTLVData(mBuffer, TAG_SUPPORT_QPASS_FREE_PWD, new byte[]{(byte)(isSupportQpassFreePwd ? 1 : 0)});

        return mBuffer.toByteArray();
    }

    /**
     * Restores every field to its default and clears the buffer. Amounts go back to null, so their
     * tags are left out until they are set again.
     */
    public void init(){

        transCategory = 0x00;
        processType = (byte) 0x01;
        isForceOnline = false;
        transType = (byte) 0x01;
        traceNo = "00000000";
        amount = null;
        otherAmount = null;
        transDate = "000000";
        transTime = "000000";
        merName = new byte[0];
        merId = "000000000000000";
        termId = "00000000";
        isSupportGM = false;
        isDefaultEC = false;
        isSupportQ = false;
        isSupportCDCVM = false;
        qpassSupport = 0xFF;
        isSupportQpassFreePwd = false;
        mBuffer.reset();

    }


    /**
     * Stored as given. getTransTlv() trims an over-long value but never pads a short one.
     */
    public void setAmount(String amount) {
        this.amount = amount;
    }

    /**
     * Sets the category byte that is written under TAG_9C. In the entity path, this byte also
     * picks transType.
     */
    public void setB9c(byte b9c) {
        this.transCategory = b9c;
    }

    public void setDefaultEC(boolean defaultEC) {
        isDefaultEC = defaultEC;
    }

    public void setForceOnline(boolean forceOnline) {
        isForceOnline = forceOnline;
    }

    public void setMerId(String merId) {
        this.merId = merId;
    }

    public void setMerName(byte[] merName) {
        this.merName = merName;
    }

    public void setOtherAmount(String otherAmount) {
        this.otherAmount = otherAmount;
    }

    public void setProcessType(byte processType) {
        this.processType = processType;
    }

    public void setSupportCDCVM(boolean supportCDCVM) {
        isSupportCDCVM = supportCDCVM;
    }

    public void setSupportGM(boolean supportGM) {
        isSupportGM = supportGM;
    }

    public void setSupportQ(boolean supportQ) {
        isSupportQ = supportQ;
    }

    public void setTermId(String termId) {
        this.termId = termId;
    }

    public void setTraceNo(String traceNo) {
        this.traceNo = traceNo;
    }

    public void setTransDate(String transDate) {
        this.transDate = transDate;
    }

    public void setTransTime(String transTime) {
        this.transTime = transTime;
    }

    public void setTransType(byte transType) {
        this.transType = transType;
    }

    /**
     * Returns null for a null entity and otherwise overwrites most fields. isSupportQ is only ever
     * set to true here, never cleared, and qpassSupport changes only for a non-null list. Values
     * from earlier calls or setters therefore remain unless init() runs first.
     */
    public byte[] getTransTlv(EmvTransDataEntity emvTransDataEntity){
        if(emvTransDataEntity == null)
            return null;


        boolean isFromPicc = emvTransDataEntity.getChannelType() == EmvChannelTypeEnum.FROM_PICC;

        // Every flow other than SIMPLE gets process type 0x06.
        processType = 0x06;
        if(emvTransDataEntity.getProcType() == EmvTransFlowEnum.SIMPLE)
            processType = 0x01;
        isForceOnline = emvTransDataEntity.isForceOnline();

        // 0x0B is chosen only for a FULL flow with EC support that does not come from PICC. Every
        // other case starts at 0x01.
        transType = 0x01;
        if(emvTransDataEntity.isSupportEC() && emvTransDataEntity.getProcType() == EmvTransFlowEnum.FULL && !isFromPicc)
            transType = 0x0B;

        if(emvTransDataEntity.getProcType() == EmvTransFlowEnum.QPASS && isFromPicc){
            isSupportQ = true;
        }

        transCategory = emvTransDataEntity.getB9C();
        // Overrides transType from the category byte. Case 23 is decimal (0x17) and applies only
        // to FULL flows. 0x60, 0x62 and 0x63 map to 0x21, 0x22 and 0x23 for any flow, and other
        // categories keep the earlier choice.
        switch (transCategory) {
            case 23:
                if(emvTransDataEntity.getProcType() == EmvTransFlowEnum.FULL)
                    transType = 0x26;
                break;
            case 0x60:
                transType = 0x21;
                break;
            case 0x62:
                transType = 0x22;
                break;
            case 0x63:
                transType = 0x23;
                break;
        }

        // Padding brings short values up to the width that getTransTlv() expects. Values that are
        // too long are trimmed later, during serialization.
        traceNo = leftPad(emvTransDataEntity.getTraceNo(), 8, '0');
        // The assignment inside isEmpty stores the entity value first. A null or empty amount is
        // therefore kept as given, and a null one drops the tag. Example: "100" becomes
        // "000000000100".
        amount = TextUtils.isEmpty(amount = emvTransDataEntity.getTransAmt()) ? amount : leftPad(emvTransDataEntity.getTransAmt(), 12, '0');
        otherAmount = TextUtils.isEmpty(otherAmount = emvTransDataEntity.getCashbackAmt()) ? otherAmount : leftPad(emvTransDataEntity.getCashbackAmt(), 12, '0');
        transDate = leftPad(emvTransDataEntity.getTransDate(), 6, '0');
        transTime = leftPad(emvTransDataEntity.getTransTime(), 6, '0');
        merName = emvTransDataEntity.getMerName();
        merId = leftPad(emvTransDataEntity.getMerId(), 15, '0');
        termId = leftPad(emvTransDataEntity.getTermId(), 8, '0');
        // The GM flag is true only when the algorithm type equals SM2.
        isSupportGM = EmvAlgorithmTypeEnum.SM2.equals(emvTransDataEntity.getAlgType());
        isDefaultEC = emvTransDataEntity.isDefaultEC();
        isSupportCDCVM = emvTransDataEntity.isSupportCDCVM();
        QpassEnum[] qpassEnums;
        // Builds the mask with OR. Example: QPBOC plus PAYPASS gives 0x01 | 0x04 = 0x05. An empty
        // array gives 0x00, and duplicate entries leave the mask unchanged.
        if((qpassEnums = emvTransDataEntity.getQpassSupport()) != null){
            qpassSupport = 0x00;
            for(QpassEnum qpass: qpassEnums){
                switch (qpass){
                    case QPBOC:
                        qpassSupport |= 0x01;
                        break;
                    case PAYWAVE:
                        qpassSupport |= 0x02;
                        break;
                    case PAYPASS:
                        qpassSupport |= 0x04;
                        break;
                    case AMEX:
                        qpassSupport |= 0x08;
                        break;
                    case DISCOVER:
                        qpassSupport |= 0x10;
                        break;
                    case JCB:
                        qpassSupport |= 0x20;
                        break;
                }
            }
        }

        isSupportQpassFreePwd = emvTransDataEntity.isSupportQpassFreePwd();

        // Serializes the fields that were just filled, including the in-place trimming.
        return getTransTlv();
    }
}
