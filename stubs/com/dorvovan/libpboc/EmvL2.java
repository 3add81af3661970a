/*
 * The single shared instance keeps no AIDs or CAPKs: the set, new and delete methods return 0 and
 * store nothing, counts are 0, and lists and TLV reads are null. Its only state is the static
 * external device saved by setEmvExternalDevice. emvProcessFlow1 returns -1 without calling the
 * listener.
 */
package com.dorvovan.libpboc;

import java.util.List;

/**
 * Stand-in for the smart terminal's driver layer (com.dorvovan.libpboc): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs.
 */
public class EmvL2 {
    private static final EmvL2 INSTANCE = new EmvL2();

    public static EmvL2 getInstance() {
        return INSTANCE;
    }
    public void init() {
    }
    public void setAppId(String arg0) {
    }
    public void initUserSetTag() {
    }
    public byte[] getIccReadTLV(byte[] arg0, boolean arg1) {
        return null;
    }
    public void setTerminalAttribute(byte[] arg0, int arg1) {
    }
    public int setAid(byte[] arg0, int arg1) {
        return 0;
    }
    public int newSetAid(byte[] arg0, int arg1) {
        return 0;
    }
    public int setCapk(byte[] arg0, int arg1) {
        return 0;
    }
    public int newSetCapk(byte[] arg0, int arg1) {
        return 0;
    }
    public int delOneAid(byte[] arg0, int arg1) {
        return 0;
    }
    public int newDelOneAid(byte[] arg0, int arg1) {
        return 0;
    }
    public int getAidNum() {
        return 0;
    }
    public int newGetAidNum() {
        return 0;
    }
    public List<byte[]> getAidList() {
        return null;
    }
    public List<byte[]> newGetAidList() {
        return null;
    }
    public void delAllAid() {
    }
    public void newDelAllAid() {
    }
    public int delOneCapk(byte[] arg0, int arg1) {
        return 0;
    }
    public int newDelOneCapk(byte[] arg0, int arg1) {
        return 0;
    }
    public int getCapkNum() {
        return 0;
    }
    public int newGetCapkNum() {
        return 0;
    }
    public List<byte[]> getCapkList() {
        return null;
    }
    public List<byte[]> newGetCapkList() {
        return null;
    }
    public void delAllCapk() {
    }
    public void newDelAllCapk() {
    }
    public void clearLog() {
    }
    public int setContactAAC() {
        return 0;
    }
    public int setPureKernelCapab(byte[] arg0) {
        return 0;
    }
    public int contactlessAppendPureAidIntoKernel(byte arg0, byte[] arg1) {
        return 0;
    }
    public List<byte[]> readEcLoadLog(boolean arg0, byte[] arg1) {
        return null;
    }
    public List<byte[]> readEcLog(boolean arg0, byte[] arg1) {
        return null;
    }
    public void onSetConfirmEcSwitchResponse(boolean arg0) {
    }
    public void onSetSelAppResponse(int arg0) {
    }
    public void onSetConfirmCardNoResponse(boolean arg0) {
    }
    public void onSetPinInputResponse(boolean arg0, boolean arg1) {
    }
    public void onSetCertVerifyResponse(boolean arg0) {
    }
    public void onSetReadCardAgainResponse(boolean arg0) {
    }
    public int getEmvContectLessMode() {
        return 0;
    }
    public int setDrl(DynamicReaderLimit[] arg0, int arg1) {
        return 0;
    }
    public void onSetRequestAmountResponse(String arg0) {
    }
    public byte[] getPayWaveResult() {
        return null;
    }
    public void onSetAfterFinalSelectedAppResponse(boolean arg0) {
    }
    public void onSetRemoveCardResponse() {
    }
    public int emvProcessFlow2(byte arg0, byte[] arg1, byte[] arg2, byte[] arg3) {
        return 0;
    }
    public void onSetPromptResponse(boolean arg0) {
    }
    public void emvDebugLog(boolean arg0) {
    }
    public int setIccConfigTLV(byte[] arg0, byte[] arg1, int arg2) {
        return 0;
    }
    public void setPureImplOptions(byte arg0) {
    }
    public static void setMbcardCertSupport(boolean arg0) {
    }
    public int selectAidFirst(boolean arg0, byte arg1, byte[] arg2) {
        return 0;
    }
    public int getQPBOCErrCode() {
        return 0;
    }
    public boolean getSignNeed() {
        return false;
    }
    public void setEmvOfflineCipher(byte[] arg0, byte[] arg1) {
    }

    /** The terminal's PIN entry and card reader, as the kernel calls them. */
    public interface EmvSmartPosExternal {
        int offlinePin(byte[] data, int len);

        int smartPosApdu(byte[] apdu, int len, byte[] out, int[] outLen);
    }

    /** The kernel's questions to the program during a transaction. */
    public interface OnEmvL2Listener {
        void onSelApp(com.dorvovan.libpboc.callback.AppInfo appInfo);

        void onAfterFinalSelectedApp();

        void onConfirmEcSwitch();

        void onCertVerify(com.dorvovan.libpboc.callback.CerInfo certInfo);

        void onPrompt(int msg);

        void onCardHolderInputPin(com.dorvovan.libpboc.callback.InputPwdInfo inputPinInfo);

        void onReadCardAgain(com.dorvovan.libpboc.callback.ReadCardAgainInfo readCardAgainInfo);

        void onConfirmCardNo(com.dorvovan.libpboc.callback.ConfirmCardNoInfo confirmCardNoInfo);

        void onRequestAmount();

        void onRemoveCard();
    }

    private static EmvSmartPosExternal sExternal;

    public static void setEmvExternalDevice(EmvSmartPosExternal external) {
        sExternal = external;
    }

    /** Runs a transaction; with no card in a reader the kernel ends it at once with an error. */
    public int emvProcessFlow1(EmvTransData transData, OnEmvL2Listener listener) {
        return -1;
    }
}
