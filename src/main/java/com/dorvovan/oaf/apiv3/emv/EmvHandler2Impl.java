/*
 * Connects the EmvCore kernel to the EmvHandler2 interface: it loads AID, CAPK, reader-limit and
 * scheme settings into the kernel, runs a card transaction, and turns kernel callbacks into calls
 * on the caller's OnEmvProcessListener2. A transaction is queued on one HandlerThread, where
 * emvProcess powers the card on, runs emvProcessFlow1 and ends with either a request to go online
 * or a finish event. onSetOnlineProcResponse later queues emvProcessFlow2 on that same thread to
 * complete the online leg. Kernel callbacks arrive at mEmvCoreListener, which packs each one into
 * a Bean unless the run is cancelled; emvListenerDeal checks the shared cancel flag and then
 * dispatches the Bean, powering the card off on finish. Per-transaction state (entry mode, cancel
 * flag, amount, UnionPay QPS limit) lives in fields that each emvProcess run resets, and
 * emvResultMapper translates kernel return codes into SDK codes.
 */
package com.dorvovan.oaf.apiv3.emv;

import app.holder.ErrorReporter;

import util.SoapPropertyHelper;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;
import android.util.Log;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.DynamicReaderLimitForExpressPay;
import com.dorvovan.libpboc.EmvCore;
import com.dorvovan.libpboc.EmvTransData;
import com.dorvovan.libpboc.InnerRupayPRMACQKEY_L;
import com.dorvovan.libpboc.InnerRupayPRMACQKEY_NL;
import com.dorvovan.libpboc.InnerRupayServiceCommParam;
import com.dorvovan.libpboc.callback.AppInfo;
import com.dorvovan.libpboc.callback.CandidateAppInfo;
import com.dorvovan.libpboc.callback.CerInfo;
import com.dorvovan.libpboc.callback.ConfirmCardNoInfo;
import com.dorvovan.libpboc.callback.InputPwdInfo;
import com.dorvovan.libpboc.callback.ReadCardAgainInfo;
import com.dorvovan.oaf.apiv3.card.cpu.PowerOnStatusKeeper;
import com.dorvovan.oaf.apiv3.device.pinpad.P2PEUtils;
import com.dorvovan.oaf.apiv3.device.reader.CardInfoEntity;
import com.dorvovan.oaf.apiv3.device.reader.CardSlotTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.ExternalReader;
import com.dorvovan.oaf.apiv3.device.reader.ReaderTypeEnum;
import com.dorvovan.oaf.apiv3.device.reader.TrackUtils;
import com.dorvovan.oaf.apiv3.hsm.p2pe.P2PEConfiguration;
import com.obmelio.ddiinterface.Ddi;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import app.text.StringUtils;

class EmvHandler2Impl implements EmvHandler2{

    private final String TAG = "EmvService";
    private static final String EMV_FOLDER = "emv";
    /**
     * True when the current transaction uses contactless entry. Each emvProcess run sets it, and
     * powerOn, powerOff, getEmvCardDataInfo, the track 2 readers and the QPS and transit checks
     * read it, so one flag chooses the RF or contact slot for both power calls.
     */
    private boolean mIsRf;
    /**
     * Set by emvProcessCancel and emvProcessAbort and cleared at the start of emvProcess. While it
     * is set, each kernel callback answers the kernel itself, and emvListenerDeal reports
     * onFinish(-8020) instead of dispatching the event.
     */
    private boolean mIsCancel;
    /**
     * Transaction amount left-padded to 12 digits by innerEmvTransDataMapper, or null when the
     * request had no amount. It is compared as a string against mUnionPayConactlessQpsLimit to
     * decide whether PIN entry is bypassed.
     */
    private String mTransAmount;

    /**
     * UnionPay contactless QPS settings copied from the request's UnionPayTransDataEntity.
     * emvProcess resets them to off and an all-zero limit before mapping, so a request without
     * that entity never inherits the previous transaction's values.
     */
    private boolean mIsSupportUnionPayConactlessQps = false;
    private String mUnionPayConactlessQpsLimit = "000000000000";
    /**
     * Listener of the running transaction. emvProcessAbort sets it to null, and after that
     * emvListenerDeal drops every further event, the finish included.
     */
    private OnEmvProcessListener2 mEmvProcessListener;
    /**
     * Handler on the private EmvThread2 looper. Kernel init, the parameter path, emvProcess and
     * the online response are all posted here, and because the looper runs one message at a time
     * they execute in the order they were posted.
     */
    private final Handler mHandler;
    private EmvCore mEmvCore;
    /**
     * P2PE state captured per transaction in emvProcess. When isP2PE is on, track 2 comes from
     * P2PEUtils with this configuration instead of from kernel tags.
     */
    private P2PEConfiguration securityConfiguration = null;
    private boolean isP2PE = false;
    private ExternalReader mExternalReader;
    private ReaderTypeEnum mReaderTypeEnum;
    /**
     * Transit flag from the request. Together with mIsRf it enables the TTQ change in
     * SetPayWaveTransitKernel.
     */
    private boolean isContactlessTransitKernel = false;

    @Override
    public void initReader(ReaderTypeEnum readerTypeEnum) {}

    /**
     * Sets bit 0 of the first TTQ byte (tag 9F66) for a contactless transit transaction whose
     * selected application, read as tag 4F from the kernel, contains one of four listed AID
     * prefixes. Reads and writes go through getTlv and setTlv, so a missing 4F or 9F66 leaves the
     * kernel data as it was. It is called from onSetTransInitBeforeGPOResponse before the kernel
     * is released.
     */
    private void SetPayWaveTransitKernel() {
        Log.d("tester","isContactlessTransitKernel:"+isContactlessTransitKernel);
        if(mIsRf && isContactlessTransitKernel) {
            byte[] tag = new byte[]{(byte) 0x4F};
            EmvDataSourceEnum dataSourceEnum = EmvDataSourceEnum.FROM_KERNEL;
            byte[] value = getTlv(tag, dataSourceEnum);
            if(value != null) {
                // Matching uses contains on the uppercase hex of the whole AID, so a longer AID
                // that begins with or includes a listed prefix also qualifies.
                if(ByteUtils.byteArray2HexString(value).toUpperCase().contains("A000000003")
                        || ByteUtils.byteArray2HexString(value).toUpperCase().contains("A000000099")
                        || ByteUtils.byteArray2HexString(value).toUpperCase().contains("A000000098")
                        || ByteUtils.byteArray2HexString(value).toUpperCase().contains("A0000001211010")) {
                    tag = new byte[]{(byte) 0x9F, (byte) 0x66};
                    value = getTlv(tag, dataSourceEnum);
                    if(value != null) {
                        Log.d("tester","SetPayWaveTransitKernel, TTQ"+ ByteUtils.byteArray2HexString(value));
                        // OR with 1 raises only the lowest bit of byte 0 and keeps the others. For
                        // example, a first byte of 0x36 becomes 0x37, and 0x37 stays 0x37, so a
                        // second run changes nothing.
                        value[0] = (byte) (value[0] | (byte) 1);
                        Log.d("tester","SetPayWaveTransitKernel, TTQ"+ ByteUtils.byteArray2HexString(value));
                        setTlv(ByteUtils.hexString2ByteArray("9F66"),value);
                    }
                }
            }
        }
    }
    /**
     * Carries one kernel event and its data from mEmvCoreListener to emvListenerDeal. Only the
     * fields that the given LocalEvent uses are filled; the rest keep Java defaults (null, false,
     * 0). The private constructor keeps creation inside this class.
     */
    public class Bean {
        LocalEvent event;
        List<String> appNameList;
        List<CandidateAppInfoEntity> appInfoList;
        boolean isFirstSelect;
        int prompt;
        CardInfoEntity cardInfo;
        int retCode;
        EmvProcessResultEntity entity;
        String certName;
        String certInfo;
        boolean isOnlinePin;
        int leftTimes;
        byte readCardAgainMode;

        private Bean() {}
    }

    /**
     * Events that emvListenerDeal switches on. Each one maps a kernel callback or a flow result to
     * one listener call or to an automatic answer to the kernel.
     */
    public enum LocalEvent {
        REQUEST_AMOUNT,
        SELECT_APP,
        CONFIRM_EC_SWITCH,
        CONFIRM_CARD_NO,
        REQUEST_INPUT_PIN,
        CONFIRM_CERT,
        REQUEST_ONLINE,
        READ_CARD_AGAIN,
        AFTER_FINAL_SELECTED_APP,
        PROCESS_FINISH,
        PROMPT,
        REMOVE_CARD;
    }

    /**
     * Sends one Bean to the listener. A null listener (none yet, or removed by emvProcessAbort)
     * drops the event silently. A pending cancel overrides the event: user-set tags are cleared,
     * onFinish(-8020, null) is sent and the card is powered off. Otherwise the event selects one
     * listener callback, except CONFIRM_EC_SWITCH and CONFIRM_CERT, which are answered to the
     * kernel with true without asking the listener.
     */
    private void emvListenerDeal(Bean bean, OnEmvProcessListener2 listener) {
        if (listener == null) {
            return;
        }

        if (mIsCancel) {
            // 如果此时取消了流程，那么清空内核设置的tag值
            mEmvCore.initUserSetTag();
            listener.onFinish(-8020, null);
            powerOff();
            return;
        }

        switch (bean.event) {
            case REQUEST_AMOUNT:
                break;
            case REMOVE_CARD:
                listener.onRemoveCard();
                break;
            case PROMPT:
                PromptEnum promptEnum = null;
                // Kernel prompt codes 0 to 3 map to PromptEnum values. Any other code reaches
                // onPrompt as null, so listeners must accept a null prompt.
                switch (bean.prompt) {
                    case 0:
                        promptEnum = PromptEnum.APP_SELECTION_IS_NOT_ACCEPTED;
                        break;
                    case 1:
                        promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT;
                        break;
                    case 2:
                        promptEnum = PromptEnum.OFFLINE_PIN_CORRECT;
                        break;
                    case 3:
                        promptEnum = PromptEnum.OFFLINE_PIN_INCORRECT_TRY_AGAIN;
                        break;
                    default:
                        break;
                }
                listener.onPrompt(promptEnum);
                break;
            case CONFIRM_CARD_NO:
                listener.onConfirmCardNo(bean.cardInfo);
                break;
            case SELECT_APP:
                listener.onSelApp(bean.appNameList, bean.appInfoList, bean.isFirstSelect);
                break;
            // The EC switch is confirmed here on the listener's behalf, and the listener never
            // sees this event.
            case CONFIRM_EC_SWITCH:
                LogUtils.info("call onSetConfirmEcSwitchResponse");
                mEmvCore.onSetConfirmEcSwitchResponse(true);
                break;
            case AFTER_FINAL_SELECTED_APP:
                listener.onTransInitBeforeGPO();
                break;
            case REQUEST_INPUT_PIN:
                listener.onCardHolderInputPin(bean.isOnlinePin, bean.leftTimes);
                break;
            // Certificate confirmation is likewise answered with true here, with no listener call.
            case CONFIRM_CERT:
                LogUtils.info("call onSetCertVerifyResponse");
                mEmvCore.onSetCertVerifyResponse(true);
                break;
            case REQUEST_ONLINE:
                listener.onOnlineProc();
                break;
            // The contactless field is powered off before the listener is asked for another tap.
            // onSetContactlessTapCardResponse powers it on again before releasing the kernel, so
            // the two steps must stay paired.
            case READ_CARD_AGAIN:
                powerOff();
                listener.onContactlessTapCardAgain();
                break;
            // Finish order matters. User-set tags are cleared first so they do not carry into the
            // next transaction, then the listener is told, then the card is powered off, so
            // onFinish runs while the card still has power.
            case PROCESS_FINISH:
                mEmvCore.initUserSetTag();
                listener.onFinish(bean.retCode, bean.entity);
                powerOff();
                break;
            default:
                break;
        }
    }

