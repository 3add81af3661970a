/*
 * Routes PIN entry, key loading and cipher or MAC work either to an ExternalPinPad or to the
 * built-in key store through native Ddi calls, and picks between the older and newer Ddi call sets
 * at construction. Keys are named by a logical index. DBUtils keeps a KeyBean per index that holds
 * the hardware slots of the master key and of its four work keys. PIN and text entry poll every
 * 200 ms on a Timer and report through listeners on that thread. Several operations reset mIv to
 * null after use, so callers set the IV again before each call that needs it.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.GeneralDdi;
import com.obmelio.ddiinterface.struct.StrHkey;
import com.obmelio.pincontrol.PinControl;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import util.SoapPropertyHelper;
import app.text.StringUtils;

/**
 * A PinPad backed by the built-in pad through Ddi and PinControl, or by an ExternalPinPad when
 * mPinPadTypeEnum is EXTERNAL.
 * <p>
 * Holds key selection, algorithm and cipher settings plus the active listeners, so concurrent
 * callers share them; calls that read mAlgMode, mCipherMode or mIv use whatever was set last.
 * <p>
 * A PinPad that sends master-key calls to an external pad when so configured, otherwise to the
 * in-device Ddi interface. DUKPT indexes 0..19 are split into two groups of ten (0..9 and 10..19).
 * The algorithm, cipher mode and IV fields set elsewhere change how every call behaves.
 * <p>
 * PIN pad implementation that routes to the built-in Ddi keypad or to an external pad according to
 * mPinPadTypeEnum. Algorithm, cipher and keyboard settings are kept between calls and used by
 * later operations.
 * <p>
 * Key-management entry point for the PIN pad. An EXTERNAL pad goes through mExternalPinPad;
 * otherwise keys go to the built-in device through Ddi, and DBUtils records each logical index
 * with its hardware real index. Errors are -2 for bad arguments, -7002 for an index out of range,
 * -7008 for a bad length and -7001 when the decrypting key is unknown.
 */
class PinPadImpl implements PinPad {

    private Context mContext;
    /**
     * Created by initExternalPinPadComm or by initPinPad(EXTERNAL). elecSignature,
     * externalPinPadDisp, externalPinPadGetSn and isExistExtPinPad dereference it without a null
     * check, so one of those initializers must run before them.
     */
    private ExternalPinPad mExternalPinPad;
    /**
     * Read by the polling tasks when a clear key arrives. BACKSPACE removes one buffered entry and
     * reports 0x08; any other value empties the buffer and reports 0xFE. initPinPad resets it to
     * CLEAR.
     */
    private PinKeyboardClearModeEnum mClearMode;
    /**
     * Only VISIBLE makes the PinControl path redraw the asterisk count after each change.
     * initPinPad resets it to INVISIBLE.
     */
    private PinKeyboardPinMaskModeEnum mMaskMode;
    /**
     * Its ordinal becomes the PinControl display mode when pinpad.properties gives no nonzero
     * mode. initPinPad does not reset it.
     */
    private PinKeyboardViewModeEnum mViewMode;
    /**
     * INTERNAL after construction and set by initPinPad. inputOnlinePinEps switches it to INTERNAL
     * for one call inside its external callback so that desByWKey takes the Ddi path.
     */
    private PinPadTypeEnum mPinPadTypeEnum;
    /**
     * FIXED maps to Ddi random mode 1 and every other value to 0. It is applied when entry starts
     * and when a layout is set, and initPinPad resets it to RANDOM.
     */
    private PinKeyboardModeEnum mKeyboardMode;
    /**
     * Non-null while an inputPinExternal session is open. The wrapper stored here clears the field
     * itself when it delivers a result, and isInputting treats a non-null value as busy.
     */
    private OnPinPadInputListener mExOnInputPinListener;
    /**
     * Set by inputPin and inputKeyComponentSecure and cleared only by cancelInput. isInputting
     * counts internal entry as busy only while mTimer is also non-null.
     */
    private OnInputPinListener mOnInputPinListener;
    private OnSignatureListener mOnSignatureListener;
    /**
     * The single polling timer for PIN, key-component or text entry. Finishing an entry cancels it
     * and sets it to null, and that is what lets a new entry start.
     */
    private Timer mTimer;
    /**
     * Created anew for each entry on a virtual pad without a custom layout. It is used by the
     * PinControl polling task and torn down by doOnFinishGetPinPress.
     */
    private PinControl mPinControl = null;
    /*是否支持新接口*/
    private boolean mIsSupportNewInterface = false;//是否支持新的DDI接口
    /**
     * Kept so that initPinPad can build an ExternalPinPad over the same link when none exists yet.
     */
    private CommInterface mCommInterface = null;

    /**
     * Selects the DES, SM4 or DUKPT branches in the MAC, cipher, PIN block and key-writing
     * methods. AES is handled by calculatePinBlock and dukptCipherKeyInject and is passed on to
     * the external pad. The built-in cipher and MAC dispatchers return null for it.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    /**
     * When AES, the DUKPT methods hand the work to DukptUtils; otherwise they call the Ddi DUKPT
     * functions directly.
     */
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    /**
     * Must be set before AES DUKPT injection, encryption, MAC or PIN. While it is null those calls
     * log an error and fail.
     */
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    /**
     * Read together with mIv by the built-in cipher paths. CBC chains an IV across chunks; the
     * other modes run without one.
     */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    /**
     * 初始化向量
     * <p>说明：CBC模式使用初始化向量；CBC算法执行完成后，该向量数据会被清空</p>
     * */
    private byte[] mIv;


    //是否第一次设置键盘布局
    /**
     * 是否手动设置过键盘布局
     */
    private boolean mIsHaveSetPinpadLayout;

    /**
     * Required entry length for a key component. initPinPadSecureKeyEntry sets 16, 32 or 48, and
     * writeSecureEntryKey passes half of it to PinPadUtils.getRealIndex.
     */
    private int mKeyComponentLen = 32;
    /**
     * Logical index chosen by initPinPadSecureKeyEntry and used by writeSecureEntryKey when it
     * records the finished key.
     */
    private int mKeyIndex = 0;

    /**
     * Replaced with a new buffer when each entry starts. On the PinControl path it holds one '*'
     * per digit, so only its length carries meaning there.
     */
    private AutoIncreaseBuffer mBuffer;

    /**
     * Set by loadKeyByCom so that cancelLoadKey can stop the transfer.
     */
    private ImportMkey mImportMkey;
    /**
     * Created on the first beep, and only on models that report no beeper. Elsewhere it stays null
     * and beep does nothing.
     */
    private SoundManager mSoundManager;

    public PinPadImpl(Context context) {
        mContext = context;
        // Read once. The flag picks between the older and newer Ddi call sets in almost every key
        // and cipher method, and several methods return null or -1 when it is false.
        mIsSupportNewInterface = PinPadUtils.isSupportNewInterface();
        LogUtils.debug("{}", mIsSupportNewInterface ? "supportNewInterface" : "not supportNewInterface");
        LogUtils.debug("max mKey idx {}", PinPadUtils.MKEY_EXTERNAL_MAX_INDEX);
        mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
    }

    /**
     * Called from the polling tasks on every accepted key. The synchronized check keeps two
     * threads from each creating a SoundManager; the value 40 is passed to beep unchanged.
     */
    private void beep() {
        synchronized (this) {
            if (mSoundManager == null) {
                if (Model.isWithoutBeeper()) {
                    mSoundManager = new SoundManager();
                }
            }
        }
        if (mSoundManager != null) {
            mSoundManager.beep(40);
        }
    }

    /**
     * Opens the built-in pin pad, asks Ddi for a PIN block from the PIN entered in the current
     * session, then closes the device. Returns -7010 when the device will not open, -2 for an
     * algorithm other than DES, SM4 or AES, and otherwise the Ddi result. The block is written
     * into arrPinBlock, whose size the caller chooses.
     */
    private int calculatePinBlock(AlgorithmModeEnum algorithmModeEnum, PinAlgorithmModeEnum pinAlgorithmModeEnum, int keyIndex, String cardNo, byte[] arrPinBlock) {
        LogUtils.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}", algorithmModeEnum, pinAlgorithmModeEnum, keyIndex);
        int ret;
        int[] arrPinHandle = new int[10];
        byte[] arrPAN = null;

        int openRet = Ddi.ddi_pinpad_opendevice(0, arrPinHandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", openRet);
        if (openRet != 0) {
            return -7010;
        }

        // Algorithm code for the flag's low byte: DES 0, SM4 3, AES 4.
        int algorithm;
        switch (algorithmModeEnum) {
            case DES:
                algorithm = 0;
                break;
            case SM4:
                algorithm = 3;
                break;
            case AES:
                algorithm = 4;
                break;
            default:
                return -2;
        }

        // Format code in the second byte. ISO9564FMT0 and a null format both leave 0.
        int type = 0;
        if (pinAlgorithmModeEnum != null) {
            switch (pinAlgorithmModeEnum) {
                case ISO9564FMT1:
                    type = 0x100;
                    break;
                case ISO9564FMT2:
                    type = 0x200;
                    break;
                case ISO9564FMT3:
                    type = 0x300;
                    break;
                case ISO9564FMT4:
                    type = 0x400;
                    break;
            }
        }
        // For SM4 with ISO9564FMT3 the flag is 0x80000000 | 0x300 | 3 = 0x80000303; for DES with
        // format 0 it is 0x80000000.
        int flag = 0x80000000 | type | algorithm;
        // The PAN is sent as the card number's default-charset bytes with their count, so cardNo
        // must not be null.
        arrPAN = cardNo.getBytes();
        int[] pinBlockLen = new int[1];
        // Passed as an in-out length that starts at the buffer size of arrPinBlock.
        pinBlockLen[0] = arrPinBlock.length;
        int getPinBlockRet = GeneralDdi.ddi_pinpad_getpinblock(arrPinHandle[0], flag, 0, keyIndex, arrPAN.length, arrPAN, pinBlockLen, arrPinBlock);
        LogUtils.debug("ddi_pinpad_getpinblock ret:{}", getPinBlockRet);
        // The handle is closed whatever getpinblock returned.
        Ddi.ddi_pinpad_closedevice(0, arrPinHandle);
        ret = getPinBlockRet;
        return ret;
    }

    /**
     * Computes a DES CBC MAC with the MAC work key. The external pad gets zero-padded data through
     * calcMacE99. The built-in pad first tries the Ddi MAC ioctl; if that fails, it chains blocks
     * in software through desByWKey with the given key mode.
     */
    private byte[] cbc(int keyIndex, byte[] srcData, DesKeyModeEnum desKeyModeEnum) {
        byte szCosRes[] = null;
        if (srcData == null) {
            return null;
        }

        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            int oriLen = srcData.length;
            // Zero-pads to a multiple of 8: 13 bytes become 16, and 16 stay 16.
            int finalLen = (oriLen + 8 - 1) / 8 * 8;
            byte[] finalData = new byte[finalLen];
            System.arraycopy(srcData, 0, finalData, 0, oriLen);
            LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(finalData));

