package com.dorvovan.oaf.apiv3.emv;

import app.holder.ErrorReporter;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.FileUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.common.TlvUtils;
import com.dorvovan.libpboc.DynamicReaderLimit;
import com.dorvovan.libpboc.EmvL2;
import com.dorvovan.libpboc.EmvTransData;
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

/**
 * Each instance takes the kernel from EmvL2.getInstance() and starts its own worker thread; the
 * public constructor must run first so the kernel is initialised and given its parameter directory
 * before any transaction job is queued behind those steps.
 */
class EmvHandlerImpl implements EmvHandler {

    private static final String EMV_FOLDER = "";

    /**
     * Set only by the public constructor when appId is non-empty; the posted path job reads it to
     * find the app's internal files directory.
     */
    private Context mContext;
    /**
     * Set by initReader; powerOff compares it with OUTER to choose between the external reader and
     * the built-in RF driver.
     */
    private ReaderTypeEnum mReaderTypeEnum;
    /**
     * Replaced at the start of each posted emvProcess, balance or log job; kernel callbacks and
     * onSetOnlineProcResponse report to whichever listener is current. emvProcessForceCancel sets
     * it to null, and emvListenerDeal then drops every event.
     */
    private OnEmvProcessListener mEmvProcessListener;
    /**
     * Raised by the two cancel methods, which can be called from any thread, and cleared at the
     * start of each posted job. Every kernel callback checks it to answer the kernel negatively,
     * and emvListenerDeal checks it to end the run with -8020.
     */
    private boolean mIsCancel;
    /**
     * Copied from isSupportEC for each emvProcess; emvResultMapper uses it to report declines as
     * -8006 instead of -8007.
     */
    private boolean mIsEc;
    /**
     * True when the channel is FROM_PICC. It selects the RF or the contact slot in powerOn and
     * powerOff, enables the free-PIN check, picks the slot reported by getEmvCardDataInfo, and is
     * passed to the log readers.
     */
    private boolean mIsRf;
    /**
     * Created by initReader; its APDU exchange and power-off are used only when the reader type is
     * OUTER.
     */
    private ExternalReader mExternalReader;
    /**
     * Twelve-digit zero-padded amount, filled from the transaction data or from
     * onSetRequestAmountResponse. judgeUnionPayContactlessQpsFreePwd compares it as text with the
     * free-PIN limit.
     */
    private String mTransAmount;
    /**
     * Reset to false at the start of each emvProcess and then set from the transaction entity by
     * innerEmvTransDataMapper.
     */
    private boolean mIsSupportUnionPayConactlessQps;
    /**
     * Twelve-digit limit text. With the default of twelve zeros, only a transaction amount of all
     * zeros passes the limit comparison.
     */
    private String mUnionPayConactlessQpsLimit;
    /**
     * Taken from the transaction entity; when isP2PE is set, the track 2 getters hand it to
     * P2PEUtils instead of reading tag 0x57.
     */
    private P2PEConfiguration securityConfiguration = null;
    private EmvL2 mEmvL2;
    private final String TAG = "EmvService";
    /**
     * Handler on the single worker looper; since the queue is first-in first-out, posted jobs
     * never overlap and run in the order they were posted.
     */
    private final Handler mHandler;