    /**
     * Setup shared by both constructors. It takes the EmvCore singleton, starts the EmvThread2
     * looper and queues mEmvCore.init as the first message, so every later post runs after the
     * kernel is initialized.
     */
    private EmvHandler2Impl() {

        mEmvCore = EmvCore.getInstance();
        // Priority -10 is passed to HandlerThread as an Android thread priority, where lower
        // numbers are scheduled ahead of the default 0.
        final HandlerThread handlerThread = new HandlerThread("EmvThread2", -10);
        handlerThread.start();
        mHandler = new Handler(handlerThread.getLooper());

        mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("====EmvHandler2Impl start====");
                mEmvCore.init();
                LogUtils.debug("====EmvHandler2Impl end ====");
            }
        });
    }

    /**
     * Public constructor that also picks the kernel parameter directory. An empty appId is
     * reported through ErrorReporter and then throws, so construction stops there. Otherwise the
     * path choice is queued behind init: an appId that contains a file separator is used as a full
     * path, and a plain name becomes a directory under the app's files dir in the emv folder, with
     * the appId and EmvCore segments added by the StringUtils helpers.
     */
    public EmvHandler2Impl(final Context context, final String appId) {
        this();
        if (TextUtils.isEmpty(appId)) {
            ErrorReporter.raise("appId can not be empty");
            throw null;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    String emvParamPath = context.getFilesDir().getAbsolutePath() + File.separator + EMV_FOLDER
                            + File.separator + "common" + File.separator;
                    mEmvCore.setAppId(emvParamPath);
                    LogUtils.debug("emv param path {}", emvParamPath);
                } else if (appId.contains(File.separator)) {
                    mEmvCore.setAppId(appId);
                    LogUtils.debug("emv param path {}", appId);
                } else {
                    String emvParamPath = StringUtils.appendPairToString(StringUtils.appendPair(new StringBuilder()
                            .append(context.getFilesDir().getAbsolutePath()).append(File.separator)
                            .append(EMV_FOLDER).append(File.separator), appId, File.separator), "EmvCore", File.separator);
                    LogUtils.debug("emv param path start {}", emvParamPath);
                    mEmvCore.setAppId(emvParamPath);
                    LogUtils.debug("emv param path end {}", emvParamPath);
                }
            }
        });
    }

    /**
     * Returns 0 whatever the kernel does when clearing its log.
     */
    @Override
    public int clearLog() {
        mEmvCore.clearLog();
        return 0;
    }

    /**
     * Registers an AID for a contactless brand. The brand goes to the kernel as its enum ordinal,
     * so reordering EmvCardBrandEnum changes what the kernel receives. An AID shorter than five
     * bytes (by aidLen or by array length) or a null brand gives -2 without a kernel call;
     * otherwise the kernel's code is returned unchanged.
     */
    @Override
    public int contactlessAppendAidIntoKernel(EmvCardBrandEnum brand, byte aidLen, byte[] aid) {
        if (aidLen < 5 || aid == null || aid.length < 5 || null == brand) {
            return -2;
        }
        return mEmvCore.contactlessAppendAidIntoKernel(brand.ordinal(), aidLen, aid);
    }

    /**
     * Same five-byte minimum as above. The AID goes to selectAidFirst, and the kernel's result is
     * returned without mapping.
     */
    @Override
    public int contactlessSetAidFirstSelect(byte aidLen, byte[] aid) {
        if (aidLen < 5 || aid == null || aid.length < 5) {
            return -2;
        }
        return mEmvCore.selectAidFirst(aidLen, aid);
    }

    /**
     * The AID and CAPK store methods are synchronized on this instance, so list reads, deletes and
     * loads through them do not interleave with each other.
     */
    @Override
    public synchronized void delAllAid() {
        LogUtils.info("call delAllAid");
        mEmvCore.delAllAid();
    }

    @Override
    public synchronized void delAllCapk() {
        LogUtils.info("call delAllCapk");
        mEmvCore.delAllCapk();
    }

    /**
     * Returns true only when the kernel reports 1 for the deletion. A null AID returns false
     * without a kernel call, and any other kernel code also gives false.
     */
    @Override
    public synchronized boolean delOneAid(byte[] aid) {
        LogUtils.info("call delOneAid");
        if (aid == null) {
            return false;
        }

        if (mEmvCore.delOneAid(aid, aid.length) == 1) {
            return true;
        }
        return false;
    }

    /**
     * Same pattern for a CAPK identified by RID and index: true only on kernel result 1, and false
     * for a null RID.
     */
    @Override
    public synchronized boolean delOneCapk(byte[] cardRid, int capki) {
        LogUtils.info("call delOneCapk");
        if (cardRid == null) {
            return false;
        }

        if (mEmvCore.delOneCapk(cardRid, capki) == 1) {
            return true;
        }
        return false;
    }

    @Override
    public void emvDebugLog(boolean isDebug) {
        mEmvCore.emvDebugLog(isDebug);
    }

    /**
     *  不要在 EMV 回调中执行此函数，否则会导致流程无法进入正常流程
     */
    @Override
    public int emvProcess(final EmvTransConfigurationEntity transData, final OnEmvProcessListener2 listener) {
        // Queues a whole transaction on the handler thread and returns 0 at once, so 0 means only
        // that it was queued; a null transData or listener gives -2. The queued run resets the
        // per-transaction fields, powers the card on (reporting finish -8014 if that fails), runs
        // emvProcessFlow1 with mEmvCoreListener, and sends either REQUEST_ONLINE or
        // PROCESS_FINISH. Because the run ends after REQUEST_ONLINE, the handler is then free for
        // the emvProcessFlow2 message that onSetOnlineProcResponse posts.
        LogUtils.info("call emvProcess");
        if (transData == null || listener == null) {
            return -2;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {

                // These resets come first. Without them, a cancel left over from the previous
                // transaction would end this one at its first event, and events would go to the
                // old listener.
                mEmvProcessListener = listener;
                mIsCancel = false;
                mIsSupportUnionPayConactlessQps = false;
                mUnionPayConactlessQpsLimit = "000000000000";
                mTransAmount = null;

                // Captured before flow1 starts because SetPayWaveTransitKernel reads it when the
                // listener answers onTransInitBeforeGPO during this run.
                isContactlessTransitKernel = transData.isContactlessTransitFlag();

                securityConfiguration = transData.getSecurityConfiguration();
                isP2PE = P2PEUtils.isP2PEMode();

                LogUtils.info("before initEmvConfiguration");
                if(null != mEmvCore) {
                    mEmvCore.initEmvConfiguration();
                }
                LogUtils.info("after initEmvConfiguration");

                // mIsRf must be set before powerOn, which chooses the RF or ICC1 slot from it. The
                // local copy keeps the value this run started with for the result mapping.
                mIsRf = transData.getEmvEntryModeEnum() == EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACTLESS;
                boolean isRf = mIsRf;
                LogUtils.info("before powerOn");
                if (!powerOn()) {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = -8014;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                    return;
                }
                LogUtils.info("after powerOn");

                // For contact cards, the Ddi system timeout is raised to 120000 while
                // emvProcessFlow1 runs and set to 30000 afterwards. Contactless runs keep whatever
                // timeout is already in place.
                if(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(transData.getEmvEntryModeEnum())) {
                    Ddi.ddi_sys_set_timeout(120000);
                }
                LogUtils.info("emvProcessFlow1 start");
                // innerEmvTransDataMapper also stores mTransAmount and the UnionPay QPS fields. It
                // must run here, after the reset above and before the kernel can call
                // onCardHolderInputPin.
                int ret = mEmvCore.emvProcessFlow1(innerEmvTransDataMapper(transData), mEmvCoreListener);
                if(EmvEntryModeEnum.EMV_ENTRY_MODE_CONTACT.equals(transData.getEmvEntryModeEnum())) {
                    Ddi.ddi_sys_set_timeout(30000);
                }
                // isFallback is false here, so kernel codes 201, 211 and 301 become -8002 for
                // contactless and -8007 for contact, while 203 and 303 become -8019.
                ret = emvResultMapper(ret, false, isRf);
                // Only -8019 leads online. Every other mapped code, 0 included, finishes the
                // transaction here with a null result entity and powers the card off.
                if (ret == -8019) {
                    // 发起联机
                    Bean bean = new Bean();
                    bean.event = LocalEvent.REQUEST_ONLINE;
                    emvListenerDeal(bean, mEmvProcessListener);

                } else {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = ret;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }
        });
        return 0;
    }

    /**
     * Stops the transaction and detaches the listener, on the caller's thread. The listed kernel
     * waits are answered negatively, including a direct emvProcessFlow2 call with decision 0x00
     * and no host data, and mIsCancel is set. With mEmvProcessListener now null, emvListenerDeal
     * drops the remaining events, so the caller gets no onFinish.
     */
    @Override
    public void emvProcessAbort() {
        LogUtils.info("call emvProcessAbort");
        mIsCancel = true;
        mEmvProcessListener = null;
        mEmvCore.onSetRequestAmountResponse(null);
        mEmvCore.onSetConfirmEcSwitchResponse(false);
        mEmvCore.onSetSelAppResponse(-1);
        mEmvCore.onSetConfirmCardNoResponse(false);
        mEmvCore.onSetPinInputResponse(false, false);
        mEmvCore.emvProcessFlow2((byte) 0x00, null, null, null);
        mEmvCore.onSetCertVerifyResponse(false);
        mEmvCore.onSetReadCardAgainResponse(false);
    }

    /**
     * Unlike emvProcessAbort, this keeps the listener and does not call emvProcessFlow2. The next
     * event that reaches emvListenerDeal becomes onFinish(-8020, null) with power-off, and the
     * negative answers release whichever of these kernel waits is pending.
     */
    @Override
    public void emvProcessCancel() {
        LogUtils.info("call emvProcessCancel");
        mIsCancel = true;
        mEmvCore.onSetRequestAmountResponse(null);
        mEmvCore.onSetConfirmEcSwitchResponse(false);
        mEmvCore.onSetSelAppResponse(-1);
        mEmvCore.onSetConfirmCardNoResponse(false);
        mEmvCore.onSetPinInputResponse(false, false);
        mEmvCore.onSetCertVerifyResponse(false);
        mEmvCore.onSetReadCardAgainResponse(false);
    }

    /**
     * Converts each kernel AID record (a TLV byte array) to hex and then to an AidEntity through
     * tlvToAidEntity. A null kernel list gives null, but an empty one gives an empty list, unlike
     * getCapkList.
     */
    @Override
    public synchronized List<AidEntity> getAidList() {
        ArrayList<AidEntity> aidSdkEntities = new ArrayList<AidEntity>();

        List<byte[]> list = mEmvCore.getAidList();
        if (list == null) {
            return null;
        }

        for (byte[] result : list) {
            AidEntity sdkAid = tlvToAidEntity(ByteUtils.byteArray2HexString(result));
            aidSdkEntities.add(sdkAid);
        }

        return aidSdkEntities;
    }

    @Override
    public synchronized int getAidListNum() {
        return mEmvCore.getAidNum();
    }

    /**
     * Kernel values 1 and 2 map to GPO and TERMINAL; any other value gives ENUM_UNKNOW.
     */
    @Override
    public BancomatSwitchInterfaceEnum getBancomatSwitchInterface() {
        int ret = mEmvCore.getBancomatSwitchInterface();
        LogUtils.debug("getBancomatSwitchInterface type{}", ret);
        BancomatSwitchInterfaceEnum bancomatSwitchInterfaceEnum ;
        switch (ret){
            case 1:
                bancomatSwitchInterfaceEnum = BancomatSwitchInterfaceEnum.ENUM_GPO;
                break;
            case 2:
                bancomatSwitchInterfaceEnum = BancomatSwitchInterfaceEnum.ENUM_TERMINAL;
                break;
            default:
                bancomatSwitchInterfaceEnum = BancomatSwitchInterfaceEnum.ENUM_UNKNOW;
                break;
        }
        LogUtils.debug("getBancomatSwitchInterface bancomatSwitchInterfaceEnum{}", bancomatSwitchInterfaceEnum);
        return bancomatSwitchInterfaceEnum;
    }


    /**
     * Same conversion for CAPKs through tlvToCapkEntity, except that a null and an empty kernel
     * list both give null.
     */
    @Override
    public synchronized List<CapkEntity> getCapkList() {

        ArrayList<CapkEntity> capkSdkEntities = new ArrayList<CapkEntity>();

        List<byte[]> list = mEmvCore.getCapkList();
        if (list == null || list.size() == 0) {
            return null;
        }

        for (byte[] result : list) {
            CapkEntity sdkAid = tlvToCapkEntity(ByteUtils.byteArray2HexString(result));
            capkSdkEntities.add(sdkAid);
        }

        return capkSdkEntities;
    }

    @Override
    public synchronized int getCapkListNum() {
        return mEmvCore.getCapkNum();
    }

    /**
     * Builds card data after the kernel has read the card: slot from mIsRf, sequence number from
     * tag 5F34, track 2 from getTk2Ex. In P2PE mode, service code and expiry are left unset,
     * because getTk2Ex then returns P2PE data rather than kernel track 2. The card number is
     * always parsed from that same string through TrackUtils.
     */
    @Override
    public CardInfoEntity getEmvCardDataInfo() {

        CardInfoEntity cardInfoEntity = new CardInfoEntity();

        if (mIsRf) {
            cardInfoEntity.setCardExistslot(CardSlotTypeEnum.RF);
        } else {
            cardInfoEntity.setCardExistslot(CardSlotTypeEnum.ICC1);
        }
        cardInfoEntity.setCsn(getCardSn());

        String tk2 = getTk2Ex();
        cardInfoEntity.setTk2(tk2);

        if (!isP2PE) {
            cardInfoEntity.setServiceCode(TrackUtils.getServiceCode(tk2));
            cardInfoEntity.setExpiredDate(TrackUtils.getExpiredDate(tk2));
        }

        cardInfoEntity.setICC(true);
        cardInfoEntity.setCardNo(TrackUtils.getCardNo(tk2));
        return cardInfoEntity;
    }

    @Override
    public byte[] getEmvContactlessKernelId() {
        return mEmvCore.getEmvContactlessKernelId();
    }

    /**
     * Kernel contactless modes 0 to 3 map to UNDEF, EMV, MSD and LEGACY. Any other value falls
     * back to EMV rather than UNDEF.
     */
    @Override
    public EmvModeEnum getEmvContactlessMode() {
        EmvModeEnum emvModeEnum;
        switch (mEmvCore.getEmvContectLessMode()) {
            case 0:
                emvModeEnum = EmvModeEnum.UNDEF;
                break;
            case 1:
                emvModeEnum = EmvModeEnum.EMV;
                break;
            case 2:
                emvModeEnum = EmvModeEnum.MSD;
                break;
            case 3:
                emvModeEnum = EmvModeEnum.LEGACY;
                break;
            default:
                emvModeEnum = EmvModeEnum.EMV;
                break;
        }
        return emvModeEnum;
    }

    @Override
    public EmvCvmResultEnum getEmvCvmResult() {
        return getSdkEmvCvmResultEnum();
    }

    @Override
    public byte[] getJcbContactlessTIP() {
        return mEmvCore.getJcbTIP();
    }

    /**
     * Returns null unless the kernel result is exactly seven bytes; a longer or shorter result is
     * rejected rather than cut.
     */
    @Override
    public PayWaveResultEntity getPayWaveResult() {

        final byte tvrLen = 5;
        final byte tsiLen = 2;

        byte[] payWaveResult = mEmvCore.getPayWaveResult();
        byte[] tvr = new byte[tvrLen];
        byte[] tsi = new byte[tsiLen];

        // PayWave的结果，前五个字节为TVR，第六七字节为TSI
        if (payWaveResult != null && payWaveResult.length == tvrLen + tsiLen) {
            LogUtils.debug("getPayWaveResult result {}", ByteUtils.byteArray2HexString(payWaveResult));
            PayWaveResultEntity payWaveResultEntity = new PayWaveResultEntity();
            System.arraycopy(payWaveResult, 0, tvr, 0, tvrLen);
            System.arraycopy(payWaveResult, tvrLen, tsi, 0, tsiLen);

            payWaveResultEntity.tvr = tvr;
            payWaveResultEntity.tsi = tsi;
            LogUtils.debug("getPayWaveResult tvr {}", ByteUtils.byteArray2HexString(tvr));
            LogUtils.debug("getPayWaveResult tsi {}", ByteUtils.byteArray2HexString(payWaveResultEntity.tsi));
            return payWaveResultEntity;

        } else {
            return null;
        }
    }

    @Override
    public boolean getSignNeed() {
        return mEmvCore.getSignNeed();
    }

    /**
     * Reads one tag from the card data (FROM_CARD) or otherwise from the kernel's own store,
     * chosen by getIccReadTLV's boolean. A null or empty tag returns null without a kernel call,
     * and callers in this class test the result for null.
     */
    @Override
    public byte[] getTlv(byte[] tag, EmvDataSourceEnum emvDataSourceEnum) {
        LogUtils.info("call getTlv");

        if (tag == null || tag.length == 0) {
            return null;
        }

        LogUtils.debug("tag {} form {}", ByteUtils.byteArray2HexString(tag),
                (emvDataSourceEnum == EmvDataSourceEnum.FROM_CARD) ? "card" : "kernel");

        byte[] data = mEmvCore.getIccReadTLV(tag, emvDataSourceEnum == EmvDataSourceEnum.FROM_CARD);
        if (data != null) {
            LogUtils.debug("tag {},data {}", ByteUtils.byteArray2HexString(tag), ByteUtils.byteArray2HexString(data));
        } else {
            LogUtils.debug("data null");
        }
        return data;
    }

    /**
     * Concatenates the kernel values of the given hex tags as TLV, in array order, and returns
     * them as one hex string. Tags with a null or empty value are left out. For example, with tags
     * 9F26 and 5F34 where only 9F26 has a value, the result holds the 9F26 TLV alone; with no
     * values at all, it is an empty string.
     */
    @Override
    public String getTlvByTags(String[] tags) {
        // The combined TLV must fit in 512 bytes; ByteBuffer.put throws BufferOverflowException
        // once the encoded data passes that size.
        ByteBuffer bb = ByteBuffer.allocate(512);
        for (String tag : tags) {
            byte[] ret = getTlv(ByteUtils.hexString2ByteArray(tag), EmvDataSourceEnum.FROM_KERNEL);
            if (ret != null && ret.length > 0) {
                bb.put(TlvUtils.getTLVData(tag, ret));
            }
        }
        // Only the bytes up to the buffer position are taken, so the unwritten tail of the
        // 512-byte array is cut off.
        return ByteUtils.byteArray2HexString(Arrays.copyOfRange(bb.array(), 0, bb.position()));
    }

    /**
     * Passes raw terminal attributes to the kernel. Null gives -2; otherwise 0 is returned
     * whatever setTerminalAttribute does.
     */
    @Override
    public int initTermConfig(byte[] termConfig) {
        LogUtils.info("call initTermConfig");
        if (termConfig == null) {
            return -2;
        }

        mEmvCore.setTerminalAttribute(termConfig, termConfig.length);
        return 0;
    }

    @Override
    public boolean isPagoBancomatBTS() {
        return mEmvCore.isPagoBancomatBTS();
    }

    @Override
    public void onSetConfirmCardNoResponse(boolean bContinue) {
        LogUtils.info("call onSetConfirmCardNoResponse");
        mEmvCore.onSetConfirmCardNoResponse(bContinue);
    }

    /**
     * Answer to onContactlessTapCardAgain. emvListenerDeal powered the field off before asking, so
     * powerOn runs first to reactivate the RF slot, and then the kernel is released; the powerOn
     * result does not stop the kernel call.
     */
    @Override
    public void onSetContactlessTapCardResponse(boolean bContinue) {
        LogUtils.info("call onSetContactlessTapCardResponse");

        powerOn();
        mEmvCore.onSetReadCardAgainResponse(bContinue);
    }

    /**
     * Second leg after REQUEST_ONLINE. The work is posted to the handler thread, where
     * emvProcess's run has already returned, and the post result is only logged. On that thread
     * the host answer goes to emvProcessFlow2, the script result tag DF31 is read from the kernel,
     * and issuer authentication is checked through TVR and TSI before a single PROCESS_FINISH is
     * sent.
     */
    @Override
    public void onSetOnlineProcResponse(final int retCode, final EmvOnlineResultEntity result) {
        LogUtils.info("call onSetOnlineProcResponse");
        LogUtils.debug("mHandler:{}",mHandler);
        LogUtils.debug("onSetOnlineProcResponse mHandler return:{}",mHandler.post(new Runnable() {
            @Override
            public void run() {
                LogUtils.debug("call onSetOnlineProcResponse handler");
                byte[] rejCode = null;
                byte[] authCode = null;
                byte[] recvF55 = null;

                if (result != null) {
                    LogUtils.debug("rejCode {}", result.getRejCode());
                    LogUtils.debug("authCode {}", result.getAuthCode());
                    LogUtils.debug("recvF55 {}", ByteUtils.byteArray2HexString(result.getRecvField55()));
                    // Null or empty rejection and authorization codes are passed as null.
                    // Otherwise their String bytes in the platform default charset are sent.
                    rejCode = TextUtils.isEmpty(result.getRejCode()) ? null : result.getRejCode().getBytes();
                    authCode = TextUtils.isEmpty(result.getAuthCode()) ? null : result.getAuthCode().getBytes();
                    recvF55 = result.getRecvField55();
                }

                // Only retCode 0 is sent as decision 0x01. Every other value, for example -1 or 5,
                // is sent as 0x00.
                int ret = mEmvCore.emvProcessFlow2(retCode == 0 ? (byte) 0x01 : (byte) 0x00, rejCode, authCode, recvF55);
                LogUtils.debug("二次授权结果 {}", ret);
                ret = emvResultMapper(ret, false, false);

                byte[] scriptResult = null;
                // false reads DF31 from the kernel store rather than the card. The bytes are
                // attached to the result entity only when they are non-empty.
                scriptResult = mEmvCore.getIccReadTLV(new byte[]{(byte) 0xDF, 0x31}, false);
                LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));
                EmvProcessResultEntity ent  = new EmvProcessResultEntity();
                if (scriptResult != null && scriptResult.length > 0) {
                    ent.scriptResult = scriptResult;
                }
                // Outcomes: kernel success with the issuer-auth flags set gives -8026, and success
                // without them gives 0, both carrying the script result. Failure with the flags
                // gives -8022, and other failures give the mapped code, both with a null entity.
                if (ret == 0) {
                    if (judgeIssuerAuthErr()) {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -8026;
                        bean.entity = ent;
                        emvListenerDeal(bean, mEmvProcessListener);
                    } else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = 0;
                        bean.entity = ent;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                } else {
                    if (judgeIssuerAuthErr()) {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -8022;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    } else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = ret;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                }
            }
        }));
    }

    @Override
    public void onSetPinInputResponse(boolean bContinue, boolean bBypass) {
        LogUtils.info("call onSetPinInputResponse");
        mEmvCore.onSetPinInputResponse(bContinue, bBypass);
    }

    @Override
    public void onSetPromptResponse(boolean bContinue) {
        LogUtils.info("call onSetPromptResponse");
        mEmvCore.onSetPromptResponse(bContinue);
    }

    @Override
    public void onSetRemoveCardResponse() {
        LogUtils.info("call onSetRemoveCardResponse");
        mEmvCore.onSetRemoveCardResponse();
    }

    @Override
    public void onSetSelAppResponse(int select) {
        LogUtils.info("call onSetSelAppResponse");
        mEmvCore.onSetSelAppResponse(select);
    }

    @Override
    public void onSetTransInitBeforeGPOResponse(boolean bContinue) {
        LogUtils.info("call onSetTransInitBeforeGPOResponse");
        // The TTQ is patched before the kernel is released for GPO, so the changed 9F66 value is
        // already set when the kernel builds that command. Swap these two calls and the patch
        // would not be in place in time. The caller's bContinue is passed on to the kernel.
        SetPayWaveTransitKernel();
        mEmvCore.onSetAfterFinalSelectedAppResponse(bContinue);
    }

    /**
     * Loads AIDs one at a time; each item may be a raw TLV byte array, an AidEntity converted by
     * aidEntityToTlv, or a hex string. An unknown item type returns -2 and a kernel refusal
     * (result other than 1) returns -1. Both happen after the earlier items were stored, so a
     * failed call can leave a partial list.
     */
    @Override
    public synchronized <T> int setAidParaList(List<T> aids) {
        LogUtils.info("call setAidParaList");
        if (aids == null || aids.size() == 0) {
            return -2;
        }

        byte[] data;

        for (T obj : aids) {

            if (obj instanceof byte[]) {
                data = (byte[]) obj;
            } else if (obj instanceof AidEntity) {
                data = ByteUtils.hexString2ByteArray(aidEntityToTlv((AidEntity) obj));
            } else if (obj instanceof String) {
                data = ByteUtils.hexString2ByteArray((String) obj);
            } else {
                return -2;
            }

            if (mEmvCore.setAid(data, data.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Same rules for CAPKs, using capkEntityToTlv; items before a failing one stay loaded.
     */
    @Override
    public synchronized <T> int setCAPKList(List<T> capks) {
        LogUtils.info("call setCAPKList");
        if (capks == null || capks.size() == 0) {
            return -2;
        }

        byte[] data;

        for (T obj : capks) {

            if (obj instanceof byte[]) {
                data = (byte[]) obj;
            } else if (obj instanceof CapkEntity) {
                data = ByteUtils.hexString2ByteArray(capkEntityToTlv((CapkEntity) obj));
            } else if (obj instanceof String) {
                data = ByteUtils.hexString2ByteArray((String) obj);
            } else {
                return -2;
            }

            if (mEmvCore.setCapk(data, data.length) != 1) {
                return -1;
            }
        }

        return 0;
    }

    /**
     * Asks the kernel for an AAC on the contact path. The code is mapped with isFallback and
     * isContactless both false, so kernel 1 gives 0 and 201, 211 or 301 give -8007.
     */
    @Override
    public int setContactAAC() {

        int ret = mEmvCore.setContactAAC();
        LogUtils.info("EmvService setContactAAC {}", ret);
        return emvResultMapper(ret, false, false);
    }

    /**
     * This method and setMbContactlessCheckPpseResponse set the same static EmvCore flag, so
     * whichever is called last wins. This one always returns 0.
     */
    @Override
    public int setContactlessSupportSPI(boolean isContactlessSupportSPI) {
        EmvCore.setMbcardCertSupport(isContactlessSupportSPI);
        return 0;
    }

    /**
     * The RID needs at least five bytes and the kernel id at least one; both are passed with their
     * full array lengths.
     */
    @Override
    public int setDigitBANCOMATKernelId(byte[] rid, byte[] kernelId) {
        if (rid == null || rid.length < 5 || kernelId == null || kernelId.length <= 0) {
            return -2;
        }
        return mEmvCore.setDigitBANCOMATKernelId(rid, rid.length, kernelId, kernelId.length);
    }

    /**
     * Builds the ExpressPay reader limits plus a separate zero entry and sends both to
     * setExpresspayDrl. It returns -2 for a null zero entry or an empty list, 0 if the kernel
     * returns 1, and -1 otherwise. Each boolean flag becomes byte 0x01 or 0x00.
     */
    @Override
    public int setDynamicReaderLimitListForExpressPay(DynamicReaderLimitEntity expressPayDRLZero, List<DynamicReaderLimitEntity> drls) {
        if (drls == null || drls.size() == 0 || expressPayDRLZero == null) {
            return -2;
        }
        final int len = drls.size();
        DynamicReaderLimitForExpressPay[] expressPayDrls = new DynamicReaderLimitForExpressPay[len];

        for (int i = 0; i < len; i++) {
            DynamicReaderLimitEntity drl = drls.get(i);
            expressPayDrls[i] = new DynamicReaderLimitForExpressPay();
            expressPayDrls[i].enable = drl.isDrlSupport() ? (byte) 0x01 : (byte) 0x00;
            expressPayDrls[i].supportRCTLCheck = drl.isReaderContactlessTransLimitCheck() ? (byte) 0x01 : (byte) 0x00;
            expressPayDrls[i].supportCVMLimitCheck = drl.isReaderCVMReqLimitCheck() ? (byte) 0x01 : (byte) 0x00;
            expressPayDrls[i].supportFloorLimitCheck = drl.isReaderContactlessFloorLimitCheck() ? (byte) 0x01 : (byte) 0x00;
            // Each copy is clipped to the smaller of the source and destination arrays; the
            // destination sizes come from DynamicReaderLimitForExpressPay.
            System.arraycopy(drl.getAppProgID(), 0, expressPayDrls[i].appProgID, 0,
                    Math.min(drl.getAppProgID().length, expressPayDrls[i].appProgID.length));

            // The length byte records the clipped count. For example, an eight-byte source copied
            // into a six-byte field stores len 6 and the first six bytes; a shorter source leaves
            // the bytes after it unwritten.
            expressPayDrls[i].transLimitlen = (byte) Math.min(drl.getReaderContactlessTransLimit().length, expressPayDrls[i].transLimit.length);
            System.arraycopy(drl.getReaderContactlessTransLimit(), 0,
                    expressPayDrls[i].transLimit, 0, expressPayDrls[i].transLimitlen);

            expressPayDrls[i].CVMLimitlen = (byte) Math.min(drl.getReaderCVMReqLimit().length, expressPayDrls[i].CVMLimit.length);
            System.arraycopy(drl.getReaderCVMReqLimit(), 0,
                    expressPayDrls[i].CVMLimit, 0, expressPayDrls[i].CVMLimitlen);

            expressPayDrls[i].FloorLimitlen = (byte) Math.min(drl.getReaderContactlessFloorLimit().length, expressPayDrls[i].FloorLimit.length);
            System.arraycopy(drl.getReaderContactlessFloorLimit(), 0,
                    expressPayDrls[i].FloorLimit, 0, expressPayDrls[i].FloorLimitlen);
        }

        // The zero entry is converted exactly like a list entry but is sent as a one-element array
        // in the second argument.
        DynamicReaderLimitForExpressPay[] drlsZero = new DynamicReaderLimitForExpressPay[1];

        drlsZero[0] = new DynamicReaderLimitForExpressPay();
        drlsZero[0].enable = expressPayDRLZero.isDrlSupport() ? (byte) 0x01 : (byte) 0x00;
        drlsZero[0].supportRCTLCheck = expressPayDRLZero.isReaderContactlessTransLimitCheck() ? (byte) 0x01 : (byte) 0x00;
        drlsZero[0].supportCVMLimitCheck = expressPayDRLZero.isReaderCVMReqLimitCheck() ? (byte) 0x01 : (byte) 0x00;
        drlsZero[0].supportFloorLimitCheck = expressPayDRLZero.isReaderContactlessFloorLimitCheck() ? (byte) 0x01 : (byte) 0x00;
        System.arraycopy(expressPayDRLZero.getAppProgID(), 0, drlsZero[0].appProgID, 0,
                Math.min(expressPayDRLZero.getAppProgID().length, drlsZero[0].appProgID.length));

        drlsZero[0].transLimitlen = (byte) Math.min(expressPayDRLZero.getReaderContactlessTransLimit().length, drlsZero[0].transLimit.length);
        System.arraycopy(expressPayDRLZero.getReaderContactlessTransLimit(), 0,
                drlsZero[0].transLimit, 0, drlsZero[0].transLimitlen);

        drlsZero[0].CVMLimitlen = (byte) Math.min(expressPayDRLZero.getReaderCVMReqLimit().length, drlsZero[0].CVMLimit.length);
        System.arraycopy(expressPayDRLZero.getReaderCVMReqLimit(), 0,
                drlsZero[0].CVMLimit, 0, drlsZero[0].CVMLimitlen);

        drlsZero[0].FloorLimitlen = (byte) Math.min(expressPayDRLZero.getReaderContactlessFloorLimit().length, drlsZero[0].FloorLimit.length);
        System.arraycopy(expressPayDRLZero.getReaderContactlessFloorLimit(), 0,
                drlsZero[0].FloorLimit, 0, drlsZero[0].FloorLimitlen);

        if (mEmvCore.setExpresspayDrl(expressPayDrls, drlsZero) == 1) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Same conversion without a zero entry; the kernel receives null as its second argument.
     */
    @Override
    public int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> drls) {
        if (drls == null || drls.size() == 0) {
            return -2;
        }
        final int len = drls.size();
        DynamicReaderLimitForExpressPay[] expressPayDrls = new DynamicReaderLimitForExpressPay[len];

        for (int i = 0; i < len; i++) {
            DynamicReaderLimitEntity drl = drls.get(i);
            expressPayDrls[i] = new DynamicReaderLimitForExpressPay();
            expressPayDrls[i].enable = drl.isDrlSupport() ? (byte) 0x01 : (byte) 0x00;
            expressPayDrls[i].supportRCTLCheck = drl.isReaderContactlessTransLimitCheck() ? (byte) 0x01 : (byte) 0x00;
            expressPayDrls[i].supportCVMLimitCheck = drl.isReaderCVMReqLimitCheck() ? (byte) 0x01 : (byte) 0x00;
            expressPayDrls[i].supportFloorLimitCheck = drl.isReaderContactlessFloorLimitCheck() ? (byte) 0x01 : (byte) 0x00;
            System.arraycopy(drl.getAppProgID(), 0, expressPayDrls[i].appProgID, 0,
                    Math.min(drl.getAppProgID().length, expressPayDrls[i].appProgID.length));

            expressPayDrls[i].transLimitlen = (byte) Math.min(drl.getReaderContactlessTransLimit().length, expressPayDrls[i].transLimit.length);
            System.arraycopy(drl.getReaderContactlessTransLimit(), 0,
                    expressPayDrls[i].transLimit, 0, expressPayDrls[i].transLimitlen);

            expressPayDrls[i].CVMLimitlen = (byte) Math.min(drl.getReaderCVMReqLimit().length, expressPayDrls[i].CVMLimit.length);
            System.arraycopy(drl.getReaderCVMReqLimit(), 0,
                    expressPayDrls[i].CVMLimit, 0, expressPayDrls[i].CVMLimitlen);

            expressPayDrls[i].FloorLimitlen = (byte) Math.min(drl.getReaderContactlessFloorLimit().length, expressPayDrls[i].FloorLimit.length);
            System.arraycopy(drl.getReaderContactlessFloorLimit(), 0,
                    expressPayDrls[i].FloorLimit, 0, expressPayDrls[i].FloorLimitlen);
        }

        if (mEmvCore.setExpresspayDrl(expressPayDrls, null) == 1) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Converts each reader limit to the PayWave layout and sends the array to setPaywaveDrl,
     * returning 0 on kernel result 1 and -1 otherwise. Byte 0 of paywaveRCP packs the check flags,
     * and the limits and program id are copied clipped to their destination arrays.
     */
    @Override
    public int setDynamicReaderLimitListForPaywave(List<DynamicReaderLimitEntity> drls) {
        if (drls == null || drls.size() == 0) {
            return -2;
        }
        final int len = drls.size();
        DynamicReaderLimit[] paywaveDrls = new DynamicReaderLimit[len];

        for (int i = 0; i < len; i++) {
            DynamicReaderLimitEntity drl = drls.get(i);
            paywaveDrls[i] = new DynamicReaderLimit();
            paywaveDrls[i].appProgIDlen = (byte) drl.getAppProgID().length;
            System.arraycopy(drl.getAppProgID(), 0, paywaveDrls[i].appProgID, 0,
                    Math.min(drl.getAppProgID().length, paywaveDrls[i].appProgID.length));

            // Byte 0 of the reader config: bits 7 to 4 come from the status check, zero-amount
            // check, zero-amount option and transaction limit flags. The later OR with 0x03 sets
            // bits 1 and 0. For example, status check plus transaction limit check gives
            // 0x80 | 0x10 | 0x03 = 0x93.
            paywaveDrls[i].paywaveRCP[0] |= drl.isStatusCheck() ? (1 << 7) : 0x00;
            paywaveDrls[i].paywaveRCP[0] |= drl.isAuthOfZeroCheck() ? (1 << 6) : 0x00;
            paywaveDrls[i].paywaveRCP[0] |= drl.getAuthOfZeroCheckOption() > 0 ? (1 << 5) : 0x00;
            paywaveDrls[i].paywaveRCP[0] |= drl.isReaderContactlessTransLimitCheck() ? (1 << 4) : 0x00;
            // Bits 3 and 2 come from the CVM-required limit check and the floor limit check. With
            // both set plus the fixed low bits, byte 0 gains 0x08 | 0x04 | 0x03 = 0x0F.
            paywaveDrls[i].paywaveRCP[0] |= drl.isReaderCVMReqLimitCheck() ? (1 << 3) : 0x00;
            paywaveDrls[i].paywaveRCP[0] |= drl.isReaderContactlessFloorLimitCheck() ? (1 << 2) : 0x00;
            paywaveDrls[i].paywaveRCP[0] |= 0x03;

            System.arraycopy(drl.getReaderContactlessTransLimit(), 0,
                    paywaveDrls[i].paywaveTransLimit, 0,
                    Math.min(drl.getReaderContactlessTransLimit().length, paywaveDrls[i].paywaveTransLimit.length));

            System.arraycopy(drl.getReaderCVMReqLimit(), 0,
                    paywaveDrls[i].paywaveCVMLimit, 0,
                    Math.min(drl.getReaderCVMReqLimit().length, paywaveDrls[i].paywaveCVMLimit.length));

            System.arraycopy(drl.getReaderContactlessFloorLimit(), 0,
                    paywaveDrls[i].paywaveFloorLimit, 0,
                    Math.min(drl.getReaderContactlessFloorLimit().length, paywaveDrls[i].paywaveFloorLimit.length));

        }
        if (mEmvCore.setPaywaveDrl(paywaveDrls) == 1) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public void setJcbContactlessTIP(byte[] TIP) {
        mEmvCore.setJcbTIP(TIP);
    }

    @Override
    public void setMbContactlessCheckPpseResponse(boolean bIsOpenSpi) {
        EmvCore.setMbcardCertSupport(bIsOpenSpi);
    }

    /**
     * Null data or a non-positive length gives -2; otherwise the kernel's result is returned
     * unchanged.
     */
    @Override
    public int setOfflineEncipherPinPkData(byte[] pkData, int pkDataLen) {
        if (pkData == null || pkDataLen <= 0) {
            return -2;
        }
        return mEmvCore.setOfflineEncipherPinPkData(pkData, pkDataLen);
    }

    @Override
    public void setPureImplOptions(byte pureIOB) {
        mEmvCore.setPureImplOptions(pureIOB);
    }

    /**
     * kernIdAndData must hold at least five bytes. The kernel's code is logged and returned
     * without mapping.
     */
    @Override
    public int setPureKernelCapab(byte[] kernIdAndData) {
        if (kernIdAndData == null || kernIdAndData.length < 5) {
            return -2;
        }
        int ret = mEmvCore.setPureKernelCapab(kernIdAndData);
        LogUtils.info("EmvService setPureKernelCapab {}", ret);
        return ret;
    }

    /**
     * An empty MTOL is accepted; only null or more than 128 bytes gives -2.
     */
    @Override
    public int setPureMTOL(byte[] mtol) {
        if (mtol == null || mtol.length > 128) {
            return -2;
        }
        return mEmvCore.setPureMTOL(mtol, mtol.length);
    }

    @Override
    public int setPureTransTypeValueForAAT(byte tranType) {
        mEmvCore.setPureTransTypeValueForAAT(tranType);
        return 0;
    }

    /**
     * Copies the RuPay service settings into the kernel structures, each array clipped to its
     * destination. The legacy key entry is optional, and the non-legacy entries are capped at 10,
     * so a list of 12 sends only its first 10. Returns 0 on kernel result 1, -1 otherwise, and -2
     * for a null configuration.
     */
    @Override
    public int setRupayServiceConfiguration(RupayServiceConfigurationEntity rupayServiceConfiguration) {
        if (rupayServiceConfiguration == null) {
            return -2;
        }
        InnerRupayServiceCommParam commParam = new InnerRupayServiceCommParam();
        System.arraycopy(rupayServiceConfiguration.getServiceId(), 0, commParam.serviceId, 0,
                Math.min(rupayServiceConfiguration.getServiceId().length, commParam.serviceId.length));
        System.arraycopy(rupayServiceConfiguration.getServiceQualifier(), 0, commParam.serviceQualifier, 0,
                Math.min(rupayServiceConfiguration.getServiceQualifier().length, commParam.serviceQualifier.length));
        System.arraycopy(rupayServiceConfiguration.getServiceData(), 0, commParam.serviceData, 0,
                Math.min(rupayServiceConfiguration.getServiceData().length, commParam.serviceData.length));
        // serviceDataLen is the clipped length, matching the bytes copied just above.
        commParam.serviceDataLen = (byte) Math.min(rupayServiceConfiguration.getServiceData().length, commParam.serviceData.length);
        System.arraycopy(rupayServiceConfiguration.getPRMissKey(), 0, commParam.PRMissKey, 0,
                Math.min(rupayServiceConfiguration.getPRMissKey().length, commParam.PRMissKey.length));

        InnerRupayPRMACQKEY_L prmacqkey_l = null;
        if (rupayServiceConfiguration.getPrmAcqKeyLegacyEntity() != null) {
            prmacqkey_l = new InnerRupayPRMACQKEY_L();
            // clone makes each legacy field a new array with the source's own length, and the
            // arraycopy calls below stay within that length.
            prmacqkey_l.PRMacqKey = rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKey().clone();
            prmacqkey_l.PRMacqKCVPermanent = rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().
                    getPRMacqKCVPermanent().clone();
            prmacqkey_l.PRMacqKCVTemporary = rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().
                    getPRMacqKCVTemporary().clone();
            System.arraycopy(rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKey(), 0,
                    prmacqkey_l.PRMacqKey, 0,
                    Math.min(rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKey().length,
                            prmacqkey_l.PRMacqKey.length));
            System.arraycopy(rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKCVPermanent(), 0,
                    prmacqkey_l.PRMacqKCVPermanent, 0,
                    Math.min(rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKCVPermanent().length,
                            prmacqkey_l.PRMacqKCVPermanent.length));
            System.arraycopy(rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKCVTemporary(), 0,
                    prmacqkey_l.PRMacqKCVTemporary, 0,
                    Math.min(rupayServiceConfiguration.getPrmAcqKeyLegacyEntity().getPRMacqKCVTemporary().length,
                            prmacqkey_l.PRMacqKCVTemporary.length));
        }

        int nl_size = 0;
        if (rupayServiceConfiguration.getPrmAcqKeyNonLegacyEntities() != null &&
                rupayServiceConfiguration.getPrmAcqKeyNonLegacyEntities().size() > 0) {
            nl_size = rupayServiceConfiguration.getPrmAcqKeyNonLegacyEntities().size();
            LogUtils.debug("nl_size: {}", nl_size);
        }

        InnerRupayPRMACQKEY_NL[] prmacqkey_nls = null;
        if (nl_size > 0) {
            if (nl_size > 10) {
                nl_size = 10;
            }
            prmacqkey_nls = new InnerRupayPRMACQKEY_NL[nl_size];
            for (int i = 0; i < nl_size; i++) {
                RupayPRMAcqKeyNonLegacyEntity src = rupayServiceConfiguration.getPrmAcqKeyNonLegacyEntities().get(i);
                InnerRupayPRMACQKEY_NL dist = new InnerRupayPRMACQKEY_NL();
                dist.keyIndex = src.getKeyIndex();
                System.arraycopy(src.getPRMacqKey(), 0, dist.PRMacqKey, 0,
                        Math.min(src.getPRMacqKey().length, dist.PRMacqKey.length));
                System.arraycopy(src.getPRMacqKCV(), 0, dist.PRMacqKCV, 0,
                        Math.min(src.getPRMacqKCV().length, dist.PRMacqKCV.length));
                prmacqkey_nls[i] = dist;

                LogUtils.debug("prmacqkey_nls keyIndex: {}", prmacqkey_nls[i].keyIndex);
                LogUtils.debug("prmacqkey_nls PRMacqKey: {}", ByteUtils.byteArray2HexString(prmacqkey_nls[i].PRMacqKey));
                LogUtils.debug("prmacqkey_nls PRMacqKCV: {}", ByteUtils.byteArray2HexString(prmacqkey_nls[i].PRMacqKCV));
            }
        }

        LogUtils.debug("commParam serviceId: {}", ByteUtils.byteArray2HexString(commParam.serviceId));
        LogUtils.debug("commParam serviceQualifier: {}", ByteUtils.byteArray2HexString(commParam.serviceQualifier));
        LogUtils.debug("commParam serviceDataLen: {}", commParam.serviceDataLen);
        LogUtils.debug("commParam serviceData: {}", ByteUtils.byteArray2HexString(commParam.serviceData));
        LogUtils.debug("commParam PRMissKey: {}", ByteUtils.byteArray2HexString(commParam.PRMissKey));

        if (prmacqkey_l != null) {
            LogUtils.debug("prmacqkey_l PRMacqKey: {}", ByteUtils.byteArray2HexString(prmacqkey_l.PRMacqKey));
            LogUtils.debug("prmacqkey_l PRMacqKCVPermanent: {}", ByteUtils.byteArray2HexString(prmacqkey_l.PRMacqKCVPermanent));
            LogUtils.debug("prmacqkey_l PRMacqKCVTemporary: {}", ByteUtils.byteArray2HexString(prmacqkey_l.PRMacqKCVTemporary));
        }

        if (mEmvCore.setRupayServiceParam(commParam, prmacqkey_l, prmacqkey_nls) == 1) {
            return 0;
        } else {
            return -1;
        }
    }

    @Override
    public void setRupayTransType(RupayTransType rupayTransType) {
        mEmvCore.setRupayTransType(rupayTransType.getTranType());
    }

    /**
     * Writes one tag into the kernel configuration. A null or empty tag, or null data, gives -2;
     * kernel result 1 gives 0 and anything else -1. An empty data array is allowed and is sent
     * with length 0.
     */
    @Override
    public int setTlv(byte[] tag, byte[] data) {
        LogUtils.info("call setTlv");
        if (tag == null || tag.length == 0 || data == null) {
            return -2;
        }

        if (mEmvCore.setIccConfigTLV(tag, data, data.length) == 1) {
            return 0;
        }
        return -1;
    }

    /**
     * Kernel callback adapter passed to emvProcessFlow1. Each method first checks mIsCancel. If it
     * is set, the method answers the kernel itself with a refusing or empty response so the kernel
     * can unwind. Otherwise it wraps the event in a Bean for emvListenerDeal, and the listener's
     * later onSet...Response call releases the kernel.
     */
    private EmvCore.OnEmvCoreListener mEmvCoreListener = new EmvCore.OnEmvCoreListener() {
        @Override
        public void onAfterFinalSelectedApp() {
            LogUtils.info("call onAfterFinalSelectedApp");
            // When the run is not cancelled, the listener gets onTransInitBeforeGPO. Its answer
            // through onSetTransInitBeforeGPOResponse both applies the TTQ change and releases the
            // kernel.
            if (mIsCancel) { // 取消交易
                mEmvCore.onSetAfterFinalSelectedAppResponse(false);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.AFTER_FINAL_SELECTED_APP;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        // The PIN request is answered without the listener when the QPS check allows it.
        // isOnlinePin is true when the kernel's encryption way is 0, and leftTimes is the card's
        // remaining try count.
        @Override
        public void onCardHolderInputPin(InputPwdInfo inputPwdInfo) {
            LogUtils.info("call onCardHolderInputPin");
            if (mIsCancel) {
                mEmvCore.onSetPinInputResponse(false, false);
            } else {
                if (judgeUnionPayContactlessQpsFreePwd()) {
                    mEmvCore.onSetPinInputResponse(true, true); // 跳过输入
                } else {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.REQUEST_INPUT_PIN;
                    bean.isOnlinePin = inputPwdInfo.getIccEncryptWay() == 0;
                    bean.leftTimes = inputPwdInfo.getPinTryCount();
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }
        }

        @Override
        public void onCertVerify(CerInfo cerInfo) {
            LogUtils.info("call onCertVerify");
            if (mIsCancel) {
                mEmvCore.onSetCertVerifyResponse(false);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.CONFIRM_CERT;
                bean.certName = cerInfo.getCerName();
                bean.certInfo = cerInfo.getCerNo();
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        // Builds the CardInfoEntity by setting its private fields through reflection: card number
        // from the callback, track 2 from getTk2, sequence number, service code, expiry and the
        // ICC flag. Unlike getEmvCardDataInfo, it also fills service code and expiry in P2PE mode.
        // If a field is missing or inaccessible, the method prints the stack trace and returns
        // without building a Bean.
        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo confirmCardNoInfo) {
            LogUtils.info("call onConfirmCardNo");
            if (mIsCancel) {
                mEmvCore.onSetConfirmCardNoResponse(false);
            } else {
                CardInfoEntity cardInfo;
                try {
                    cardInfo = new CardInfoEntity();

                    // These strings must match CardInfoEntity's declared field names exactly. A
                    // rename there is not caught at compile time and ends this callback through
                    // NoSuchFieldException.
                    Field field = CardInfoEntity.class.getDeclaredField("cardNo");
                    field.setAccessible(true);
                    field.set(cardInfo, confirmCardNoInfo.getCardNo());
                    field.setAccessible(false);

                    String tk2 = getTk2();
                    field = CardInfoEntity.class.getDeclaredField("tk2");
                    field.setAccessible(true);
                    field.set(cardInfo, tk2);
                    field.setAccessible(false);

                    field = CardInfoEntity.class.getDeclaredField("csn");
                    field.setAccessible(true);
                    field.set(cardInfo, getCardSn());
                    field.setAccessible(false);

                    field = CardInfoEntity.class.getDeclaredField("serviceCode");
                    field.setAccessible(true);
                    field.set(cardInfo, TrackUtils.getServiceCode(tk2));
                    field.setAccessible(false);

                    field = CardInfoEntity.class.getDeclaredField("expiredDate");
                    field.setAccessible(true);
                    field.set(cardInfo, TrackUtils.getExpiredDate(tk2));
                    field.setAccessible(false);

                    field = CardInfoEntity.class.getDeclaredField("isICC");
                    field.setAccessible(true);
                    field.set(cardInfo, true);
                    field.setAccessible(false);

                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                    return;
                } catch (NoSuchFieldException e) {
                    e.printStackTrace();
                    return;
                }

                Bean bean = new Bean();
                bean.event = LocalEvent.CONFIRM_CARD_NO;
                bean.cardInfo = cardInfo;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onConfirmEcSwitch() {
            LogUtils.info("call onConfirmEcSwitch");
            if (mIsCancel) {
                mEmvCore.onSetConfirmEcSwitchResponse(false);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.CONFIRM_EC_SWITCH;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onPrompt(int promptType) {
            LogUtils.info("call onPrompt");
            if (mIsCancel) {
                mEmvCore.onSetPromptResponse(false);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.PROMPT;
                bean.prompt = promptType;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo) {
            LogUtils.info("call onReadCardAgain");
            if (mIsCancel) {
                mEmvCore.onSetReadCardAgainResponse(false);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.READ_CARD_AGAIN;
                bean.readCardAgainMode = readCardAgainInfo.getMode();
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onRemoveCard() {
            LogUtils.info("call onRemoveCard");
            if (mIsCancel) {
                mEmvCore.onSetRemoveCardResponse();
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.REMOVE_CARD;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onRequestAmount() {
            LogUtils.info("call onRequestAmount");
            if (mIsCancel) {
                mEmvCore.onSetRequestAmountResponse(null);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.REQUEST_AMOUNT;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onSelApp(AppInfo appInfo) {
            LogUtils.info("call onSelApp");
            if (mIsCancel) {
                mEmvCore.onSetSelAppResponse(-1);
            } else {

                ArrayList<CandidateAppInfoEntity> CandidateAppInfoEntityList = new ArrayList<CandidateAppInfoEntity>();
                for (CandidateAppInfo tmpInfo : appInfo.getAppInfoList()) {
                    CandidateAppInfoEntity candidateAppInfoEntity = new CandidateAppInfoEntity();
                    candidateAppInfoEntity.aid = tmpInfo.getAid();
                    candidateAppInfoEntity.icti = tmpInfo.getIcti();
                    candidateAppInfoEntity.langPrefer = tmpInfo.getLangPrefer();
                    candidateAppInfoEntity.priority = tmpInfo.getPriority();
                    candidateAppInfoEntity.preferName = tmpInfo.getPreferName();
                    CandidateAppInfoEntityList.add(candidateAppInfoEntity);
                }

                Bean bean = new Bean();
                bean.event = LocalEvent.SELECT_APP;
                bean.appNameList = appInfo.getAppNameList();
                bean.appInfoList = CandidateAppInfoEntityList;
                bean.isFirstSelect = appInfo.isFirstSelect();
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }
    };

    /**
     * Track 2 for card data. P2PE mode returns the P2PE card data. A contactless MSD read takes
     * track 2 from a scheme tag chosen by the AID prefix in tag 4F. Every other case, and an MSD
     * case whose tag is missing, falls through to tag 57, and the result is null when nothing is
     * found.
     */
    private String getTk2Ex() {
        LogUtils.info("call getTk2Ex");
        if (isP2PE) {
            return P2PEUtils.processP2PEGetCardData(securityConfiguration);
        }

        if (mIsRf && getEmvContactlessMode() == EmvModeEnum.MSD) {
            byte[] tag = new byte[]{(byte) 0x4F};
            EmvDataSourceEnum dataSourceEnum = EmvDataSourceEnum.FROM_KERNEL;
            byte[] value = getTlv(tag, dataSourceEnum);
            if (value != null) {
                // 9F6B is read as uppercase hex. A trailing F is the pad nibble of an odd digit
                // count and is removed before returning.
                if (ByteUtils.byteArray2HexString(value).toUpperCase().contains("A000000004")) {
                    tag = new byte[]{(byte) 0x9F, (byte) 0x6B};
                    value = getTlv(tag, dataSourceEnum);
                    if (value != null) {
                        LogUtils.info("call getTk2Ex PAYPASS MSD");
                        String str = ByteUtils.byteArray2HexString(value).toUpperCase();
                        if (str.endsWith("F")) {
                            str = SoapPropertyHelper.dropLast(str, 1, 0);
                        }
                        return str;
                    }
                } else if (ByteUtils.byteArray2HexString(value).toUpperCase().contains("A000000025")) {
                    tag = new byte[]{(byte) 0xDF, (byte) 0x81, (byte) 0x2B};
                    value = getTlv(tag, dataSourceEnum);
                    if (value != null) {
                        LogUtils.info("call getTk2Ex EXPRESSPAY MSD");
                        // This tag holds ASCII characters, so it is turned into a String rather
                        // than hex. ';' and '?' are dropped and '=' becomes 'D' to match the hex
                        // track 2 form; for example, ";1234=5678?" becomes "1234D5678".
                        String str = new String(value).toUpperCase().replace(";", "").
                                replace("?", "").replace("=", "D");
                        if (str.endsWith("F")) {
                            str = SoapPropertyHelper.dropLast(str, 1, 0);
                        }
                        return str;
                    }
                }
            }
        }

        // Tag 57 from the kernel as uppercase hex. An odd digit count ends in an F pad, which is
        // stripped, so hex ending in ...101F returns ...101.
        byte[] tag = new byte[]{0x57};
        EmvDataSourceEnum dataSourceEnum = EmvDataSourceEnum.FROM_KERNEL;
        byte[] value = getTlv(tag, dataSourceEnum);
        if (value != null) {
            String str = ByteUtils.byteArray2HexString(value).toUpperCase();
            if (str.endsWith("F")) {
                str = SoapPropertyHelper.dropLast(str, 1, 0);
            }
            return str;
        }

        return null;
    }

    /**
     * Simpler track 2 lookup used by onConfirmCardNo: P2PE data first, then tag 57, then 9F6B,
     * with no entry-mode or AID check. The same F-pad trim applies to both tags.
     */
    private String getTk2() {
        if (isP2PE) {
            return P2PEUtils.processP2PEGetCardData(securityConfiguration);
        }

        byte[] tag = new byte[]{0x57};
        EmvDataSourceEnum dataSourceEnum = EmvDataSourceEnum.FROM_KERNEL;
        byte[] value = getTlv(tag, dataSourceEnum);
        if (value != null) {
            String str = ByteUtils.byteArray2HexString(value).toUpperCase();
            if (str.endsWith("F")) {
                str = SoapPropertyHelper.dropLast(str, 1, 0);
            }
            return str;
        }

        tag = ByteUtils.hexString2ByteArray("9f6b");
        dataSourceEnum = EmvDataSourceEnum.FROM_KERNEL;
        value = getTlv(tag, dataSourceEnum);

        if (value != null) {
            LogUtils.info("call getTk2Ex PAYPASS MSD");
            String str = ByteUtils.byteArray2HexString(value).toUpperCase();
            if (str.endsWith("F")) {
                str = SoapPropertyHelper.dropLast(str, 1, 0);
            }
            return str;
        }

        return null;
    }

    /**
     * Decides whether onCardHolderInputPin may skip PIN entry, and only for contactless reads
     * whose kernel tag 4F contains the listed prefix. It allows the skip when the first byte of
     * tag 9F27 equals 0x40, which the log calls offline approval. It also allows it when the AID
     * contains one of two longer prefixes, QPS support is on and the amount does not exceed the
     * limit.
     */
    private boolean judgeUnionPayContactlessQpsFreePwd() {
        if (!mIsRf) {
            return false;
        }

        byte[] tag = new byte[]{0x4F};
        byte[] value = mEmvCore.getIccReadTLV(tag, false);
        if (value != null) {
            LogUtils.debug("4f {}", ByteUtils.byteArray2HexString(value));
            LogUtils.debug("mTransAmount {}", mTransAmount);
            LogUtils.debug("mUnionPayConactlessQpsLimit {}", mUnionPayConactlessQpsLimit);
            LogUtils.debug("mIsSupportUnionPayConactlessQps {}", mIsSupportUnionPayConactlessQps);
            if (ByteUtils.byteArray2HexString(value).toUpperCase().contains("A000000333")) {
                byte[] cid = mEmvCore.getIccReadTLV(new byte[]{(byte) 0x9F, (byte) 0x27}, false);
                // Only the first byte is compared, and it must equal 0x40 exactly; a byte with any
                // other bit set fails the test.
                if (cid != null && cid[0] == 0x40) {
                    LogUtils.debug("offline approve, do not need cvm ");
                    return true;
                }

                if (ByteUtils.byteArray2HexString(value).toUpperCase().contains("A000000333010102") ||
                        ByteUtils.byteArray2HexString(value).toUpperCase().contains("A000000333010103")) {
                    if (mIsSupportUnionPayConactlessQps) {
                        // Both strings are 12-digit zero-padded, so string order equals numeric
                        // order. An amount of 000000005000 against a limit of 000000010000
                        // compares below 0 and skips the PIN; an equal amount also skips it, and
                        // 000000010001 does not. A null amount never skips, and with the default
                        // all-zero limit only a zero amount does.
                        if (mTransAmount == null || mTransAmount.compareToIgnoreCase(mUnionPayConactlessQpsLimit) > 0) {
                            return false;
                        } else {
                            LogUtils.debug("UPI Qps free pwd");
                            return true;
                        }

                    } else {
                        return false;
                    }
                } else {
                    return false;
                }
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Serializes an AidEntity to an uppercase hex TLV string in a fixed tag order, which
     * tlvToAidEntity reads back tag by tag. DF22 and DF23 are added only when they are set.
     */
    private String aidEntityToTlv(AidEntity aid) {
        StringBuilder str = new StringBuilder();
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f06", ByteUtils.hexString2ByteArray(aid.getAid()))));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df01", new byte[]{(byte) aid.getAsi()})));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f09", ByteUtils.hexString2ByteArray(aid.getAppVerNum()))));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df11", ByteUtils.hexString2ByteArray(aid.getTacDefault()))));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df12", ByteUtils.hexString2ByteArray(aid.getTacOnline()))));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df13", ByteUtils.hexString2ByteArray(aid.getTacDenial()))));
        // Floor limit and threshold are cast to int and written as 8 hex digits (four bytes). For
        // example, a floor limit of 5000 gives 1388, padded to 00001388; an int's hex never
        // exceeds 8 digits.
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f1b", ByteUtils.hexString2ByteArray(leftPad(Integer.toHexString((int) aid.getFloorLimit()), 8, '0')))));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df15", ByteUtils.hexString2ByteArray(leftPad(Integer.toHexString((int) aid.getThreshold()), 8, '0')))));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df16", new byte[]{(byte) aid.getMaxTargetPercent()})));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df17", new byte[]{(byte) aid.getTargetPercent()})));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df14", ByteUtils.hexString2ByteArray(aid.getDDOL()))));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df18", new byte[]{(byte) aid.getOnlinePinCap()})));
        // These four limits are formatted as 12 decimal digits and then read as hex, which yields
        // six BCD bytes: 10000 becomes 000000010000, stored as bytes 00 00 00 01 00 00.
        // tlvToAidEntity reverses this with Long.valueOf on the hex text.
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f7b", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aid.getTransLimit())))));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df21", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aid.getContactlessCvmLimit())))));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df20", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aid.getContactlessTransLimit())))));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df19", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "%012d", aid.getContactlessFloorLimit())))));
        if (aid.getTransType() != null) {
            str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df22", ByteUtils.hexString2ByteArray(aid.getTransType()))));
        }

        if (aid.getAidEntryModeEnum() != null) {
            // DF23 carries the enum's ordinal as one byte. tlvToAidEntity maps 1 and 2 to specific
            // modes and everything else to contact plus contactless, so the enum's declaration
            // order decides the round trip.
            str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df23", new byte[]{(byte) (aid.getAidEntryModeEnum().ordinal())})));
        }

        return str.toString().toUpperCase();
    }

    /**
     * CAPK counterpart: RID, one-byte index, expiry, hash and algorithm indicators, modulus,
     * exponent and checksum, in the same tag order tlvToCapkEntity reads.
     */
    private String capkEntityToTlv(CapkEntity capk) {
        StringBuilder str = new StringBuilder();
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f06", ByteUtils.hexString2ByteArray(capk.getRid()))));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("9f22", new byte[]{(byte) capk.getCapkIdx()})));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df05", ByteUtils.hexString2ByteArray(capk.getExpireDate()))));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df06", new byte[]{(byte) capk.getHashInd()})));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df07", new byte[]{(byte) capk.getArithInd()})));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df02", ByteUtils.hexString2ByteArray(capk.getModulus()))));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df04", ByteUtils.hexString2ByteArray(capk.getExponent()))));
        str.append(ByteUtils.byteArray2HexString(TlvUtils.getTLVData("df03", ByteUtils.hexString2ByteArray(capk.getCheckSum()))));
        return str.toString().toUpperCase();
    }

    /**
     * Parses a hex TLV record back into an AidEntity, taking the first value found for each tag. A
     * missing tag leaves that field at the entity's default.
     */
    private AidEntity tlvToAidEntity(String data) {
        String tag;
        List<String> list;
        AidEntity aidSdkEntity = new AidEntity();
        tag = "9f06";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setAid(list.get(0));
        }

        tag = "df01";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setAsi(Integer.valueOf(list.get(0)));
        }

        tag = "9f09";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setAppVerNum(list.get(0));
        }

        tag = "df11";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setTacDefault(list.get(0));
        }

        tag = "df12";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setTacOnline(list.get(0));
        }

        tag = "df13";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setTacDenial(list.get(0));
        }

        tag = "9f1b";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            // Parsed as hex to match how aidEntityToTlv wrote it; 00001388 gives 5000.
            aidSdkEntity.setFloorLimit(Integer.parseInt(list.get(0), 16));
        }

        tag = "df15";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setThreshold(Integer.parseInt(list.get(0), 16));
        }

        tag = "df16";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setMaxTargetPercent(Integer.parseInt(list.get(0), 16));
        }

        tag = "df17";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setTargetPercent(Integer.parseInt(list.get(0), 16));
        }

        tag = "df14";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setDDOL(list.get(0));
        }

        tag = "df18";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setOnlinePinCap(Integer.parseInt(list.get(0), 16));
        }

        tag = "9f7b";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            // The limit tags hold BCD digits, so their hex text is read as a decimal number;
            // 000000010000 gives 10000.
            aidSdkEntity.setTransLimit(Long.valueOf(list.get(0)));
        }

        tag = "df21";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setContactlessCvmLimit(Long.valueOf(list.get(0)));
        }

        tag = "df20";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setContactlessTransLimit(Long.valueOf(list.get(0)));
        }

        tag = "df19";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setContactlessFloorLimit(Long.valueOf(list.get(0)));
        }

        tag = "df22";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            aidSdkEntity.setTransType(list.get(0));
        }

        tag = "df23";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            // Read as one hex byte: 1 gives AID_ENTRY_CONTACT, 2 gives AID_ENTRY_CONTACTLESS, and
            // 0 or any other value gives AID_ENTRY_CONTACT_CONTACTLESS.
            int num = Integer.parseInt(list.get(0), 16);
            aidSdkEntity.setAidEntryModeEnum(
                    num == 1 ?  AidEntryModeEnum.AID_ENTRY_CONTACT:
                                (num == 2) ? AidEntryModeEnum.AID_ENTRY_CONTACTLESS :
                                    AidEntryModeEnum.AID_ENTRY_CONTACT_CONTACTLESS);
        }

        return aidSdkEntity;
    }

    private CapkEntity tlvToCapkEntity(String data) {
        String tag;
        List<String> list;
        CapkEntity capkSdkEntity = new CapkEntity();

        tag = "9f06";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            capkSdkEntity.setRid(list.get(0));
        }

        tag = "9f22";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            // Index, hash and algorithm indicators were written as single bytes and are parsed
            // back as hex, so an index byte of 92 gives 146.
            capkSdkEntity.setCapkIdx(Integer.parseInt(list.get(0),16));
        }

        tag = "df05";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            capkSdkEntity.setExpireDate(list.get(0));
        }

        tag = "df06";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            capkSdkEntity.setHashInd(Integer.parseInt(list.get(0),16));
        }

        tag = "df07";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            capkSdkEntity.setArithInd(Integer.parseInt(list.get(0),16));
        }

        tag = "df02";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            capkSdkEntity.setModulus(list.get(0));
        }

        tag = "df04";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            capkSdkEntity.setExponent(list.get(0));
        }

        tag = "df03";
        list = TlvUtils.decodingTLV(data, tag);
        if (!list.isEmpty()) {
            capkSdkEntity.setCheckSum(list.get(0));
        }

        return capkSdkEntity;
    }

    /**
     * Card sequence number from tag 5F34 as uppercase hex, or null when the kernel has none.
     */
    private String getCardSn() {
        byte[] tag = new byte[]{0x5F, 0x34};
        EmvDataSourceEnum dataSourceEnum = EmvDataSourceEnum.FROM_KERNEL;
        byte[] value = getTlv(tag, dataSourceEnum);

        if (value == null) {
            return null;
        }

        return ByteUtils.byteArray2HexString(value).toUpperCase();
    }

    /**
     * Kernel CVM results 0 to 10 map to the listed enums in order. Any other value becomes
     * EMV_CVMR_NA, the same as 0.
     */
    private EmvCvmResultEnum getSdkEmvCvmResultEnum() {
        EmvCvmResultEnum emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NA;
        switch (mEmvCore.getEmvContactlessCvmResult()) {
            case 0:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NA;
                break;
            case 1:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NOCVM;
                break;
            case 2:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_SIGNATURE;
                break;
            case 3:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_ONLINEPIN;
                break;
            case 4:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_CONFVERIFIED;
                break;
            case 5:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_CDCVM;
                break;
            case 6:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_PLAINTEXT;
                break;
            case 7:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_ENCIPHER;
                break;
            case 8:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_PLAINTEXT_SIGNATURE;
                break;
            case 9:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_OFFLINEPIN_ENCIPHER_SIGNATURE;
                break;
            case 10:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_SKIP_CVM;
                break;
            default:
                emvCvmResultEnum = EmvCvmResultEnum.EMV_CVMR_NA;
                break;
        }
        LogUtils.debug("getEmvContactlessCvmResultEnum {}", emvCvmResultEnum);
        return emvCvmResultEnum;
    }

    /**
     * Both bit tests must pass. The TSI is read only after the TVR test succeeds, and a missing
     * tag on either side gives false.
     */
    private boolean judgeIssuerAuthErr() {

        // TVR (95) 第五字节 0x40
        byte[] data = mEmvCore.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        boolean isAppErr = false;
        if (data != null && 0x40 == (data[4 + 0] & 0x40)) {
            isAppErr = true;
        }

        // TSI (9B) 第一字节 0x10
        if (isAppErr) {
            isAppErr = false;
            data = mEmvCore.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            if (data != null && 0x10 == (data[0 + 0] & 0x10)) {
                isAppErr = true;
            }
        }

        return isAppErr;
    }

    // 将内核返回码转换为 SDK 结果码
    private int emvResultMapper(int ret, boolean isFallback, boolean isContactless) {
        // Maps a kernel code to an SDK code. Kernel 1, -326 and the listed positive completion
        // codes become 0. 203 and 303 become -8019, which emvProcess treats as going online. Many
        // error cases pair a -3xx and a -2xx code onto one SDK code, such as -315 and -214 to
        // -8013, and anything unlisted becomes -1.
        int errorCode;
        switch (ret) {
            case 1:
            case -326:
            case 202:
            case 208:
            case 209:
            case 210:
            case 212:
            case 213:
            case 214:
            case 302:
            case 304:
                errorCode = 0;
                break;
            case -401:
                errorCode = -8031;
                break;
            case -331:
                errorCode = -8030;
                break;
            case -321:
            case -301:
            case -229:
            case -220:
            case -202:
                errorCode = -8025;
                break;
            case -319:
            case -223:
                errorCode = -8001;
                break;
            case -325:
            case -242:
            case -109:
                errorCode = -8027;
                break;
            case -231:
                errorCode = -8015;
                break;
            case -316:
            case -215:
                errorCode = -8024;
                break;
            case -315:
            case -214:
                errorCode = -8013;
                break;
            case -314:
            case -213:
                errorCode = -8014;
                break;
            case -313:
            case -212:
                errorCode = -8029;
                break;
            case -312:
            case -211:
                errorCode = -8010;
                break;
            case -311:
            case -210:
                errorCode = -8020;
                break;
            case -310:
            case -304:
            case -302:
            case -222:
            case -219:
            case -209:
            case -203:
                errorCode = -8021;
                break;
            case -303:
            case -221:
                errorCode = -8028;
                break;
            case -308:
            case -207:
                errorCode = -8012;
                break;
            case -307:
            case -306:
            case -305:
            case -206:
            case -205:
            case -204:
                errorCode = -8009;
                break;
            case -225:
                errorCode = -8017;
                break;
            case -224:
                errorCode = -8016;
                break;
            case 203:
            case 303:
                errorCode = -8019;
                break;
            // For 201, 211 and 301 the contactless flag takes priority over isFallback:
            // contactless gives -8002, otherwise -8006 with isFallback and -8007 without. Every
            // call in this class passes isFallback false.
            case 201:
            case 211:
            case 301:
                errorCode = isFallback ? -8006 : -8007;
                if (isContactless) {
                    errorCode = -8002;
                }
                break;
            default:
                errorCode = -1;
                break;
        }

        LogUtils.debug("resultFliter in {} out {}", ret, errorCode);
        return errorCode;
    }


    /**
     * Pads on the left up to size. A string already that long is returned unchanged rather than
     * cut, and null gives size pad characters; for example, leftPad("123", 8, '0') gives 00000123.
     */
    private String leftPad(String str, int size, char pad) {
        if (str != null && str.length() >= size) {
            return str;
        }
        StringBuilder s = new StringBuilder(str == null ? "" : str);
        while (s.length() < size) {
            s.insert(0, pad);
        }
        return s.toString();
    }

    /**
     * Converts the SDK request into the kernel's EmvTransData and, as a side effect, stores the
     * amount and UnionPay QPS settings read later by judgeUnionPayContactlessQpsFreePwd. An empty
     * string leaves the kernel field at its default. Trace number, date and time are encoded as
     * packed hex bytes; amounts, merchant and terminal ids, and country and currency codes as
     * ASCII digit bytes.
     */
    private EmvTransData innerEmvTransDataMapper(EmvTransConfigurationEntity emvTransData) {
        EmvTransData emvTransDataC = new EmvTransData();

        // A null flow enum leaves procType at its default; only READ_APPDATA selects 1.
        if(null != emvTransData.getEmvProcessFlowEnum()) {
            switch (emvTransData.getEmvProcessFlowEnum()) {
                case EMV_PROCESS_FLOW_STANDARD:
                    emvTransDataC.procType = 0;
                    break;
                case EMV_PROCESS_FLOW_READ_APPDATA:
                    emvTransDataC.procType = 1;
                    break;
                default:
                    emvTransDataC.procType = 0;
                    break;
            }
        }

        if(!TextUtils.isEmpty(emvTransData.getTraceNo())) {
            // Eight hex digits give four bytes, so trace 123 becomes 00000123, stored as bytes 00
            // 00 01 23.
            emvTransDataC.traceNo = ByteUtils.hexString2ByteArray(leftPad(emvTransData.getTraceNo(), 8, '0'));
        }

        if(!TextUtils.isEmpty(emvTransData.getTransAmount())) {
            // The amount goes to the kernel as 12 ASCII digit bytes, not BCD: 5000 becomes the
            // text 000000005000. The same padded string is kept in mTransAmount for the QPS
            // comparison.
            emvTransDataC.transAmt =  leftPad(emvTransData.getTransAmount(), 12, '0').getBytes();
            mTransAmount = leftPad(emvTransData.getTransAmount(), 12, '0');
        }

        if(!TextUtils.isEmpty(emvTransData.getCashbackAmount())) {
            emvTransDataC.cashbackAmt = leftPad(emvTransData.getCashbackAmount(), 12, '0').getBytes();
        }

        if(!TextUtils.isEmpty(emvTransData.getTransDate())) {
            // Date and time are padded to six digits and packed into three bytes each, so a time
            // of 93000 becomes 093000, stored as bytes 09 30 00.
            emvTransDataC.transDate = ByteUtils.hexString2ByteArray(leftPad(emvTransData.getTransDate(), 6, '0'));
        }

        if(!TextUtils.isEmpty(emvTransData.getTransTime())) {
            emvTransDataC.transTime = ByteUtils.hexString2ByteArray(leftPad(emvTransData.getTransTime(), 6, '0'));
        }

        if(null != emvTransData.getMerName()) {
            // 商户名最多取 40 字节
            int iHeaderSize = Math.min(emvTransData.getMerName().length, 40);
            emvTransDataC.merName = Arrays.copyOfRange(emvTransData.getMerName(), 0, iHeaderSize);
        }

        if(!TextUtils.isEmpty(emvTransData.getMerId())) {
            emvTransDataC.merId = leftPad(emvTransData.getMerId(), 15, '0').getBytes();
        }

        if(!TextUtils.isEmpty(emvTransData.getTermId())) {
            emvTransDataC.termId = leftPad(emvTransData.getTermId(), 8, '0').getBytes();
        }

        emvTransDataC.b9C = emvTransData.getEmvTransType();
        emvTransDataC.isSupportEC = 0;
        // channelType is the ordinal of the entry-mode enum, so that enum's declaration order is
        // what the kernel sees.
        emvTransDataC.channelType = (byte)emvTransData.getEmvEntryModeEnum().ordinal();
        emvTransDataC.isForceOnline = (byte) (emvTransData.isContactForceOnline() ? 1 : 0);
        emvTransDataC.isDefaultEC = 0;
        emvTransDataC.supportQpassTypes = 0;

        if(!TextUtils.isEmpty(emvTransData.getCountryCode())) {
            emvTransDataC.countryCode = leftPad(emvTransData.getCountryCode(), 3, '0').getBytes();
        }

        if(!TextUtils.isEmpty(emvTransData.getCurrencyCode())) {
            emvTransDataC.currencyCode = leftPad(emvTransData.getCurrencyCode(), 3, '0').getBytes();
        }

        // Only this entity changes the QPS fields. supportQpassTypes goes from 0 to 0xFF when the
        // entity is present, and free-PIN support stays 0 in the kernel, which leaves the PIN skip
        // to judgeUnionPayContactlessQpsFreePwd.
        UnionPayTransDataEntity unionPayTransDataEntity = emvTransData.getUnionPayTransDataEntity();
        if(unionPayTransDataEntity != null) {
            emvTransDataC.isQpbocForceOnline = (byte) (unionPayTransDataEntity.isForceOnline() ? 1 : 0);
            emvTransDataC.isSupportCDCVM = (byte) (unionPayTransDataEntity.isSupportCDCVM() ? 1 : 0);
            emvTransDataC.isSupportQpassFreePwd = 0x00;
            emvTransDataC.supportQpassTypes = (byte)0xFF;
            emvTransDataC.isQpbocForGlobal = (byte) (unionPayTransDataEntity.isQpbocForGlobal() ? 1 : 0);
            mIsSupportUnionPayConactlessQps = unionPayTransDataEntity.isSupportContactlessQps();

            if(!TextUtils.isEmpty(unionPayTransDataEntity.getContactlessQpsLimit())) {
                mUnionPayConactlessQpsLimit = leftPad(unionPayTransDataEntity.getContactlessQpsLimit(), 12, '0');
            }
        }

        MasterCardTransDataEntity masterCardTransDataEntity = emvTransData.getMasterCardTransDataEntity();
        if(masterCardTransDataEntity != null) {
            emvTransDataC.isSupportMasterContactQPS = (byte)(masterCardTransDataEntity.isSupportContactQPS() ? 1 : 0);
            if(!TextUtils.isEmpty(masterCardTransDataEntity.getContactNoCvmLimit())) {
                emvTransDataC.masterContactNoCvmLimit = leftPad(masterCardTransDataEntity.getContactNoCvmLimit(), 12, '0').getBytes();
            }
        }

        VisaTransDataEntity visaTransDataEntity = emvTransData.getVisaTransDataEntity();
        if(visaTransDataEntity != null) {
            emvTransDataC.isSupportVisaContactQPS = (byte)(visaTransDataEntity.isSupportContactQPS() ? 1 : 0);
            if(!TextUtils.isEmpty(visaTransDataEntity.getContactNoCvmLimit())) {
                emvTransDataC.visaContactNoCvmLimit = leftPad(visaTransDataEntity.getContactNoCvmLimit(), 12, '0').getBytes();
            }
        }

        AmexTransDataEntity amexTransDataEntity = emvTransData.getAmexTransDataEntity();
        if(amexTransDataEntity != null) {
            emvTransDataC.isExpressPaySeePhoneTapCardAgain = (byte)(amexTransDataEntity.isExpressPaySeePhoneTapCardAgain() ? 1 : 0);
        }


        emvTransDataC.isContactlessSupportSelectApp = (byte)(emvTransData.isContactlessSupportSelectApp() ? 1 : 0);
        // Same request flag as isContactlessTransitKernel. The kernel gets it here, while the TTQ
        // change is applied separately by SetPayWaveTransitKernel.
        emvTransDataC.isTransitFlag = (byte)(emvTransData.isContactlessTransitFlag() ? 1 : 0);
        return emvTransDataC;
    }

    /**
     * Powers down the slot chosen by mIsRf and marks it off in PowerOnStatusKeeper, so the next
     * powerOn activates it again. For RF, an OUTER reader type uses the external reader; otherwise
     * the Ddi RF remove, power-off and close calls run in that order.
     */
    private void powerOff() {
        LogUtils.debug("准备下电");
        if (mIsRf) {
            LogUtils.debug("非接卡槽关闭");
            if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                mExternalReader.powerOff();
            } else {
                Ddi.ddi_rf_remove();
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }
            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, false);
        } else {
            LogUtils.debug("接触卡槽关闭");
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.ICC1, false);
        }
    }

    /**
     * Activates the slot chosen by mIsRf only when PowerOnStatusKeeper says it is off, and records
     * success there. A slot already marked on returns true without a device call, because iRet
     * stays 0.
     */
    private boolean powerOn() {
        LogUtils.debug("准备激活卡片");
        int iRet = 0;
        if (mIsRf) {
            if (!PowerOnStatusKeeper.getInstance().isPowerOn(CardSlotTypeEnum.RF)) {
                LogUtils.debug("RF卡片未激活，自动激活");
                iRet = Ddi.ddi_rf_activate();
                LogUtils.debug("激活{}", iRet == 0 ? "成功" : "失败");
                if (iRet == 0) {
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true);
                }
            } else {
                LogUtils.debug("RF卡片已激活");
            }
        } else {
            if (!PowerOnStatusKeeper.getInstance().isPowerOn(CardSlotTypeEnum.ICC1)) {
                LogUtils.debug("ICC卡片未上电，自动上电");
                // The ATR returned at power-on lands in this 64-byte buffer and is only logged.
                byte[] atr = new byte[64];
                iRet = Ddi.ddi_iccpsam_poweron(0, atr);
                LogUtils.debug("上电{}", iRet == 0 ? "成功" : "失败");
                LogUtils.debug("ddi_iccpsam_poweron{}", iRet);
                LogUtils.debug("ddi_iccpsam_poweron atr{}", ByteUtils.byteArray2HexString(atr));
                if (iRet == 0) {
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.ICC1, true);
                }
            } else {
                LogUtils.debug("ICC卡片已上电");
            }
        }
        // A 0 from the Ddi call, or no call at all, counts as success. emvProcess reports finish
        // -8014 when this returns false.
        return iRet == 0;
    }


}