            return mExternalPinPad.calcMacE99(keyIndex, WorkKeyTypeEnum.MACKEY, finalData, finalData.length);
        } else {
            final byte[] macBuf = new byte[8];
            // A zero return means the device already produced the 8-byte MAC, so the software
            // chain below is skipped.
            int ret = ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum.CBC, keyIndex, WorkKeyTypeEnum.MACKEY, srcData, macBuf);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac cbc ret:{}", ret);
            if (ret == 0) {
                return macBuf;
            }
            //取0x00填充到8字节的整数倍
            int oriLen = srcData.length;
            int finalLen = (oriLen + 8 - 1) / 8 * 8;
            byte[] finalData = new byte[finalLen];
            System.arraycopy(srcData, 0, finalData, 0, oriLen);
            LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(finalData));
            byte[] encryptData = new byte[8];

            // CBC chain starting from a zero block: each 8-byte block is XORed with the previous
            // ciphertext and then encrypted. For 20 bytes the padded 24 bytes give three rounds,
            // and the third ciphertext is the MAC.
            for (int i = 0; i < finalLen / 8; i++) {
                //异或
                byte[] tmp = Arrays.copyOfRange(finalData, i * 8, i * 8 + 8);
                byte[] xorData = ByteUtils.xor8(encryptData, tmp);
                // If xor8 returns null, the MAC stops with no result.
                if (xorData == null) {
                    return null;
                }
                // Clears the previous ciphertext before the reference is replaced with the next
                // one.
                Arrays.fill(encryptData, (byte) 0);
                encryptData = desByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, xorData, 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);
            }
            szCosRes = encryptData;
        }
        // Only the software chain reaches this point.
        if (szCosRes != null) {
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(szCosRes));
            return szCosRes;
        }
        return null;
    }

    /**
     * SM4 variant of the CBC MAC. Each 16-byte block is XORed with the previous result and
     * encrypted through calcByWKey. Only the first 8 bytes of the last block are returned.
     */
    private byte[] cbcSm4(int keyIndex, byte[] srcData) {
        byte szCosRes[] = null;
        if (srcData == null) {
            return null;
        }
        //取0x00填充到16字节的整数倍
        int oriLen = srcData.length;
        // Zero-pads to 16: 20 bytes become 32, giving two rounds.
        int finalLen = (oriLen + 16 - 1) / 16 * 16;
        byte[] finalData = new byte[finalLen];
        System.arraycopy(srcData, 0, finalData, 0, oriLen);
        LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(finalData));
        int nTimes = finalLen / 16;
        byte[] encryptData = new byte[16];

        for (int i = 0; i < nTimes; i++) {
            //异或
            byte[] tmp = Arrays.copyOfRange(finalData, i * 16, i * 16 + 16);
            byte[] xorData = ByteUtils.xor16(encryptData, tmp);
            if (xorData == null) {
                return null;
            }
            Arrays.fill(encryptData, (byte) 0);
            // calcByWKey routes on mAlgMode, so this chain runs SM4 only while mAlgMode is SM4, as
            // it is when calcMac calls it.
            encryptData = calcByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, xorData, 16, CalcModeEnum.ENCRYPT);
        }
        if (encryptData != null) {
            //取前8个字节
            szCosRes = Arrays.copyOfRange(encryptData, 0, 8);
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(szCosRes));
            return szCosRes;
        }
        return null;
    }

    /**
     * Asks the key store to compute a MAC in one ioctl. The request is: the command byte (4 for
     * CBC, 5 for X919), four zero bytes, the 4-byte real work key index, the 4-byte data length,
     * then the data. writeLen is therefore 13 plus the data length, so 16 data bytes send 29.
     * Returns -6 for other MAC modes, -1 when the logical index has no KeyBean, and otherwise the
     * ioctl result.
     */
    private int ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum macAlgorithmModeEnum, int keyIndex, WorkKeyTypeEnum wkTye, byte[] srcData, byte[] macBuf) {
        int[] rLen = new int[1];
        int writeLen;
        // The 64 spare bytes leave room for the 13-byte header in front of the data.
        byte[] writeSrc = new byte[srcData.length + 64];
        int cmd;

        switch (macAlgorithmModeEnum) {
            case CBC:
                cmd = 0x04;
                break;
            case X919:
                cmd = 0x05;
                break;
            default:
                return -6;
        }
        writeSrc[0] = (byte) cmd;
        writeSrc[1] = 0;
        writeSrc[2] = 0;
        writeSrc[3] = 0;
        writeSrc[4] = 0;

        int realIndex = -1;
        DBUtils dbUtils = new DBUtils();
        KeyBean mKeyBean = dbUtils.queryBymKeyIndex(keyIndex);
        dbUtils.close();
        if (mKeyBean == null) {
            return -1;
        }
        // Picks the hardware slot for the work key type. Any type other than MAC, TD or PIN uses
        // the encryption key slot.
        if (wkTye == WorkKeyTypeEnum.MACKEY) {
            realIndex = mKeyBean.getTakRealIndex();
        } else if (wkTye == WorkKeyTypeEnum.TDKEY) {
            realIndex = mKeyBean.getTdkRealIndex();
        } else if (wkTye == WorkKeyTypeEnum.PINKEY) {
            realIndex = mKeyBean.getTpkRealIndex();
        } else {
            realIndex = mKeyBean.getTekRealIndex();
        }
        LogUtils.debug("readIdx {}", realIndex);
        byte[] wkIdxHex = ByteUtils.intToBytes(realIndex);
        byte[] srcDataLen = ByteUtils.intToBytes(srcData.length);
        System.arraycopy(wkIdxHex, 0, writeSrc, 5, 4);
        System.arraycopy(srcDataLen, 0, writeSrc, 9, 4);
        System.arraycopy(srcData, 0, writeSrc, 13, srcData.length);
        int rlt = Ddi.ddi_innerkey_open();
        writeLen = 13 + srcData.length;
        // Ioctl 9 carries the request, and the MAC is written into macBuf.
        rlt = Ddi.ddi_innerkey_ioctl_for_java(9, writeLen, writeSrc, rLen, macBuf);
        Ddi.ddi_innerkey_close();
        LogUtils.debug("ddi_innerkey_ioctl_for_java ret:{} wlen:{}", rlt, rLen[0]);
        return rlt;
    }

    /**
     * Encrypts with a master key. Data is zero-padded to 8 bytes and processed in 512-byte chunks,
     * so no single Ddi call gets more than 512 bytes. The older interface uses
     * ddi_innerkey_encrypt; the newer one uses ddi_innerkey_des_encrypt in ECB or chained CBC.
     * Returns null on bad input, an unknown key or any failed chunk.
     */
    private byte[] desByMKey(int keyIndex, byte[] strings, int calcLenHexed) {
        byte szCosRes[] = null;
        if (strings == null || strings.length == 0) {
            return szCosRes;
        }
        // Asking for more bytes than the array holds is rejected.
        if (calcLenHexed > strings.length) {
            return null;
        }

        try {
            // 10 bytes round up to 16; 1200 stay 1200.
            int finalLen = (calcLenHexed + 8 - 1) / 8 * 8;
            byte[] caluInput = new byte[finalLen];
            System.arraycopy(strings, 0, caluInput, 0, calcLenHexed);
            int realKeyIdx = -1;
            LogUtils.debug("encryptByMKey mKeyIdx {}", keyIndex);
            DBUtils dbOper = new DBUtils();
            KeyBean keyBean = dbOper.queryBymKeyIndex(keyIndex);
            // On the newer interface a missing record is not final. If the device reports a master
            // key in that slot, a record is created with the same index in both index positions
            // and then used.
            if (keyBean == null) {
                if (mIsSupportNewInterface) {
                    int ret = Ddi.ddi_innerkey_open();
                    ret = Ddi.ddi_innerkey_ioctl_key_check(0, keyIndex);
                    Ddi.ddi_innerkey_close();
                    if (ret != 0) {
                        dbOper.close();
                        return null;
                    }
                    LogUtils.debug("\u5e95\u5c42\u5b58\u5728\u7d22\u5f15\u4e3a{}\u7684\u4e3b\u5bc6\u94a5\uff0c\u63d2\u5165\u6570\u636e\u5e93", keyIndex);
                    keyBean = new KeyBean(keyIndex, keyIndex, 0);
                    dbOper.addKey(keyBean);
                    dbOper.close();
                } else {
                    dbOper.close();
                    return null;
                }
            } else {
                dbOper.close();
            }
            // A TMS key is addressed in key area 1, any other key in area 0.
            boolean isTmsKey = keyBean.getIsTmsKey() == 1;
            realKeyIdx = keyBean.getmKeyRealIndex();
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", realKeyIdx);
            int desRet = -1;
            byte[] data = new byte[finalLen];
            if (!mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                // The chunk count rounds up: 1200 bytes give three chunks of 512, 512 and 176.
                int times = (finalLen + 512 - 1) / 512;
                for (int i = 0; i < times; i++) {
                    int tmpLen = 512;
                    if ((i * 512 + tmpLen) > finalLen) {
                        tmpLen = finalLen - i * 512;
                    }
                    byte[] partData = Arrays.copyOfRange(caluInput, i * 512, i * 512 + tmpLen);
                    byte[] partOut = new byte[tmpLen];
                    desRet = Ddi.ddi_innerkey_encrypt(isTmsKey ? 1 : 0, realKeyIdx, tmpLen, partData, partOut);
                    // Any failing chunk stops the loop, and the whole call returns null.
                    if (desRet != 0) {
                        break;
                    }
                    System.arraycopy(partOut, 0, data, i * 512, tmpLen);
                }
                Ddi.ddi_innerkey_close();
                if (desRet == 0) {
                    return data;
                } else {
                    return null;
                }
            } else {
                Ddi.ddi_innerkey_open();
                switch (mCipherMode) {
                    case CBC:
                        // Starts from mIv. After each chunk the last 8 ciphertext bytes become the
                        // next IV, so the chunked result equals one continuous CBC pass over the
                        // data.
                        byte[] iv = mIv;
                        // 1、分割报文
                        int times = (finalLen + 512 - 1) / 512;
                        for (int i = 0; i < times; i++) {
                            int tmpLen = 512;
                            if ((i * 512 + tmpLen) > finalLen) {
                                tmpLen = finalLen - i * 512;
                            }
                            // 2.1 取出当前分段
                            byte[] partData = Arrays.copyOfRange(caluInput, i * 512, i * 512 + tmpLen);
                            byte[] partOut = new byte[tmpLen];
                            desRet = Ddi.ddi_innerkey_des_encrypt(isTmsKey ? 1 : 0, realKeyIdx, 1, iv, partData, tmpLen, partOut);
                            if (desRet != 0) {
                                break;
                            }
                            // 2.2 将密文拷贝入总密文
                            System.arraycopy(partOut, 0, data, i * 512, tmpLen);
                            // 2.3 复制密文最后8字节为iv并保存
                            iv = Arrays.copyOfRange(partOut, tmpLen - 8, tmpLen);
                        }
                        // The IV is used once and cleared even when a chunk failed.
                        mIv = null;
                        break;
                    // Every cipher mode other than CBC runs chunk by chunk without an IV.
                    default:
                        times = (finalLen + 512 - 1) / 512;
                        for (int i = 0; i < times; i++) {
                            int tmpLen = 512;
                            if ((i * 512 + tmpLen) > finalLen) {
                                tmpLen = finalLen - i * 512;
                            }
                            byte[] partData = Arrays.copyOfRange(caluInput, i * 512, i * 512 + tmpLen);
                            byte[] partOut = new byte[tmpLen];
                            desRet = Ddi.ddi_innerkey_des_encrypt(isTmsKey ? 1 : 0, realKeyIdx, 0, null, partData, tmpLen, partOut);
                            if (desRet != 0) {
                                break;
                            }
                            System.arraycopy(partOut, 0, data, i * 512, tmpLen);
                        }
                        break;
                }
                Ddi.ddi_innerkey_close();
                if (desRet == 0) {
                    return data;
                } else {
                    return null;
                }
            }
        } catch (Exception ex) {
            // NoSuchMethodError and UnsatisfiedLinkError are caught as well, since a native Ddi
            // method may be absent on a device. Each of these cases ends with null.
            ex.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 用工作密钥加密或解密数据，数据以0x00填充到8字节的整数倍
     */
    private byte[] desByWKey(int mKeyIdx, WorkKeyTypeEnum keyType, byte[] strings, int calcLenHexed, CalcModeEnum mode) {
        // This form always uses the whole work key (KEY_ALL). It pads to 8 bytes, maps the logical
        // index to the real slot of the chosen work key type, and runs the data in 512-byte chunks
        // in key area 1. Returns null for bad input, a missing record or any failed Ddi call.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(mKeyIdx, keyType, strings, calcLenHexed, DesKeyModeEnum.KEY_ALL, mode);
        }
        byte szCosRes[] = null;

        try {
            LogUtils.debug("data {}", ByteUtils.byteArray2HexString(strings));
            // Null or empty data returns null, as does a length beyond the array.
            if (strings == null || strings.length == 0) {
                return szCosRes;
            }
            if (calcLenHexed > strings.length) {
                return null;
            }

            int finalLen = (calcLenHexed + 8 - 1) / 8 * 8;
            byte[] caluInput = new byte[finalLen];
            System.arraycopy(strings, 0, caluInput, 0, calcLenHexed);

            int realKeyIdx = -1;
            DBUtils dbOper = new DBUtils();
            KeyBean keyBean = dbOper.queryBymKeyIndex(mKeyIdx);
            dbOper.close();
            // Unlike the master key path, a missing record is not checked against the device here.
            if (keyBean == null) {
                return null;
            }
            byte[] data = new byte[finalLen];
            if (keyType == WorkKeyTypeEnum.MACKEY) {
                realKeyIdx = keyBean.getTakRealIndex();
            } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                realKeyIdx = keyBean.getTdkRealIndex();
            } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                realKeyIdx = keyBean.getTpkRealIndex();
            } else {
                realKeyIdx = keyBean.getTekRealIndex();
            }
            LogUtils.debug("realIdx {}", realKeyIdx);

            int desRet = -1;
            // Older interface: plain block calls with no IV and no cipher mode.
            if (!mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                int times = (finalLen + 512 - 1) / 512;
                for (int i = 0; i < times; i++) {
                    int tmpLen = 512;
                    if ((i * 512 + tmpLen) > finalLen) {
                        tmpLen = finalLen - i * 512;
                    }
                    byte[] partData = Arrays.copyOfRange(caluInput, i * 512, i * 512 + tmpLen);
                    byte[] partOut = new byte[tmpLen];
                    if (mode == CalcModeEnum.ENCRYPT) {
                        desRet = Ddi.ddi_innerkey_encrypt(1, realKeyIdx, tmpLen, partData, partOut);
                    } else {
                        desRet = Ddi.ddi_innerkey_decrypt(1, realKeyIdx, tmpLen, partData, partOut);
                    }
                    if (desRet != 0) {
                        break;
                    }
                    System.arraycopy(partOut, 0, data, i * 512, tmpLen);
                }
                Ddi.ddi_innerkey_close();
                if (desRet == 0) {
                    return data;
                } else {
                    return null;
                }
            } else {
                Ddi.ddi_innerkey_open();
                // Only CBC and ECB have cases. Any other cipher mode leaves desRet at -1, and the
                // call returns null.
                switch (mCipherMode) {
                    case CBC:
                        LogUtils.debug("CBC mode, IV:{}", ByteUtils.byteArray2HexString(mIv));
                        // Encryption chains on the last 8 bytes of the output and decryption on
                        // the last 8 of the input, so each chunk continues the CBC stream of the
                        // one before.
                        byte[] iv = mIv;
                        int times = (finalLen + 512 - 1) / 512;
                        for (int i = 0; i < times; i++) {
                            int tmpLen = 512;
                            if ((i * 512 + tmpLen) > finalLen) {
                                tmpLen = finalLen - i * 512;
                            }
                            // 2.1 取出当前分段
                            byte[] partData = Arrays.copyOfRange(caluInput, i * 512, i * 512 + tmpLen);
                            byte[] partOut = new byte[tmpLen];
                            if (mode == CalcModeEnum.ENCRYPT) {
                                desRet = Ddi.ddi_innerkey_des_encrypt(1, realKeyIdx, 1, iv, partData, tmpLen, partOut);
                            } else {
                                desRet = Ddi.ddi_innerkey_des_decrypt(1, realKeyIdx, 0, 1, iv, partData, tmpLen, partOut);
                            }
                            if (desRet != 0) {
                                break;
                            }
                            System.arraycopy(partOut, 0, data, i * 512, tmpLen);
                            // 下一段的iv取本段密文的最后8字节
                            if (mode == CalcModeEnum.ENCRYPT) {
                                iv = Arrays.copyOfRange(partOut, tmpLen - 8, tmpLen);
                            } else {
                                // When decrypting, the ciphertext is the input, so the next IV
                                // comes from partData.
                                iv = Arrays.copyOfRange(partData, tmpLen - 8, tmpLen);
                            }
                        }
                        // Cleared after one use, whatever the outcome.
                        mIv = null;
                        break;
                    case ECB:
                        LogUtils.debug("ECB mode");
                        times = (finalLen + 512 - 1) / 512;
                        for (int i = 0; i < times; i++) {
                            int tmpLen = 512;
                            if ((i * 512 + tmpLen) > finalLen) {
                                tmpLen = finalLen - i * 512;
                            }
                            byte[] partData = Arrays.copyOfRange(caluInput, i * 512, i * 512 + tmpLen);
                            byte[] partOut = new byte[tmpLen];
                            LogUtils.debug("data {}, byteLen {}", ByteUtils.byteArray2HexString(partData), tmpLen);
                            if (mode == CalcModeEnum.ENCRYPT) {
                                desRet = Ddi.ddi_innerkey_des_encrypt(1, realKeyIdx, 0, null, partData, tmpLen, partOut);
                            } else {
                                desRet = Ddi.ddi_innerkey_des_decrypt(1, realKeyIdx, 0, 0, null, partData, tmpLen, partOut);
                            }
                            if (desRet != 0) {
                                break;
                            }
                            System.arraycopy(partOut, 0, data, i * 512, tmpLen);
                        }
                        break;
                }
                Ddi.ddi_innerkey_close();
                if (desRet == 0) {
                    LogUtils.debug("desResult {}", ByteUtils.byteArray2HexString(data));
                    return data;
                } else {
                    return null;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Ends a text entry by closing the key device opened by doOnStartGetKey and stopping the
     * polling timer.
     */
    private void doOnFinishGetKey() {
        Ddi.ddi_key_close();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Ends a PIN or key-component entry. The timer is stopped first so no further poll runs. A
     * virtual pad without a layout has its PinControl surface shut; an entry that used a custom
     * layout leaves Ddi pin mode and clears the layout flag. The parameter checks also call this,
     * so a parameter error discards a layout set beforehand.
     */
    private void doOnFinishGetPinPress() {
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
        //不是真金属密码键盘的机器
        if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
            if (mPinControl != null) {
                mPinControl.exit_check();
                mPinControl.hide_surface();
                mPinControl.close_pincontrol();
            }
        }

        //只有设置过键盘布局才退出密码模式
        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_exit_pinMode();
            Ddi.ddi_key_close();

            mIsHaveSetPinpadLayout = false;
        }
    }

    /**
     * Opens and clears the Ddi key device and starts a fresh buffer for inputText.
     */
    private void doOnStartGetKey() {
        Ddi.ddi_key_open();
        Ddi.ddi_key_clear();

        mBuffer = new AutoIncreaseBuffer();
    }
    /**
     * Internal callback between the polling tasks and the public entry methods, which wrap it
     * around their own listeners. Both methods are called on the Timer thread. onSendKey gets '*'
     * on the PinControl path and the raw Ddi key code otherwise.
     */
    public static interface OnInputPinListener {
        /**
         *密码按键上送
         *
         * @param key 按键值
         */
        /**
         * 设备获取一个键盘输入内容：
         * 数字键：ascii码值；*：0x2A；
         * backspace：0x08；
         * clear：0xFE
         *
         * @param key 按键值
         */
        void onSendKey(byte key);

        /**
         * 返回获取结果（密码）
         *
         * @param retCode 结果码，0 表示成功
         */
        /**
         * 输入结果回调
         *
         * @param retCode 返回值
         */
        /**
         * 回调方法，PIN输入结束时调用
         *
         * @param retCode 返回码
         */
        void onInputResult(int retCode);
    }
    /**
     * Starts a PIN entry. It gives Ddi the shortest and longest allowed lengths, applies the
     * keyboard random mode and reopens the key device when a layout is set. On a virtual pad
     * without a layout it opens PinControl with the asterisk range and display mode. The length
     * array must be non-empty.
     */
    private void doOnStartGetPinPress(int[] supportPinLens, int timeout) {
        // Works on a sorted copy, so the caller's order is untouched here. For {6, 4, 12}, min is
        // 4 and max is 12.
        int[] lens = Arrays.copyOf(supportPinLens, supportPinLens.length);
        Arrays.sort(lens);
        int minLen = lens[0];
        int maxLen = lens[Math.max(0, lens.length - 1)];

        LogUtils.debug("doOnStartGetPinPress min {}", minLen);
        LogUtils.debug("doOnStartGetPinPress max {}", maxLen);

        // The result is only logged; entry continues even if Ddi refused.
        int ret = Ddi.ddi_pin_input(minLen, maxLen, timeout, 1);
        LogUtils.debug("ddi_pin_input return {}", ret);
        try {
            if (mKeyboardMode != null) {
                switch (mKeyboardMode) {
                    case FIXED:
                        Ddi.ddi_pin_set_random_mode(1);
                        break;
                    default:
                        Ddi.ddi_pin_set_random_mode(0);
                        break;
                }
            }
        } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
            // Missing native methods for random mode are logged and otherwise ignored.
            LogUtils.error("ddi_pin_set_random_mode error: {}", e);
        }
        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_key_open();
        }
        mBuffer = new AutoIncreaseBuffer();

        if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
            mPinControl = new PinControl();
            mPinControl.open_pincontrol();
            mPinControl.set_asterisk_count(minLen, maxLen);
            // A nonzero mode from pinpad.properties wins. A 0 falls back to the view mode's
            // ordinal, and stays 0 when no view mode was set.
            int mode = getPinPadInterfaceMode();
            if (mode == 0) {
                PinKeyboardViewModeEnum viewModeEnum = mViewMode;
                if (viewModeEnum != null) {
                    mode = viewModeEnum.ordinal();
                }
            }
            mPinControl.set_pinmode(mode);
            mPinControl.show_new_pad();
        }
    }

    /**
     * DES MAC in the ECB-style scheme. All 8-byte blocks are XORed and the result is hex-encoded
     * to 16 ASCII characters. The first 8 characters are encrypted, that result is XORed with the
     * last 8, and the sum is encrypted again. The final block is hex-encoded and the first 8
     * characters are kept, so the 8 returned bytes are ASCII hex digits, not raw ciphertext.
     */
    private byte[] ecb(int keyId, byte[] srcData, DesKeyModeEnum desKeyModeEnum) {
        if (srcData == null) {
            return null;
        }

        byte[] _srcData;

        // Padded length used for the zero-filled copy; the loop below walks it 8 bytes at a time.
        int nMod = StringUtils.alignedLength(srcData.length, 7, 8, 8);    // 8字节对齐
        _srcData = new byte[nMod];
        System.arraycopy(srcData, 0, _srcData, 0, srcData.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(_srcData));

        byte[] tmpData = new byte[8];
        // The XOR starts from zeros, so a single block XORs to itself.
        for (int i=0; i<nMod/8; i++) {
            tmpData = ByteUtils.xor8(tmpData, Arrays.copyOfRange(_srcData, i*8, i*8+8));
            if (null == tmpData) {
                return null;
            }
        }
        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(tmpData));
        // Uppercase hex: a leading byte 0x1A becomes the ASCII bytes '1' and 'A', making 16 bytes
        // in all.
        tmpData = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmpData).toUpperCase()); // to asc
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(tmpData));
        // Encrypts only the first half of the 16 ASCII bytes.
        byte[] encryptResult = desByWKey(keyId, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(tmpData, 0, 8), 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);
        if (null != encryptResult) {
            LogUtils.debug("first 8 byte encrypt {}", ByteUtils.byteArray2HexString(encryptResult));
            // The encrypted first half is XORed with the second half before the final encryption.
            tmpData = ByteUtils.xor8(encryptResult, Arrays.copyOfRange(tmpData, 8, 8+8));
            if (null == tmpData) {
                return null;
            }
            LogUtils.debug("xor last 8 byte {}", ByteUtils.byteArray2HexString(tmpData));

            Arrays.fill(encryptResult, (byte)0x00);
            encryptResult = desByWKey(keyId, WorkKeyTypeEnum.MACKEY, tmpData, 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);
        }

        if (null != encryptResult) {
            LogUtils.debug("last 8 byte encrypt {}", ByteUtils.byteArray2HexString(encryptResult));

            // Hex-encodes the final 8-byte block into 16 ASCII characters; the next step keeps the
            // first 8.
            encryptResult = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(encryptResult).toUpperCase());    // to asc
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(encryptResult));
            encryptResult = Arrays.copyOfRange(encryptResult,0,8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(encryptResult));
        }
        return encryptResult;
    }

    /**
     * SM4 counterpart of ecb. The 16-byte blocks are XORed and hex-encoded to 32 ASCII bytes, and
     * the two halves pass through two encryptions via calcByWKey. The first 8 ASCII hex characters
     * of the final block are returned.
     */
    private byte[] ecbSm4(int keyId, byte[] srcData) {
        if (srcData == null) {
            return null;
        }

        byte[] _srcData;
        final int BLOCK_SIZE = 16;
        int nMod = StringUtils.alignedLength(srcData.length, BLOCK_SIZE-1, BLOCK_SIZE, BLOCK_SIZE);    // BLOCK_SIZE字节对齐
        _srcData = new byte[nMod];
        System.arraycopy(srcData, 0, _srcData, 0, srcData.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(_srcData));

        byte[] tmpData = new byte[BLOCK_SIZE];
        for (int i=0; i<nMod/BLOCK_SIZE; i++) {
            tmpData = ByteUtils.xor16(tmpData, Arrays.copyOfRange(_srcData, i*BLOCK_SIZE, i*BLOCK_SIZE+BLOCK_SIZE));
            if (null == tmpData) {
                return null;
            }
        }
        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(tmpData));
        tmpData = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmpData).toUpperCase());
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(tmpData));

        // calcByWKey dispatches on mAlgMode, which calcMac has already matched to SM4 before
        // calling here.
        byte[] encryptResult = calcByWKey(keyId, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(tmpData, 0, BLOCK_SIZE), BLOCK_SIZE, CalcModeEnum.ENCRYPT);
        if (null != encryptResult) {
            LogUtils.debug("first 16 byte encrypt {}", ByteUtils.byteArray2HexString(encryptResult));
            tmpData = ByteUtils.xor16(encryptResult, Arrays.copyOfRange(tmpData, BLOCK_SIZE, BLOCK_SIZE*2));
            if (null == tmpData) {
                return null;
            }
            LogUtils.debug("xor last 16 byte {}", ByteUtils.byteArray2HexString(tmpData));

            Arrays.fill(encryptResult, (byte)0x00);
            encryptResult = calcByWKey(keyId, WorkKeyTypeEnum.MACKEY, tmpData, BLOCK_SIZE, CalcModeEnum.ENCRYPT);
        }

        if (null != encryptResult) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(encryptResult));

            encryptResult = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(encryptResult).toUpperCase());
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(encryptResult));
            // Truncates the 32 ASCII characters to 8, the same length the DES variant returns.
            encryptResult = Arrays.copyOfRange(encryptResult,0,8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(encryptResult));
        }
        return encryptResult;
    }

    /**
     * Algorithm byte for key writes. DES gives 0 for an 8-byte key, 1 for 16 bytes and 2 for any
     * other length such as 24. SM4 gives 3, and every other mode gives 0.
     */
    private byte getAlgrithmValue(AlgorithmModeEnum algorithmMode, int length) {
        switch (algorithmMode) {
            case DES:
                if (length == 8) {
                    return 0x00;
                } else if ( length == 16 ) {
                    return 0x01;
                } else {
                    return 0x02;
                }
            case SM4:
                return 0x03;
            default:
                return 0x00;
        }
    }

    /**
     * Only CBC maps to 1; ECB and anything else map to 0.
     */
    private byte getCipherValue(CipherModeEnum cipherMode) {
        switch (cipherMode) {
            case CBC:
                return 0x01;
            default:
                return 0x00;
        }
    }

    /**
     * Reads the integer property mode from /assets/pinpad.properties on the class path. A missing
     * file or an empty property leaves 0. The stream is closed even if loading throws.
     */
    private int getPinPadInterfaceMode() {
        int result = 0;

        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/assets/pinpad.properties");
            if (inputStream != null) {

                Properties properties = new Properties();
                try {
                    properties.load(inputStream);
                } finally {
                    inputStream.close();
                }
                String mode = properties.getProperty("mode");
                if (!TextUtils.isEmpty(mode)) {
                    result = Integer.valueOf(mode);
                }
            }
        } catch (IOException | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * Uses the same polling design as inputPin but without the 12-key limit. That lets key
     * components of 16 to 48 entries and the 8-entry manager password use it. It sorts the
     * caller's array in place and returns 0 once polling has started; results arrive only through
     * the listener.
     */
    private int inputKeyComponentSecure(int[] supportPinLens, int timeout, OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            Arrays.sort(supportPinLens);

            // A null listener still runs doOnFinishGetPinPress before -2 is returned.
            if (listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }

            // A running entry is left alone, and -1 is returned.
            if (isInputting()) {
                return -1;
            }
            this.mOnInputPinListener = listener;

            // 开始输入
            this.doOnStartGetPinPress(supportPinLens, timeout);

            mTimer = new Timer();
            TimerTask timerTask;

            // The virtual pad path is taken only when no custom layout was set. With a layout,
            // keys come through Ddi pin mode instead.
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                timerTask = new TimerTask() {
                    int resultCode;
                    int[] eventId = new int[1];
                    int[] bufLen = new int[1];
                    byte[] eventBuf = new byte[1024];
                    @Override
                    public void run() {
                        // A positive result means an event was read. Zero or a negative value
                        // means nothing yet, and the tick does nothing.
                        resultCode = mPinControl.get_next_event(eventId, bufLen, eventBuf);
                        if(resultCode > 0){
                            switch(eventId[0]) {
                                case 4: // 数字输入
                                case 5: // 清除键
                                    beep();
                                    if (eventId[0] == 4) {
                                        // The digit itself stays in the keypad; only a placeholder
                                        // is stored, so the buffer length is the digit count.
                                        mBuffer.write((byte) 0x2A);
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }
                                        listener.onSendKey((byte) 0x2A);
                                    } else {
                                        if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                            mBuffer.backspace();
                                            if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                                mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                            }
                                            listener.onSendKey((byte) 0x08);
                                        } else {
                                            mBuffer.reset();
                                            if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                                mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                            }
                                            listener.onSendKey((byte) 0xFE);
                                        }
                                    }

                                    break;

                                // Confirm ends the entry only when the count matches one of the
                                // allowed lengths; otherwise the key is ignored and polling
                                // continues. With lengths {32}, confirming after 31 entries does
                                // nothing.
                                case 2: // 确认键
                                case 3: // 回车键
                                    beep();

                                    // 没有设置支持密码长度，就不检查是否输入足够长了
                                    if (supportPinLens == null) {
                                        mPinControl.exit_check();
                                        mPinControl.hide_surface();
                                        doOnFinishGetPinPress();
                                        listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                        return;
                                    }

                                    for (int supportPinLen : supportPinLens) {
                                        if (supportPinLen == mBuffer.toByteArray().length) {
                                            //结束PIN
                                            mPinControl.exit_check();
                                            mPinControl.hide_surface();
                                            LogUtils.debug("上报确认按键");
                                            doOnFinishGetPinPress();
                                            listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                            break;
                                        }
                                    }
                                    break;
                            // Event 1 ends the entry with -7004.
                            case 1:
                                beep();
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                                break;
                            // Event 6 ends the entry with -7009.
                            case 6: //超时
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                                break;
                            // Any other event ends the entry with -7999.
                            default:
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                                break;
                            }

                        }

                    }
                };
            } else {

                timerTask = new TimerTask() {
                    int ret;
                    byte[] keyCode = new byte[2];

                    @Override
                    public void run() {
                        Arrays.fill(keyCode, (byte) 0);
                        // Polls for one key press; when the result is 0, keyCode[0] holds the key.
                        ret = Ddi.ddi_pin_input_press(keyCode);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        switch (ret) {
                            case 0: // 有按键
                                beep();
                                switch (keyCode[0]) {
                                    // Enter at an allowed count reports 0, or -7003 when that
                                    // count is 0 because 0 is among the allowed lengths.
                                    case 0x0D: // 回车
                                        for (int supportPinLen : supportPinLens) {
                                            if (supportPinLen == mBuffer.toByteArray().length) {
                                                //结束PIN
                                                doOnFinishGetPinPress();
                                                listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                                break;
                                            }
                                        }

                                        break;
                                    // The 0x18 key reports -7004.
                                    case 0x18: // 取消
                                        doOnFinishGetPinPress();
                                        listener.onInputResult(-7004);
                                        break;
                                    case (byte) 0xFE:   // -2，退格/清屏。
                                        if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                            mBuffer.backspace();
                                            listener.onSendKey((byte) 0x08);
                                        } else {
                                            mBuffer.reset();
                                            listener.onSendKey((byte) 0xFE);
                                        }
                                        break;
                                    // Any other key is stored and echoed as its raw code.
                                    default:  // 其他按键，记入缓冲
                                        mBuffer.write(keyCode[0]);
                                        listener.onSendKey(keyCode[0]);
                                        break;
                                }
                                break;
                            // Results -2 and 1 both end the entry with -7009; -5 ends it with
                            // -7004; -3 waits for the next tick; anything else gives -7999.
                            case -2: // 超时
                            case 1: // 未按键
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                                break;
                            case -5:
                                beep();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                                break;
                            case -3: // 线程终止
                                break;
                            default:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                                break;
                        }

                    }
                };
            }

            // The first poll runs at once, then every 200 ms until doOnFinishGetPinPress cancels
            // the timer.
            mTimer.schedule(timerTask, 0, 200);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            // Any failure while starting tears the entry down and reports -7999 before -1 is
            // returned.
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
            return -1;
        }
        return 0;
    }

    /**
     * 开始进入弹出输入密码的界面
     * 
     * @param pinLens  允许的PIN密码长度数组，最大值不超过12；按确认键时已输入长度与数组中任一值相同，则输入结束
     * @param timeout  超时时间
     * @param listener 事件回调监听
     * @return 0 调用成功，观察者等待返回结果；-1 正在输入或调用异常；-2 参数错误
     */
    private int inputPin(int[] pinLens, int timeout, final OnInputPinListener listener) {
        // Starts a PIN entry capped at 12 keys and returns at once: 0 once polling runs, -1 when
        // busy or on failure, -2 for bad input. The outcome arrives later through the listener. It
        // is 0 at an allowed non-zero count, -7003 for an empty confirm, -7004 for cancel, -7009
        // for timeout, and -7999 for other errors.
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            // Sorts the caller's array in place so the last element is the largest. {6, 4, 13}
            // becomes {4, 6, 13} and is rejected because 13 exceeds 12. An empty array throws at
            // the index and ends in the catch below.
            Arrays.sort(pinLens); //从小到大排列数组
            if (pinLens[Math.max(0, pinLens.length - 1)] > 12 || listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }

            if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = listener;
            this.doOnStartGetPinPress(pinLens, timeout);
            mTimer = new Timer();
            final TimerTask timerTask;
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                timerTask = new TimerTask() {
                    int eventResult;
                    int[] eventId = {0};
                    int[] eventLen = {0};
                    byte[] eventBuf = new byte[1024];

                    @Override
                    public void run() {
                        eventResult = mPinControl.get_next_event(eventId, eventLen, eventBuf);
                        if (eventResult > 0) {
                            switch (eventId[0]) {
                                case 1://取消按键
                                    beep();
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(-7004);
                                    break;
                                case 2://确认按键
                                case 3:
                                    beep();
                                    if (pinLens == null) {
                                        mPinControl.exit_check();
                                        mPinControl.hide_surface();
                                        doOnFinishGetPinPress();
                                        if (mBuffer.toByteArray().length <= 0) {//如果还未输入密码就去点击确认按键，则返回密码长度为0的情况
                                            listener.onInputResult(-7003);
                                        } else {
                                            listener.onInputResult(0);
                                        }
                                        return;
                                    }

                                    // Confirm at a count equal to an allowed length ends the
                                    // entry. With {4, 6}, pressing confirm after 5 digits is
                                    // ignored and polling continues.
                                    for (int pinLen : pinLens) {
                                        if (pinLen == mBuffer.toByteArray().length) {
                                            mPinControl.exit_check();
                                            mPinControl.hide_surface();
                                            LogUtils.debug("上报确认按键");
                                            doOnFinishGetPinPress();
                                            // An empty buffer can reach this point only if 0 is
                                            // among the allowed lengths.
                                            if (mBuffer.toByteArray().length <= 0) {//如果还未输入密码就去点击确认按键，则返回密码长度为0的情况
                                                listener.onInputResult(-7003);
                                            } else {
                                                listener.onInputResult(0);
                                            }
                                            return;
                                        }
                                    }

                                    break;
                                case 4://密码按键输入
                                case 5://删除按键
                                    beep();
                                    if (eventId[0] == 4) {
                                        mBuffer.write((byte) 0x2A);
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }
                                        //显示*按键
                                        listener.onSendKey((byte) '*');
                                    } else {
                                        if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                            mBuffer.backspace();
                                            if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                                mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                            }
                                            listener.onSendKey((byte) 0x08);
                                        } else {
                                            mBuffer.reset();
                                            if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                                mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                            }
                                            //显示ClearMode按键
                                            listener.onSendKey((byte) 0xFE);
                                        }

                                    }
                                    break;
                                case 6:
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(-7009);
                                    break;
                                default:
                                    mPinControl.exit_check();
                                    mPinControl.hide_surface();
                                    doOnFinishGetPinPress();
                                    listener.onInputResult(-7999);
                                    break;
                            }
                        }
                    }
                };
            } else {
                timerTask = new TimerTask() {
                    int ret;
                    byte[] keyCode = new byte[2];
                    @Override
                    public void run() {
                        Arrays.fill(keyCode, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(keyCode);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        switch (ret) {
                            case 0://获取到按键
                                beep();

                                switch (keyCode[0]) {
                                    case 0x0D://确认键
                                        // Ends only at an allowed count, the same rule as on the
                                        // virtual path.
                                        for (int pinLen : pinLens) {
                                            if (pinLen == mBuffer.toByteArray().length) {
                                                doOnFinishGetPinPress();
                                                if (mBuffer.toByteArray().length <= 0) {//如果还未输入密码就去点击确认按键，则返回密码长度为0的情况
                                                    listener.onInputResult(-7003);
                                                } else {
                                                    listener.onInputResult(0);
                                                }
                                                return;
                                            }
                                        }
                                        break;

                                    case 0x18://取消键
                                        doOnFinishGetPinPress();
                                        listener.onInputResult(-7004);
                                        break;

                                    case (byte) 0xFE://清除键
                                        if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                            mBuffer.backspace();
                                            listener.onSendKey((byte) 0x08);
                                        } else {
                                            mBuffer.reset();
                                            listener.onSendKey((byte) 0xFE);
                                        }
                                        break;

                                    default:
                                        // On this path the buffer keeps the codes Ddi reports, and
                                        // each one is echoed to the listener.
                                        mBuffer.write(keyCode[0]);
                                        listener.onSendKey(keyCode[0]);
                                        break;
                                }
                                break;

                            // A result of -3 means no key yet; polling continues.
                            case -3://继续等待下一次轮询
                                break;

                            case -2:
                            case 1:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7009);
                                break;

                            case -5:
                                beep();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                                break;

                            default:
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7999);
                                break;
                        }
                    }
                };
            }
            mTimer.schedule(timerTask, 0, 200);
            return 0;
        } catch (Exception e) {
            // All three catches do the same teardown, report -7999 and return -1.
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
            return -1;
        } catch (NoSuchMethodError e) {
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
            return -1;
        } catch (UnsatisfiedLinkError e) {
            doOnFinishGetPinPress();
            if (listener != null) {
                listener.onInputResult(-7999);
            }
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Computes a MAC by XOR-folding all 8-byte blocks and encrypting the fold once with the MAC
     * work key in the given key mode. For 20 bytes, the padded 24 give three XOR rounds and one
     * encryption.
     */
    private byte[] mac9606(int keyIndex, byte[] Data, DesKeyModeEnum keyMode) {
        if (Data == null) {
            return null;
        }

        byte[] Xor8Result = new byte[8];
        byte[] buff;
        int roundNum;
        buff = new byte[StringUtils.alignedLength(Data.length, 7, 8, 8)];
        System.arraycopy(Data, 0, buff, 0, Data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(buff));
        roundNum = buff.length / 8;

        for (int i = 0; i < roundNum; ++i) {
            Xor8Result = ByteUtils.xor8(Xor8Result, Arrays.copyOfRange(buff, i * 8, (i + 1) * 8));
            if (Xor8Result == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(Xor8Result));

        // A null from desByWKey makes the whole MAC null.
        byte[] des = desByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, Xor8Result, 8, keyMode, CalcModeEnum.ENCRYPT);
        byte[] Mac = des;
        if (Mac != null) {
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(des));
        } else {
            return null;
        }

        return Mac;
    }

    /**
     * SM4 form of mac9606: it XOR-folds 16-byte blocks, encrypts once through calcByWKey and keeps
     * the first 8 bytes.
     */
    private byte[] mac9606Sm4(int keyIndex, byte[] Data) {
        if (Data == null) {
            return null;
        }

        byte[] Xor16Result = new byte[16];
        byte[] buff;
        byte[] sm4 = null;
        int roundNum;

        buff = new byte[StringUtils.alignedLength(Data.length, 15, 16, 16)];
        System.arraycopy(Data, 0, buff, 0, Data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(buff));
        roundNum = buff.length / 16;

        for (int i = 0; i < roundNum; ++i) {
            Xor16Result = ByteUtils.xor16(Xor16Result, Arrays.copyOfRange(buff, i * 16, (i + 1) * 16));
            if (Xor16Result == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(Xor16Result));

        byte[] sm4Result = calcByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, Xor16Result, 16, CalcModeEnum.ENCRYPT);

        if (sm4Result != null) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(sm4Result));
            sm4 = Arrays.copyOfRange(sm4Result, 0, 8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(sm4));
        } else {
            return null;
        }

        return sm4;
    }

    /**
     * SM4算法 主密钥
     */
    private byte[] sm4ByMKey(int mKeyIdx, byte[] data, int dataLen) {
        // Encrypts with a master key under SM4, and works only on the newer interface. Data is
        // zero-padded to 16 bytes and sent in 512-byte chunks in key area 0. A missing record is
        // filled from the device as in desByMKey. Cipher modes other than ECB and CBC leave ret at
        // -1, so the result is null.
        try {
            if (!mIsSupportNewInterface) {//如果不支持直接返回
                return null;
            }
            if ((data == null) || (data.length == 0) || dataLen > data.length) {
                //参数错误
                return null;
            }

            // 明文数据长度补齐16倍数
            int leng = (dataLen + 0xF) / 0x10 * 0x10;
            byte[] buff = new byte[leng];
            System.arraycopy(data, 0, buff, 0, dataLen);

            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
            if(keyBean == null) {
                if(!mIsSupportNewInterface) {//如果不支持新接口，返回为null
                    dbUtils.close();
                    return null;
                }
                Ddi.ddi_innerkey_open();
                int ret = Ddi.ddi_innerkey_ioctl_key_check(0, mKeyIdx);
                LogUtils.debug("ddi_innerkey_ioctl_key_check {}", ret);
                Ddi.ddi_innerkey_close();
                if (ret == 0) {
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", mKeyIdx);
                    keyBean = new KeyBean(mKeyIdx, mKeyIdx, 0);
                    dbUtils.addKey(keyBean);
                    dbUtils.close();
                } else {
                    dbUtils.close();
                    return null;
                }
            } else {
                dbUtils.close();
            }
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyBean.getmKeyRealIndex());

            int[] text = new int[1];
            byte[] encrypt = new byte[leng];
            int ret = -1;

            Ddi.ddi_innerkey_open();

            byte[] iv = null;
            switch (mCipherMode) {
                case ECB:
                    for (int i = 0; i < (leng + 511) / 512; i++) {
                        int tmpLen = 512;
                        if (((i * 512) + 512) > leng) {
                            tmpLen = leng - (i * 512);
                        }

                        byte[] srcDataBlock = Arrays.copyOfRange(buff, i * 512, (i * 512) + tmpLen);
                        byte[] dstDataBlock = new byte[tmpLen];
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyBean.getmKeyRealIndex(), (byte) 0, null, srcDataBlock, tmpLen, dstDataBlock, text);

                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(dstDataBlock, 0, encrypt, i * 512, tmpLen);
                    }
                    break;
                case CBC:
                    // CBC chains on the last 16 ciphertext bytes of each chunk, so the chunks form
                    // one continuous stream from mIv.
                    iv = mIv;
                    for (int i = 0; i < (leng + 511) / 512; i++) {
                        int tmpLen = 512;
                        if (((i * 512) + 512) > leng) {
                            tmpLen = leng - (i * 512);
                        }
                        byte[] srcDataBlock = Arrays.copyOfRange(buff, i * 512, (i * 512) + tmpLen);
                        byte[] dstDataBlock = new byte[tmpLen];
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyBean.getmKeyRealIndex(), (byte) 1, iv, srcDataBlock, tmpLen, dstDataBlock, text);
                        iv = Arrays.copyOfRange(dstDataBlock, tmpLen - 16, tmpLen);

                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(dstDataBlock, 0, encrypt, i * 512, tmpLen);
                    }
                    mIv = null;//使用一次之后，清空
                    break;
            }
            Ddi.ddi_innerkey_close();
            if (ret == 0) {
                return encrypt;
            }

            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            return null;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * SM4 工作密钥的算法
     */
    private byte[] sm4ByWKey(int keyIndex, WorkKeyTypeEnum workKeyType, byte[] Data, int dataLen, CalcModeEnum mode) {
        // SM4 with a work key. The external pad gets the request unchanged. The built-in path
        // needs the newer interface; it pads to 16 bytes, finds the work key's real slot and runs
        // 512-byte chunks in key area 1. Every mode except CBC is treated as ECB.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {//外接密码键盘的情况
            return mExternalPinPad.sm4ByWorkKey(keyIndex, workKeyType, Data, dataLen, mode);
        }
        if (!mIsSupportNewInterface) {//如果不支持直接返回
            return null;
        }
        if ((Data == null) || (Data.length == 0) || dataLen > Data.length) {
            //参数错误
            return null;
        }

        // 明文数据长度补齐16倍数
        int leng = (dataLen + 0xF) / 0x10 * 0x10;
        byte[] buff = new byte[leng];
        System.arraycopy(Data, 0, buff, 0, dataLen);

        DBUtils dbUtils = new DBUtils();
        KeyBean keyBean = dbUtils.queryBymKeyIndex(keyIndex);
        dbUtils.close();
        if (keyBean == null) {
            return null;
        }

        int ret = -1;
        byte[] encrypt = new byte[leng];
        int readIdx;
        if (workKeyType == WorkKeyTypeEnum.MACKEY) {
            readIdx = keyBean.getTakRealIndex();
        } else if (workKeyType == WorkKeyTypeEnum.TDKEY) {
            readIdx = keyBean.getTdkRealIndex();
        } else if (workKeyType == WorkKeyTypeEnum.PINKEY) {
            readIdx = keyBean.getTpkRealIndex();
        } else {
            readIdx = keyBean.getTekRealIndex();
        }
        LogUtils.debug("readIdx {}", readIdx);
        int[] text = new int[1];

        Ddi.ddi_innerkey_open();

        byte[] iv = null;
        switch (mCipherMode) {
            // Listed first but still the fallback for every mode other than CBC.
            default:
                for (int i = 0; i < (leng + 511) / 512; i++) {
                    int tmpLen = 512;
                    if (((i * 512) + 512) > leng) {
                        tmpLen = leng - (i * 512);
                    }
                    byte[] srcDataBlock = Arrays.copyOfRange(buff, i * 512, (i * 512) + tmpLen);
                    byte[] dstDataBlock = new byte[tmpLen];
                    if (mode == CalcModeEnum.ENCRYPT) {
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, readIdx, (byte) 0, null, srcDataBlock, tmpLen, dstDataBlock, text);
                    } else {
                        ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, readIdx, 0, (byte) 0, null, srcDataBlock, tmpLen, dstDataBlock, text);
                    }
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(dstDataBlock, 0, encrypt, i * 512, tmpLen);
                }
                break;
            case CBC:
                iv = mIv;
                for (int i = 0; i < (leng + 511) / 512; i++) {
                    int tmpLen = 512;
                    if (((i * 512) + 512) > leng) {
                        tmpLen = leng - (i * 512);
                    }
                    byte[] srcDataBlock = Arrays.copyOfRange(buff, i * 512, (i * 512) + tmpLen);
                    byte[] dstDataBlock = new byte[tmpLen];
                    if (mode == CalcModeEnum.ENCRYPT) {
                        // When encrypting, the next IV is the last 16 bytes just produced.
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, readIdx, (byte) 1, iv, srcDataBlock, tmpLen, dstDataBlock, text);
                        iv = Arrays.copyOfRange(dstDataBlock, tmpLen - 16, tmpLen);
                    } else {
                        ret = Ddi.ddi_innerkey_nes_sm4_decrypt(1, readIdx, 0, (byte) 1, iv, srcDataBlock, tmpLen, dstDataBlock, text);
                        // 解密时下一块的向量为本块密文的最后16字节
                        iv = Arrays.copyOfRange(srcDataBlock, tmpLen - 16, tmpLen);
                    }
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(dstDataBlock, 0, encrypt, i * 512, tmpLen);
                }
                mIv = null;//使用一次之后，清空
                break;
        }

        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return encrypt;
        }

        return null;
    }

    /**
     * X9.19 MAC，内置键盘先尝试底层接口计算，失败时用工作密钥分步计算
     */
    private byte[] x919(int keyIndex, byte[] data) {
        // The software fallback follows the ANSI X9.19 retail MAC pattern. It runs a CBC chain
        // over all blocks with KEY_FIRST, then decrypts with KEY_LAST and encrypts again with
        // KEY_FIRST. The external pad receives zero-padded data through calcMacE919 instead.
        if (data == null) {
            return null;
        }

        if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {
            //InnerPinPad
            byte[] mac = new byte[8];
            // Tries the device's X919 ioctl first; a zero return ends the method with its 8-byte
            // result.
            int ret = ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum.X919, keyIndex, WorkKeyTypeEnum.MACKEY, data, mac);
            LogUtils.debug("ddi_innerkey_ioctl_calc_mac x919 ret:{}", ret);
            if (ret == 0) {
                return mac;
            } else {
                byte[] Xor8Result = null;
                byte[] buff = null;
                byte[] desResult = null;
                byte[] tmpBuff = new byte[8];
                int roundNum;
                buff = new byte[StringUtils.alignedLength(data.length, 7, 8, 8)];
                System.arraycopy(data, 0, buff, 0, data.length);
                LogUtils.debug("x919 srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(buff));
                roundNum = buff.length / 8;

                // Each round XORs the running value with the next block and encrypts with
                // KEY_FIRST; tmpBuff starts as zeros. A null encryption ends the MAC with null.
                for (int i = 0; i < roundNum; ++i) {
                    Xor8Result = ByteUtils.xor8(tmpBuff, Arrays.copyOfRange(buff, i * 8, (i + 1) * 8));
                    if (Xor8Result == null) {
                        return null;
                    }
                    Arrays.fill(tmpBuff, (byte) 0);
                    tmpBuff = desByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, Xor8Result, Xor8Result.length, DesKeyModeEnum.KEY_FIRST
                            , CalcModeEnum.ENCRYPT);
                    if (tmpBuff == null) {
                        return null;
                    }
                }

                // Final two steps: decrypt with KEY_LAST, then encrypt with KEY_FIRST. A failed
                // decryption leaves null.
                desResult = desByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, tmpBuff, tmpBuff.length, DesKeyModeEnum.KEY_LAST, CalcModeEnum.DECRYPT);
                if (desResult != null) {
                    desResult = desByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, desResult, desResult.length, DesKeyModeEnum.KEY_FIRST, CalcModeEnum.ENCRYPT);
                }
                LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(desResult));
                return desResult;
            }
        } else {
            //External Pinpad
            byte[] buff = null;
            // Zero-pads to 8-byte blocks before sending.
            buff = new byte[StringUtils.alignedLength(data.length, 7, 8, 8)];
            System.arraycopy(data, 0, buff, 0, data.length);
            LogUtils.debug("E919 srcData \n{}", ByteUtils.byteArray2HexString(buff));
            byte[] macResult = mExternalPinPad.calcMacE919(keyIndex, WorkKeyTypeEnum.MACKEY, buff, buff.length);

            return macResult;
        }
    }

    /**
     * Completes the EPS PIN flow using the device handle handed out by EpsInputOnlinePin. It sends
     * command 11 with a TLV body and returns the 8 bytes after the first 3 reply bytes. Each entry
     * is a tag, a 2-byte length and a value. Tag 1 holds 1; tag 2 holds 0 and the TPK slot; tag 3
     * holds the cipher flag. Tag 4 holds the IV and appears only for CBC with a non-empty IV. Tag
     * 5 holds six data bytes.
     */
    @Override
    public byte[] EpsCalPinBlock(int keyIdx, int[] devHandle, byte[] data) {
        if (devHandle == null) {
            return null;
        }
        DBUtils mDbUtils = new DBUtils();
        KeyBean keyBean = mDbUtils.queryBymKeyIndex(keyIdx);
        mDbUtils.close();
        /*未获取到tpk密钥*/
        if (keyBean == null) {
            LogUtils.error("没有tpk密钥");
            // The pending PIN entry is cancelled before null is returned.
            Ddi.ddi_pin_input_cancel();
            return null;
        }
        int realTpkIdx = keyBean.getTpkRealIndex();

        LogUtils.debug("tpkIdx {}", realTpkIdx);

        /*最后一个数据块的起始位置*/
        int kekLen = 13;
        // kekLen marks where tag 5 starts. It is 13 after tags 1 to 3, or 16 plus the IV length
        // when tag 4 is added, so an 8-byte IV moves it to 24.
        byte[] kekData = new byte[512];
        kekData[0] = 1;
        kekData[1] = 0;
        kekData[2] = 1;
        kekData[3] = 1;
        kekData[4] = 2;
        kekData[5] = 0;
        kekData[6] = 2;
        kekData[7] = 0;
        // The slot is sent as one byte, so only its low 8 bits reach the device.
        kekData[8] = (byte) realTpkIdx;
        kekData[9] = 3;
        kekData[10] = 0;
        kekData[11] = 1;
        kekData[12] = (byte) ((mCipherMode == CipherModeEnum.CBC) ? 1 : 0);//0:ECB 1:CBC
        if (mCipherMode == CipherModeEnum.CBC) {
            if (mIv != null && mIv.length != 0) {
                kekData[13] = 4;
                byte[] lenData = ByteUtils.short2ByteArrayHigh((short) mIv.length);
                kekData[14] = lenData[0];
                kekData[15] = lenData[1];
                System.arraycopy(mIv, 0, kekData, 16, mIv.length);
                kekLen = 16 + mIv.length;
            }
        }

        kekData[kekLen] = 5;
        kekData[kekLen + 1] = 0;
        kekData[kekLen + 2] = 6;
        // data must hold at least 6 bytes. The total length is kekLen + 9, for example 22 with no
        // IV.
        System.arraycopy(data, 0, kekData, kekLen + 3, 6);
        LogUtils.debug("kekLen:{} data:{}", kekLen + 9, ByteUtils.byteArray2HexString(kekData));
        byte[] tmpResult = new byte[128];
        int[] outLen = new int[1];
        // A failure also cancels the pending PIN entry.
        int ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 11, 1, kekLen + 9, kekData, outLen, tmpResult);
        if (ret != 0) {

            LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
            return null;
        }
        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(tmpResult));
        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
        byte[] pinBlock = new byte[8];
        // The first 3 reply bytes are skipped; the next 8 are returned as the PIN block.
        System.arraycopy(tmpResult, 3, pinBlock, 0, pinBlock.length);
        return pinBlock;
    }

    /**
     * Closes the handle from EpsInputOnlinePin and cancels the PIN entry. Returns -1 only for a
     * null handle and 0 otherwise, whatever the Ddi calls returned.
     */
    @Override
    public int EpsClosePinpad(int[] devHandle) {
        if (devHandle == null) {
            return -1;
        }
        int retCode = Ddi.ddi_pinpad_closedevice(0, devHandle);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}", retCode);
        retCode = Ddi.ddi_pin_input_cancel();
        LogUtils.debug("ddi_pin_input_cancel result:{}", retCode);
        return 0;
    }

    /**
     * First step of the EPS flow: starts PIN entry and, on success, opens the pin pad device and
     * hands its handle to the listener instead of a PIN block. The device stays open for
     * EpsCalPinBlock and EpsClosePinpad. The key record is checked for presence unless mAlgMode is
     * DUKPT. Failures cancel entry and report -7999 with an empty handle array.
     */
    @Override
    public int EpsInputOnlinePin(int[] pinLen, int panLen, int mKeyIdx, OnEpsPinPadInputListener l) {
        try {
        if ((pinLen == null) || (pinLen.length == 0) || (panLen < 0) || (mKeyIdx < 0) || (l == null)) {
            LogUtils.error("panBlock error");
            doOnFinishGetPinPress();
            return -2;
        }
        // On success the return value is inputPin's; the -1 at the end is reached only after an
        // exception.
        return
        inputPin(pinLen, panLen, new OnInputPinListener() {
            @Override
            public void onSendKey(byte key) {
                l.onSendKey(key);
            }
            @Override
            public void onInputResult(int retCode) {
                LogUtils.debug("onInputResult retCode:{}", retCode);
                if (retCode == 0) {
                    DBUtils mDbUtils = new DBUtils();
                    KeyBean tpkKeyBean = mDbUtils.queryBymKeyIndex(mKeyIdx);
                    mDbUtils.close();
                    /*未获取到tpk密钥*/
                    if (tpkKeyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                        LogUtils.error("没有tpk密钥");
                        Ddi.ddi_pin_input_cancel();
                        l.onInputResult(-7999, new int[10]);
                        return;
                    }
                    if (tpkKeyBean != null) {
                        LogUtils.debug("tpkIdx {}", tpkKeyBean.getTpkRealIndex());
                    }

                    if (!mIsSupportNewInterface) {
                        LogUtils.error("should support new API");
                        Ddi.ddi_pin_input_cancel();
                        l.onInputResult(-7999, new int[10]);
                        return;
                    }
                    int[] handle = new int[10];
                    int ret = Ddi.ddi_pinpad_opendevice(0, handle);
                    LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
                    LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", handle[0]);
                    if (ret != 0) {
                        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
                        /*PIN输入取消*/
                        l.onInputResult(-7999, new int[10]);
                        return;
                    }

                    l.onInputResult(0, handle);
                } else {
                    Ddi.ddi_pin_input_cancel();
                    l.onInputResult(retCode, new int[10]);
                }
            }
        });

        }catch (Exception e){
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;

    }

    /**
     * Encrypts account data under a DUKPT key, on the newer interface only. Indexes 0 to 9 map to
     * group 0 and 10 to 19 to group 1, each with slot index mod 10. The mode byte adds 0x10 when
     * the key mode is not REQUEST and 1 when the cipher is not ECB, so a RESPONSE key with CBC
     * gives 0x11.
     */
    @Override
    public byte[] accountEncrypt(int keyIdx, DukptKeyModeEnum keyLoadMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode, byte[] iv) {

        try {
            if ((keyIdx < 0) || (keyIdx > 19) || (data == null) || (data.length == 0) || (data.length < dataLen) || (keyLoadMode == null) || (desMode == null)) {
                return null;
            }

            if (!mIsSupportNewInterface) {
                return null;
            }
            int mode = 0;
            mode |= (DukptKeyModeEnum.REQUEST.equals(keyLoadMode) ? 0 : 0x10);
            mode |= (DesAlgorithmModeEnum.ECB.equals(desMode) ? 0 : 1);
            int maskRange = 0;
            int mKeyIdx;
            if (keyIdx < 10) {
                maskRange = 0;
                mKeyIdx = keyIdx;
            } else {
                maskRange = 1;
                mKeyIdx = keyIdx - 10;
            }
            byte[] encData = new byte[dataLen];

            // Zero-pads the input to a multiple of 8: 10 bytes become 16.
            byte[] encData8 = new byte[dataLen / 8 * 8 + ((dataLen % 8 == 0) ? 0 : 8)];
            System.arraycopy(data, 0, encData8, 0, dataLen);
            Ddi.ddi_dukpt_open();
            // iv is passed through exactly as given.
            int ret = Ddi.ddi_innerkey_account_encrypt(mode, maskRange, mKeyIdx, encData8, encData8.length, iv, encData);
            Ddi.ddi_dukpt_close();
            if (ret == 0) {
                return encData;
            } else {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Computes an HMAC on the built-in pad with the master key at keyIdx; a missing record is
     * created when the device confirms the key. The request is a TLV with 2-byte lengths: tag 1
     * the key index, tag 2 a zero byte, tag 3 the data. It is sent as command 21, and the reply
     * after its first 3 bytes is returned.
     */
    @Override
    public byte[] calHmac(int keyIdx, byte[] data) {
        if ((data == null) || (data.length <= 0) || (keyIdx < 0) || (keyIdx > PinPadUtils.MKEY_EXTERNAL_MAX_INDEX)) {
            return null;
        }

        try {
            DBUtils mDbUtils = new DBUtils();
            KeyBean keyBean = mDbUtils.queryBymKeyIndex(keyIdx);
            if (keyBean == null) {
                Ddi.ddi_innerkey_open();
                int flag = Ddi.ddi_innerkey_ioctl_key_check(0, keyIdx);
                Ddi.ddi_innerkey_close();
                if (flag != 0) {
                    mDbUtils.close();
                    return null;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", keyIdx);
                KeyBean mKeyBean = new KeyBean(keyIdx, keyIdx, 0);
                mDbUtils.addKey(mKeyBean);
            }
            mDbUtils.close();

            int[] handle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, handle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return null;
            }
            // There are 11 header bytes before the data, so 32 data bytes send 43.
            int mKeyLen = 3 + 3 + 3 + 2;
            byte[] kekData = new byte[512];

            kekData[0] = 1;
            kekData[1] = 0;
            kekData[2] = 1;// 1:mode
            kekData[3] = (byte) keyIdx; // KEY
            kekData[4] = 2;
            kekData[5] = 0;
            kekData[6] = 1;// 2:format
            kekData[7] = 0;
            kekData[8] = 3;
            kekData[9] = 0;
            kekData[10] = 0;
            // Overwrites bytes 9 and 10 with the data length; the zeros set just above only hold
            // the place.
            System.arraycopy(ByteUtils.short2ByteArrayHigh((short) (data.length)), 0, kekData, 9, 2);// 3:data
            System.arraycopy(data, 0, kekData, 11, data.length);
            LogUtils.debug("HMAC Len:{} data:{}", mKeyLen + data.length,
                    ByteUtils.byteArray2HexString(Arrays.copyOf(kekData, mKeyLen + data.length)));

            byte[] tmpResult = new byte[256];
            int[] outLen = new int[1];
            ret = Ddi.ddi_pinpad_deal_cmd(handle[0], 21, 1, mKeyLen + data.length, kekData, outLen, tmpResult);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", ret);
            if (ret != 0) {
                LogUtils.debug("ddi_pin_input_cancel result:{}", ret);
                Ddi.ddi_pinpad_closedevice(0, handle);
                return null;
            }
            LogUtils.debug("HAMC tmpResult {}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("HAMC len {}", outLen[0]);
            // A reply of 3 bytes or fewer carries no HMAC, so null is returned.
            if (outLen[0] <= 3) {
                Ddi.ddi_pinpad_closedevice(0, handle);
                return null;
            }
            // The result length is outLen minus 3, so an outLen of 35 gives 32 bytes.
            byte[] result = new byte[outLen[0] - 3];

            System.arraycopy(tmpResult, 3, result, 0, result.length);

            ret = Ddi.ddi_pinpad_closedevice(0, handle);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", ret);

            return result;
        }catch (Exception e){
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }


        return null;
    }


    /**
     * Encrypts or decrypts with AUK key 0 to 9. Data is zero-padded to 8 bytes. mAlgMode gives the
     * algorithm: DES 0, SM4 3, anything else refused. keyMode gives the half option: KEY_FIRST 0,
     * KEY_LAST 1, otherwise 2. ECB runs in 512-byte chunks; CBC sends everything in one call with
     * mIv and then clears it.
     */
    @Override
    public byte[] calcByAuk(int keyIdx, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {

        if ((keyIdx > 9) || (data == null) || (data.length < dataLen) || (dataLen <= 0) || (keyMode == null) || (calcMode == null)) {
            return null;
        }
        /*补齐到8字节的整数倍*/
        int realLen = (dataLen + 7) / 8 * 8;
        // realLen rounds up to a multiple of 8, so 13 bytes give 16.
        byte[] dataBuffer = new byte[realLen];
        byte[] data8 = new byte[realLen];
        System.arraycopy(data, 0, data8, 0, dataLen);
        byte mode = 0;
        // Only ENCRYPT sets mode 1; DECRYPT leaves 0.
        switch (calcMode) {
            case ENCRYPT:
                mode = 1;
                break;
            default:
                break;
        }
        byte alg = 0;
        switch (mAlgMode) {

            case DES:
                alg = 0;
                break;
            case DUKPT:
            default:
                return null;
            case SM4:
                alg = 3;
                break;
        }
        byte opt = 0x02;
        switch (keyMode) {
            case KEY_FIRST:
                opt = 0;
                break;
            case KEY_LAST:
                opt = 1;
                break;
            default:
                break;
        }

        int ret = -1;
        Ddi.ddi_innerkey_open();
        // ECB and every mode except CBC share the chunked path.
        switch (mCipherMode) {
            case ECB:
            default:
                for (int i = 0; i < (realLen + 512 - 1) / 512; i++) {
                    int byteLen = 512;
                    if ((i * 512 + 512) > realLen) {
                        byteLen = realLen - (i * 512);
                    }
                    byte[] orignBuffer = Arrays.copyOfRange(data8, i * 512, i * 512 + byteLen);
                    byte[] encBuffer = new byte[byteLen];
                    ret = Ddi.ddi_auk_data_process(mode, alg, (byte) keyIdx, opt, (byte) 0, null, orignBuffer, orignBuffer.length, encBuffer);
                    if (ret != 0) {
                        break;
                    }
                    System.arraycopy(encBuffer, 0, dataBuffer, i * 512, encBuffer.length);
                }
                break;

            case CBC:
                // CBC goes in one call, so the device chains the whole buffer from mIv without a
                // chunk boundary.
                ret = Ddi.ddi_auk_data_process(mode, alg, (byte) keyIdx, opt, getCipherValue(mCipherMode), mIv, data8, data8.length, dataBuffer);
                mIv = null;
                break;
        }
        Ddi.ddi_innerkey_close();
        if (ret == 0) {
            return dataBuffer;
        } else {
            return null;
        }
    }

    /**
     * Routes work key cipher calls by mAlgMode: DES goes to desByWKey with the whole key and SM4
     * to sm4ByWKey. DUKPT, AES and other modes give null.
     */
    @Override
    public byte[] calcByWKey(int keyIdx, WorkKeyTypeEnum keyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        LogUtils.debug("algMode {}", mAlgMode);
        switch (mAlgMode) {
        case DES:
            return desByWKey(keyIdx, keyType, data, dataLen, calcMode);
        case SM4:
            return sm4ByWKey(keyIdx, keyType, data, dataLen, calcMode);
        default:
            return null;
        }
    }

    /**
     * Dispatches a MAC by macMode and mAlgMode. DUKPT goes to the DUKPT overload with a REQUEST
     * key for ECB, CBC and X919. DES uses ecb, cbc, x919 or mac9606 with keyMode. SM4 uses ecbSm4,
     * cbcSm4 or mac9606Sm4, and needs the newer interface for ECB and CBC. SM4 with X919, and any
     * unlisted pair, returns null.
     */
    @Override
    public byte[] calcMac(int keyIdx, MacAlgorithmModeEnum macMode, DesKeyModeEnum keyMode, byte[] data) {

        try{
            if ((data == null) || (data.length == 0) || (keyIdx < 0) || (keyMode == null) || (macMode == null)) {
                return null;
            }
            LogUtils.debug("getMac mKeyIdx {} dataLength {}", keyIdx, data.length);
            byte[] result = null;
            switch (macMode) {
            case ECB:
                switch (mAlgMode) {
                case DUKPT:
                    result = calcMac(keyIdx, macMode, DukptKeyModeEnum.REQUEST, data);
                    break;
                case DES:
                    result = ecb(keyIdx, data, keyMode);
                    break;
                case SM4:
                    if (!mIsSupportNewInterface) {
                        return null;
                    }
                    // The SM4 case runs on into default, which only breaks, so the result is kept.
                    result = ecbSm4(keyIdx, data);
                default:
                    break;
                }
                break;
            case CBC:
                switch (mAlgMode) {
                case DUKPT:
                    result = calcMac(keyIdx, macMode, DukptKeyModeEnum.REQUEST, data);
                    break;
                case DES:
                    result = cbc(keyIdx, data, keyMode);
                    break;
                case SM4:
                    if (!mIsSupportNewInterface) {
                        return null;
                    }
                    result = cbcSm4(keyIdx, data);
                default:
                    break;
                }
                break;
            case X919:
                switch (mAlgMode) {
                case DUKPT:
                    result = calcMac(keyIdx, macMode, DukptKeyModeEnum.REQUEST, data);
                    break;
                case DES:
                    result = x919(keyIdx, data);
                    break;
                case SM4:
                    // There is no SM4 X9.19 form here, so the result stays null.
                    LogUtils.debug("SM4 not support x919");
                default:
                    break;
                }
                break;
            case MAC9606:
                switch (mAlgMode) {
                case DES:
                    result = mac9606(keyIdx, data, keyMode);
                    break;
                case SM4:
                    result = mac9606Sm4(keyIdx, data);
                    break;
                default:
                    return null;
                }
                break;
            default:
                return null;
            }
            return result;
        }catch (Exception e){
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }


        return null;
    }

    /**
     * Encrypts 16 zero bytes with the work key and returns the first 4 bytes as the check value.
     * Indexes at or above MKEY_EXTERNAL_MAX_INDEX give null.
     */
    @Override
    public byte[] calcWKeyKCV(int keyIdx, WorkKeyTypeEnum keyType) {
        if ((keyIdx < 0) || (keyType == null)) {
            return null;
        }

        try {
            if (keyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return null;
            }
            // Goes through calcByWKey, so the algorithm follows mAlgMode, and DUKPT or AES yield
            // null.
            byte[] result = calcByWKey(keyIdx, keyType, new byte[16], 16, CalcModeEnum.ENCRYPT);
            if (result != null) {
                return Arrays.copyOfRange(result, 0, 4);
            } else {
                return null;
            }
        }catch (Exception  e){
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Stops any entry. It tears down the polling session and reports -7004 to the internal
     * listener, then forgets it. On an external pad it also cancels there and reports -7004 to the
     * external wrapper, which clears itself. Returns true unless an exception occurs.
     */
    @Override
    public boolean cancelInput() {
        try{
            doOnFinishGetPinPress();
            /*PIN输入返回*/
            if (mOnInputPinListener != null) {
                mOnInputPinListener.onInputResult(-7004);
                mOnInputPinListener = null;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("cancel ext pin pad");
                mExternalPinPad.extPinPadCancel();
                if (mExOnInputPinListener != null) {
                    mExOnInputPinListener.onInputResult(-7004, null);
                }
            }
            return true;
        } catch (Exception e){
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Stops a transfer started by loadKeyByCom and drops the reference; with none running it does
     * nothing.
     */
    @Override
    public void cancelLoadKey() {
        if (mImportMkey != null) {
            mImportMkey.cancel();
            mImportMkey = null;
        }
    }

    /**
     * Removes the record first. On the newer interface the result reflects only the device delete
     * of area-0 slot keyIdx. On the older one it is true when at least one record was removed, and
     * the device is not touched.
     */
    @Override
    public boolean deleteMKey(int keyIdx) {
        if (keyIdx < 0) {
            return false;
        }
        try{

        DBUtils mDbUtils = new DBUtils();
        int delRet = mDbUtils.deleteBymKeyIndex(keyIdx);
        mDbUtils.close();
        if (mIsSupportNewInterface) {
            boolean ret = true;
            Ddi.ddi_innerkey_open();
            if (Ddi.ddi_innerkey_delete_key(0, keyIdx) != 0) {
                ret = false;
            }
            Ddi.ddi_innerkey_close();
            return ret;
        } else {
            return delRet > 0;
        }
        } catch (Exception e){
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes the area-1 device slot recorded for the chosen work key type and leaves the record
     * itself in place. A null or unlisted type yields false after the key store was opened.
     */
    @Override
    public boolean deleteWKey(int keyIdx, WorkKeyTypeEnum keyType) {
        if (keyIdx < 0) {
            return false;
        }
        try{

        DBUtils mDbUtils = new DBUtils();
        // A missing record returns false. Without the new interface this method always returns
        // false.
        KeyBean keyBean = mDbUtils.queryBymKeyIndex(keyIdx);
        if (keyBean == null) {
            mDbUtils.close();
            return false;
        }

        if (mIsSupportNewInterface) {
            boolean ret = true;
            Ddi.ddi_innerkey_open();
            if (WorkKeyTypeEnum.MACKEY == keyType) {
                if (Ddi.ddi_innerkey_delete_key(1, keyBean.getTakRealIndex()) != 0) {
                    ret = false;
                }
            } else if (WorkKeyTypeEnum.TDKEY == keyType) {
                if (Ddi.ddi_innerkey_delete_key(1, keyBean.getTdkRealIndex()) != 0) {
                    ret = false;
                }
            } else if (WorkKeyTypeEnum.ENCRYPTIONKEY == keyType) {
                if (Ddi.ddi_innerkey_delete_key(1, keyBean.getTekRealIndex()) != 0) {
                    ret = false;
                }
            } else if (WorkKeyTypeEnum.PINKEY == keyType) {
                if (Ddi.ddi_innerkey_delete_key(1, keyBean.getTpkRealIndex()) != 0) {
                    ret = false;
                }

            } else {
                ret = false;
            }
            mDbUtils.close();
            Ddi.ddi_innerkey_close();
            return ret;
        }
        mDbUtils.close();
        }catch (Exception e){
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Delegates to SecureKeyEntryUtil. The component and password entry callbacks also call it
     * when entry fails.
     */
    @Override
    public int exitPinPadSecureKeyEntryMode() {
        return SecureKeyEntryUtil.exitSecureKeyEntry();
    }

    /**
     * External pads receive the request together with mAlgMode. The built-in pad handles DES
     * through desByMKey and SM4 through sm4ByMKey, and returns null for any other mode.
     */
    @Override
    public byte[] encryptByMKey(int keyIndex, byte[] data, int dataLen) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.calcByMasterKey(keyIndex, data, dataLen, mAlgMode, CalcModeEnum.ENCRYPT);
        } else {
            switch (mAlgMode) {
                case DES:
                    return desByMKey(keyIndex, data, dataLen);
                case SM4:
                    return sm4ByMKey(keyIndex, data, dataLen);
                default:
                    break;
            }

        }
        return null;
    }

    /**
     * Returns the current 10-byte KSN of DUKPT key 0 to 19, on the newer interface only. AES DUKPT
     * is delegated with the full index; otherwise index 13, for example, becomes group 1, slot 3.
     */
    @Override
    public byte[] dukptCurrentKsn(int keyIndex) {
        if (keyIndex < 0) {
            return null;
        }
        try {
            if (!mIsSupportNewInterface) {
                return null;
            }
            int keyTypeIdx = 0;
            if (keyIndex > 19) {
                return null;
            }
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                return DukptUtils.dukptCurrentKsn(keyIndex);
            }
            // indexes 10..19 address the second key group
            if (keyIndex < 10) {
                keyTypeIdx = 0;
            } else {
                keyTypeIdx = 1;
                keyIndex -= 10;
            }
            byte[] ksn = new byte[10];
            int[] ksnCnt = new int[1];

            Ddi.ddi_dukpt_open();
            int ret = Ddi.ddi_dukpt_getksn(keyTypeIdx, keyIndex, ksnCnt, ksn);
            Ddi.ddi_dukpt_close();
            if (ret == 0) {
                return ksn;
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Injects an encrypted DUKPT key that the device decrypts. When workKeyTypeEnum is null the
     * decrypting key is the master key at decKeyIdx as given; otherwise it is the matching work
     * key slot. Key data must be 16 or 24 bytes. The command 0x0f body carries four TLVs:
     * attributes, decrypting key index, IV and key data.
     */
    @Override
    public int dukptCipherKeyInject(int dukptKeyIndex, int decKeyIdx, WorkKeyTypeEnum workKeyTypeEnum, DukptKeyTypeEnum dukptKeyTypeEnum, CalcModeEnum calcModeEnum, byte[] keyByte, byte[] keyKSN) {
        if (dukptKeyIndex < 0 || dukptKeyTypeEnum == null || decKeyIdx < 0 || keyByte == null || keyKSN == null || calcModeEnum == null) {
            return -2;
        }
        try {
            LogUtils.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}", dukptKeyIndex, decKeyIdx, dukptKeyTypeEnum, keyByte.length);
            LogUtils.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}", workKeyTypeEnum, calcModeEnum, ByteUtils.byteArray2HexString(keyKSN));
            int keyTypeIdx = 0;
            int keyIdx = 0;
            if (keyByte.length != 16 && keyByte.length != 24) {
                LogUtils.debug("Key length error");
                return -2;
            }
            if (!mIsSupportNewInterface) {
                return -1;
            }
            if (dukptKeyIndex > 19) {
                return -7002;
            }
            // Attribute byte 3 is the algorithm: AES 4, SM4 3, other 0. Byte 0 is the mode: ECB
            // encrypt 0, ECB decrypt 0x80, CBC encrypt 0x40, CBC decrypt 0xC0. Byte 2 becomes 1
            // when a work key decrypts.
            byte[] cmdattr = new byte[4];
            Arrays.fill(cmdattr, (byte) 0x00);
            if (mAlgMode == AlgorithmModeEnum.AES) {
                cmdattr[3] = 0x04;
            } else if (mAlgMode == AlgorithmModeEnum.SM4) {
                cmdattr[3] = 0x03;
            } else {
                cmdattr[3] = 0x00;
            }

            if (mCipherMode == CipherModeEnum.ECB) {
                if (calcModeEnum == CalcModeEnum.DECRYPT) {
                    cmdattr[0] = (byte) 0x80;
                }
            } else if (mCipherMode == CipherModeEnum.CBC) {
                if (calcModeEnum == CalcModeEnum.ENCRYPT) {
                    cmdattr[0] = (byte) 0x40;
                } else {
                    cmdattr[0] = (byte) 0xc0;
                }
            } else {
                LogUtils.debug("CipherModeEnum " + calcModeEnum + " is not support");
                return -7999;
            }
            if (workKeyTypeEnum != null) {
                cmdattr[2] = 0x01;
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(decKeyIdx);
                dbUtils.close();
                if (keyBean == null) {
                    return -7001;
                }
                if (workKeyTypeEnum == WorkKeyTypeEnum.MACKEY) {
                    decKeyIdx = keyBean.getTakRealIndex();
                } else if (workKeyTypeEnum == WorkKeyTypeEnum.TDKEY) {
                    decKeyIdx = keyBean.getTdkRealIndex();
                } else if (workKeyTypeEnum == WorkKeyTypeEnum.PINKEY) {
                    decKeyIdx = keyBean.getTpkRealIndex();
                } else {
                    decKeyIdx = keyBean.getTekRealIndex();
                }
                LogUtils.debug("realIdx {}", decKeyIdx);
            }
            byte[] bMRealKeyidx = ByteUtils.intToBytes2(decKeyIdx);
            // With ECB or no IV, mIv is replaced by a zero IV of 16 bytes for AES or SM4 and 8
            // bytes otherwise. It is not cleared afterwards, so later CBC calls see it unless a
            // new IV is set. A CBC IV of the wrong size gives -2.
            if (mIv == null || mCipherMode == CipherModeEnum.ECB) {
                if (mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4) {
                    mIv = new byte[16];
                } else {
                    mIv = new byte[8];
                }
            } else {
                LogUtils.debug("mIv:{} mIv.length:{}", ByteUtils.byteArray2HexString(mIv), mIv.length);
                if (mAlgMode == AlgorithmModeEnum.AES || mAlgMode == AlgorithmModeEnum.SM4) {
                    if (mIv.length != 16) {
                        return -2;
                    }
                } else if (mAlgMode == AlgorithmModeEnum.DES) {
                    if (mIv.length != 8) {
                        return -2;
                    }
                }
            }

            if (dukptKeyIndex < 10) {
                keyTypeIdx = 0;
                keyIdx = dukptKeyIndex;
            } else {
                keyTypeIdx = 1;
                keyIdx = dukptKeyIndex - 10;
            }
            // KSN is left-padded with 0xff to 10 bytes
            byte[] ksn = new byte[10];
            // A longer KSN is cut to its first 10 bytes; an 8-byte KSN gets two 0xFF bytes in
            // front of it.
            if (keyKSN.length >= ksn.length) {
                System.arraycopy(keyKSN, 0, ksn, 0, ksn.length);
            } else {
                Arrays.fill(ksn, (byte) 0xff);
                System.arraycopy(keyKSN, 0, ksn, ksn.length - keyKSN.length, keyKSN.length);
            }
            // The inner body length is the key length plus 15: a type byte, group, slot, key
            // length, the key, the byte 0x0A and the 10-byte KSN. A 16-byte key gives 31.
            int tlvLen = keyByte.length + 2 + 3 + 10;
            byte[] tlvBody = new byte[tlvLen];
            // 0 marks a BDK; any other key type is sent as 1.
            tlvBody[0] = dukptKeyTypeEnum == DukptKeyTypeEnum.BDK ? (byte) 0x00 : (byte) 0x01;
            tlvBody[1] = (byte) keyTypeIdx;
            tlvBody[2] = (byte) keyIdx;
            tlvBody[3] = (byte) keyByte.length;
            System.arraycopy(keyByte, 0, tlvBody, 4, keyByte.length);
            tlvBody[4 + keyByte.length] = 0xa;
            System.arraycopy(ksn, 0, tlvBody, 4 + keyByte.length + 1, ksn.length);

            int retLen[] = new int[1];
            int[] pedHandler = new int[10];
            int ddiRet = Ddi.ddi_pinpad_opendevice(0, pedHandler);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ddiRet);
            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", pedHandler[0]);
            if (ddiRet != 0) {
                LogUtils.debug("pinpad open device fail");
                return -7999;
            }

            // TLV command: 1 = attributes, 2 = decrypting key index, 3 = IV, 4 = key data
            byte[] bIn = new byte[512];
            byte[] retData = new byte[128];
            // Each TLV in this command has a 1-byte tag, a 0x00 byte and a 1-byte length before
            // its value.
            bIn[0] = 0x01;
            bIn[1] = 0x00;
            bIn[2] = 0x04;
            System.arraycopy(cmdattr, 0, bIn, 3, 4);
            bIn[7] = 2;
            bIn[8] = 0x00;
            bIn[9] = (byte) bMRealKeyidx.length;
            System.arraycopy(bMRealKeyidx, 0, bIn, 10, bMRealKeyidx.length);
            bIn[10 + bMRealKeyidx.length] = 3;
            bIn[11 + bMRealKeyidx.length] = 0;
            bIn[12 + bMRealKeyidx.length] = (byte) mIv.length;
            System.arraycopy(mIv, 0, bIn, 13 + bMRealKeyidx.length, mIv.length);
            bIn[13 + bMRealKeyidx.length + mIv.length] = 4;
            bIn[13 + bMRealKeyidx.length + mIv.length + 1] = 0;
            bIn[13 + bMRealKeyidx.length + mIv.length + 2] = (byte) tlvBody.length;
            System.arraycopy(tlvBody, 0, bIn, 13 + bMRealKeyidx.length + mIv.length + 3, tlvBody.length);
            // The total is 13 bytes of tags, lengths and attributes, plus the index bytes, the IV,
            // 3 more tag bytes and the body. With an 8-byte IV and a 16-byte key that is 55 plus
            // the index length.
            int lenPos = 13 + bMRealKeyidx.length + mIv.length + 3 + tlvBody.length;
            LogUtils.debug("DataLen:{} data:{}", lenPos, ByteUtils.byteArray2HexString(bIn));
            int result = Ddi.ddi_pinpad_deal_cmd(pedHandler[0], 0x0f, 1, lenPos, bIn, retLen, retData);
            LogUtils.debug("deal cmd ret:{}", result);
            Ddi.ddi_pinpad_closedevice(0, pedHandler);
            // Any nonzero device result becomes -1.
            if (result == 0) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            return -1;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Advances the DUKPT KSN counter by 1 for key 0 to 19, on the newer interface only. Invalid
     * input and failures return silently.
     */
    @Override
    public void dukptKsnIncrease(int keyIndex) {
        try {
            if (keyIndex < 0) {
                return;
            }
            if (!mIsSupportNewInterface) {
                return;
            }
            int keyTypeIdx = 0;
            if (keyIndex > 19) {
                return;
            }
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                DukptUtils.dukptKsnIncrease(keyIndex);
                return;
            }
            if (keyIndex < 10) {
                keyTypeIdx = 0;
            } else {
                keyTypeIdx = 1;
                keyIndex -= 10;
            }
            Ddi.ddi_dukpt_open();
            Ddi.ddi_dukpt_add_ksncnt(keyTypeIdx, keyIndex, (byte) 1);
            Ddi.ddi_dukpt_close();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Injects a plaintext DUKPT key into group 0 or 1. AES DUKPT needs a key-generation type and
     * goes to DukptUtils with the caller's KSN unchanged. The Ddi path sends keyDataLen key bytes,
     * type 2 for a BDK or 1 otherwise, and the KSN fitted below. Returns 0, -1, -2 for bad input,
     * or -7002 for an index above 19.
     */
    @Override
    public int dukptKeyInject(int keyIndex, DukptKeyTypeEnum dukptKeyTypeEnum, byte[] sourceKeyData, int keyDataLen, byte[] dukptKsn) {
        if (keyIndex < 0 || dukptKeyTypeEnum == null) {
            return -2;
        }
        if (sourceKeyData == null || sourceKeyData.length == 0 || sourceKeyData.length < keyDataLen) {
            return -2;
        }
        if (dukptKsn == null) {
            return -2;
        }
        try {
            if (!mIsSupportNewInterface) {
                return -1;
            }
            if (keyIndex > 19) {
                return -7002;
            }
            int keyId = 0;
            if (keyIndex < 10) {
                keyId = 0;
            } else {
                keyId = 1;
                keyIndex = keyIndex - 10;
            }
            // AES DUKPT uses a 12-byte KSN and the other mode 10. A shorter input is right-aligned
            // after 0xFF bytes; a longer input is truncated.
            int ksnlen = 10;
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                ksnlen = 12;
            }
            byte[] ksndata = new byte[ksnlen];
            if (dukptKsn.length >= ksndata.length) {
                System.arraycopy(dukptKsn, 0, ksndata, 0, ksndata.length);
            } else {
                Arrays.fill(ksndata, (byte) 0xff);
                System.arraycopy(dukptKsn, 0, ksndata, ksndata.length - dukptKsn.length, dukptKsn.length);
            }
            int ret = -1;
            LogUtils.debug("dukptAlgorithmModeEnum:{}", dukptAlgorithmModeEnum);
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (dukptAESGenerateKeyTypeEnum == null) {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return -1;
                }
                ret = DukptUtils.dukptKeyInject(keyId, keyIndex, dukptKeyTypeEnum, sourceKeyData, keyDataLen, dukptKsn, dukptAESGenerateKeyTypeEnum);
            } else {
                Ddi.ddi_dukpt_open();
                ret = Ddi.ddi_dukpt_inject((byte) keyId, (byte) keyIndex, DukptKeyTypeEnum.BDK.equals(dukptKeyTypeEnum) ? 2 : 1, Arrays.copyOfRange(sourceKeyData, 0, keyDataLen), (byte) keyDataLen, ksndata, (byte) ksndata.length);
                Ddi.ddi_dukpt_close();
            }
            LogUtils.debug("dukpt key inject return:{}", ret);
            if (ret == 0) {
                return 0;
            } else {
                return -1;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Loads a DUKPT key from a TR-31 block protected by the transport key at tfkIndex. The body is
     * four TLVs, each with a 1-byte tag and a 2-byte length: transport index, group, slot within
     * the group, and the block. For index 12 the group is 1 and the slot 2. Sent as command 0x13;
     * returns -7010 if the device will not open.
     */
    @Override
    public int dukptKeyInjectWithTR31(int tfkIndex, int dukptKeyIndex, byte[] inData) {

        if (inData == null || inData.length <= 0 || tfkIndex < 0 || dukptKeyIndex < 0) {
            return -2;
        }
        // Indexes of 20 and up, or at or beyond MKEY_EXTERNAL_MAX_INDEX, give -7002.
        if (dukptKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || dukptKeyIndex >= 20) {
            return -7002;
        }
        int result;
        try {
            int[] pedHandler = new int[10];
            int ddiRet = Ddi.ddi_pinpad_opendevice(0, pedHandler);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ddiRet);
            if (ddiRet != 0) {
                return -7010;
            }

            // TLV command: 1 = transport key index, 2 = key group, 3 = key index, 4 = TR-31 block
            byte[] bIn = new byte[512];
            int lenPos = 0;
            bIn[lenPos++] = 0x01;
            bIn[lenPos++] = 0x00;
            bIn[lenPos++] = 0x01;
            bIn[lenPos++] = (byte) tfkIndex;
            bIn[lenPos++] = 0x02;
            bIn[lenPos++] = 0x00;
            bIn[lenPos++] = 0x01;
            if (dukptKeyIndex < 10) {
                bIn[lenPos++] = 0x00;
            } else {
                bIn[lenPos++] = 0x01;
            }
            bIn[lenPos++] = 0x03;
            bIn[lenPos++] = 0x00;
            bIn[lenPos++] = 0x01;
            if (dukptKeyIndex < 10) {
                bIn[lenPos++] = (byte) dukptKeyIndex;
            } else {
                bIn[lenPos++] = (byte) (dukptKeyIndex - 10);
            }
            int dataLen = inData.length;
            bIn[lenPos++] = 0x04;
            byte[] length = ByteUtils.short2ByteArrayHigh((short) dataLen);
            bIn[lenPos++] = length[0];
            bIn[lenPos++] = length[1];
            System.arraycopy(inData, 0, bIn, lenPos, dataLen);
            // The total is 15 header bytes plus the block, so an 80-byte block gives 95.
            lenPos += dataLen;
            LogUtils.debug("injectIpekWithTR31 Len:{} data:{}", lenPos, ByteUtils.byteArray2HexString(Arrays.copyOf(bIn, lenPos)));
            // No reply data is collected; only the return code is used.
            result = Ddi.ddi_pinpad_deal_cmd(pedHandler[0], 0x13, 1, lenPos, bIn, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, pedHandler));
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
            return -1;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        if (result == 0) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Encrypts part of a track with the TD work key and returns the track with that part replaced;
     * the last byte always stays in clear. DES encrypts the 8 bytes before the last byte. SM4
     * encrypts the 16 bytes before it, or pads a short track into one block.
     */
    @Override
    public byte[] encryptTrackData(int dukptKeyIndex, byte[] trackData, int trackLen) {
        try {
            if (dukptKeyIndex < 0 || trackData == null || trackData.length == 0 || trackData.length < trackLen || trackLen <= 0) {
                return null;
            }
            byte[] trackDataTmp;
            byte[] tracExtraData;
            boolean padded;
            int extraOffset;
            switch (mAlgMode) {
                case DES:
                    if (trackData.length < 9 || trackLen < 9 || trackData.length < trackLen) {
                        return null;
                    }
                    trackDataTmp = Arrays.copyOfRange(trackData, 0, trackLen);
                    // For a 20-byte track, bytes 11 to 18 are encrypted and byte 19 stays as it
                    // is.
                    extraOffset = trackDataTmp.length - 9;
                    tracExtraData = Arrays.copyOfRange(trackDataTmp, extraOffset, trackDataTmp.length - 1);
                    padded = false;
                    break;
                case SM4:
                    trackDataTmp = Arrays.copyOfRange(trackData, 0, trackLen);
                    // For tracks of 16 bytes or fewer, the first len-1 bytes plus 0xFF padding
                    // form one block. A 10-byte track gives 9 data bytes and 7 pad bytes. The
                    // result is 17 bytes: the cipher block followed by the original last byte.
                    if (trackLen < 17) {
                        // short track: pad to one block with 0xff, the last byte stays in clear
                        tracExtraData = new byte[16];
                        Arrays.fill(tracExtraData, (byte) 0xff);
                        System.arraycopy(trackDataTmp, 0, tracExtraData, 0, trackDataTmp.length - 1);
                        padded = true;
                        extraOffset = 0;
                    } else {
                        extraOffset = trackDataTmp.length - 17;
                        tracExtraData = Arrays.copyOfRange(trackDataTmp, extraOffset, trackDataTmp.length - 1);
                        padded = false;
                    }
                    break;
                default:
                    return null;
            }
            // calcByWKey chooses the cipher by mAlgMode, which matches the switch above.
            byte[] trackEncData = calcByWKey(dukptKeyIndex, WorkKeyTypeEnum.TDKEY, tracExtraData, tracExtraData.length, CalcModeEnum.ENCRYPT);
            if (trackEncData == null) {
                return null;
            }
            if (padded) {
                byte[] tmp = new byte[17];
                System.arraycopy(trackEncData, 0, tmp, 0, trackEncData.length);
                tmp[16] = trackDataTmp[trackDataTmp.length - 1];
                return tmp;
            }
            System.arraycopy(trackEncData, 0, trackDataTmp, extraOffset, trackEncData.length);

            return trackDataTmp;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * DUKPT encryption for key 0 to 19, on the newer interface only. AES DUKPT goes to DukptUtils
     * and needs a generation type. Otherwise data is zero-padded to a multiple of 8 and passed
     * with ECB as 0 or else 1, REQUEST as 0 or else 1, and the caller's KSN, which the 4-argument
     * overload leaves null.
     */
    @Override
    public byte[] dukptEncrypt(int keyIndex, DukptKeyModeEnum dukptKeyModeEnum, byte[] data, int dataLen, DesAlgorithmModeEnum desAlgorithmModeEnum, byte[] dukptKSN) {
        if (keyIndex < 0 || keyIndex > 19 || data == null || data.length == 0 || data.length < dataLen) {
            return null;
        }
        if (dukptKeyModeEnum == null || desAlgorithmModeEnum == null) {
            return null;
        }
        try {
            if (!mIsSupportNewInterface) {
                return null;
            }
            LogUtils.debug("dukptAlgorithmModeEnum:{} dukptAESGenerateKeyTypeEnum:{}", dukptAlgorithmModeEnum, dukptAESGenerateKeyTypeEnum);
            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                if (dukptAESGenerateKeyTypeEnum != null) {
                    return DukptUtils.dukptEncrypt(keyIndex, dukptKeyModeEnum, data, dataLen, desAlgorithmModeEnum, dukptKSN, dukptAESGenerateKeyTypeEnum);
                } else {
                    LogUtils.error("DukptAESGenerateKeyTypeEnum is null");
                    return null;
                }
            }
            int keyTypeIdx = 0;
            int keyIdx = 0;
            if (keyIndex < 10) {
                keyTypeIdx = 0;
                keyIdx = keyIndex;
            } else {
                keyTypeIdx = 1;
                keyIdx = keyIndex - 10;
            }
            // data is zero-padded up to a multiple of 8 bytes
            byte[] result = new byte[(dataLen + 7) / 8 * 8];
            byte[] tmp = new byte[(dataLen + 7) / 8 * 8];
            System.arraycopy(data, 0, tmp, 0, dataLen);
            Ddi.ddi_dukpt_open();
            int ret = Ddi.ddi_dukpt_encrypt(keyTypeIdx, keyIdx, (byte) (desAlgorithmModeEnum.equals(DesAlgorithmModeEnum.ECB) ? 0x00 : 0x01), dukptKSN,
                    dukptKeyModeEnum.equals(DukptKeyModeEnum.REQUEST) ? 0x00 : 0x01, tmp, tmp.length, result);
            Ddi.ddi_dukpt_close();
            if (ret == 0) {
                return result;
            } else {
                return null;
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Always goes to the external pad, whatever mPinPadTypeEnum says.
     */
    @Override
    public int elecSignature(String displayText, int displayCharMode, OnSignatureListener onSignatureListener) {
        LogUtils.error("Enter elecSignature");
        if (displayText == null || onSignatureListener == null) {
            return -2;
        }
        return mExternalPinPad.signature(displayText, displayCharMode, onSignatureListener);
    }

    @Override
    public int externalPinPadDisp(int mode, int line, boolean reverse, byte[] text) {
        return mExternalPinPad.pinPadDisp(mode, line, reverse, text);
    }

    @Override
    public String externalPinPadGetSn() {
        return mExternalPinPad.extPinPadGetSn();
    }

    /**
     * Wipes keys. On the newer interface, each record's master key is deleted in area 0 at both
     * its logical and its real index, and its four work key slots are deleted in area 1; results
     * are ignored. The record table is then cleared on either interface. Returns false only when
     * an exception occurs.
     */
    @Override
    public boolean format() {
        try {
            DBUtils dbUtils = new DBUtils();
            if (mIsSupportNewInterface) {
                List<KeyBean> allMKey = dbUtils.queryAllMkey();
                if (allMKey != null) {
                    Ddi.ddi_innerkey_open();
                    for (KeyBean keyBean : allMKey) {
                        LogUtils.debug("del mkey idx {},{}", keyBean.getmKeyIndex(), keyBean.getmKeyRealIndex());
                        Ddi.ddi_innerkey_delete_key(0, keyBean.getmKeyIndex());
                        Ddi.ddi_innerkey_delete_key(0, keyBean.getmKeyRealIndex());

                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTakRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTdkRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTekRealIndex());
                        Ddi.ddi_innerkey_delete_key(1, keyBean.getTpkRealIndex());
                    }
                    Ddi.ddi_innerkey_close();
                }
            }
            dbUtils.deleteKey();
            dbUtils.close();
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Derives a session key through NetsKeyUtil on the built-in pad, passing mIv and then clearing
     * it. CSN and CAN must be 8 bytes and trnCrn 16, or -7008 is returned. The session and gkm
     * indexes must be below MKEY_EXTERNAL_MAX_INDEX, or -7002 is returned. An external pad gives
     * -5.
     */
    @Override
    public int generateSessionKey(int sessionKeyIndex, WorkKeyTypeEnum workKeyType, byte[] csn, byte[] can, byte[] trnCrn, int gkmKeyIndex, int bseedKeyIndex, CalcModeEnum calcMode) {
        if (csn == null || can == null || trnCrn == null || workKeyType == null
                || sessionKeyIndex < 0 || gkmKeyIndex < 0 || bseedKeyIndex < 0) {
            return -2;
        }
        try {
            if (mCipherMode == null || calcMode == null) {
                return -2;
            }

            if (csn.length != 8 || can.length != 8 || trnCrn.length != 16)
                return -7008;

            if (sessionKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX
                    || gkmKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }

            LogUtils.debug("generateSessionKey, sessionKeyIndex:{} wKeyType:{} gkmKeyIndex:{} bseedKeyIndex:{}", sessionKeyIndex, workKeyType, gkmKeyIndex, bseedKeyIndex);
            LogUtils.debug("csn:{} can:{} trnCrn:{}", ByteUtils.byteArray2HexString(csn), ByteUtils.byteArray2HexString(can), ByteUtils.byteArray2HexString(trnCrn));
            LogUtils.debug("CipherMode:{} CalcMode:{}", mCipherMode, calcMode);

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL)
                return -5;

            int ret = NetsKeyUtil.generateSessionKey(gkmKeyIndex, bseedKeyIndex, csn, can, trnCrn, mIv, workKeyType, sessionKeyIndex, mCipherMode, calcMode);
            mIv = null;
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Fills the whole array with device random bytes. Returns 0 on success, -1 on a Ddi failure
     * and -2 for null or empty input.
     */
    @Override
    public int getRandomNum(byte[] data) {
        if (data == null || data.length == 0)
            return -2;
        try {
            int ret = Ddi.ddi_security_rand(data.length, data);
            if (ret == 0)
                return 0;
            else
                return -1;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Replaces any existing ExternalPinPad; a null link builds one with its no-argument
     * constructor. The link is kept for initPinPad.
     */
    @Override
    public int initExternalPinPadComm(CommInterface commInterface) {
        if (commInterface != null) {
            mExternalPinPad = new ExternalPinPad(commInterface);
        } else {
            mExternalPinPad = new ExternalPinPad();
        }
        mCommInterface = commInterface;
        return 0;
    }

    /**
     * Sets the pad type. Every call resets the layout flag, the keyboard to RANDOM, the clear key
     * to CLEAR and the mask to INVISIBLE, so earlier setter calls for these must be repeated. For
     * EXTERNAL it creates the ExternalPinPad only when none exists.
     */
    @Override
    public int initPinPad(PinPadTypeEnum type) {
        if (type == null)
            return -2;
        mIsHaveSetPinpadLayout = false;

        mKeyboardMode = PinKeyboardModeEnum.RANDOM;
        mClearMode = PinKeyboardClearModeEnum.CLEAR;
        mMaskMode = PinKeyboardPinMaskModeEnum.INVISIBLE;

        mPinPadTypeEnum = type;
        if (type == PinPadTypeEnum.EXTERNAL) {
            if (mExternalPinPad == null) {
                if (mCommInterface != null) {
                    mExternalPinPad = new ExternalPinPad(mCommInterface);
                } else {
                    mExternalPinPad = new ExternalPinPad();
                }
            }
        }
        return 0;
    }

    /**
     * Prepares secure key entry on the built-in pad. It uses two components unless COMPONENT_3 is
     * given. The entry length becomes 16 for LEN_ENUM_DES, 48 for the 24-byte DES and AES sizes,
     * and 32 otherwise. The index is kept for writeSecureEntryKey.
     */
    @Override
    public int initPinPadSecureKeyEntry(boolean bUserAes, int keyIndex, SecureEntryKeyTypeEnum keyType, KeyComponentNumEnum keyComponentNum, SecureKeyEntryLenEnum secureKeyEntryLenEnum) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL)
            return -2;

        if (keyIndex < 0 || keyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || keyComponentNum == null || secureKeyEntryLenEnum == null)
            return -2;

        int keyNum = 2;
        if (keyComponentNum == KeyComponentNumEnum.COMPONENT_3)
            keyNum = 3;

        if (secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES)
            mKeyComponentLen = 16;
        else if (secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES_24 || secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_AES_24)
            mKeyComponentLen = 48;
        else
            mKeyComponentLen = 32;

        mKeyIndex = keyIndex;
        return SecureKeyEntryUtil.initPinpadSecureKeyEntry(bUserAes, keyIndex, keyType, keyNum);
    }

    /**
     * Offline PIN entry returns no PIN block: both paths report the result code with 8 zero bytes.
     * The external pad gets len[0] as the minimum and the last element as the maximum, so len is
     * expected in ascending order there; the built-in path sorts it inside inputPin.
     */
    @Override
    public int inputOfflinePin(final int[] len, final int timeout, final OnPinPadInputListener listener) {
        try {
            if (listener == null || len == null || len.length == 0 || timeout < 0) {
                doOnFinishGetPinPress();
                return -2;
            }

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return mExternalPinPad.inputOfflinePin(len[0], len[len.length - 1], timeout, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        LogUtils.debug("retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(data));
                        listener.onInputResult(retCode, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte keyCode) {

                    }
                });
            } else {
                return inputPin(len, timeout, new OnInputPinListener() {
                    @Override
                    public void onInputResult(int retCode) {
                        listener.onInputResult(retCode, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte keyCode) {
                        listener.onSendKey(keyCode);
                    }
                });
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Online PIN entry on the built-in pad. Once the PIN is confirmed, the callback builds the PIN
     * block for the TPK at mKeyIdx, or for a DUKPT key, and reports it. A missing record reports
     * -7001 and a failed calculation -7999. Formats 0, 3 and 4 need a card number.
     */
    @Override
    public int inputOnlinePin(final int[] len, final int timeout, final String cardNumber, final int mKeyIdx, final PinAlgorithmModeEnum pinAlgMode, final OnPinPadInputListener listener) {
        try {
            if (len == null || len.length == 0 || timeout < 0 || mKeyIdx < 0
                    || pinAlgMode == null || listener == null) {
                LogUtils.error("inputOnlinePin parameters error");
                doOnFinishGetPinPress();
                return -2;
            }

            if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT0 ||
                    pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT3 ||
                    pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                if (TextUtils.isEmpty(cardNumber)) {
                    LogUtils.error("CardNumber need non-null");
                    return -2;
                }
            }

            return inputPin(len, timeout, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        byte[] pinBlock = new byte[8];
                        DBUtils dbUtils = new DBUtils();

                        KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                        dbUtils.close();
                        int retVal;
                        // Without a record the result is -7001, unless mAlgMode is DUKPT, which
                        // works from the DUKPT slot with tpkIdx left at 0.
                        if (keyBean == null&&!AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            retVal=-7001;
                        } else {
                            int tpkIdx=0;
                            if (keyBean!=null){
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}",tpkIdx);
                            }

                            // The 6 bytes decoded from pan fill bytes 2 to 7; bytes 0 and 1 stay
                            // zero.
                            byte[] panBlock = new byte[8];
                            byte[] cardNumberBytes = cardNumber.getBytes();
                            String cardNumberStr = ByteUtils.asciiByteArray2String(cardNumberBytes);
                            String pan = SoapPropertyHelper.substring(cardNumberStr, 1, cardNumberStr.length() - 13);
                            System.arraycopy(ByteUtils.hexString2ByteArray(pan), 0, panBlock, 2, 6);
                            LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(panBlock));

                            retVal = -1;
                            if (!mIsSupportNewInterface) {
                                // only DES is handled by the old interface
                                switch (mAlgMode) {
                                    case DES:
                                        retVal = Ddi.ddi_pin_getonlinepinblock(0, tpkIdx, 8, panBlock, pinBlock);
                                        break;
                                    default:
                                        break;
                                }

                            } else {

                                Ddi.ddi_innerkey_open();
                                switch (mAlgMode) {
                                    // SM4 and AES need a 16-byte block and run on into the DES
                                    // case. Format 4 also needs 16 bytes with DES.
                                    case SM4:
                                    case AES:
                                        pinBlock = new byte[16];
                                    case DES:

                                        if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                            pinBlock = new byte[16];
                                        }

                                        // calculatePinBlock uses cardNumber directly, not
                                        // panBlock; mIv is cleared after it.
                                        retVal = calculatePinBlock(mAlgMode, pinAlgMode, tpkIdx, cardNumber, pinBlock);
                                        mIv = null;
                                        break;
                                    case DUKPT:
                                        // indexes from 10 upwards select key system 1
                                        int mKeySystem = 1;
                                        int keyIdx = mKeyIdx;
                                        if(keyIdx<10){
                                            mKeySystem= 0;
                                        }else {
                                            keyIdx=keyIdx-10;
                                        }

                                        // AES DUKPT uses the 8-byte panBlock, while the Ddi path
                                        // below gets only the 6 PAN bytes.
                                        if(dukptAlgorithmModeEnum==DukptAlgorithmModeEnum.AES){
                                            if(dukptAESGenerateKeyTypeEnum!=null){
                                                retVal=DukptUtils.dukptCalculatePin(mKeySystem,keyIdx,pinAlgMode,dukptAESGenerateKeyTypeEnum,panBlock,pinBlock);
                                            }else {
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                            }
                                            break;
                                        }
                                        byte[] panBlock2 = new byte[6];

                                        System.arraycopy(ByteUtils.hexString2ByteArray(pan), 0, panBlock2, 0, 6);
                                        LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(panBlock2));

                                        Ddi.ddi_dukpt_open();
                                        retVal = Ddi.ddi_dukpt_get_pin((byte) mKeySystem, keyIdx, 0, panBlock2, pinBlock);
                                        Ddi.ddi_dukpt_close();
                                        break;
                                    default:
                                        break;
                                }
                                Ddi.ddi_innerkey_close();

                            }


                            LogUtils.debug("ddi_pin_getonlinepinblock return {}", retVal);
                            LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(pinBlock));
                        }
                        // The pending entry is cancelled after every calculation, whether it
                        // succeeded or not.
                        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
                        // Codes other than 0 and -7001 are reported as -7999 with 8 zero bytes.
                        if (retVal == 0) {
                            listener.onInputResult(0, pinBlock);
                        } else if (retVal==-7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }


                @Override
                public void onSendKey(byte keyCode) {
                    listener.onSendKey(keyCode);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * EPS online PIN; transactionISN must be 6 bytes. An external pad returns an 8-byte block that
     * is re-encrypted here with the built-in PIN key. The built-in path sends command 11 with the
     * same TLV layout as EpsCalPinBlock and reports the 8 reply bytes after the first 3.
     */
    @Override
    public int inputOnlinePinEps(final int[] len, final int timeout, final byte[] transactionISN, final int mKeyIdx, final OnPinPadInputListener listener) {
        try {
            if (transactionISN == null || transactionISN.length != 6 || len == null || len.length == 0 || timeout < 0 || mKeyIdx < 0
                    || listener == null) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                LogUtils.debug("keyIndex:{} TransactionISN:{}", mKeyIdx, ByteUtils.byteArray2HexString(transactionISN));
                return mExternalPinPad.inputOnlinePinEps(len[0], len[len.length - 1], timeout, transactionISN, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        if (retCode == 0 && data != null && data.length == 8) {
                            byte[] pinBlock = null;
                            // desByWKey checks the pad type first, so the type is set to INTERNAL
                            // for this one call to reach the Ddi path, then set back.
                            mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
                            pinBlock = desByWKey(mKeyIdx, WorkKeyTypeEnum.PINKEY, data, data.length, CalcModeEnum.ENCRYPT);
                            mPinPadTypeEnum = PinPadTypeEnum.EXTERNAL;
                            LogUtils.debug("pb:{}", ByteUtils.byteArray2HexString(pinBlock));
                            // A failed re-encryption reports -1 with 8 zero bytes.
                            if (pinBlock != null)
                                listener.onInputResult(0, pinBlock);
                            else
                                listener.onInputResult(-1, new byte[8]);
                        } else
                            listener.onInputResult(retCode, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte keyCode) {

                    }
                });
            } else {
                return inputPin(len, timeout, new OnInputPinListener() {
                    @Override
                    public void onInputResult(int retCode) {
                        LogUtils.debug("onInputResult retCode:{}", retCode);
                        if (retCode == 0) {
                            DBUtils dbUtils = new DBUtils();
                            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                            dbUtils.close();
                            // Without DUKPT, a missing record ends with -7999 here, where
                            // inputOnlinePin reports -7001.
                            if (keyBean == null&&!AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                                LogUtils.error("没有tpk密钥");
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            int tpkIdx=0;
                            if(keyBean!=null){
                                tpkIdx=keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}",tpkIdx);
                            }

                            if (!mIsSupportNewInterface) {
                                LogUtils.error("should support new API");
                                Ddi.ddi_pin_input_cancel();
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }


                            int[] devhandle = new int[10];
                            int iret = Ddi.ddi_pinpad_opendevice(0, devhandle);
                            LogUtils.debug("ddi_pinpad_opendevice ret:{}", iret);
                            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);
                            if (iret != 0) {
                                LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }

                            int inputIdx = 0;
                            byte[] strInfo = new byte[512];
                            // each entry: 1-byte tag, 2-byte big-endian length, value
                            strInfo[inputIdx++] = 0x01;
                            strInfo[inputIdx++] = 0x00;
                            strInfo[inputIdx++] = 0x01;
                            strInfo[inputIdx++] = 0x01;

                            strInfo[inputIdx++] = 0x02;
                            strInfo[inputIdx++] = 0x00;
                            strInfo[inputIdx++] = 0x02;
                            strInfo[inputIdx++] = 0x00;
                            strInfo[inputIdx++] = (byte) tpkIdx;

                            strInfo[inputIdx++] = 0x03;
                            strInfo[inputIdx++] = 0x00;
                            strInfo[inputIdx++] = 0x01;
                            // Tag 3 carries 1 for CBC and 0 otherwise.
                            strInfo[inputIdx++] = (byte) (mCipherMode == CipherModeEnum.CBC ? 0x01 : 0x00);

                            // Tag 4 with the IV appears only for CBC with a non-empty mIv. This
                            // method does not clear mIv.
                            if (mCipherMode == CipherModeEnum.CBC && mIv != null && mIv.length != 0) {
                                strInfo[inputIdx++] = 0x04;
                                byte[] bytes = ByteUtils.short2ByteArrayHigh((short) mIv.length);
                                strInfo[inputIdx++] = bytes[0];
                                strInfo[inputIdx++] = bytes[1];
                                System.arraycopy(mIv, 0, strInfo, inputIdx, mIv.length);
                                inputIdx = inputIdx + mIv.length;
                            }

                            strInfo[inputIdx++] = 0x05;
                            strInfo[inputIdx++] = 0x00;
                            strInfo[inputIdx++] = 0x06;
                            System.arraycopy(transactionISN, 0, strInfo, inputIdx, 6);
                            // Without an IV the body is 22 bytes: 4, 5 and 4 bytes for tags 1 to 3
                            // and 9 for tag 5.
                            inputIdx = inputIdx + 6;

                            LogUtils.debug("kekLen:{} data:{}", inputIdx, ByteUtils.byteArray2HexString(strInfo));
                            byte[] outData = new byte[128];


                            int[] outLen = new int[1];
                            // On failure the device handle opened above is closed. The pending
                            // PIN input is cancelled and -7999 is reported.
                            iret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 11, 0x01, inputIdx, strInfo, outLen, outData);
                            if (iret != 0) {
                                Ddi.ddi_pinpad_closedevice(0, devhandle);
                                LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, devhandle));
                            LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(outData));
                            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

                            LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());

                            byte[] pinBlock = new byte[8];
                            // Bytes 3 to 10 of the reply are reported as the PIN block.
                            System.arraycopy(outData, 3, pinBlock, 0, 8);
                            listener.onInputResult(0, pinBlock);
                            return;
                        }
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }

                    @Override
                    public void onSendKey(byte keyCode) {
                        listener.onSendKey(keyCode);
                    }
                });
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * PIN entry on the external pad, which builds the PIN block itself. Lengths must be 4 to 12,
     * the PAN at least 13 characters, and mAlgMode not DUKPT. The wrapper maps the pad's -6 to
     * -7004 and clears mExOnInputPinListener after reporting.
     */
    @Override
    public int inputPinExternal(final int keyIndex, final int pinLenMin, final int pinLenMax, String pan,
                                int timeoutMillis, final OnPinPadInputListener listener) {
        byte[] panBlock = new byte[8];
        if (pinLenMin < 4 || pinLenMax > 12) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        if (pan == null || pan.length() < 13) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        if (mAlgMode == AlgorithmModeEnum.DUKPT) {
            LogUtils.error("Not support dukpt");
            return -2;
        }
        mExOnInputPinListener = new OnPinPadInputListener() {
            @Override
            public void onInputResult(int retCode, byte[] pin) {
                if (retCode == -6) {
                    retCode = -7004;
                }
                listener.onInputResult(retCode, pin);
                mExOnInputPinListener = null;
            }

            @Override
            public void onSendKey(byte key) {
            }
        };
        // Takes the 12 characters before the last one. For the PAN 1234567890123456 that is
        // 456789012345, packed as 45 67 89 01 23 45 into bytes 2 to 7 after two zero bytes.
        System.arraycopy(ByteUtils.hexString2ByteArray(pan.substring(pan.length() - 12 - 1, pan.length() - 1)), 0, panBlock, 2, 6);
        int ret = mExternalPinPad.inputPinExt(keyIndex, mAlgMode, pinLenMin, pinLenMax, panBlock, timeoutMillis, mExOnInputPinListener);
        LogUtils.debug("inputPinExt {}", ret);
        return ret;

    }

    /**
     * Collects one key component on the built-in pad with exactly mKeyComponentLen entries. On
     * success, component A is processed as type 1, B as 2 and any other mode as 3. The listener
     * gets the check value, or -1 when processing returns null. On failure secure entry mode is
     * exited first. The pending entry is cancelled in both cases.
     */
    @Override
    public int inputSecureKeyComponent(int realIndex, final KeyComponentInputMode keyComponentInputMode, final OnPinpadSecureKeyComponentEntryListener listener) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -2;
            }
            if (keyComponentInputMode == null || listener == null || realIndex < 0) {
                doOnFinishGetPinPress();
                return -2;
            }
            return inputKeyComponentSecure(new int[]{mKeyComponentLen}, realIndex, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int type = keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_A ? 1 :
                                (keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_B ? 2 : 3);

                        byte[] kcvResult = SecureKeyEntryUtil.processKeyComponent(type);
                        if (kcvResult == null) {
                            retCode = -1;
                        } else {
                            retCode = 0;
                        }

                        Ddi.ddi_pin_input_cancel();

                        listener.onInputKeyComponentResult(retCode, kcvResult);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        SecureKeyEntryUtil.exitSecureKeyEntry();
                        listener.onInputKeyComponentResult(retCode, null);
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Collects an 8-entry manager password. Success passes SecureKeyEntryUtil's result to the
     * listener; failure exits secure entry mode and passes the entry's own code.
     */
    @Override
    public int inputSecureManagerPwd(int realIndex, final ManagerPwdInputMode managerPwdInputMode,
                                     final OnPinpadSecureManagerPwdListener listener) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -2;
            }
            if (managerPwdInputMode == null || listener == null || realIndex < 0) {
                doOnFinishGetPinPress();
                return -2;
            }
            return inputKeyComponentSecure(new int[]{8}, realIndex, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret = SecureKeyEntryUtil.processManagerPassword(managerPwdInputMode);
                        Ddi.ddi_pin_input_cancel();

                        listener.onInputPasswordResult(ret);
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        SecureKeyEntryUtil.exitSecureKeyEntry();
                        listener.onInputPasswordResult(retCode);
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }

    }

    /**
     * Reads free text from the hardware keypad of a non-virtual built-in pad, polling every 200
     * ms. Enter reports the buffer; cancel, timeout and other errors report -7004, -7009 or -7999
     * with null. Returns -1 when busy or on a virtual pad, and -5 for an external pad.
     */
    @Override
    public int inputText(final int limitLen, final OnPinPadInputListener listener, final InputModeEnum inputModeEnum) {
        int ret = 0;
        if (listener == null || limitLen < 0 || inputModeEnum == null) {
            return -2;
        }
        try {
            if (isInputting()) {
                return -1;
            }
            if (Model.isVirtualPinPad()) {
                return -1;
            }
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }
            doOnStartGetKey();
            mTimer = new Timer();
            TimerTask timerTask = new TimerTask() {
                byte keyCode;
                int retFromPin;
                int[] key = new int[2];

                @Override
                public void run() {
                    retFromPin = Ddi.ddi_key_read(key);
                    if (retFromPin == 0) {
                        // no key pressed yet
                    } else if (retFromPin == 1) {
                        // The raw code goes through PinPadUtils.keyCodeConvert before any
                        // comparison.
                        keyCode = PinPadUtils.keyCodeConvert(key[0]);
                        if (keyCode == 0x0D) {
                            // The result is reported before the key device closes.
                            listener.onInputResult(0, mBuffer.toByteArray());
                            doOnFinishGetKey();
                        } else if (keyCode == (byte) 0x18) {             // cancel key
                            listener.onInputResult(-7004, null);
                            doOnFinishGetKey();
                        } else {
                            // 0xFE clears the whole buffer; this method has no backspace mode.
                            if (keyCode == (byte) 0xFE) {
                                mBuffer.reset();
                            } else {
                                mBuffer.write(keyCode);
                            }
                            // In PASSWORD mode digits are echoed as '*' but stored as typed, so
                            // the final result holds the real digits.
                            if (inputModeEnum == InputModeEnum.PASSWORD) {
                                if (keyCode >= '0' && keyCode <= '9') {
                                    keyCode = '*';
                                }
                            }
                            listener.onSendKey(keyCode);
                        }
                    } else if (retFromPin == -2) {
                        listener.onInputResult(-7009, null);
                        doOnFinishGetKey();
                    } else if (retFromPin == -5) {
                        listener.onInputResult(-7004, null);
                        doOnFinishGetKey();
                    } else {
                        listener.onInputResult(-7999, null);
                        doOnFinishGetKey();
                    }
                }
            };

            mTimer.schedule(timerTask, 0, 200);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        return ret;
    }

    /**
     * True when the external pad answers a device-info request with 0. Requires mExternalPinPad to
     * exist.
     */
    @Override
    public boolean isExistExtPinPad() {
        return mExternalPinPad.extPinPadGetDeviceInfo()==0;
    }

    /**
     * The internal session counts as busy only while both the listener and the timer are set.
     * Since doOnFinishGetPinPress sets the timer to null, a finished entry is no longer busy even
     * though the listener field remains.
     */
    @Override
    public boolean isInputting() {
        try {
            return (mOnInputPinListener != null && mTimer != null) || mExOnInputPinListener != null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * External pads are probed by encrypting 16 zero bytes with the work key; a non-null result
     * means the key exists. The built-in pad needs a record and then a successful area-1 key check
     * on the slot recorded for the type.
     */
    @Override
    public boolean isKeyExist(int keyIndex, WorkKeyTypeEnum workKeyTypeEnum) {
        if (keyIndex < 0 | workKeyTypeEnum == null) {
            return false;
        }
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                byte[] inputData = new byte[16];
                byte[] outputData = mExternalPinPad.desByWorkKey(keyIndex, workKeyTypeEnum, inputData, 16, DesKeyModeEnum.KEY_ALL, CalcModeEnum.ENCRYPT);
                if(outputData == null){
                    return false;
                } else {
                    return true;
                }
            }
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(keyIndex);
            dbUtils.close();
            if (keyBean == null) {
                return false;
            }
            int ret = -1;
            Ddi.ddi_innerkey_open();
            switch (workKeyTypeEnum) {
                case PINKEY:
                    ret = Ddi.ddi_innerkey_ioctl_key_check(1, keyBean.getTpkRealIndex());
                    break;
                case MACKEY:
                    ret = Ddi.ddi_innerkey_ioctl_key_check(1, keyBean.getTakRealIndex());
                    break;
                case TDKEY:
                    ret = Ddi.ddi_innerkey_ioctl_key_check(1, keyBean.getTdkRealIndex());
                    break;
                case ENCRYPTIONKEY:
                    ret = Ddi.ddi_innerkey_ioctl_key_check(1, keyBean.getTekRealIndex());
                    break;
                default:
                    break;
            }
            Ddi.ddi_innerkey_close();
            return ret == 0 ? true : false;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Imports a master key over serial port port, as SM4 when mAlgMode is SM4. Results map 0 to 0,
     * -2 to -3, -3 to -7004, and anything else to -1.
     */
    @Override
    public int loadKeyByCom(int mKeyIndex, int port) {
        if (mKeyIndex < 0 || port < 0) {
            return -2;
        }
        int ret = -1;
        try {
            mImportMkey = new ImportMkey((mAlgMode == AlgorithmModeEnum.SM4) );
            ret= mImportMkey.byCom(0, port);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        if (ret == 0) {
            return 0;
        } else if (ret == -2) {
            return -3;
        } else if (ret == -3) {
            return -7004;
        } else {
            return -1;
        }
    }

    /**
     * Null is ignored, so the previous mode stays in place.
     */
    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algorithmMode) {
        if (algorithmMode == null) {
            return;
        }
        this.mAlgMode = algorithmMode;
    }

    /**
     * Stores the caller's array itself, not a copy. Null is ignored, so the IV cannot be cleared
     * this way. Many operations set mIv back to null after one use, including writeMKey,
     * writeWKey, generateSessionKey and every CBC chunk loop, so it must be set again before each
     * such call.
     */
    @Override
    public void setCipherInitializationVector(byte[] iv) {
        if (iv == null) {
            return;
        }
        this.mIv = iv;
    }

    @Override
    public void setCipherMode(CipherModeEnum cipherMode) {
        if (cipherMode == null) {
            return;
        }
        this.mCipherMode = cipherMode;
    }

    /**
     * Accepts null, which makes later AES DUKPT calls fail until a type is set.
     */
    @Override
    public void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum generateKeyType) {
        this.dukptAESGenerateKeyTypeEnum = generateKeyType;
    }

    @Override
    public void setDukptAlgorithmMode(DukptAlgorithmModeEnum dukptAlgorithmModeEnum) {
        if (dukptAlgorithmModeEnum == null) {
            return;
        }
        this.dukptAlgorithmModeEnum = dukptAlgorithmModeEnum;
    }

    /**
     * Also pushes the choice to Ddi as 0 for CLEAR and 1 otherwise; a missing native method is
     * only logged.
     */
    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum clearModeEnum) {
        if (clearModeEnum == null) {
            return;
        }
        this.mClearMode = clearModeEnum;
        try {
            Ddi.ddi_pin_set_clear_mode(PinKeyboardClearModeEnum.CLEAR.equals(clearModeEnum) ? 0 : 1);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setPinKeyboardMode(PinKeyboardModeEnum keyboardModeEnum) {
        if (keyboardModeEnum == null) {
            return;
        }
        this.mKeyboardMode = keyboardModeEnum;
    }

    @Override
    public void setPinKeyboardPinMaskMode(PinKeyboardPinMaskModeEnum maskModeEnum) {
        if (maskModeEnum == null) {
            return;
        }
        this.mMaskMode = maskModeEnum;
    }

    @Override
    public void setPinKeyboardViewMode(PinKeyboardViewModeEnum viewModeEnum) {
        if (viewModeEnum == null) {
            return;
        }
        this.mViewMode = viewModeEnum;
    }

    @Override
    public int setPinPadSecureKeyEntryMode(SecureKeyEntryModeEnum skeme) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return -2;
        }
        if (skeme == null) {
            return -2;
        }
        return SecureKeyEntryUtil.setPinpadSecureKeyEntryMode(skeme);
    }

    /**
     * Enters Ddi pin mode with a custom key layout and returns the 10 bytes from
     * ddi_pin_getPinRandom. Returns null on failure or for an external pad.
     */
    @Override
    public byte[] setPinpadLayout(PinpadLayoutEntity pinpadLayout) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }
            if (pinpadLayout == null) {
                return null;
            }
            byte[] bytes = null;
            // Fifteen rectangles of left, top, right, bottom, 60 ints in all, read as four rows:
            // 1, 2, 3, Cancel; 4, 5, 6, Clear; 7, 8, 9, an empty slot; 10, an empty slot, Confirm.
            // Each empty slot is four -1 values.
            int[] layout10key = {
                    pinpadLayout.getKey1().left,
                    pinpadLayout.getKey1().top,
                    pinpadLayout.getKey1().right,
                    pinpadLayout.getKey1().bottom,
                    pinpadLayout.getKey2().left,
                    pinpadLayout.getKey2().top,
                    pinpadLayout.getKey2().right,
                    pinpadLayout.getKey2().bottom,
                    pinpadLayout.getKey3().left,
                    pinpadLayout.getKey3().top,
                    pinpadLayout.getKey3().right,
                    pinpadLayout.getKey3().bottom,
                    pinpadLayout.getKeyCancel().left,
                    pinpadLayout.getKeyCancel().top,
                    pinpadLayout.getKeyCancel().right,
                    pinpadLayout.getKeyCancel().bottom,
                    pinpadLayout.getKey4().left,
                    pinpadLayout.getKey4().top,
                    pinpadLayout.getKey4().right,
                    pinpadLayout.getKey4().bottom,
                    pinpadLayout.getKey5().left,
                    pinpadLayout.getKey5().top,
                    pinpadLayout.getKey5().right,
                    pinpadLayout.getKey5().bottom,
                    pinpadLayout.getKey6().left,
                    pinpadLayout.getKey6().top,
                    pinpadLayout.getKey6().right,
                    pinpadLayout.getKey6().bottom,
                    pinpadLayout.getKeyClear().left,
                    pinpadLayout.getKeyClear().top,
                    pinpadLayout.getKeyClear().right,
                    pinpadLayout.getKeyClear().bottom,
                    pinpadLayout.getKey7().left,
                    pinpadLayout.getKey7().top,
                    pinpadLayout.getKey7().right,
                    pinpadLayout.getKey7().bottom,
                    pinpadLayout.getKey8().left,
                    pinpadLayout.getKey8().top,
                    pinpadLayout.getKey8().right,
                    pinpadLayout.getKey8().bottom,
                    pinpadLayout.getKey9().left,
                    pinpadLayout.getKey9().top,
                    pinpadLayout.getKey9().right,
                    pinpadLayout.getKey9().bottom,
                    -1,
                    -1,
                    -1,
                    -1,
                    pinpadLayout.getKey10().left,
                    pinpadLayout.getKey10().top,
                    pinpadLayout.getKey10().right,
                    pinpadLayout.getKey10().bottom,
                    -1,
                    -1,
                    -1,
                    -1,
                    pinpadLayout.getKeyConfirm().left,
                    pinpadLayout.getKeyConfirm().top,
                    pinpadLayout.getKeyConfirm().right,
                    pinpadLayout.getKeyConfirm().bottom
            };

            // Mode 2 is passed with the layout. A nonzero result returns null before anything else
            // changes.
            int ret = Ddi.ddi_enter_pinMode(2, layout10key);
            if (ret != 0) {
                return null;
            }

            try {
                if (mKeyboardMode != null) {
                    switch (mKeyboardMode) {
                        case FIXED:
                            Ddi.ddi_pin_set_random_mode(1);
                            break;
                        default:
                            Ddi.ddi_pin_set_random_mode(0);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }
            bytes = new byte[10];
            ret = Ddi.ddi_pin_getPinRandom(bytes);
            if (ret != 0) {
                return null;
            }
            // Set only after all Ddi steps succeed. The next PIN entry then reads keys through Ddi
            // pin mode instead of PinControl, and doOnFinishGetPinPress or initPinPad clears the
            // flag again, so a layout covers one entry.
            mIsHaveSetPinpadLayout = true;
            return bytes;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same layout and flow as setPinpadLayout, but through SecureKeyEntryUtil for secure key
     * entry.
     */
    @Override
    public byte[] setPinpadSecureKeyEntryLayout(PinpadSecureKeyLayoutEntity pinpadLayout) {
        try {
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return null;
            }
            if (pinpadLayout == null) {
                return null;
            }
            byte[] bytes = null;
            int[] layout10key = {
                    pinpadLayout.getKey1().left,
                    pinpadLayout.getKey1().top,
                    pinpadLayout.getKey1().right,
                    pinpadLayout.getKey1().bottom,
                    pinpadLayout.getKey2().left,
                    pinpadLayout.getKey2().top,
                    pinpadLayout.getKey2().right,
                    pinpadLayout.getKey2().bottom,
                    pinpadLayout.getKey3().left,
                    pinpadLayout.getKey3().top,
                    pinpadLayout.getKey3().right,
                    pinpadLayout.getKey3().bottom,
                    pinpadLayout.getKeyCancel().left,
                    pinpadLayout.getKeyCancel().top,
                    pinpadLayout.getKeyCancel().right,
                    pinpadLayout.getKeyCancel().bottom,
                    pinpadLayout.getKey4().left,
                    pinpadLayout.getKey4().top,
                    pinpadLayout.getKey4().right,
                    pinpadLayout.getKey4().bottom,
                    pinpadLayout.getKey5().left,
                    pinpadLayout.getKey5().top,
                    pinpadLayout.getKey5().right,
                    pinpadLayout.getKey5().bottom,
                    pinpadLayout.getKey6().left,
                    pinpadLayout.getKey6().top,
                    pinpadLayout.getKey6().right,
                    pinpadLayout.getKey6().bottom,
                    pinpadLayout.getKeyClear().left,
                    pinpadLayout.getKeyClear().top,
                    pinpadLayout.getKeyClear().right,
                    pinpadLayout.getKeyClear().bottom,
                    pinpadLayout.getKey7().left,
                    pinpadLayout.getKey7().top,
                    pinpadLayout.getKey7().right,
                    pinpadLayout.getKey7().bottom,
                    pinpadLayout.getKey8().left,
                    pinpadLayout.getKey8().top,
                    pinpadLayout.getKey8().right,
                    pinpadLayout.getKey8().bottom,
                    pinpadLayout.getKey9().left,
                    pinpadLayout.getKey9().top,
                    pinpadLayout.getKey9().right,
                    pinpadLayout.getKey9().bottom,
                    -1,
                    -1,
                    -1,
                    -1,
                    pinpadLayout.getKey10().left,
                    pinpadLayout.getKey10().top,
                    pinpadLayout.getKey10().right,
                    pinpadLayout.getKey10().bottom,
                    -1,
                    -1,
                    -1,
                    -1,
                    pinpadLayout.getKeyConfirm().left,
                    pinpadLayout.getKeyConfirm().top,
                    pinpadLayout.getKeyConfirm().right,
                    pinpadLayout.getKeyConfirm().bottom
            };

            int ret = SecureKeyEntryUtil.setPinpadLayout(2, layout10key);
            if (ret != 0) {
                return null;
            }

            try {
                if (mKeyboardMode != null) {
                    switch (mKeyboardMode) {
                        case FIXED:
                            SecureKeyEntryUtil.setRandomMode(1);
                            break;
                        default:
                            SecureKeyEntryUtil.setRandomMode(0);
                            break;
                    }
                }
            } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
                LogUtils.error("ddi_pin_set_random_mode error: {}", e);
            }
            bytes = new byte[10];
            ret = SecureKeyEntryUtil.getPinpadLayoutRandom(bytes);
            if (ret != 0) {
                return null;
            }
            mIsHaveSetPinpadLayout = true;
            return bytes;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Writes a Bseed key through NetsKeyUtil on the built-in pad, decrypted by keyEncryptKey with
     * mIv, which is cleared afterwards. The two indexes must differ and stay below
     * MKEY_EXTERNAL_MAX_INDEX. The length must be a positive multiple of 8 within the array.
     */
    @Override
    public int writeBseedKey(int newKeyIndex, byte[] encryptData, int encryptDataLen, int keyEncryptKey) {
        try {
            if (encryptData == null || encryptData.length <= 0) {
                return -2;
            }
            if (newKeyIndex < 0 || keyEncryptKey < 0) {
                return -2;
            }
            if (newKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX ||
                    keyEncryptKey >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX ||
                    newKeyIndex == keyEncryptKey) {
                return -7002;
            }
            if (encryptDataLen < 8 || encryptDataLen % 8 > 0 || encryptDataLen > encryptData.length) {
                return -7008;
            }

            LogUtils.debug("writeBseedKey, bseedKeyIndex:{} bseedKeyData:{} bseedKeyDataLen:{} kekIndex:{}",
                    newKeyIndex, ByteUtils.byteArray2HexString(encryptData), encryptDataLen, keyEncryptKey);
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }
            int ret = NetsKeyUtil.writeBseedKey(keyEncryptKey, newKeyIndex, encryptData, mIv);
            mIv = null;
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 写主密钥，解密用的主密钥需要在库中或底层存在
     *
     * @param mKeyIndex    主密钥索引
     * @param mKey         主密钥密文
     * @param keyLen       密文长度
     * @param decMKeyIndex 解密主密钥索引
     * @return 成功0
     */
    @Override
    public int writeMKey(int mKeyIndex, byte mKey[], int keyLen, int decMKeyIndex) {
        // Checks run in order: null or negative input (-2), index range (-7002), length (-7008). A
        // 12-byte key fails the length check; 16 passes.
        try {
            int ret = -1;
            if (mKey == null || mKey.length <= 0 || mKeyIndex < 0 || decMKeyIndex < 0) {
                return -2;
            }
            if (mKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }
            if (keyLen < 8 || keyLen % 8 > 0 || keyLen > mKey.length) {
                return -7008;
            }
            LogUtils.debug("writeMKey cipher keyData {}", ByteUtils.byteArray2HexStringWithSpace(mKey));
            // External pads decrypt and store the key themselves; only keyLen bytes are sent.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                ret = mExternalPinPad.writeMasterKey(mKeyIndex, Arrays.copyOf(mKey, keyLen), decMKeyIndex, mAlgMode);
                return ret;
            } else {
                DBUtils dbUtils = new DBUtils();
                KeyBean bean = dbUtils.queryBymKeyIndex(decMKeyIndex);

                // A decrypting key missing from the table is registered if the device confirms it,
                // on the newer interface only; otherwise -7001 is returned.
                if (bean == null) {
                    if (mIsSupportNewInterface) {
                        Ddi.ddi_innerkey_open();
                        int checkRet = Ddi.ddi_innerkey_ioctl_key_check(0, decMKeyIndex);
                        Ddi.ddi_innerkey_close();
                        if (checkRet != 0) {
                            dbUtils.close();
                            return -7001;
                        }
                        LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyIndex);
                        bean = new KeyBean(decMKeyIndex, decMKeyIndex, 0);
                        dbUtils.addKey(bean);
                    } else {
                        dbUtils.close();
                        return -7001;
                    }
                }

                // Older interface, DES only. The cipher is decrypted with the decrypting master
                // key, then injected into the real slot from getRealIndex, whose second argument
                // is 0 for an 8-byte key and 1 otherwise. The record stores that real slot.
                if (!mIsSupportNewInterface) {
                    if (mAlgMode == AlgorithmModeEnum.SM4) {
                        dbUtils.close();
                        return -1;
                    }

                    byte[] pszKeyData = new byte[keyLen];
                    int IsDouble = keyLen == 8 ? 0 : 1;

                    LogUtils.debug("writeMKey decMKeyIdx {} decMKeyRealIdx {}", decMKeyIndex, bean.getmKeyRealIndex());

                    Ddi.ddi_innerkey_open();
                    ret = Ddi.ddi_innerkey_decrypt(bean.getIsTmsKey() == 1 ? 1 : 0, bean.getmKeyRealIndex(), keyLen, mKey, pszKeyData);

                    if (ret == 0) {
                        int mkIndex = IsDouble == 0 ? 0 : 1;//单倍长 0，双倍长1
                        int mKeyRealIdx = PinPadUtils.getRealIndex(0, mkIndex, mKeyIndex);

                        LogUtils.debug("writeMKey mKeyRealIdx {}", mKeyRealIdx);

                        ret = Ddi.ddi_innerkey_ioctl_tkey_inject(0, mKeyRealIdx);
                        if (ret == 0) {
                            bean = new KeyBean(mKeyIndex, mKeyRealIdx, 0);
                            dbUtils.addKey(bean);
                        }
                    }
                    Ddi.ddi_innerkey_close();
                    dbUtils.close();
                    if (ret == 0) return 0;
                    else return -1;
                }

                byte[] ecbKeyValue = new byte[keyLen];
                int[] handle = new int[1];

                Ddi.ddi_innerkey_open();
                switch (mAlgMode) {
                    case DES:
                        // Newer interface: mKeyIndex is passed to the decrypt call together with
                        // the cipher mode and mIv, and mIv is then cleared. The record keeps the
                        // logical index as its real index.
                        ret = Ddi.ddi_innerkey_des_decrypt(0, bean.getmKeyRealIndex(), mKeyIndex, getCipherValue(mCipherMode), mIv, mKey, keyLen, ecbKeyValue);
                        mIv = null;
                        break;
                    case SM4:
                        ret = Ddi.ddi_innerkey_nes_sm4_decrypt(0, bean.getmKeyRealIndex(), mKeyIndex, getCipherValue(mCipherMode), mIv, mKey, keyLen, ecbKeyValue, handle);
                        mIv = null;
                        break;
                    default:
                        ret = -1;
                        break;
                }
                // The record is added only when the device call succeeded.
                if (ret == 0) {
                    dbUtils.addKey(new KeyBean(mKeyIndex, mKeyIndex, 0));
                    dbUtils.close();
                } else {
                    dbUtils.close();
                }
                Ddi.ddi_innerkey_close();
                if (ret == 0) return 0;
                else return -1;
            }
        } catch (Exception | NoSuchMethodError |
                UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 控制板写gkm主密钥
     *
     * @param gkmKeyIdx     索引
     * @param gkmKeyData    gkm密文
     * @param gkmKeyDataLen gkm密文长度
     * @param decMKeyIndex  解密主密钥索引
     */
    @Override
    public int writeGkmKey(int gkmKeyIdx, byte[] gkmKeyData, int gkmKeyDataLen, int decMKeyIndex) {
        // Writes a GKM key through NetsKeyUtil with mIv, which is cleared afterwards. Validation
        // matches writeBseedKey, and an external pad gives -5.
        try {
            if (gkmKeyData == null || gkmKeyData.length <= 0 || gkmKeyIdx < 0 || decMKeyIndex < 0) {
                return -2;
            }
            if (gkmKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || gkmKeyIdx == decMKeyIndex) {
                return -7002;
            }
            if (gkmKeyDataLen < 8 || gkmKeyDataLen % 8 > 0 || gkmKeyDataLen > gkmKeyData.length) {
                return -7008;
            }
            LogUtils.debug("writeGkmKey, gkmKeyIndex:{} gkmKeyData:{} gkmKeyDataLen:{} kekIndex:{}",
                    gkmKeyIdx, ByteUtils.byteArray2HexString(gkmKeyData), gkmKeyDataLen, decMKeyIndex);
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }
            int result = NetsKeyUtil.writeGkmKey(decMKeyIndex, gkmKeyIdx, gkmKeyData, mIv);
            mIv = null;
            return result;
        } catch (Exception | NoSuchMethodError |
                UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 写KEK
     *
     * @param KEKIndex     索引
     * @param KEKData      kek密文
     * @param KEKDataLen   kek密文长度
     * @param decMKeyIndex 解密主密钥索引
     * @param algorithm    解密所用算法
     */
    @Override
    public int writeKek(int KEKIndex, byte[] KEKData, int KEKDataLen, int decMKeyIndex, DecryptKeyAlgorithmEnum algorithm) {
        // Writes a KEK decrypted by a master key through NetsKeyUtil, on the newer interface only.
        // Index and length checks come first, then -5 for an external pad, then the decrypting key
        // must be known or -7001 is returned. On success the KEK is recorded with its own index as
        // its real index.
        try {
            int ret = -1;
            if (KEKData == null || KEKData.length <= 0 || KEKIndex < 0 || decMKeyIndex < 0) {
                return -2;
            }
            if (KEKIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || KEKIndex == decMKeyIndex) {
                return -7002;
            }
            if (KEKDataLen < 8 || KEKDataLen % 8 > 0 || KEKDataLen > KEKData.length) {
                return -7008;
            }
            LogUtils.debug("writeKek, kekIdx:{} keyData:{} keyDataLen:{} decMKeyIdx:{} algorithmEnum:{}",
                    KEKIndex, ByteUtils.byteArray2HexString(KEKData), KEKDataLen, decMKeyIndex, algorithm);

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }
            DBUtils dbUtils = new DBUtils();
            KeyBean bean = dbUtils.queryBymKeyIndex(decMKeyIndex);
            if (bean == null) {
                if (mIsSupportNewInterface) {
                    Ddi.ddi_innerkey_open();
                    int checkRet = Ddi.ddi_innerkey_ioctl_key_check(0, decMKeyIndex);
                    Ddi.ddi_innerkey_close();
                    if (checkRet != 0) {
                        dbUtils.close();
                        return -7001;
                    }
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", decMKeyIndex);
                    bean = new KeyBean(decMKeyIndex, decMKeyIndex, 0);
                    dbUtils.addKey(bean);
                } else {
                    dbUtils.close();
                    return -7001;
                }
            }
            if (!mIsSupportNewInterface) {
                LogUtils.error("不支持新接口");
                dbUtils.close();
                return -1;
            }
            // NetsKeyUtil gets the decrypting key's real slot, not its logical index.
            ret = NetsKeyUtil.writeKek(KEKIndex, KEKData, KEKDataLen, bean.getmKeyRealIndex(), algorithm);
            if (ret == 0) {
                dbUtils.addKey(new KeyBean(KEKIndex, KEKIndex, 0));
                dbUtils.close();
                return 0;
            } else {
                dbUtils.close();
                return -1;
            }
        } catch (Exception | NoSuchMethodError |
                UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 注入工作密钥
     *
     * @param keyIdx  主密钥索引
     * @param keyType 密钥类型
     * @param keyData 密钥密文
     * @param dataLen 密钥密文长度
     * @return 成功0 失败-1
     */
    @Override
    public int writeWKey(int keyIdx, WorkKeyTypeEnum keyType, byte[] keyData, int dataLen) {
        // Writes a work key encrypted under the master key at keyIdx. Its slot is keyIdx × 4 plus
        // 0 for MAC, 1 for PIN, 2 for TD and 3 for any other type, so a PIN key under master 5
        // goes to slot 21. The older interface first maps keyIdx × 4 through getRealIndex. The
        // record is updated only on success.
        try {
            int ret = -1;
            if (keyData == null || keyData.length <= 0 || keyIdx < 0) {
                return -2;
            }
            if (dataLen < 8 || dataLen % 8 > 0 || dataLen > keyData.length) {
                return -7008;
            }
            if (keyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }
            LogUtils.debug("writeWKey keyData {},keyType {}", ByteUtils.byteArray2HexStringWithSpace(keyData), keyType);

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                ret = mExternalPinPad.writeWorkKey(keyIdx, keyType, Arrays.copyOf(keyData, dataLen), mAlgMode);
                LogUtils.debug("writeWorkKey mKeyIdx = {}; result = {} ", keyIdx, ret);
                return ret;
            }

            DBUtils dbUtils = new DBUtils();
            KeyBean bean = dbUtils.queryBymKeyIndex(keyIdx);

            if (bean == null) {
                if (mIsSupportNewInterface) {
                    Ddi.ddi_innerkey_open();
                    int checkRet = Ddi.ddi_innerkey_ioctl_key_check(0, keyIdx);
                    Ddi.ddi_innerkey_close();
                    if (checkRet != 0) {
                        dbUtils.close();
                        return -7001;
                    }
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", keyIdx);
                    bean = new KeyBean(keyIdx, keyIdx, 0);
                    dbUtils.addKey(bean);
                } else {
                    dbUtils.close();
                    return -7001;
                }
            }

            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", keyIdx, bean.getmKeyRealIndex());
            if (!mIsSupportNewInterface) {
                if (mAlgMode == AlgorithmModeEnum.SM4) {
                    return -1;
                }

                byte[] ecbKeyValue = new byte[dataLen];
                Ddi.ddi_innerkey_open();

                ret = Ddi.ddi_innerkey_decrypt(bean.getIsTmsKey() == 1 ? 1 : 0, bean.getmKeyRealIndex(), dataLen, keyData, ecbKeyValue);
                if (ret == 0) {
                    // On the older interface an 8-byte key counts as single length (0) and a
                    // longer one as double (1) for getRealIndex.
                    int IsDouble = dataLen == 8 ? 0 : 1;//单倍长0，双倍长1
                    int wkRealIdx = PinPadUtils.getRealIndex(1, IsDouble, keyIdx * 4);

                    if (keyType == WorkKeyTypeEnum.MACKEY) {
                        bean.setTakRealIndex(wkRealIdx);
                        LogUtils.debug("wKey is tak,idx {}", wkRealIdx);
                    } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                        wkRealIdx = wkRealIdx + 1;
                        bean.setTpkRealIndex(wkRealIdx);
                        LogUtils.debug("wKey is tpk,idx {}", wkRealIdx);
                    } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                        wkRealIdx = wkRealIdx + 2;
                        bean.setTdkRealIndex(wkRealIdx);
                        LogUtils.debug("wKey is tdk,idx {}", wkRealIdx);
                    } else {
                        wkRealIdx = wkRealIdx + 3;
                        bean.setTekRealIndex(wkRealIdx);
                        LogUtils.debug("wKey is tek,idx {}", wkRealIdx);
                    }

                    LogUtils.debug("loadWKey realwKeyIdx {}", wkRealIdx);

                    // TMS keys inject the decrypted value; other keys use the ioctl inject, which
                    // takes only the slot.
                    ret = bean.getIsTmsKey() == 1 ? Ddi.ddi_innerkey_inject(1, wkRealIdx, ecbKeyValue) : Ddi.ddi_innerkey_ioctl_tkey_inject(1, wkRealIdx);
                    if (ret == 0) {
                        dbUtils.addKey(bean);
                    }
                }
                Ddi.ddi_innerkey_close();
                dbUtils.close();
                if (ret == 0) {
                    return 0;
                }
                return -1;
            }

            Ddi.ddi_innerkey_open();
            int wkRealIdx = keyIdx * 4;
            if (keyType == WorkKeyTypeEnum.MACKEY) {
                bean.setTakRealIndex(wkRealIdx);
                LogUtils.debug("wKey is tak,idx {}", wkRealIdx);
            } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                wkRealIdx = wkRealIdx + 1;
                bean.setTpkRealIndex(wkRealIdx);
                LogUtils.debug("wKey is tpk,idx {}", wkRealIdx);
            } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                wkRealIdx = wkRealIdx + 2;
                bean.setTdkRealIndex(wkRealIdx);
                LogUtils.debug("wKey is tdk,idx {}", wkRealIdx);
            } else {
                wkRealIdx = wkRealIdx + 3;
                bean.setTekRealIndex(wkRealIdx);
                LogUtils.debug("wKey is tek,idx {}", wkRealIdx);
            }
            byte[] checkValue = new byte[16];
            // For DES the algorithm byte depends on the key length (8, 16 or other). The 16-byte
            // check value is only logged.
            ret = Ddi.ddi_innerkey_update_wk(getAlgrithmValue(mAlgMode, dataLen),
                    bean.getmKeyRealIndex(), wkRealIdx, getCipherValue(mCipherMode), mIv, keyData, dataLen,
                    checkValue, checkValue.length);
            mIv = null;
            LogUtils.debug("checkValue:{}", ByteUtils.byteArray2HexString(checkValue));
            Ddi.ddi_innerkey_close();
            if (ret == 0) {
                dbUtils.addKey(bean);
                dbUtils.close();
                return 0;
            } else {
                dbUtils.close();
                return -1;
            }
        } catch (Exception | NoSuchMethodError |
                UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 通过KEK写工作密钥
     *
     * @param KEKIndex        KEK索引
     * @param keyData         密钥密文
     * @param keyDataLen      密钥密文长度
     * @param decKEKIdx       工作密钥所属的主密钥索引
     * @param keyType         密钥类型
     * @param kekEncAlgorithm 解密算法
     */
    @Override
    public int writeWKeyByKek(int KEKIndex, byte[] keyData, int keyDataLen, int decKEKIdx, WorkKeyTypeEnum keyType, DecryptKeyAlgorithmEnum kekEncAlgorithm) {
        // Writes a work key decrypted by the KEK at KEKIndex into slot decKEKIdx × 4 plus the same
        // type offset writeWKey uses, and records it under decKEKIdx. Needs the newer interface
        // and a known decKEKIdx record.
        try {
            int ret = -1;
            if (keyData == null || keyData.length <= 0 || decKEKIdx < 0 || KEKIndex < 0) {
                return -2;
            }
            if (keyDataLen < 8 || keyDataLen % 8 > 0 || keyDataLen > keyData.length) {
                return -7008;
            }
            if (decKEKIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || KEKIndex == decKEKIdx) {
                return -7002;
            }
            LogUtils.debug("writeWKeyByKek, kekIdx:{} keyData:{} keyDataLen:{} tmkIndex:{} keyType:{} algorithmEnum:{}",
                    KEKIndex, ByteUtils.byteArray2HexString(keyData), keyDataLen, decKEKIdx, keyType, kekEncAlgorithm);

            DBUtils dbUtils = new DBUtils();
            KeyBean bean = dbUtils.queryBymKeyIndex(decKEKIdx);
            if (bean == null) {
                if (mIsSupportNewInterface) {
                    Ddi.ddi_innerkey_open();
                    int checkRet = Ddi.ddi_innerkey_ioctl_key_check(0, decKEKIdx);
                    Ddi.ddi_innerkey_close();
                    if (checkRet != 0) {
                        dbUtils.close();
                        return -7001;
                    }
                    LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", decKEKIdx);
                    bean = new KeyBean(decKEKIdx, decKEKIdx, 0);
                    dbUtils.addKey(bean);
                } else {
                    dbUtils.close();
                    return -7001;
                }
            }
            LogUtils.debug("writeWKey mKeyIdx {} realmKeyIdx {}", decKEKIdx, bean.getmKeyRealIndex());
            if (!mIsSupportNewInterface) {
                LogUtils.error("不支持新接口");
                dbUtils.close();
                return -1;
            }
            int wkRealIdx = decKEKIdx * 4;
            if (keyType == WorkKeyTypeEnum.MACKEY) {
                bean.setTakRealIndex(wkRealIdx);
                LogUtils.debug("wKey is tak,idx {}", wkRealIdx);
            } else if (keyType == WorkKeyTypeEnum.PINKEY) {
                wkRealIdx = wkRealIdx + 1;
                bean.setTpkRealIndex(wkRealIdx);
                LogUtils.debug("wKey is tpk,idx {}", wkRealIdx);
            } else if (keyType == WorkKeyTypeEnum.TDKEY) {
                wkRealIdx = wkRealIdx + 2;
                bean.setTdkRealIndex(wkRealIdx);
                LogUtils.debug("wKey is tdk,idx {}", wkRealIdx);
            } else {
                wkRealIdx = wkRealIdx + 3;
                bean.setTekRealIndex(wkRealIdx);
                LogUtils.debug("wKey is tek,idx {}", wkRealIdx);
            }
            ret = NetsKeyUtil.writeWKeyByKek(KEKIndex, keyData, keyDataLen, wkRealIdx, kekEncAlgorithm);
            if (ret == 0) {
                dbUtils.addKey(bean);
                dbUtils.close();
                return 0;
            } else {
                dbUtils.close();
                return -1;
            }
        } catch (Exception | NoSuchMethodError |
                UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * 注入mkey写密钥
     *
     * @param pszMKeyIdx 主密钥索引
     * @param mKeyType   算法类型
     * @param mkIdx      下发给密码键盘的索引参数
     * @param mKeyUsage  主密钥用途
     * @param nVerNo     版本号
     * @param pKEKData   密钥数据密文
     * @param dataLen    密钥长度
     * @return 失败-1，否则为底层返回值
     */
    @Override
    public int writeMkeyBySecretData(int pszMKeyIdx, AlgorithmModeEnum mKeyType, int mkIdx, int mKeyUsage, int nVerNo, byte[] pKEKData, int dataLen) {
        // Loads master key data through the pin pad device without argument checks. DES gives type
        // 0, SM4 3 and every other mode 0. Negative device results become -1; zero and positive
        // values pass through, and the key table is not updated.
        int[] handle = new int[1];
        if (Ddi.ddi_pinpad_opendevice(0, handle) != 0) return -1;
        int type = 0;
        switch (mKeyType) {
            case DES:
                type = 0;
                break;
            case SM4:
                type = 3;
                break;
        }
        int ret = Ddi.ddi_pinpad_loadmkdata(handle[0], mkIdx, (byte) type, pszMKeyIdx, mKeyUsage, nVerNo, dataLen, pKEKData);
        Ddi.ddi_pinpad_closedevice(0, handle);
        if (ret < 0) {
            return -1;
        }
        return ret;
    }

    /**
     * 通过TEK注入主密钥
     *
     * @param pszMKeyIdx 主密钥索引
     * @param pKEKData   密钥密文
     * @param dataLen    长度
     * @param nTEKIdx    TEK索引（0-9）
     * @return 0-成功，-1-失败
     */
    @Override
    public int writeMkeyByTek(int pszMKeyIdx, byte[] pKEKData, int dataLen, int nTEKIdx) {
        // Writes a master key encrypted under TEK 0 to 9. External pads receive it through
        // writeEncMasterKey. The built-in pad decrypts it using getAlgrithmValue, the cipher mode
        // and mIv, clears mIv, and records the index as both logical and real.
        try {
            int ret = -1;
            if (pKEKData == null || pKEKData.length <= 0 || pszMKeyIdx < 0 || nTEKIdx < 0) {
                return -2;
            }

            if (pszMKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || nTEKIdx > 9) {
                return -7002;
            }

            if (dataLen < 8 || dataLen % 8 > 0 || dataLen > pKEKData.length) {
                return -7008;
            }

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                ret = mExternalPinPad.writeEncMasterKey(pszMKeyIdx, Arrays.copyOf(pKEKData, dataLen));
                return ret;
            } else {
                Ddi.ddi_innerkey_open();
                ret = Ddi.ddi_innerkey_update_mk_cipher(getAlgrithmValue(mAlgMode, dataLen), (byte) nTEKIdx,
                        (byte) pszMKeyIdx,
                        getCipherValue(mCipherMode), mIv,
                        pKEKData, dataLen, (byte) 0, new byte[dataLen]);
                mIv = null;

                Ddi.ddi_innerkey_close();

                if (ret == 0) {
                    DBUtils mDBUtils = new DBUtils();
                    KeyBean bean = new KeyBean(pszMKeyIdx, pszMKeyIdx, 0);
                    mDBUtils.addKey(bean);
                    mDBUtils.close();
                    return 0;
                } else {
                    return -1;
                }
            }
        } catch (Exception | NoSuchMethodError |
                UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }


    /**
     * 写入安全加密键
     *
     * @return 密钥分量处理结果，外置键盘返回null
     */
    @Override
    public byte[] writeSecureEntryKey() {
        // Finishes secure key entry by processing type 0. On success the key is recorded at
        // mKeyIndex with a real slot from getRealIndex, which is given half of mKeyComponentLen,
        // 16 for a 32-entry component.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return null;
        }
        byte[] response = SecureKeyEntryUtil.processKeyComponent(0);
        if (response != null) {
            int realIdx = PinPadUtils.getRealIndex(0, mKeyComponentLen / 2,
                    mKeyIndex);
            DBUtils dbUtils = new DBUtils();
            dbUtils.addKey(new KeyBean(mKeyIndex, realIdx, 0));
            dbUtils.close();
        }

        return response;
    }


    /**
     * 初始化外设键盘控制板的通讯
     *
     * @param result
     * @param cfgEntity 串口配置
     */
    @Override
    public int initExternalPinPadComm(int result, SerialCfgEntity cfgEntity) {
        // Builds the ExternalPinPad for a serial configuration and replaces any existing one;
        // mCommInterface is left unchanged.
        mExternalPinPad = new ExternalPinPad(result, cfgEntity);
        return 0;
    }

    /**
     * 计算pinblock
     */
    @Override
    public int inputOnlinePin(final int[] pinLen, int keyIndex, final byte[] panBlock, final int mKeyIdx, PinAlgorithmModeEnum pinAlgMode, final OnPinPadInputListener listener) {
        // Online PIN variant that takes the PAN as ASCII bytes of at least 13 characters; the 12
        // characters before the last are packed into an 8-byte PAN block. The newer interface
        // builds a DES block (8 bytes), an SM4 block (16 bytes, PAN block in the second half) or a
        // DUKPT block. Result codes follow the other inputOnlinePin.
        try {
            if (panBlock == null
                    || panBlock.length < 13
                    || pinLen == null
                    || pinLen.length == 0
                    || keyIndex < 0
                    || mKeyIdx < 0
                    || pinAlgMode == null
                    || listener == null
            ) {
                LogUtils.error("panBlock error");
                doOnFinishGetPinPress();
                return -2;
            }
            return inputPin(pinLen, keyIndex, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        int ret;
                        byte[] pinBlock = new byte[8];
                        {
                            int tpkRealIdx = 0;
                            DBUtils dbUtils = new DBUtils();
                            KeyBean keyBean = dbUtils.queryBymKeyIndex(mKeyIdx);
                            dbUtils.close();
                            if (keyBean == null && !AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                                LogUtils.error("没有tpk密钥");
                                ret = -7001;
                            } else {
                                if (keyBean != null) {
                                    tpkRealIdx = keyBean.getTpkRealIndex();
                                    LogUtils.debug("tpkIdx {}", tpkRealIdx);
                                }
                                byte[] pan = new byte[8];
                                if (panBlock != null) {
                                    String panStr = ByteUtils.asciiByteArray2String(panBlock);
                                    // For the ASCII PAN 1234567890123456 the PAN block is 00 00 45
                                    // 67 89 01 23 45.
                                    System.arraycopy(ByteUtils.hexString2ByteArray(panStr.substring(panStr.length() - 13, panStr.length() - 1)), 0, pan, 2, 6);
                                    LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                                }
                                if (!mIsSupportNewInterface) {
                                    ret = -1;
                                    switch (mAlgMode) {
                                        case DES:
                                            ret = Ddi.ddi_pin_getonlinepinblock(0, tpkRealIdx, 8, pan, pinBlock);
                                            break;
                                        case SM4:
                                            break;
                                    }
                                } else {
                                    ret = -1;
                                    int len[] = {0};
                                    Ddi.ddi_innerkey_open();
                                    switch (mAlgMode) {
                                        case DES:
                                            // The cipher flag is 1 for CBC and 0 otherwise, and
                                            // mIv is cleared after the call.
                                            ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0, tpkRealIdx, mCipherMode == CipherModeEnum.CBC ? (byte) 1 : (byte) 0, mIv, 8, pan, len, pinBlock);
                                            mIv = null;
                                            break;
                                        case SM4:
                                            byte pan1[] = new byte[16];
                                            pinBlock = new byte[16];
                                            // SM4 places the 8-byte PAN block in bytes 8 to 15 of
                                            // a 16-byte buffer, with zeros before it.
                                            System.arraycopy(pan, 0, pan1, 8, 8);
                                            ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0x03, tpkRealIdx, mCipherMode == CipherModeEnum.CBC ? (byte) 1 : (byte) 0, mIv, 16, pan1, len, pinBlock);
                                            mIv = null;
                                            break;
                                        case DUKPT:
                                            int sec = 0;
                                            int idx = mKeyIdx;
                                            if (mKeyIdx < 10) {
                                                sec = 0;
                                            } else {
                                                idx = mKeyIdx - 10;
                                                sec = 1;
                                            }
                                            // AES DUKPT receives the 8-byte PAN block; the Ddi
                                            // path receives only its 6 PAN bytes.
                                            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                                                if (dukptAESGenerateKeyTypeEnum != null) {
                                                    ret = DukptUtils.dukptCalculatePin(sec, idx, pinAlgMode, dukptAESGenerateKeyTypeEnum, pan, pinBlock);
                                                } else {
                                                    LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                                }
                                            } else {
                                                byte[] pan2 = new byte[6];
                                                if (panBlock != null) {
                                                    String panStr = ByteUtils.asciiByteArray2String(panBlock);
                                                    System.arraycopy(ByteUtils.hexString2ByteArray(panStr.substring(panStr.length() - 13, panStr.length() - 1)), 0, pan2, 0, 6);
                                                    LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan2));
                                                }
                                                Ddi.ddi_dukpt_open();
                                                ret = Ddi.ddi_dukpt_get_pin((byte) sec, idx, 0, pan2, pinBlock);
                                                Ddi.ddi_dukpt_close();
                                            }
                                            break;
                                    }
                                    Ddi.ddi_innerkey_close();
                                }
                                LogUtils.debug("ddi_pin_getonlinepinblock return {}", ret);
                                LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(pinBlock));
                            }
                        }
                        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
                        if (ret == 0) {
                            listener.onInputResult(0, pinBlock);
                        } else if (ret == -7001) {
                            listener.onInputResult(-7001, new byte[8]);
                        } else {
                            listener.onInputResult(-7999, new byte[8]);
                        }
                    } else {
                        Ddi.ddi_pin_input_cancel();
                        listener.onInputResult(retCode, new byte[8]);
                    }
                }

                @Override
                public void onSendKey(byte key) {
                    listener.onSendKey(key);
                }
            });
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        // Success returns from inside the try, so -1 here follows an exception.
        return -1;
    }

    /**
     * 判断密钥是否存在
     */
    @Override
    public boolean isKeyExist(int keyIdx) {
        // External pads are probed by encrypting 16 zero bytes with the master key under DES. The
        // built-in pad returns true for a recorded key. Otherwise, on the newer interface, a
        // successful device key check registers the key and returns true.
        if (keyIdx >= 0) {
            try {
                if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                    return mExternalPinPad.calcByMasterKey(keyIdx, new byte[16], 16, AlgorithmModeEnum.DES, CalcModeEnum.ENCRYPT) != null;
                }
                DBUtils dbUtils = new DBUtils();
                KeyBean keyBean = dbUtils.queryBymKeyIndex(keyIdx);
                if (keyBean == null) {
                    if (!mIsSupportNewInterface) {
                        dbUtils.close();
                        return false;
                    }
                    int ret;
                    {
                        Ddi.ddi_innerkey_open();
                        ret = Ddi.ddi_innerkey_ioctl_key_check(0, keyIdx);
                        Ddi.ddi_innerkey_close();
                    }
                    if (ret == 0) {
                        dbUtils.addKey(new KeyBean(keyIdx, keyIdx, 0));
                        dbUtils.close();
                        return true;
                    }
                    dbUtils.close();
                    return false;
                } else {
                    dbUtils.close();
                    return true;
                }
            } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 计算dukpt数据
     */
    @Override
    public byte[] dukptEncrypt(int keyIndex, DukptKeyModeEnum keyMode, byte[] data, int dataLen) {
        // Short form: ECB and no KSN.
        return dukptEncrypt(keyIndex, keyMode, data, dataLen, DesAlgorithmModeEnum.ECB, null);
    }

    /**
     * 计算mac
     */
    @Override
    public byte[] calcMac(int keyIndex, MacAlgorithmModeEnum macMode, byte[] data) {
        // DES and SM4 use the whole key, DUKPT uses a REQUEST key, and AES returns null.
        switch (mAlgMode) {
            case DES:
            case SM4:
                return calcMac(keyIndex, macMode, DesKeyModeEnum.KEY_ALL, data);
            case DUKPT:
                return calcMac(keyIndex, macMode, DukptKeyModeEnum.REQUEST, data);
        }
        return null;
    }

    /**
     * 计算dukpt mac
     */
    @Override
    public byte[] calcMac(int keyIndex, MacAlgorithmModeEnum macMode, DukptKeyModeEnum keyMode, byte[] data) {
        // DUKPT MAC for key 0 to 19. AES DUKPT goes to DukptUtils with the full index. Otherwise
        // the algorithm is 4 for CBC, 5 for X919 and 3 for any other MAC mode, and the key mode is
        // 1 for RESPONSE and 0 otherwise. The 8-byte MAC comes from ddi_dukpt_get_mac.
        if (!mIsSupportNewInterface) {
            return null;
        }
        if (keyIndex > 19 || data == null || keyIndex < 0 || macMode == null || keyMode == null) {
            return null;
        }
        int sec = 0;
        int idx = keyIndex;
        if (keyIndex < 10) {
            sec = 0;
        } else {
            idx = keyIndex - 10;
            sec = 1;
        }
        if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
            if (dukptAESGenerateKeyTypeEnum != null) {
                return DukptUtils.dukptCalculateMac(keyIndex, keyMode, data, macMode, dukptAESGenerateKeyTypeEnum);
            } else {
                LogUtils.debug("dukptAESGenerateKeyTypeEnum is null");
            }
        } else {
            int alg = 3;
            switch (macMode) {
                case CBC:
                    alg = 4;
                    break;
                case X919:
                    alg = 5;
                    break;
            }
            int mode = 0;
            switch (keyMode) {
                case RESPONSE:
                    mode = 1;
                    break;
            }
            byte[] bytes = new byte[8];
            Ddi.ddi_dukpt_open();
            LogUtils.debug("alg {},mode {}", alg, mode);
            int ret = Ddi.ddi_dukpt_get_mac((byte) sec, idx, alg, mode, data, data.length, bytes);
            Ddi.ddi_dukpt_close();
            if (ret == 0) {
                return bytes;
            }
        }
        return null;
    }

    /**
     * 写入主密钥
     */
    @Override
    public int writeMKey(int keyIdx, byte[] keyData, int keyLen) {
        // Writes a plaintext master key; checks return -2, then -7002, then -7008, as in the
        // encrypted form. External pads store it directly. The newer interface updates slot keyIdx
        // using getAlgrithmValue and records it. The older one allows DES only and injects into a
        // real slot from getRealIndex, with 0 for 8 bytes and 1 otherwise.
        if (keyData == null || keyData.length <= 0 || keyIdx < 0 || keyLen < 0) {
            return -2;
        }
        if (keyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
            return -7002;
        }
        if (keyLen > keyData.length || keyLen < 8 || keyLen % 8 > 0) {
            return -7008;
        }
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            int ret = mExternalPinPad.writeMasterKey(keyIdx, Arrays.copyOf(keyData, keyLen));
            LogUtils.debug("writeMasterKey mKeyIdx = {} result = {}", keyIdx, ret);
            return ret;
        }
        try {
            if (mIsSupportNewInterface) {
                int ret;
                {
                    ret = Ddi.ddi_innerkey_open();
                    // An open failure returns -1 before anything changes.
                    if (ret != 0) {
                        LogUtils.debug("ddi_innerkey_open {}", ret);
                        return -1;
                    }
                    byte alg = getAlgrithmValue(mAlgMode, keyLen);
                    ret = Ddi.ddi_innerkey_update_mk(alg, keyIdx, keyData, keyLen);
                    Ddi.ddi_innerkey_close();
                }
                if (ret == 0) {
                    DBUtils dbUtils = new DBUtils();
                    dbUtils.addKey(new KeyBean(keyIdx, keyIdx, 0));
                    dbUtils.close();
                    return 0;
                } else {
                    return -1;
                }
            } else if (mAlgMode == AlgorithmModeEnum.SM4) {
                return -1;
            } else {
                int sec = keyLen == 8 ? 0 : 1;
                int t = Ddi.ddi_innerkey_open();
                if (t != 0) {
                    LogUtils.debug("ddi_innerkey_open {}", t);
                    return -1;
                }
                int mKeyRealIdx = PinPadUtils.getRealIndex(0, sec, keyIdx);
                LogUtils.debug("writeMKey mKeyIdx {} mKeyRealIdx {}", keyIdx, mKeyRealIdx);
                int ret = Ddi.ddi_innerkey_inject(0, mKeyRealIdx, keyData);
                Ddi.ddi_innerkey_close();
                if (ret == 0) {
                    DBUtils dbUtils = new DBUtils();
                    dbUtils.addKey(new KeyBean(keyIdx, mKeyRealIdx, 0));
                    dbUtils.close();
                    return 0;
                } else {
                    return -1;
                }
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return -1;
    }

    /**
     * 通过工作密钥进行加解密
     */
    @Override
    public byte[] desByWKey(int keyIdx, WorkKeyTypeEnum workKeyType, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {
        // Public work key cipher. External pads use the given key mode, and KEY_ALL goes to the
        // private desByWKey. KEY_FIRST or KEY_LAST use half the key through StrHkey, with half 0
        // for KEY_FIRST and 1 otherwise, in area 1 and in 512-byte chunks. mCipherMode and mIv are
        // not read on this half-key path.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(keyIdx, workKeyType, data, dataLen, keyMode, calcMode);
        }
        if (keyMode == DesKeyModeEnum.KEY_ALL) {
            return desByWKey(keyIdx, workKeyType, data, dataLen, calcMode);
        }
        if (data == null || data.length == 0 || keyIdx < 0 || keyMode == null || calcMode == null) {
            return null;
        }
        if (dataLen > data.length) {
            return null;
        }
        // The loop covers len in 512-byte chunks, so a len of 1032 makes chunks of 512, 512 and 8.
        int len = StringUtils.alignedLength(dataLen, 7, 8, 8);
        byte[] finalData = new byte[len];
        System.arraycopy(data, 0, finalData, 0, dataLen);
        byte[] out = null;
        {
            DBUtils dbUtils = new DBUtils();
            KeyBean keyBean = dbUtils.queryBymKeyIndex(keyIdx);
            dbUtils.close();
            if (keyBean == null) {
                return null;
            }
            out = new byte[len];
            int realIdx;
            if (workKeyType == WorkKeyTypeEnum.MACKEY) {
                realIdx = keyBean.getTakRealIndex();
            } else if (workKeyType == WorkKeyTypeEnum.TDKEY) {
                realIdx = keyBean.getTdkRealIndex();
            } else if (workKeyType == WorkKeyTypeEnum.PINKEY) {
                realIdx = keyBean.getTpkRealIndex();
            } else {
                realIdx = keyBean.getTekRealIndex();
            }
            LogUtils.debug("realIdx {}", realIdx);
            int ret = -1;
            {
                Ddi.ddi_innerkey_open();
                for (int i = 0; i < (len + 511) / 512; i++) {
                    //把循环放这里,只打开关闭一次,提高效率
                    int slen = 512;
                    int offset = i * 512;
                    if (offset + slen > len) {
                        slen = len - offset;
                    }
                    byte[] data1 = Arrays.copyOfRange(finalData, offset, offset + slen);
                    StrHkey strHkey = new StrHkey();
                    strHkey.setIndata(data1);
                    strHkey.setLen(slen);
                    strHkey.setHalf(keyMode == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
                    strHkey.setArea(1);
                    strHkey.setIndex(realIdx);
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        ret = Ddi.ddi_innerkey_ioctl_hkey_encrypt(strHkey);
                    } else {
                        ret = Ddi.ddi_innerkey_ioctl_hkey_decrypt(strHkey);
                    }
                    // Output is copied chunk by chunk; the first failure stops the loop and the
                    // method returns null.
                    if (ret == 0) {
                        System.arraycopy(strHkey.getOutdata(), 0, out, offset, slen);
                    } else {
                        break;
                    }
                }
                Ddi.ddi_innerkey_close();
            }
            if (ret == 0) {
                return out;
            }
        }
        return null;
    }

    public enum LocalEvent {
        /**
         * 一般情况
         */
        NORMAL,
        /**
         * 确认键
         */
        CONFIRM,
        /**
         * 取消键
         */
        CANCEL,
        /**
         * 删除键
         */
        CLEAR,
        /**
         * 超时
         */
        TIMEOUT,
        /**
         * 错误
         */
        ERROR
    }
}
