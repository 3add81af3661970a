/*
 * The single shared instance stores every setAid and setCapk entry as a copy of the first arg1
 * bytes of the given array, in two lists. getAidList and getCapkList return new lists, so callers
 * cannot change the stored ones, and getAidNum and getCapkNum report their sizes. Only delAllAid
 * and delAllCapk empty the lists; delOneAid and delOneCapk leave them as they are. Every other
 * method returns a fixed value or does nothing, and emvProcessFlow1 returns -1 without calling the
 * listener.
 */
package com.dorvovan.libpboc;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the smart terminal's driver layer (com.dorvovan.libpboc): a device that is not rebuilt here.
 * It answers as an idle device would, so that the program's own device code runs: the AIDs and CAPKs
 * set are kept and handed back (1 is the kernel's success).
 */
public class EmvCore {
    private static final EmvCore INSTANCE = new EmvCore();
    private final List<byte[]> aids = new ArrayList<>();
    private final List<byte[]> capks = new ArrayList<>();

    public void initUserSetTag() {
    }
    public void onSetConfirmEcSwitchResponse(boolean arg0) {
    }
    public void onSetCertVerifyResponse(boolean arg0) {
    }
    public static EmvCore getInstance() {
        return INSTANCE;
    }
    public void init() {
    }
    public void setAppId(String arg0) {
    }
    public void clearLog() {
    }
    public int contactlessAppendAidIntoKernel(int arg0, byte arg1, byte[] arg2) {
        return 0;
    }
    public int selectAidFirst(byte arg0, byte[] arg1) {
        return 0;
    }
    public void delAllAid() {
        aids.clear();
    }
    public void delAllCapk() {
        capks.clear();
    }
    public int delOneAid(byte[] arg0, int arg1) {
        return 0;
    }
    public int delOneCapk(byte[] arg0, int arg1) {
        return 0;
    }
    public void emvDebugLog(boolean arg0) {
    }
    public void initEmvConfiguration() {
    }
    public void onSetRequestAmountResponse(Object arg0) {
    }
    public void onSetSelAppResponse(int arg0) {
    }
    public void onSetConfirmCardNoResponse(boolean arg0) {
    }
    public void onSetPinInputResponse(boolean arg0, boolean arg1) {
    }
    public void onSetReadCardAgainResponse(boolean arg0) {
    }
    public List<byte[]> getAidList() {
        return new ArrayList<>(aids);
    }
    public int getAidNum() {
        return aids.size();
    }
    public int getBancomatSwitchInterface() {
        return 0;
    }
    public List<byte[]> getCapkList() {
        return new ArrayList<>(capks);
    }
    public int getCapkNum() {
        return capks.size();
    }
    public byte[] getEmvContactlessKernelId() {
        return null;
    }
    public int getEmvContectLessMode() {
        return 0;
    }
    public byte[] getJcbTIP() {
        return null;
    }
    public byte[] getPayWaveResult() {
        return null;
    }
    public boolean getSignNeed() {
        return false;
    }
    public void setTerminalAttribute(byte[] arg0, int arg1) {
    }
    public boolean isPagoBancomatBTS() {
        return false;
    }
    public int emvProcessFlow2(byte arg0, byte[] arg1, byte[] arg2, byte[] arg3) {
        return 0;
    }
    public byte[] getIccReadTLV(byte[] arg0, boolean arg1) {
        return null;
    }
    public void onSetPromptResponse(boolean arg0) {
    }
    public void onSetRemoveCardResponse() {
    }
    public void onSetAfterFinalSelectedAppResponse(boolean arg0) {
    }
    public int setAid(byte[] arg0, int arg1) {
        aids.add(java.util.Arrays.copyOf(arg0, arg1));
        return 1;
    }
    public int setCapk(byte[] arg0, int arg1) {
        capks.add(java.util.Arrays.copyOf(arg0, arg1));
        return 1;
    }
    public int setContactAAC() {
        return 0;
    }
    public static void setMbcardCertSupport(boolean arg0) {
    }
    public int setDigitBANCOMATKernelId(byte[] arg0, int arg1, byte[] arg2, int arg3) {
        return 0;
    }
    public int setExpresspayDrl(DynamicReaderLimitForExpressPay[] arg0, DynamicReaderLimitForExpressPay[] arg1) {
        return 0;
    }
    public int setPaywaveDrl(DynamicReaderLimit[] arg0) {
        return 0;
    }
    public void setJcbTIP(byte[] arg0) {
    }
    public int setOfflineEncipherPinPkData(byte[] arg0, int arg1) {
        return 0;
    }
    public void setPureImplOptions(byte arg0) {
    }
    public int setPureKernelCapab(byte[] arg0) {
        return 0;
    }
    public int setPureMTOL(byte[] arg0, int arg1) {
        return 0;
    }
    public void setPureTransTypeValueForAAT(byte arg0) {
    }
    public int setRupayServiceParam(InnerRupayServiceCommParam arg0, InnerRupayPRMACQKEY_L arg1, InnerRupayPRMACQKEY_NL[] arg2) {
        return 0;
    }
    public int setIccConfigTLV(byte[] arg0, byte[] arg1, int arg2) {
        return 0;
    }
    public int getEmvContactlessCvmResult() {
        return 0;
    }
    public void setRupayTransType(int arg0) {
    }
    public void setEmvOfflineCipher(byte[] arg0, byte[] arg1) {
    }

    /** Runs a transaction; with no card in a reader the kernel ends it at once with an error. */
    public int emvProcessFlow1(EmvTransData transData, OnEmvCoreListener listener) {
        return -1;
    }

    /** The kernel's questions to the program during a transaction. */
    public interface OnEmvCoreListener {
        void onAfterFinalSelectedApp();

        void onCardHolderInputPin(com.dorvovan.libpboc.callback.InputPwdInfo inputPwdInfo);

        void onCertVerify(com.dorvovan.libpboc.callback.CerInfo cerInfo);

        void onConfirmCardNo(com.dorvovan.libpboc.callback.ConfirmCardNoInfo confirmCardNoInfo);

        void onConfirmEcSwitch();

        void onPrompt(int promptType);

        void onReadCardAgain(com.dorvovan.libpboc.callback.ReadCardAgainInfo readCardAgainInfo);

        void onRemoveCard();

        void onRequestAmount();

        void onSelApp(com.dorvovan.libpboc.callback.AppInfo appInfo);
    }
}