    /**
     * Starts the worker thread and queues kernel init as its first job, so any later posted work
     * finds the kernel initialised.
     */
    private EmvHandlerImpl() {
        mIsSupportUnionPayConactlessQps = false;
        mUnionPayConactlessQpsLimit = "000000000000";
        mEmvL2 = EmvL2.getInstance();
        // The second argument is an android.os.Process thread priority; -10 is favoured over the
        // default of 0.
        HandlerThread ht = new HandlerThread("EmvThread", -10);
        ht.start();
        mHandler = new Handler(ht.getLooper());
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mEmvL2.init();
            }
        });
    }

    /**
     * Resolves where the kernel keeps its parameter files for appId and passes that directory to
     * the kernel on the worker thread, after init.
     */
    public EmvHandlerImpl(Context context, final String appId) {
        this();
        // An empty appId is passed to ErrorReporter and the constructor returns before mContext is
        // set or any path job is queued, leaving the kernel with only its init.
        if (TextUtils.isEmpty(appId)) {
            ErrorReporter.throwError("appId can not be empty");
            return;
        }
        mContext = context;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(appId)) {
                    String emvParamPath = mContext.getFilesDir().getAbsolutePath() + File.separator + EMV_FOLDER + File.separator + "common" + File.separator;
                    mEmvL2.setAppId(emvParamPath);
                    LogUtils.debug("emv param path {}", emvParamPath);
                } else {
                    // A value that contains the file separator is taken as a complete directory
                    // and handed to the kernel unchanged.
                    if (appId.contains(File.separator)) { //为绝对路径
                        mEmvL2.setAppId(appId);
                        LogUtils.debug("emv param path {}", appId);
                    } else {
                        // A plain id becomes a per-id folder under the app's internal files
                        // directory; the matching external-storage folder, if present, is moved
                        // there first so the kernel reads the moved copy.
                        String emvParamPath = mContext.getFilesDir().getAbsolutePath() + File.separator + EMV_FOLDER + File.separator + appId + File.separator;
                        String emvParamOldPath = Environment.getExternalStorageDirectory().getPath() + File.separator + EMV_FOLDER + File.separator + appId + File.separator;
                        if (FileUtils.isFileExists(emvParamOldPath)) {
                            FileUtils.moveDir(emvParamOldPath, emvParamPath);
                        }
                        mEmvL2.setAppId(emvParamPath);
                        LogUtils.debug("emv param path {}", emvParamPath);
                    }
                }
            }
        });
    }

    /**
     * Pads on the left up to len characters and never truncates; null is treated as empty. For
     * example, leftPad("123", 8, '0') gives "00000123", leftPad(null, 4, '0') gives "0000", and a
     * 10-character input with len 8 comes back unchanged.
     */
    private String leftPad(String str, int len, char padChar) {
        if (str != null && str.length() >= len) {
            return str;
        }
        StringBuilder strBuilder = new StringBuilder(str == null ? "" : str);
        while (strBuilder.length() < len) {
            strBuilder.insert(0, padChar);
        }
        return strBuilder.toString();
    }

    /**
     * Powers off whichever slot mIsRf selects and records it as off in PowerOnStatusKeeper, so the
     * next powerOn powers the card up again instead of assuming it is still active.
     */
    private void powerOff() {
        if (mIsRf) {
            LogUtils.debug("");
            if (mReaderTypeEnum == ReaderTypeEnum.OUTER) {
                mExternalReader.powerOff();
            } else {
                // On the built-in RF reader the three driver calls run in this order: remove,
                // power off, close.
                Ddi.ddi_rf_remove();
                Ddi.ddi_rf_poweroff();
                Ddi.ddi_rf_close();
            }
            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, false);
        } else {
            Ddi.ddi_iccpsam_poweroff(0);
            Ddi.ddi_iccpsam_close(0);
            PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.ICC1, false);
        }
    }

    /**
     * Powers on the selected slot only when PowerOnStatusKeeper says it is off. An already-powered
     * slot leaves ret at 0, so the method returns true without touching the driver. The keeper is
     * updated only when the driver returns 0, so a failed attempt is retried on the next call.
     */
    private boolean powerOn() {
        int ret = 0;
        if (mIsRf) {
            if (!PowerOnStatusKeeper.getInstance().isPowerOn(CardSlotTypeEnum.RF)) {
                LogUtils.debug("卡片未激活，自动激活");
                ret = Ddi.ddi_rf_activate();
                LogUtils.debug("", ret == 0 ? "" : "");
                LogUtils.debug("ddi_rf_activate{}", ret);
                if (ret == 0) {
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.RF, true);
                }
            } else {
                LogUtils.debug("");
            }
        } else {
            if (!PowerOnStatusKeeper.getInstance().isPowerOn(CardSlotTypeEnum.ICC1)) {
                LogUtils.debug("卡片未上电，自动上电");
                // The driver fills this 64-byte buffer with the card's answer-to-reset; here it is
                // only logged.
                byte[] atr = new byte[64];
                ret = Ddi.ddi_iccpsam_poweron(0, atr);
                LogUtils.debug("", ret == 0 ? "" : "");
                LogUtils.debug("", ret);
                LogUtils.debug("", ByteUtils.byteArray2HexString(atr));

                if (ret == 0) {
                    PowerOnStatusKeeper.getInstance().setStatus(CardSlotTypeEnum.ICC1, true);
                }
            }
        }
        return ret == 0;
    }

    /**
     * Kernel and flow events that emvListenerDeal translates into OnEmvProcessListener calls.
     */
    public enum LocalEvent {
        REQUEST_AMOUNT, SELECT_APP, CONFIRM_EC_SWITCH, CONFIRM_CARD_NO, REQUEST_INPUT_PIN,
        CONFIRM_CERT, REQUEST_ONLINE, READ_CARD_AGAIN, AFTER_FINAL_SELECTED_APP,
        PROCESS_FINISH, PROMPT, REMOVE_CARD
    }

    /**
     * Event payload for emvListenerDeal. Each sender fills only the fields its event reads, so the
     * other fields keep Java defaults (null, 0, false).
     */
    public class Bean {
        LocalEvent event;
        byte readCardAgainMode;
        EmvProcessResultEntity entity;
        int retCode;
        List<String> appNameList;
        List<CandidateAppInfoEntity> appInfoList;
        boolean isFirstSelect;
        CardInfoEntity cardInfo;
        boolean isOnlinePin;
        int leftTimes;
        String certName;
        String certInfo;
        int prompt;

        private Bean() {
        }
    }

    /**
     * Delivers one Bean to the listener on the calling thread; a null listener drops the event. A
     * raised cancel flag overrides whatever event was passed: it resets kernel user tags, reports
     * -8020 and powers the card off.
     */
    private void emvListenerDeal(Bean bean, OnEmvProcessListener listener) {
        if (listener != null) {
            if (mIsCancel) {
                mEmvL2.initUserSetTag();
                listener.onFinish(-8020, null);
                powerOff();
                return;
            }
            switch (bean.event) {
                case REQUEST_AMOUNT:
                    listener.onRequestAmount();
                    break;
                case SELECT_APP:
                    listener.onSelApp(bean.appNameList, bean.appInfoList, bean.isFirstSelect);
                    break;
                case CONFIRM_EC_SWITCH:
                    listener.onConfirmEcSwitch();
                    break;
                case CONFIRM_CARD_NO:
                    listener.onConfirmCardNo(bean.cardInfo);
                    break;
                case REQUEST_INPUT_PIN:
                    listener.onCardHolderInputPin(bean.isOnlinePin, bean.leftTimes);
                    break;
                case CONFIRM_CERT:
                    listener.onCertVerify(bean.certName, bean.certInfo);
                    break;
                case REQUEST_ONLINE:
                    listener.onOnlineProc();
                    break;
                case READ_CARD_AGAIN:
                    // The card is powered off before the caller is asked to present it again;
                    // onSetReadCardAgainResponse powers it back on before the kernel continues.
                    powerOff();
                    listener.onReadCardAgain();
                    break;
                case AFTER_FINAL_SELECTED_APP:
                    listener.onAfterFinalSelectedApp();
                    break;
                case PROCESS_FINISH:
                    // The order is: clear the kernel's user-set tags, let the listener see the
                    // result, then power off. A listener that reads card data inside onFinish
                    // still reaches the card, but the user-set tags are already cleared.
                    mEmvL2.initUserSetTag();
                    listener.onFinish(bean.retCode, bean.entity);
                    powerOff();
                    break;
                case PROMPT:
                    PromptEnum promptEnum = null;
                    // Kernel prompt codes 0 to 3 map to the four PromptEnum values; any other code
                    // reaches onPrompt as null.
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
                    }
                    listener.onPrompt(promptEnum);
                    break;
                case REMOVE_CARD:
                    listener.onRemoveCard();
                    break;
            }
        }
    }

    // maps kernel status codes to the codes reported to the caller
    private int emvResultMapper(int status, boolean isEc, boolean isQpass) {

        // For example, status 201 with isEc false and isQpass false maps to -8007, and the same
        // status with isQpass true maps to -8002. Status 203 maps to -8019, which emvProcess
        // treats as a request to go online, unless isQpass is true and the kernel's AID passes
        // isUnionPayAid, in which case it maps to -8003.
        int result;
        switch (status) {
            // These kernel statuses all map to 0, the success code that the callers check.
            case 1:
            case 202:
            case 208:
            case 209:
            case 210:
            case 212:
            case 213:
            case 214:
            case 302:
            case 305:
                result = 0;
                break;
            case 201:
            case 211:
            case 301:
                result = isEc ? -8006 : -8007;
                if (isQpass) {
                    result = -8002;
                }
                break;
            case 203:
            case 303:
                result = -8019;
                if (isQpass && isUnionPayAid()) {
                    result = -8003;
                }
                break;
            case -109:
            case -242:
            case 306:
                result = -8027;
                break;
            case -202:
            case -220:
            case -229:
            case -301:
            case -321:
                result = -8025;
                break;
            case -223:
            case -319:
                result = -8001;
                break;
            case -231:
                result = -8015;
                break;
            case -224:
                result = -8016;
                break;
            case -225:
                result = -8017;
                break;
            case -215:
            case -316:
                result = -8024;
                break;
            case -214:
            case -315:
                result = -8013;
                break;
            case -213:
            case -314:
                result = -8014;
                break;
            case -212:
            case -313:
                result = -8029;
                break;
            case -211:
            case -312:
                result = -8010;
                break;
            case -210:
            case -311:
                result = -8020;
                break;
            case -203:
            case -209:
            case -219:
            case -222:
            case -302:
            case -304:
            case -310:
                result = -8021;
                break;
            case -207:
            case -308:
                result = -8012;
                break;
            case -204:
            case -205:
            case -206:
            case -305:
            case -306:
            case -307:
                result = -8009;
                break;
            case -221:
            case -303:
                result = -8028;
                break;
            // Any status not listed, including new kernel codes, becomes -1.
            default:
                result = -1;
                break;
        }
        LogUtils.debug("resultFliter in {} out {}", status, result);
        return result;
    }

    /**
     * Builds the track 2 string for card data, in this order: P2PE card data when P2PE mode is on;
     * for a contactless MSD read, a value chosen by the content of tag 0x4F; otherwise tag 0x57 as
     * upper-case hex. When the MSD branches find nothing, control falls through to the tag 0x57
     * read.
     */
    private String getTk2Ex() {
        LogUtils.info("");
        if (isP2PE) {
            return P2PEUtils.processP2PEGetCardData(securityConfiguration);
        }
        if (mIsRf && getEmvContactlessMode() == EmvModeEnum.MSD) {
            byte[] data = getTlv(new byte[]{(byte) 0x4F}, EmvDataSourceEnum.FROM_KERNEL);
            if (data != null && ByteUtils.byteArray2HexString(data).toUpperCase().contains("")) {
                data = getTlv(ByteUtils.hexString2ByteArray(""), EmvDataSourceEnum.FROM_KERNEL);
                if (data != null) {
                    LogUtils.info("");
                    String tk2 = ByteUtils.byteArray2HexString(data).toUpperCase();
                    if (tk2.endsWith("")) {
                        // drop the trailing character
                        return tk2.substring(0, tk2.length() - 1);
                    }
                    return tk2;
                }
            } else if (data != null && ByteUtils.byteArray2HexString(data).toUpperCase().contains("")) {
                data = getTlv(ByteUtils.hexString2ByteArray(""), EmvDataSourceEnum.FROM_KERNEL);
                if (data != null) {
                    LogUtils.info("");
                    // In this branch the tag value is treated as character text rather than
                    // converted to hex; the three replace calls strip ';', '?' and '=' from it.
                    String tk2 = new String(data).toUpperCase();
                    tk2 = tk2.replace(";", "");
                    tk2 = tk2.replace("?", "");
                    tk2 = tk2.replace("=", "");
                    if (tk2.endsWith("")) {
                        // drop the trailing character
                        return tk2.substring(0, tk2.length() - 1);
                    }
                    return tk2;
                }
            }
        }

        // Tag 0x57 read from the kernel, turned into upper-case hex digits; null when the kernel
        // has no value.
        byte[] data = getTlv(new byte[]{(byte) 0x57}, EmvDataSourceEnum.FROM_KERNEL);
        if (data != null) {
            String tk2 = ByteUtils.byteArray2HexString(data).toUpperCase();
            if (tk2.endsWith("")) {
                // drop the trailing character
                return tk2.substring(0, tk2.length() - 1);
            }
            return tk2;
        }

        return null;
    }

    /**
     * Same as the last step of getTk2Ex, without the contactless MSD branches; onConfirmCardNo
     * uses it while the kernel is mid-flow.
     */
    private String getTk2() {
        if (isP2PE) {
            return P2PEUtils.processP2PEGetCardData(securityConfiguration);
        }
        byte[] data = getTlv(new byte[]{(byte) 0x57}, EmvDataSourceEnum.FROM_KERNEL);
        if (data != null) {
            String tk2 = ByteUtils.byteArray2HexString(data).toUpperCase();
            if (tk2.endsWith("")) {
                // drop the trailing character
                return tk2.substring(0, tk2.length() - 1);
            }
            return tk2;
        }
        return null;
    }

    private String getCardSn() {
        byte[] data = getTlv(new byte[]{}, EmvDataSourceEnum.FROM_KERNEL);
        if (data == null) {
            return null;
        }
        return ByteUtils.byteArray2HexString(data).toUpperCase();
    }

    /**
     * Converts the public transaction entity into the kernel's EmvTransData. A null or empty
     * optional field leaves the kernel default in place. As side effects it records mTransAmount
     * and the free-PIN settings that judgeUnionPayContactlessQpsFreePwd later reads.
     */
    private EmvTransData innerEmvTransDataMapper(EmvTransDataEntity emvParaEntity) {
        EmvTransData emvTransData = new EmvTransData();
        if (emvParaEntity.getAlgType() != null) {
            // RSA gives 0 and any other algorithm type gives 1; a null type leaves the field
            // unset.
            emvTransData.algType = (byte) (EmvAlgorithmTypeEnum.RSA.equals(emvParaEntity.getAlgType()) ? 0 : 1);
        }

        if (emvParaEntity.getProcType() != null) {
            // FULL gives 0, SIMPLE gives 1, QPASS gives 2, and other values fall back to 0.
            // emvGetEcBalance and the log readers use 3 and 4 directly.
            switch (emvParaEntity.getProcType()) {
                case FULL:
                    emvTransData.procType = 0;
                    break;
                case SIMPLE:
                    emvTransData.procType = 1;
                    break;
                case QPASS:
                    emvTransData.procType = 2;
                    break;
                default:
                    emvTransData.procType = 0;
                    break;
            }
        }
        if (!TextUtils.isEmpty(emvParaEntity.getTraceNo())) {
            // Padded to 8 hex digits, then packed two digits per byte. For example, trace number
            // "123" becomes "00000123" and then the 4 bytes 00 00 01 23.
            emvTransData.traceNo = ByteUtils.hexString2ByteArray(leftPad(emvParaEntity.getTraceNo(), 8, '0'));
        }
        if (!TextUtils.isEmpty(emvParaEntity.getTransAmt())) {
            // Amounts go to the kernel as 12 ASCII digit bytes, not packed. For example, "100"
            // becomes the 12 characters "000000000100".
            emvTransData.transAmt = leftPad(emvParaEntity.getTransAmt(), 12, '0').getBytes();
            mTransAmount = leftPad(emvParaEntity.getTransAmt(), 12, '0');
        }
        if (!TextUtils.isEmpty(emvParaEntity.getCashbackAmt())) {
            emvTransData.cashbackAmt = leftPad(emvParaEntity.getCashbackAmt(), 12, '0').getBytes();
        }
        if (!TextUtils.isEmpty(emvParaEntity.getTransDate())) {
            // Date and time are padded to 6 digits and packed into 3 bytes.
            emvTransData.transDate = ByteUtils.hexString2ByteArray(leftPad(emvParaEntity.getTransDate(), 6, '0'));
        }
        if (!TextUtils.isEmpty(emvParaEntity.getTransTime())) {
            emvTransData.transTime = ByteUtils.hexString2ByteArray(leftPad(emvParaEntity.getTransTime(), 6, '0'));
        }
        if (emvParaEntity.getMerName() != null) {
            // The merchant name is cut to at most 40 bytes.
            int endIndex = Math.min(emvParaEntity.getMerName().length, 40);
            emvTransData.merName = Arrays.copyOfRange(emvParaEntity.getMerName(), 0, endIndex);
        }
        if (!TextUtils.isEmpty(emvParaEntity.getMerId())) {
            emvTransData.merId = leftPad(emvParaEntity.getMerId(), 15, '0').getBytes();
        }
        if (!TextUtils.isEmpty(emvParaEntity.getTermId())) {
            emvTransData.termId = leftPad(emvParaEntity.getTermId(), 8, '0').getBytes();
        }
        emvTransData.b9C = emvParaEntity.getB9C();

        emvTransData.isSupportEC = (byte) (emvParaEntity.isSupportEC() ? 0x01 : 0x00);
        // The kernel receives the enum ordinal, so the order of the EmvChannelTypeEnum constants
        // is part of the kernel interface. getChannelType must not return null here.
        emvTransData.channelType = (byte) emvParaEntity.getChannelType().ordinal();

        emvTransData.isForceOnline = (byte) (emvParaEntity.isForceOnline() ? 0x01 : 0x00);
        emvTransData.isDefaultEC = (byte) (emvParaEntity.isDefaultEC() ? 0x01 : 0x00);

        emvTransData.isSupportCDCVM = (byte) (emvParaEntity.isSupportCDCVM() ? 0x01 : 0x00);

        emvTransData.isSupportQpassFreePwd = (byte) (emvParaEntity.isSupportQpassFreePwd() ? 0x01 : 0x00);
        // -1 is kept when no list is supplied. Otherwise the mask starts at 0 and each listed
        // constant ORs in its own bit, from 0x01 for the first case through 0x20 for the last. For
        // example, the first two constants together give 0x03, and duplicates have no extra
        // effect.
        emvTransData.supportQpassTypes = -1;
        emvTransData.isQpbocForGlobal = (byte) (emvParaEntity.isQpbocForGlobal() ? 0x01 : 0x00);
        QpassEnum[] qpassSupport = emvParaEntity.getQpassSupport();
        if (qpassSupport != null) {
            emvTransData.supportQpassTypes = 0;
            for (QpassEnum qpassType : qpassSupport) {
                switch (qpassType) {
                    case QPBOC:
                        emvTransData.supportQpassTypes |= 0x01;
                        break;
                    case PAYWAVE:
                        emvTransData.supportQpassTypes |= 0x02;
                        break;
                    case PAYPASS:
                        emvTransData.supportQpassTypes |= 0x04;
                        break;
                    case AMEX:
                        emvTransData.supportQpassTypes |= 0x08;
                        break;
                    case DISCOVER:
                        emvTransData.supportQpassTypes |= 0x10;
                        break;
                    case JCB:
                        emvTransData.supportQpassTypes |= 0x20;
                        break;
                    default:
                        break;
                }
            }
        }
        emvTransData.isSupportMasterContactQPS = (byte) (emvParaEntity.isSupportMasterContactQPS() ? 0x01 : 0x00);
        emvTransData.isSupportVisaContactQPS = (byte) (emvParaEntity.isSupportVisaContactQPS() ? 0x01 : 0x00);

        if (!TextUtils.isEmpty(emvParaEntity.getMasterContactNoCvmLimit())) {
            emvTransData.masterContactNoCvmLimit = leftPad(emvParaEntity.getMasterContactNoCvmLimit(), 12, '0').getBytes();
        }
        if (!TextUtils.isEmpty(emvParaEntity.getVisaContactNoCvmLimit())) {
            emvTransData.visaContactNoCvmLimit = leftPad(emvParaEntity.getVisaContactNoCvmLimit(), 12, '0').getBytes();
        }
        // Stored in fields rather than passed to the kernel; the free-PIN decision in
        // onCardHolderInputPin uses them.
        mIsSupportUnionPayConactlessQps = emvParaEntity.isSupportUnionPayConactlessQps();
        if (!TextUtils.isEmpty(emvParaEntity.getUnionPayConactlessQpsLimit())) {
            mUnionPayConactlessQpsLimit = leftPad(emvParaEntity.getUnionPayConactlessQpsLimit(), 12, '0');
        }

        return emvTransData;
    }


    /**
     * Reports whether issuer scripts ran without failure. It needs bit 0x10 of byte 5 of tag 0x95
     * clear and bit 0x04 of byte 1 of tag 0x9B set. It then walks scriptResult in 5-byte entries
     * and requires each first byte to have 0x2 in its high nibble. For example, a 10-byte result
     * whose bytes 0 and 5 are 0x20 gives true, and a byte of 0x10 in either place gives false.
     */
    private boolean judgeScriptResultOK(byte[] scriptResult) {
        LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));
        byte[] tsi = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        LogUtils.debug("95 {}", ByteUtils.byteArray2HexString(tsi));
        // The fifth byte of tag 0x95 must exist for this index; a shorter value would throw.
        boolean tsiUploadFlag = tsi != null && ((0x10 & tsi[4]) != 0x10);

        if (tsiUploadFlag) {
            byte[] tvr = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            LogUtils.debug("", ByteUtils.byteArray2HexString(tvr));
            tsiUploadFlag = tvr != null && ((tvr[0] & 0x04) == 0x04);
        }
        if (tsiUploadFlag) {
            int scriptResultLen = scriptResult.length;
            int times = 0;
            // Whole 5-byte entries only; trailing bytes beyond a multiple of 5 are ignored, so a
            // result shorter than 5 bytes gives times 0 and therefore false.
            for (int i = 0; i < scriptResultLen / 5; i++) {
                if ((scriptResult[5 * i] & 0xf0) != 0x20) {
                    tsiUploadFlag = false; //存在脚本未执行的情况
                    return tsiUploadFlag;
                } else {
                    times++;
                }
            }
            if (times >= 1) {
                tsiUploadFlag = true; //数组长度不小于1, 表示脚本全执行了
            } else {
                tsiUploadFlag = false;
            }
        }
        return tsiUploadFlag;
    }

    /**
     * True only when both kernel tags report an issuer authentication problem.
     * onSetOnlineProcResponse uses it to turn an approved result into -8026 and a failed one into
     * -8022.
     */
    private boolean judgeIssuerAuthErr() {
        boolean issuerAuthErr = false;
        // TVR: issuer authentication failed
        byte[] tag95 = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x95}, false);
        if (tag95 != null && 0x40 == (tag95[4] & 0x40)) {
            issuerAuthErr = true;
        }
        if (issuerAuthErr) {
            // TSI: issuer authentication performed
            byte[] tag9b = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9B}, false);
            if (tag9b != null && 0x10 == (tag9b[0] & 0x10)) {
                issuerAuthErr = true;
            } else {
                issuerAuthErr = false;
            }
        }
        return issuerAuthErr;
    }

    /**
     * Reads the AID from tag 0x84, falling back to tag 0x9F06, and tests its upper-case hex form.
     */
    private boolean isUnionPayAid() {
        byte[] tag84 = getTlv(new byte[]{(byte) 0x84}, EmvDataSourceEnum.FROM_KERNEL);
        if (tag84 == null) {
            tag84 = getTlv(new byte[]{(byte) 0x9F, 0x06}, EmvDataSourceEnum.FROM_KERNEL);
        }
        String aidStr = ByteUtils.byteArray2HexString(tag84).toUpperCase();
        return aidStr.contains("");
    }

    /**
     * Decides whether a contactless PIN request can be skipped. Contact transactions and a missing
     * AID always say no. An offline approval in tag 0x9F27 says yes. Otherwise the AID checks, the
     * enable flag and the amount limit must all pass.
     */
    private boolean judgeUnionPayContactlessQpsFreePwd() {
        if (!mIsRf) {
            return false;
        }
        byte[] aid = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x4F}, false);
        if (aid == null) {
            return false;
        }
        LogUtils.debug("", ByteUtils.byteArray2HexString(aid));
        LogUtils.debug("mTransAmount {}", mTransAmount);
        LogUtils.debug("mUnionPayConactlessQpsLimit {}", mUnionPayConactlessQpsLimit);
        LogUtils.debug("mIsSupportUnionPayConactlessQps {}", mIsSupportUnionPayConactlessQps);

        if (!ByteUtils.byteArray2HexString(aid).toUpperCase().contains("")) {
            return false;
        }
        byte[] tag9F27 = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x27}, false);
        if (tag9F27 != null && tag9F27[0] == 0x40) {
            //授权码脱机结果, 表示不需要再做CVM
            LogUtils.debug("offline approve, do not need cvm ");
            return true;
        }
        if (!ByteUtils.byteArray2HexString(aid).toUpperCase().contains("") && !ByteUtils.byteArray2HexString(aid).toUpperCase().contains("")) {
            return false;
        }
        // Both strings are zero-padded to 12 digits, so text order equals numeric order. For
        // example, amount "000000005000" against limit "000000010000" compares below zero and the
        // PIN is skipped, while "000000020000" is over the limit and a PIN is requested.
        if (!mIsSupportUnionPayConactlessQps || mTransAmount.compareToIgnoreCase(mUnionPayConactlessQpsLimit) > 0) {
            return false;
        }
        LogUtils.debug("");
        return true;
    }

    /**
     * Looks up each hex tag in the kernel and concatenates TLV encodings of the ones with a
     * non-empty value, returned as one hex string. Missing tags are silently skipped, so the
     * output can be empty.
     */
    @Override
    public String getTlvByTags(String[] emvTagList) {
        // Fixed 512-byte buffer; a ByteBuffer put beyond its capacity throws
        // BufferOverflowException.
        ByteBuffer dataBuffer = ByteBuffer.allocate(512);
        for (String tag : emvTagList) {
            byte[] data = getTlv(ByteUtils.hexString2ByteArray(tag), EmvDataSourceEnum.FROM_KERNEL);
            if (data != null && data.length > 0) {
                dataBuffer.put(TlvUtils.getTLVData(tag, data));
            }
        }
        return ByteUtils.byteArray2HexString(Arrays.copyOfRange(dataBuffer.array(), 0, dataBuffer.position()));
    }

    /**
     * Reads one tag, from the card when from is FROM_CARD and from kernel data otherwise; a null
     * or empty tag returns null without calling the kernel.
     */
    @Override
    public byte[] getTlv(byte[] tag, EmvDataSourceEnum from) {
        LogUtils.info("call getTlv");
        if (tag != null && tag.length != 0) {
            LogUtils.debug("tag {} form {}", ByteUtils.byteArray2HexString(tag), from == EmvDataSourceEnum.FROM_CARD ? "card" : "kernel");
            byte[] data = mEmvL2.getIccReadTLV(tag, from == EmvDataSourceEnum.FROM_CARD);
            if (data != null) {
                LogUtils.debug("tag {},data {}", ByteUtils.byteArray2HexString(tag), ByteUtils.byteArray2HexString(data));
                return data;
            } else {
                LogUtils.debug("data null");
            }
        }
        return null;
    }


    /**
     * Decodes one transaction log record using the card's log format. Format holds a tag-length
     * list, and each entry takes the next len bytes of the record in sequence. Parsing ends at a
     * zero byte in the format or at the end of the record, and fields whose tag is not matched are
     * consumed but dropped.
     */
    private EmvCardLogEntity getEcLogByFormat(byte[] format, byte[] log) {
        if (format == null || log == null) {
            return null;
        }
        EmvCardLogEntity obj = new EmvCardLogEntity();
        int fh = 0;
        int dh = 0;
        while (dh < log.length) {
            if (format[fh] == 0) {
                break;
            }
            int startFh = fh;
            // A first tag byte whose low five bits are all set (for example 0x9F) starts a
            // two-byte tag; any other byte (for example 0x9A) is a one-byte tag. So 9F 21 03 reads
            // tag 9F21 with length 3.
            fh += (format[fh] & 0x1f) == 0x1f ? 2 : 1;
            byte[] tag = Arrays.copyOfRange(format, startFh, fh);
            // The length byte follows the tag. Values are cut from the record in the same order,
            // so a format of 9A 03 9F 21 03 takes record bytes 0 to 2 as the date and 3 to 5 as
            // the time.
            int len = (int) format[fh++];

            int startDh = dh;
            dh += len;
            byte[] value = Arrays.copyOfRange(log, startDh, dh);
            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {
                // The two-digit year in the date value is prefixed with "20" to give an
                // eight-digit date.
                obj.setTransDate("20" + ByteUtils.byteArray2HexString(value));
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x21})) {
                obj.setTransTime(ByteUtils.byteArray2HexString(value));
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x02})) {
                obj.setAmt(ByteUtils.byteArray2HexString(value));
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x03})) {
                obj.setOtherAmt(ByteUtils.byteArray2HexString(value));
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x1A})) {
                obj.setCntCode(ByteUtils.byteArray2HexString(value));
            } else if (Arrays.equals(tag, new byte[]{})) {
                obj.setCurCode(ByteUtils.byteArray2HexString(value));
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x4E})) {
                obj.setMerName(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9C})) {
                obj.setServeType(ByteUtils.byteArray2HexString(value));
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x36})) {
                obj.setAtc(ByteUtils.byteArray2HexString(value));
            }
        }
        return obj;
    }

    /**
     * Decodes one load-log record: a fixed 14-byte header, then fields laid out by format in the
     * same way as getEcLogByFormat.
     */
    private EmvCardLoadLogEntity getEcLoadLogByFormat(byte[] format, byte[] log) {
        if (format == null || log == null) {
            return null;
        }
        EmvCardLoadLogEntity obj = new EmvCardLoadLogEntity();
        // the first 14 bytes hold P1, P2 and the before/after values
        byte[] head = Arrays.copyOfRange(log, 0, 14);
        obj.setP1(Integer.toHexString(head[0] & 0xff));
        obj.setP2(Integer.toHexString(head[1] & 0xff));
        obj.setBefore(ByteUtils.byteArray2HexString(Arrays.copyOfRange(head, 2, 8)));
        obj.setAfter(ByteUtils.byteArray2HexString(Arrays.copyOfRange(head, 8, 14)));
        // Field parsing begins right after the 14-byte header; the format is read from its own
        // start.
        int fh = 0;
        int dh = 14;
        while (dh < log.length) {
            if (format[fh] == 0) {
                break;
            }
            int startFh = fh;
            fh += (format[fh] & 0x1f) == 0x1f ? 2 : 1;
            byte[] tag = Arrays.copyOfRange(format, startFh, fh);
            int len = (int) format[fh++];

            int startDh = dh;
            dh += len;
            byte[] value = Arrays.copyOfRange(log, startDh, dh);
            if (Arrays.equals(tag, new byte[]{(byte) 0x9A})) {
                obj.setTransDate("20" + ByteUtils.byteArray2HexString(value));
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x21})) {
                obj.setTransTime(ByteUtils.byteArray2HexString(value));
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x1A})) {
                obj.setCntCode(ByteUtils.byteArray2HexString(value));
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x4E})) {
                obj.setMerName(value);
            } else if (Arrays.equals(tag, new byte[]{(byte) 0x9F, 0x36})) {
                obj.setAtc(ByteUtils.byteArray2HexString(value));
            }
        }
        return obj;
    }

    /**
     * Passes the terminal parameter bytes to the kernel and returns 0 whatever the kernel does;
     * only null input gives -2.
     */
    @Override
    public int initTermConfig(byte[] initParaList) {
        LogUtils.info("call initTermConfig");
        if (initParaList == null) {
            return -2;
        }
        mEmvL2.setTerminalAttribute(initParaList, initParaList.length);
        return 0;
    }

    /**
     * Adds AIDs one at a time. Each entry may be raw TLV bytes, an AidEntity encoded by
     * aidEntityToTlv, or a hex String. An entry of any other type returns -2, and a kernel result
     * other than 1 returns -1. Both stop the loop, and AIDs added earlier in the list stay stored.
     */
    @Override
    public synchronized <T> int setAidParaList(List<T> aidParaList) {
        LogUtils.info("call setAidParaList");
        if (aidParaList == null || aidParaList.size() == 0) {
            return -2;
        }
        for (T aid : aidParaList) {
            byte[] aidByte = null;
            if (aid instanceof byte[]) {
                aidByte = (byte[]) aid;
            } else if (aid instanceof AidEntity) {
                aidByte = ByteUtils.hexString2ByteArray(aidEntityToTlv((AidEntity) aid));
            } else if (aid instanceof String) {
                aidByte = ByteUtils.hexString2ByteArray((String) aid);
            } else {
                return -2;
            }

            if (mEmvL2.setAid(aidByte, aidByte.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Same conversion and stopping rules as setAidParaList, but the entries go to the kernel's
     * newSetAid store.
     */
    @Override
    public synchronized <T> int newSetAidParaList(List<T> aidParaList) {
        LogUtils.info("call newSetAidParaList");
        if (aidParaList == null || aidParaList.size() == 0) {
            return -2;
        }
        for (T aid : aidParaList) {
            byte[] aidByte = null;
            if (aid instanceof byte[]) {
                aidByte = (byte[]) aid;
            } else if (aid instanceof AidEntity) {
                aidByte = ByteUtils.hexString2ByteArray(aidEntityToTlv((AidEntity) aid));
            } else if (aid instanceof String) {
                aidByte = ByteUtils.hexString2ByteArray((String) aid);
            } else {
                return -2;
            }

            if (mEmvL2.newSetAid(aidByte, aidByte.length) != 1) {
                return -1;
            }
        }
        return 0;
    }

    /**
     * Adds CAPKs one at a time with the same conversion and stopping rules as setAidParaList; a
     * partial list stays stored after a -1 or -2.
     */
    @Override
    public synchronized <T> int setCAPKList(List<T> capkParaList) {
        byte[] capkByte = null;
        LogUtils.info("call setCAPKList");
        if (capkParaList == null || capkParaList.size() == 0) {
            return -2;
        }
        for (T capk : capkParaList) {
            capkByte = null;
            if (capk instanceof byte[]) {
                capkByte = (byte[]) capk;
            } else if (capk instanceof CapkEntity) {
                capkByte = ByteUtils.hexString2ByteArray(capkEntityToTlv((CapkEntity) capk));
            } else if (capk instanceof String) {
                capkByte = ByteUtils.hexString2ByteArray((String) capk);
            } else {
                return -2;
            }

            if (mEmvL2.setCapk(capkByte, capkByte.length) != 1) {
                return -1;
            }

        }
        return 0;
    }

    /**
     * Same as setCAPKList but uses the kernel's newSetCapk store.
     */
    @Override
    public synchronized <T> int newSetCAPKList(List<T> capkParaList) {
        byte[] capkByte = null;
        LogUtils.info("call newSetCAPKList");
        if (capkParaList == null || capkParaList.size() == 0) {
            return -2;
        }
        for (T capk : capkParaList) {
            capkByte = null;
            if (capk instanceof byte[]) {
                capkByte = (byte[]) capk;
            } else if (capk instanceof CapkEntity) {
                capkByte = ByteUtils.hexString2ByteArray(capkEntityToTlv((CapkEntity) capk));
            } else if (capk instanceof String) {
                capkByte = ByteUtils.hexString2ByteArray((String) capk);
            } else {
                return -2;
            }

            if (mEmvL2.newSetCapk(capkByte, capkByte.length) != 1) {
                return -1;
            }

        }
        return 0;
    }

    /**
     * Rebuilds an AidEntity from its TLV hex by looking up each field's tag; an absent field keeps
     * the entity's default value.
     */
    private AidEntity tlvToAidEntity(String aidTlv) {
        AidEntity obj = new AidEntity();
        List<String> data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            obj.setAid(data.get(0));
        }
        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            // The ASI value is parsed as a decimal integer, while the limits and percentages below
            // are parsed as hexadecimal.
            obj.setAsi(Integer.valueOf(data.get(0)));
        }
        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            obj.setAppVerNum(data.get(0));
        }
        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            obj.setTacDefault(data.get(0));
        }
        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            obj.setTacOnline(data.get(0));
        }
        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            obj.setTacDenial(data.get(0));
        }
        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            obj.setFloorLimit(Integer.parseInt(data.get(0), 16));
        }
        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            obj.setThreshold(Integer.parseInt(data.get(0), 16));
        }
        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            obj.setMaxTargetPercent(Integer.parseInt(data.get(0), 16));
        }
        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            obj.setTargetPercent(Integer.parseInt(data.get(0), 16));
        }
        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            obj.setDDOL(data.get(0));
        }
        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            obj.setOnlinePinCap(Integer.parseInt(data.get(0), 16));
        }

        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            // The four long limits are parsed as decimal text, so their stored digits must be
            // decimal.
            obj.setTransLimit(Long.valueOf(data.get(0)));
        }
        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            obj.setContactlessCvmLimit(Long.valueOf(data.get(0)));
        }
        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            obj.setContactlessTransLimit(Long.valueOf(data.get(0)));
        }
        data = TlvUtils.decodingTLV(aidTlv, "");
        if (!data.isEmpty()) {
            obj.setContactlessFloorLimit(Long.valueOf(data.get(0)));
        }
        return obj;
    }

    /**
     * Encodes an AidEntity as concatenated upper-case TLV hex for the kernel. The field order
     * matches tlvToAidEntity, and every getter is used, so a null hex field reaches
     * hexString2ByteArray as null.
     */
    private String aidEntityToTlv(AidEntity entity) {
        String tlvList = "";

        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(entity.getAid())));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) entity.getAsi()}));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(entity.getAppVerNum())));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(entity.getTacDefault())));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(entity.getTacOnline())));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(entity.getTacDenial())));
        // Limits are written as 8 hex digits, which is 4 bytes. For example, a floor limit of 1000
        // becomes "3e8", then "000003e8", then the bytes 00 00 03 E8.
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(leftPad(Integer.toHexString(entity.getFloorLimit()), 8, '0'))));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(leftPad(Integer.toHexString(entity.getThreshold()), 8, '0'))));
        // Percentages and the online PIN capability are cast to a single byte, so values above 255
        // keep only their low 8 bits.
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) entity.getMaxTargetPercent()}));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) entity.getTargetPercent()}));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(entity.getDDOL())));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) entity.getOnlinePinCap()}));

        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", entity.getTransLimit()))));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", entity.getContactlessCvmLimit()))));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", entity.getContactlessTransLimit()))));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(String.format(Locale.ENGLISH, "", entity.getContactlessFloorLimit()))));

        return tlvList.toUpperCase();
    }

    /**
     * A null AID returns false without calling the kernel; true only when the kernel returns 1.
     */
    @Override
    public synchronized boolean delOneAid(byte[] aid) {
        LogUtils.info("call delOneAid");
        return aid != null && mEmvL2.delOneAid(aid, aid.length) == 1;
    }

    @Override
    public synchronized boolean newDelOneAid(byte[] aid) {
        LogUtils.info("call newDelOneAid");
        return aid != null && mEmvL2.newDelOneAid(aid, aid.length) == 1;
    }

    @Override
    public synchronized int getAidListNum() {
        return mEmvL2.getAidNum();
    }

    @Override
    public synchronized int newGetAidListNum() {
        return mEmvL2.newGetAidNum();
    }

    /**
     * A null list from the kernel is passed on as null, while an empty kernel list gives an empty
     * result list.
     */
    @Override
    public synchronized List<AidEntity> getAidList() {
        List<AidEntity> result = new ArrayList<>();
        List<byte[]> aidList = mEmvL2.getAidList();
        if (aidList == null) {
            return null;
        }
        for (byte[] aid : aidList) {
            result.add(tlvToAidEntity(ByteUtils.byteArray2HexString(aid)));
        }
        return result;
    }

    @Override
    public synchronized List<AidEntity> newGetAidList() {
        List<AidEntity> result = new ArrayList<>();
        List<byte[]> aidList = mEmvL2.newGetAidList();
        if (aidList == null) {
            return null;
        }
        for (byte[] aid : aidList) {
            result.add(tlvToAidEntity(ByteUtils.byteArray2HexString(aid)));
        }
        return result;
    }

    @Override
    public synchronized void delAllAid() {
        LogUtils.info("call delAllAid");
        mEmvL2.delAllAid();
    }

    @Override
    public synchronized void newDelAllAid() {
        LogUtils.info("call newDelAllAid");
        mEmvL2.newDelAllAid();
    }

    @Override
    public synchronized boolean delOneCapk(byte[] rid, int capkIndex) {
        LogUtils.info("call delOneCapk");
        return rid != null && mEmvL2.delOneCapk(rid, capkIndex) == 1;
    }

    @Override
    public synchronized boolean newDelOneCapk(byte[] rid, int capkIndex) {
        LogUtils.info("call newDelOneCapk");
        return rid != null && mEmvL2.newDelOneCapk(rid, capkIndex) == 1;
    }

    @Override
    public synchronized int getCapkListNum() {
        return mEmvL2.getCapkNum();
    }

    @Override
    public synchronized int newGetCapkListNum() {
        return mEmvL2.newGetCapkNum();
    }

    /**
     * Unlike getAidList, both a null and an empty kernel list return null.
     */
    @Override
    public synchronized List<CapkEntity> getCapkList() {
        List<CapkEntity> result = new ArrayList<>();
        List<byte[]> capkList = mEmvL2.getCapkList();
        if (capkList == null || capkList.size() == 0) {
            return null;
        }
        for (byte[] capk : capkList) {
            result.add(tlvToCapkEntity(ByteUtils.byteArray2HexString(capk)));
        }
        return result;
    }

    @Override
    public synchronized List<CapkEntity> newGetCapkList() {
        List<CapkEntity> result = new ArrayList<>();
        List<byte[]> capkList = mEmvL2.newGetCapkList();
        if (capkList == null || capkList.size() == 0) {
            return null;
        }
        for (byte[] capk : capkList) {
            result.add(tlvToCapkEntity(ByteUtils.byteArray2HexString(capk)));
        }
        return result;
    }

    @Override
    public synchronized void delAllCapk() {
        LogUtils.info("call delAllCapk");
        mEmvL2.delAllCapk();
    }

    @Override
    public synchronized void newDelAllCapk() {
        LogUtils.info("call newDelAllCapk");
        mEmvL2.newDelAllCapk();
    }

    /**
     * Always returns 0; the kernel's outcome is not checked.
     */
    @Override
    public int clearLog() {
        mEmvL2.clearLog();
        return 0;
    }

    /**
     * Rebuilds a CapkEntity from its TLV hex; index, hash and algorithm indicators are parsed as
     * hexadecimal, and absent fields keep their defaults.
     */
    private CapkEntity tlvToCapkEntity(String capkTlv) {
        CapkEntity obj = new CapkEntity();

        List<String> data = TlvUtils.decodingTLV(capkTlv, "");
        if (!data.isEmpty()) {
            obj.setRid(data.get(0));
        }

        data = TlvUtils.decodingTLV(capkTlv, "");
        if (!data.isEmpty()) {
            obj.setCapkIdx(Integer.parseInt(data.get(0), 16));
        }

        data = TlvUtils.decodingTLV(capkTlv, "");
        if (!data.isEmpty()) {
            obj.setExpireDate(data.get(0));
        }

        data = TlvUtils.decodingTLV(capkTlv, "");
        if (!data.isEmpty()) {
            obj.setHashInd(Integer.parseInt(data.get(0), 16));
        }

        data = TlvUtils.decodingTLV(capkTlv, "");
        if (!data.isEmpty()) {
            obj.setArithInd(Integer.parseInt(data.get(0), 16));
        }

        data = TlvUtils.decodingTLV(capkTlv, "");
        if (!data.isEmpty()) {
            obj.setModulus(data.get(0));
        }

        data = TlvUtils.decodingTLV(capkTlv, "");
        if (!data.isEmpty()) {
            obj.setExponent(data.get(0));
        }

        data = TlvUtils.decodingTLV(capkTlv, "");
        if (!data.isEmpty()) {
            obj.setCheckSum(data.get(0));
        }
        return obj;
    }

    /**
     * Encodes a CapkEntity in the same field order that tlvToCapkEntity reads; the index and the
     * two indicators each become one byte.
     */
    private String capkEntityToTlv(CapkEntity entity) {
        String tlvList = "";

        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(entity.getRid())));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) entity.getCapkIdx()}));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(entity.getExpireDate())));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) entity.getHashInd()}));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", new byte[]{(byte) entity.getArithInd()}));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(entity.getModulus())));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(entity.getExponent())));
        tlvList += ByteUtils.byteArray2HexString(TlvUtils.getTLVData("", ByteUtils.hexString2ByteArray(entity.getCheckSum())));
        return tlvList.toUpperCase();
    }

    /**
     * The kernel status is passed through emvResultMapper with both flags false, so success
     * statuses come back as 0.
     */
    @Override
    public int setContactAAC() {
        int setResult = mEmvL2.setContactAAC();
        LogUtils.info("EmvService setContactAAC {}", setResult);
        return emvResultMapper(setResult, false, false);
    }

    /**
     * Requires at least 5 capability bytes and returns the kernel's own status unmapped.
     */
    @Override
    public int setPureKernelCapab(byte[] cardDataInputCap) {
        if (cardDataInputCap == null || cardDataInputCap.length < 5) {
            return -2;
        }
        int setResult = mEmvL2.setPureKernelCapab(cardDataInputCap);
        LogUtils.info("EmvService setPureKernelCapab {}", setResult);
        return setResult;
    }

    /**
     * Both the declared length and the array must be at least 5; the kernel receives aidLength as
     * given, even when the array is longer.
     */
    @Override
    public int contactlessAppendPureAidIntoKernel(byte aidLength, byte[] aid) {
        if (aidLength < 5 || aid == null || aid.length < 5) {
            return -2;
        }
        return mEmvL2.contactlessAppendPureAidIntoKernel(aidLength, aid);
    }

    /**
     * Set from P2PEUtils at the start of each emvProcess and kept until the next one; the
     * card-data getters read whatever the last run stored.
     */
    private boolean isP2PE = false;

    /**
     * Returns 0 as soon as the job is queued (or -2 when an argument is null); the outcome reaches
     * the listener from the worker thread. The job resets the per-run state, powers the card on,
     * runs the kernel's first half and then reports either REQUEST_ONLINE or PROCESS_FINISH.
     */
    @Override
    public int emvProcess(EmvTransDataEntity emvParaEntity, OnEmvProcessListener onProcListener) {
        LogUtils.info("call emvProcess");
        if (onProcListener != null && emvParaEntity != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The listener and flags are replaced inside the job, not at call time, so a
                    // job already queued still sees the state it set.
                    mEmvProcessListener = onProcListener;
                    mIsCancel = false;
                    mIsSupportUnionPayConactlessQps = false;
                    mUnionPayConactlessQpsLimit = "000000000000";
                    boolean isQpboc = false;

                    mIsRf = emvParaEntity.getChannelType() == EmvChannelTypeEnum.FROM_PICC;

                    mIsEc = emvParaEntity.isSupportEC();

                    if (emvParaEntity.getProcType() == EmvTransFlowEnum.QPASS) {
                        isQpboc = true;
                    }

                    securityConfiguration = emvParaEntity.getSecurityConfiguration();

                    isP2PE = P2PEUtils.isP2PEMode();

                    // If the card cannot be powered, the run ends at once with -8014 through the
                    // normal finish path.
                    if (!powerOn()) {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -8014;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                        return;
                    }

                    // For contact transactions the driver timeout is set to 120000 before the
                    // kernel flow and to 30000 after it; the second call runs only if
                    // emvProcessFlow1 returns normally.
                    if (EmvChannelTypeEnum.FROM_ICC.equals(emvParaEntity.getChannelType())) {
                        Ddi.ddi_sys_set_timeout(120000);
                    }

                    // Blocks the worker thread while the kernel runs. Kernel callbacks go to
                    // mEmvL2ProcessListener, and the caller's onSet*Response calls unblock them,
                    // so those answers must not wait on this worker thread.
                    int emvResult = mEmvL2.emvProcessFlow1(innerEmvTransDataMapper(emvParaEntity), mEmvL2ProcessListener);

                    if (EmvChannelTypeEnum.FROM_ICC.equals(emvParaEntity.getChannelType())) {
                        Ddi.ddi_sys_set_timeout(30000);
                    }

                    int mappedEmvResult = emvResultMapper(emvResult, mIsEc, isQpboc);
                    // -8019 means the kernel wants online authorisation. The card stays powered
                    // and the listener gets onOnlineProc, and the caller must then call
                    // onSetOnlineProcResponse to finish the transaction.
                    if (mappedEmvResult == -8019) {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.REQUEST_ONLINE;
                        emvListenerDeal(bean, mEmvProcessListener);
                    } else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = mappedEmvResult;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                }
            });
            return 0;
        }
        return -2;
    }

    /**
     * Runs a kernel balance query (procType 3) on the worker thread. On success it returns
     * whichever of the two currency-and-balance tag pairs the kernel holds. Returns 0 once queued,
     * or -2 without a listener.
     */
    @Override
    public int emvGetEcBalance(final EmvChannelTypeEnum channelType, OnEmvProcessListener onProcListener) {
        LogUtils.info("call emvGetEcBalance");
        if (onProcListener == null) {
            return -2;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsCancel = false;
                mIsRf = channelType == EmvChannelTypeEnum.FROM_PICC;
                mEmvProcessListener = onProcListener;

                if (!powerOn()) {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = -8014;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                    return;
                }

                EmvTransData emvParaEntity = new EmvTransData();
                // Only the flow type and channel are set; 0 selects contact and any other channel,
                // including null, selects 1.
                emvParaEntity.procType = 3;
                emvParaEntity.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(channelType) ? 0 : 1);

                int emvResult = mEmvL2.emvProcessFlow1(emvParaEntity, mEmvL2ProcessListener);
                int mappedEmvResult = emvResultMapper(emvResult, false, false);
                if (mappedEmvResult == 0) {
                    EmvProcessResultEntity resultBean = new EmvProcessResultEntity();
                    // A tag missing from the kernel is left unset in the result rather than
                    // reported as an error.
                    byte[] currencyCodeByte = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x51}, false);
                    byte[] balanceByte = mEmvL2.getIccReadTLV(new byte[]{(byte) 0x9F, 0x79}, false);
                    LogUtils.debug("balance {}", ByteUtils.byteArray2HexString(balanceByte));
                    if (currencyCodeByte != null) {
                        resultBean.setCurrencyCode(currencyCodeByte);
                    }
                    if (balanceByte != null) {
                        resultBean.setEcBalance(balanceByte);
                    }
                    byte[] secondCurrencyCodeByte = mEmvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x71}, false);
                    byte[] secondBalanceByte = mEmvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x79}, false);
                    if (secondCurrencyCodeByte != null) {
                        resultBean.setSecondCurrencyCode(secondCurrencyCodeByte);
                    }
                    if (secondBalanceByte != null) {
                        resultBean.setSecondEcBalance(secondBalanceByte);
                    }
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = 0;
                    bean.entity = resultBean;
                    emvListenerDeal(bean, mEmvProcessListener);
                } else {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = mappedEmvResult;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }
        });
        return 0;
    }

    /**
     * Runs the kernel's log-reading flow (procType 4) and then reads load-log records with their
     * format. Finishes with 0 and the decoded list, -1 when the kernel returns no list, or the
     * mapped flow status.
     */
    @Override
    public int getEmvCardLoadLog(final EmvChannelTypeEnum channelType, OnEmvProcessListener onProcListener) {
        LogUtils.info("call getEmvCardLoadLog");
        if (onProcListener == null || channelType == null) {
            return -2;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsCancel = false;
                mIsRf = channelType == EmvChannelTypeEnum.FROM_PICC;
                mEmvProcessListener = onProcListener;

                if (!powerOn()) {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = -8014;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                    return;
                }

                EmvTransData transData = new EmvTransData();
                transData.procType = 4;
                transData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(channelType) ? 0 : 1);

                int emvResult = mEmvL2.emvProcessFlow1(transData, mEmvL2ProcessListener);
                int mappedEmvResult = emvResultMapper(emvResult, false, false);
                if (mappedEmvResult == 0) {

                    // The kernel writes the log format into this 100-byte buffer; unused bytes
                    // stay 0, which is the terminator the decoder stops at.
                    byte logFormatByte[] = new byte[100];
                    List<byte[]> logList = mEmvL2.readEcLoadLog(mIsRf, logFormatByte);
                    if (logList != null) {
                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormatByte));
                        List<EmvCardLoadLogEntity> result = new ArrayList<>();
                        for (byte[] log : logList) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(log));
                            EmvCardLoadLogEntity obj = getEcLoadLogByFormat(logFormatByte, log);
                            result.add(obj);
                            LogUtils.debug("TransDate {}", obj.getTransDate());
                            LogUtils.debug("TransTime {}", obj.getTransTime());
                            LogUtils.debug("CntCode {}", obj.getCntCode());
                            LogUtils.debug("", obj.getMerName());
                            LogUtils.debug("", obj.getP1());
                            LogUtils.debug("", obj.getP2());
                            LogUtils.debug("before {}", obj.getBefore());
                            LogUtils.debug("after {}", obj.getAfter());
                        }


                        EmvProcessResultEntity resultBean = new EmvProcessResultEntity();
                        resultBean.setEmvLoadLog(result);
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = 0;
                        bean.entity = resultBean;
                        emvListenerDeal(bean, mEmvProcessListener);
                    } else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -1;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                } else {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = mappedEmvResult;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }
        });
        return 0;
    }

    /**
     * Builds card data synchronously from the kernel's current values, so it is meaningful only
     * during or after a run. In P2PE mode the track 2 string is P2PE output, so service code and
     * expiry are not derived from it.
     */
    @Override
    public CardInfoEntity getEmvCardDataInfo() {
        CardInfoEntity cardDataInfoEntity = new CardInfoEntity();

        if (mIsRf) {
            cardDataInfoEntity.setCardExistslot(CardSlotTypeEnum.RF);
        } else {
            cardDataInfoEntity.setCardExistslot(CardSlotTypeEnum.ICC1);
        }
        cardDataInfoEntity.setCsn(getCardSn());
        String tk2 = getTk2Ex();
        cardDataInfoEntity.setTk2(tk2);
        if (!isP2PE) {
            cardDataInfoEntity.setServiceCode(TrackUtils.getServiceCode(tk2));
            cardDataInfoEntity.setExpiredDate(TrackUtils.getExpiredDate(tk2));
        }

        cardDataInfoEntity.setICC(true);
        cardDataInfoEntity.setCardNo(TrackUtils.getCardNo(tk2));
        return cardDataInfoEntity;
    }

    /**
     * Same flow as getEmvCardLoadLog, but reads transaction-log records and decodes each with
     * getEcLogByFormat.
     */
    @Override
    public int getEmvCardLog(final EmvChannelTypeEnum channelType, OnEmvProcessListener onProcListener) {
        LogUtils.info("call getEmvCardLog");
        if (onProcListener == null || channelType == null) {
            return -2;
        }
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mIsCancel = false;
                mIsRf = channelType == EmvChannelTypeEnum.FROM_PICC;
                mEmvProcessListener = onProcListener;

                if (!powerOn()) {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = -8014;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                    return;
                }

                EmvTransData transData = new EmvTransData();
                transData.procType = 4;
                transData.channelType = (byte) (EmvChannelTypeEnum.FROM_ICC.equals(channelType) ? 0 : 1);

                int emvResult = mEmvL2.emvProcessFlow1(transData, mEmvL2ProcessListener);
                int mappedEmvResult = emvResultMapper(emvResult, false, false);
                if (mappedEmvResult == 0) {
                    byte logFormatByte[] = new byte[100];
                    List<byte[]> logList = mEmvL2.readEcLog(mIsRf, logFormatByte);
                    if (logList != null) {
                        LogUtils.debug("logFormat {}", ByteUtils.byteArray2HexString(logFormatByte));
                        List<EmvCardLogEntity> result = new ArrayList<>();
                        for (byte[] log : logList) {
                            LogUtils.debug("log {}", ByteUtils.byteArray2HexString(log));
                            result.add(getEcLogByFormat(logFormatByte, log));
                        }

                        EmvProcessResultEntity resultBean = new EmvProcessResultEntity();
                        resultBean.setEmvLog(result);
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = 0;
                        bean.entity = resultBean;
                        emvListenerDeal(bean, mEmvProcessListener);

                    } else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -1;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                } else {
                    Bean bean = new Bean();
                    bean.event = LocalEvent.PROCESS_FINISH;
                    bean.retCode = mappedEmvResult;
                    bean.entity = null;
                    emvListenerDeal(bean, mEmvProcessListener);
                }
            }
        });
        return 0;
    }

    /**
     * Raises the cancel flag and feeds a negative answer to each kernel wait listed below, so a
     * kernel blocked on one of them returns. The next event that reaches emvListenerDeal then
     * finishes the run with -8020 and powers the card off.
     */
    @Override
    public void emvProcessCancel() {
        LogUtils.info("call emvProcessCancel");
        mIsCancel = true;
        mEmvL2.onSetRequestAmountResponse(null);
        mEmvL2.onSetConfirmEcSwitchResponse(false);
        mEmvL2.onSetSelAppResponse(-1);
        mEmvL2.onSetConfirmCardNoResponse(false);
        mEmvL2.onSetPinInputResponse(false, false);
        mEmvL2.onSetCertVerifyResponse(false);
        mEmvL2.onSetReadCardAgainResponse(false);
    }

    /**
     * Kernel mode 0 is EMV, and every other value is reported as MSD.
     */
    @Override
    public EmvModeEnum getEmvContactlessMode() {
        if (mEmvL2.getEmvContectLessMode() == 0) {
            return EmvModeEnum.EMV;
        } else {
            return EmvModeEnum.MSD;
        }
    }

    /**
     * Converts each entry into the kernel's reader-limit struct and loads the whole array with
     * mode 1. The status byte collects one bit per enabled check, and its low two bits are always
     * set. For example, status check plus CVM limit check gives 0x80 | 0x08 | 0x03 = 0x8B. Byte
     * arrays are cut to the size of the kernel fields, but appProgIDlen keeps the full input
     * length. Returns 0 on kernel result 1, -1 otherwise, and -2 for a null or empty list.
     */
    @Override
    public int setDynamicReaderLimitList(List<DynamicReaderLimitEntity> drlList) {
        if (drlList != null && drlList.size() != 0) {

            DynamicReaderLimit[] data = new DynamicReaderLimit[drlList.size()];
            for (int i = 0; i < data.length; i++) {
                DynamicReaderLimitEntity entity = drlList.get(i);
                data[i] = new DynamicReaderLimit();
                data[i].appProgIDlen = (byte) entity.getAppProgID().length;
                System.arraycopy(entity.getAppProgID(), 0, data[i].appProgID, 0, Math.min(entity.getAppProgID().length, data[i].appProgID.length));
                data[i].paywaveRCP[0] |= entity.isStatusCheck() ? 128 : 0;
                data[i].paywaveRCP[0] |= entity.isAuthOfZeroCheck() ? 64 : 0;
                data[i].paywaveRCP[0] |= (entity.getAuthOfZeroCheckOption() > 0) ? 32 : 0;
                data[i].paywaveRCP[0] |= entity.isReaderContactlessTransLimitCheck() ? 16 : 0;
                data[i].paywaveRCP[0] |= entity.isReaderCVMReqLimitCheck() ? 8 : 0;
                data[i].paywaveRCP[0] |= entity.isReaderContactlessFloorLimitCheck() ? 4 : 0;
                data[i].paywaveRCP[0] |= 0x3;
                System.arraycopy(entity.getReaderContactlessTransLimit(), 0, data[i].paywaveTransLimit, 0, Math.min(entity.getReaderContactlessTransLimit().length, data[i].paywaveTransLimit.length));
                System.arraycopy(entity.getReaderCVMReqLimit(), 0, data[i].paywaveCVMLimit, 0, Math.min(entity.getReaderCVMReqLimit().length, data[i].paywaveCVMLimit.length));
                System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, data[i].paywaveFloorLimit, 0, Math.min(entity.getReaderContactlessFloorLimit().length, data[i].paywaveFloorLimit.length));
            }

            int ret = mEmvL2.setDrl(data, 1);
            if (1 == ret) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return -2;
        }
    }

    /**
     * Identical conversion to setDynamicReaderLimitList, loaded with kernel mode 2 instead of 1.
     */
    @Override
    public int setDynamicReaderLimitListForExpressPay(List<DynamicReaderLimitEntity> drlList) {
        if (drlList != null && drlList.size() != 0) {

            DynamicReaderLimit[] data = new DynamicReaderLimit[drlList.size()];
            for (int i = 0; i < data.length; i++) {
                DynamicReaderLimitEntity entity = drlList.get(i);
                data[i] = new DynamicReaderLimit();
                data[i].appProgIDlen = (byte) entity.getAppProgID().length;
                System.arraycopy(entity.getAppProgID(), 0, data[i].appProgID, 0, Math.min(entity.getAppProgID().length, data[i].appProgID.length));
                data[i].paywaveRCP[0] |= entity.isStatusCheck() ? 128 : 0;
                data[i].paywaveRCP[0] |= entity.isAuthOfZeroCheck() ? 64 : 0;
                data[i].paywaveRCP[0] |= (entity.getAuthOfZeroCheckOption() > 0) ? 32 : 0;
                data[i].paywaveRCP[0] |= entity.isReaderContactlessTransLimitCheck() ? 16 : 0;
                data[i].paywaveRCP[0] |= entity.isReaderCVMReqLimitCheck() ? 8 : 0;
                data[i].paywaveRCP[0] |= entity.isReaderContactlessFloorLimitCheck() ? 4 : 0;
                data[i].paywaveRCP[0] |= 0x3;
                System.arraycopy(entity.getReaderContactlessTransLimit(), 0, data[i].paywaveTransLimit, 0, Math.min(entity.getReaderContactlessTransLimit().length, data[i].paywaveTransLimit.length));
                System.arraycopy(entity.getReaderCVMReqLimit(), 0, data[i].paywaveCVMLimit, 0, Math.min(entity.getReaderCVMReqLimit().length, data[i].paywaveCVMLimit.length));
                System.arraycopy(entity.getReaderContactlessFloorLimit(), 0, data[i].paywaveFloorLimit, 0, Math.min(entity.getReaderContactlessFloorLimit().length, data[i].paywaveFloorLimit.length));
            }

            int ret = mEmvL2.setDrl(data, 2);
            if (1 == ret) {
                return 0;
            } else {
                return -1;
            }
        } else {
            return -2;
        }
    }

    @Override
    public void onSetSelAppResponse(int index) {
        LogUtils.info("call onSetSelAppResponse");
        mEmvL2.onSetSelAppResponse(index);
    }

    @Override
    public void onSetConfirmEcSwitchResponse(boolean result) {
        LogUtils.info("call onSetConfirmEcSwitchResponse");
        mEmvL2.onSetConfirmEcSwitchResponse(result);
    }

    /**
     * The padded amount is also kept for the free-PIN limit check; the kernel gets the amount as
     * passed. A null amount is recorded as twelve zeros.
     */
    @Override
    public void onSetRequestAmountResponse(String Amount) {
        LogUtils.info("call onSetRequestAmountResponse");
        mTransAmount = leftPad(Amount, 12, '0');
        mEmvL2.onSetRequestAmountResponse(Amount);
    }

    /**
     * The kernel returns 7 bytes: the first 5 become the TVR and the last 2 the TSI. Any other
     * length, or null, gives null.
     */
    @Override
    public PayWaveResultEntity getPayWaveResult() {
        byte[] data = mEmvL2.getPayWaveResult();
        byte[] tvr = new byte[5];
        byte[] tsi = new byte[2];

        if (data == null || data.length != 7) {
            return null;
        }
        LogUtils.debug("getPayWaveResult result {}", ByteUtils.byteArray2HexString(data));
        PayWaveResultEntity result = new PayWaveResultEntity();
        System.arraycopy(data, 0, tvr, 0, 5);
        System.arraycopy(data, 5, tsi, 0, 2);
        result.setTvr(tvr);
        result.setTsi(tsi);
        LogUtils.debug("getPayWaveResult tvr {}", ByteUtils.byteArray2HexString(result.getTvr()));
        LogUtils.debug("getPayWaveResult tsi {}", ByteUtils.byteArray2HexString(result.getTsi()));
        return result;
    }

    @Override
    public void onSetAfterFinalSelectedAppResponse(boolean result) {
        LogUtils.info("call onSetAfterFinalSelectedAppResponse");
        mEmvL2.onSetAfterFinalSelectedAppResponse(result);
    }

    @Override
    public void onSetConfirmCardNoResponse(boolean result) {
        LogUtils.info("call onSetConfirmCardNoResponse");
        mEmvL2.onSetConfirmCardNoResponse(result);
    }

    @Override
    public void onSetPinInputResponse(boolean bypass, boolean now) {
        LogUtils.info("call onSetPinInputResponse");
        mEmvL2.onSetPinInputResponse(bypass, now);
    }

    @Override
    public void onSetCertVerifyResponse(boolean result) {
        LogUtils.info("call onSetCertVerifyResponse");
        mEmvL2.onSetCertVerifyResponse(result);
    }

    @Override
    public void onSetRemoveCardResponse() {
        LogUtils.info("call onSetRemoveCardResponse");
        mEmvL2.onSetRemoveCardResponse();
    }

    /**
     * Second half of an online transaction, run on the worker thread. It hands the host's answer
     * to the kernel, collects issuer script results from tag 0xDF31, and finishes the run. A
     * success with a failed issuer authentication is reported as -8026 with the script results; a
     * failure with that condition is reported as -8022.
     */
    @Override
    public void onSetOnlineProcResponse(final int retCode, final EmvOnlineResultEntity result) {
        LogUtils.info("call onSetOnlineProcResponse");
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                byte[] rejByte = null;
                byte[] authCodeByte = null;
                byte[] recvF55 = null;
                if (result != null) {
                    LogUtils.debug("", result.getRejCode());
                    LogUtils.debug("authCode {}", result.getAuthCode());
                    LogUtils.debug("recvF55 {}", ByteUtils.byteArray2HexString(result.getRecvField55()));
                    if (!TextUtils.isEmpty(result.getRejCode())) {
                        rejByte = result.getRejCode().getBytes();
                    }
                    if (!TextUtils.isEmpty(result.getAuthCode())) {
                        authCodeByte = result.getAuthCode().getBytes();
                    }
                    recvF55 = result.getRecvField55();
                }
                // A retCode of 0 tells the kernel the online request succeeded (0x01); any other
                // value is sent as 0x00. Reject and auth codes are passed as the bytes of their
                // strings, or null when empty.
                int emvResult = mEmvL2.emvProcessFlow2(retCode == 0 ? (byte) 0x01 : (byte) 0x00, rejByte, authCodeByte, recvF55);
                LogUtils.debug("", emvResult);
                int mappedEmvResult = emvResultMapper(emvResult, false, false);

                byte[] scriptResult = mEmvL2.getIccReadTLV(new byte[]{(byte) 0xDF, 0x31}, false);
                LogUtils.debug("scriptResult {}", ByteUtils.byteArray2HexString(scriptResult));
                EmvProcessResultEntity resultBean = new EmvProcessResultEntity();
                if (scriptResult != null && scriptResult.length > 0) {
                    resultBean.setScriptResult(scriptResult);
                }
                if (mappedEmvResult == 0) {
                    if (judgeIssuerAuthErr()) {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = -8026;
                        bean.entity = resultBean;
                        emvListenerDeal(bean, mEmvProcessListener);
                    } else {
                        Bean bean = new Bean();
                        bean.event = LocalEvent.PROCESS_FINISH;
                        bean.retCode = 0;
                        bean.entity = resultBean;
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
                        bean.retCode = mappedEmvResult;
                        bean.entity = null;
                        emvListenerDeal(bean, mEmvProcessListener);
                    }
                }
            }
        });
    }

    @Override
    public void onSetPromptResponse(boolean confirm) {
        LogUtils.info("call onSetPromptResponse");
        mEmvL2.onSetPromptResponse(confirm);
    }

    @Override
    public void emvDebugLog(boolean isDebug){
        mEmvL2.emvDebugLog(isDebug);
    }

    /**
     * Powers the card on again, since READ_CARD_AGAIN powered it off, and only then lets the
     * kernel continue.
     */
    @Override
    public void onSetReadCardAgainResponse(boolean readCardAgain) {
        LogUtils.info("call onSetReadCardAgainResponse");
        powerOn();
        mEmvL2.onSetReadCardAgainResponse(readCardAgain);
    }

    /**
     * Stores one tag in the kernel configuration; kernel result 1 becomes 0, any other result -1,
     * and a null or empty tag or null data -2.
     */
    @Override
    public int setTlv(byte[] tag, byte[] data) {
        LogUtils.info("call setTlv");
        if (tag == null || tag.length == 0 || data == null) {
            return -2;
        }
        int result = mEmvL2.setIccConfigTLV(tag, data, data.length);
        if (result == 0x01) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Like emvProcessCancel, but it also clears the listener and sends the kernel a failed online
     * answer. With the listener gone, emvListenerDeal delivers nothing, so the caller receives no
     * further events from this run.
     */
    @Override
    public void emvProcessForceCancel() {
        LogUtils.info("call emvProcessCancel");
        mIsCancel = true;
        mEmvProcessListener = null;
        mEmvL2.onSetRequestAmountResponse(null);
        mEmvL2.onSetConfirmEcSwitchResponse(false);
        mEmvL2.onSetSelAppResponse(-1);
        mEmvL2.onSetConfirmCardNoResponse(false);
        mEmvL2.onSetPinInputResponse(false, false);
        mEmvL2.emvProcessFlow2((byte) 0x00, null, null, null);
        mEmvL2.onSetCertVerifyResponse(false);
        mEmvL2.onSetReadCardAgainResponse(false);
    }

    /**
     * A new ExternalReader is created on every call. For OUTER, the kernel is given a device whose
     * APDU exchange goes through that reader with a 10000 timeout and whose offline PIN call
     * returns 0 without doing anything.
     */
    @Override
    public void initReader(ReaderTypeEnum readerTypeEnum) {
        mReaderTypeEnum = readerTypeEnum;
        mExternalReader = new ExternalReader();
        if (readerTypeEnum == ReaderTypeEnum.OUTER) {
            EmvL2.setEmvExternalDevice(new EmvL2.EmvSmartPosExternal() {

                @Override
                public int offlinePin(byte[] bytes, int i) {
                    return 0;
                }

                @Override
                public int smartPosApdu(byte[] bytes, int i, byte[] bytes1, int[] ints) {
                    // Only the first i bytes of the kernel's buffer are sent as the command APDU.
                    final int result = mExternalReader.exchangeApdu(Arrays.copyOf(bytes, i), bytes1, ints, 10000);
                    return result;
                }

            });
        }
    }

    /**
     * Kernel callbacks, run on the worker thread during emvProcessFlow1. When the cancel flag is
     * up, each one answers the kernel negatively and sends no event. Otherwise it builds a Bean
     * and the caller must later answer through the matching onSet*Response, or the kernel keeps
     * waiting.
     */
    private EmvL2.OnEmvL2Listener mEmvL2ProcessListener = new EmvL2.OnEmvL2Listener() {

        @Override
        public void onSelApp(final AppInfo appInfo) {
            LogUtils.info("");
            if (mIsCancel) {
                mEmvL2.onSetSelAppResponse(-1);
            } else {
                List<CandidateAppInfoEntity> candidateAppInfoList = new ArrayList<>();
                // Candidate applications are copied field by field into the public entity type;
                // the name list is passed through unchanged.
                for (CandidateAppInfo candidateAppInfo : appInfo.getAppInfoList()) {
                    CandidateAppInfoEntity info = new CandidateAppInfoEntity();
                    info.setAid(candidateAppInfo.getAid());
                    info.setIcti(candidateAppInfo.getIcti());
                    info.setLangPrefer(candidateAppInfo.getLangPrefer());
                    info.setPriority(candidateAppInfo.getPriority());
                    info.setPreferName(candidateAppInfo.getPreferName());
                    candidateAppInfoList.add(info);
                }
                Bean bean = new Bean();
                bean.event = LocalEvent.SELECT_APP;
                bean.appNameList = appInfo.getAppNameList();
                bean.appInfoList = candidateAppInfoList;
                bean.isFirstSelect = appInfo.isFirstSelect();
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onAfterFinalSelectedApp() {
            LogUtils.info("call onAfterFinalSelectedApp");
            if (mIsCancel) {
                mEmvL2.onSetAfterFinalSelectedAppResponse(false);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.AFTER_FINAL_SELECTED_APP;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onConfirmEcSwitch() {
            LogUtils.info("call onConfirmEcSwitch");
            if (mIsCancel) {
                mEmvL2.onSetConfirmEcSwitchResponse(false);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.CONFIRM_EC_SWITCH;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onCertVerify(CerInfo certInfo) {
            LogUtils.info("call onCertVerify");
            if (mIsCancel) {
                mEmvL2.onSetCertVerifyResponse(false);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.CONFIRM_CERT;
                bean.certName = certInfo.getCerName();
                bean.certInfo = certInfo.getCerNo();
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onPrompt(int msg) {
            LogUtils.info("call onPrompt");
            if (mIsCancel) {
                mEmvL2.onSetPromptResponse(false);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.PROMPT;
                bean.prompt = msg;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onCardHolderInputPin(InputPwdInfo inputPinInfo) {
            LogUtils.info("call onCardHolderInputPin");
            if (mIsCancel) {
                mEmvL2.onSetPinInputResponse(false, false);
            } else if (judgeUnionPayContactlessQpsFreePwd()) {
                mEmvL2.onSetPinInputResponse(true, true);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.REQUEST_INPUT_PIN;
                // An ICC encryption mode of 0 is reported as an online PIN; leftTimes carries the
                // card's remaining PIN tries.
                bean.isOnlinePin = inputPinInfo.getIccEncryptWay() == 0;
                bean.leftTimes = inputPinInfo.getPinTryCount();
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onReadCardAgain(ReadCardAgainInfo readCardAgainInfo) {
            LogUtils.info("call onReadCardAgain");
            if (mIsCancel) {
                mEmvL2.onSetReadCardAgainResponse(false);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.READ_CARD_AGAIN;
                bean.readCardAgainMode = readCardAgainInfo.getMode();
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onConfirmCardNo(ConfirmCardNoInfo confirmCardNoInfo) {
            LogUtils.info("call onConfirmCardNo");
            if (mIsCancel) {
                mEmvL2.onSetConfirmCardNoResponse(false);
                return;
            }
            // Fills the private fields of CardInfoEntity by reflection from the kernel's card
            // number and the track 2 data. A missing field name only prints the stack trace, and
            // no CONFIRM_CARD_NO event is sent.
            try {
                CardInfoEntity entity = new CardInfoEntity();

                Field cardNo = CardInfoEntity.class.getDeclaredField("cardNo");
                cardNo.setAccessible(true);
                cardNo.set(entity, confirmCardNoInfo.getCardNo());
                cardNo.setAccessible(false);

                String tk2 = getTk2();
                Field tk2F = CardInfoEntity.class.getDeclaredField("");
                tk2F.setAccessible(true);
                tk2F.set(entity, tk2);
                tk2F.setAccessible(false);

                Field cardSn = CardInfoEntity.class.getDeclaredField("");
                cardSn.setAccessible(true);
                cardSn.set(entity, getCardSn());
                cardSn.setAccessible(false);

                Field serviceCode = CardInfoEntity.class.getDeclaredField("serviceCode");
                serviceCode.setAccessible(true);
                serviceCode.set(entity, TrackUtils.getServiceCode(tk2));
                serviceCode.setAccessible(false);

                Field expiredDate = CardInfoEntity.class.getDeclaredField("expiredDate");
                expiredDate.setAccessible(true);
                expiredDate.set(entity, TrackUtils.getExpiredDate(tk2));
                expiredDate.setAccessible(false);

                Field ic = CardInfoEntity.class.getDeclaredField("");
                ic.setAccessible(true);
                ic.set(entity, true);
                ic.setAccessible(false);

                Bean bean = new Bean();
                bean.event = LocalEvent.CONFIRM_CARD_NO;
                bean.cardInfo = entity;
                emvListenerDeal(bean, mEmvProcessListener);
            } catch (IllegalAccessException | NoSuchFieldException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onRequestAmount() {
            LogUtils.info("call onRequestAmount");
            if (mIsCancel) {
                mEmvL2.onSetRequestAmountResponse(null);
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.REQUEST_AMOUNT;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }

        @Override
        public void onRemoveCard() {
            LogUtils.info("call onRemoveCard");
            if (mIsCancel) {
                mEmvL2.onSetRemoveCardResponse();
            } else {
                Bean bean = new Bean();
                bean.event = LocalEvent.REMOVE_CARD;
                emvListenerDeal(bean, mEmvProcessListener);
            }
        }
    };

    /**
     * Passes the option byte straight to the kernel.
     */
    @Override
    public void setPureImplOptions(byte implOption) {
        mEmvL2.setPureImplOptions(implOption);
    }

    /**
     * Static kernel setting, so it applies to every instance sharing the kernel, not just this
     * one.
     */
    @Override
    public void setMbContactlessCheckPpseResponse(boolean isSupportMbContactlessCheckPpse) {
        EmvL2.setMbcardCertSupport(isSupportMbContactlessCheckPpse);
    }

    /**
     * The declared length and the array must both be at least 5; otherwise -2 and the kernel is
     * not called.
     */
    @Override
    public int selectAidFirst(boolean isPboc, byte len, byte[] aid) {
        if (len < 5 || aid == null || aid.length < 5) {
            return -2;
        }
        return mEmvL2.selectAidFirst(isPboc, len, aid);
    }

    /**
     * The kernel's code is used as an index into QpbocErrCodeEnum.values(), so a code outside the
     * enum's range throws ArrayIndexOutOfBoundsException.
     */
    @Override
    public QpbocErrCodeEnum getQPBOCErrCode() {
        int index = mEmvL2.getQPBOCErrCode();
        return QpbocErrCodeEnum.values()[index];
    }

    /**
     * Returns the kernel's signature-required flag from the last run.
     */
    @Override
    public boolean getSignNeed() {
        return mEmvL2.getSignNeed();
    }

}
