package com.dorvovan.oaf.apiv3.device.pinpad;

import android.content.Context;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.beeper.SoundManager;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.GeneralDdi;
import com.obmelio.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;

class PinPadImpl implements PinPad {

    private Context mContext;
    private ExternalPinPad mExternalPinPad;
    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private PinKeyboardViewModeEnum mViewMode;
    private PinPadTypeEnum mPinPadTypeEnum;
    private PinKeyboardModeEnum mKeyboardMode;
    private OnPinPadInputListener mExOnInputPinListener;
    private OnInputPinListener mOnInputPinListener;
    private OnSignatureListener mOnSignatureListener;
    private Timer mTimer;
    private PinControl mPinControl = null;
    private boolean mIsSupportNewInterface = false;
    private CommInterface mCommInterface = null;

    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    /**
     * ECB is the default, so the CBC paths are used only after the mode is switched and an IV is
     * set.
     */
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private byte[] mIv;


    //是否第一次设置键盘布局
    private boolean mIsHaveSetPinpadLayout;

    private int mKeyComponentLen = 32;
    private int mKeyIndex = 0;

    private AutoIncreaseBuffer mBuffer;

    private ImportMkey mImportMkey;
    private SoundManager mSoundManager;

    public PinPadImpl(Context context) {
        mContext = context;
        mIsSupportNewInterface = PinPadUtils.isSupportNewInterface();
        LogUtils.debug("{}", mIsSupportNewInterface ? "supportNewInterface" : "not supportNewInterface");
        LogUtils.debug("max mKey idx {}", PinPadUtils.MKEY_EXTERNAL_MAX_INDEX);
        // Every instance starts as an internal pin pad. The EXTERNAL branches are taken only after
        // the type is changed.
        mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
    }

    private void beep() {
        // Creation is guarded so that concurrent callers build at most one SoundManager. It is
        // created only when Model.isWithoutBeeper() is true; otherwise it stays null, the check
        // repeats on every call, and no beep is made.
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

    private int calculatePinBlock(AlgorithmModeEnum algorithmModeEnum, PinAlgorithmModeEnum pinAlgorithmModeEnum, int keyIndex, String cardNo, byte[] arrPinBlock) {
        LogUtils.debug("calculatePinBlock AlgorithmMode:{} PinMode:{} keyIndex:{}", algorithmModeEnum, pinAlgorithmModeEnum, keyIndex);
        LogUtils.debug("calculatePinBlock cardNumber:{}", cardNo);
        int ret;
        int[] arrPinHandle = new int[10];
        byte[] arrPAN = null;

        int openRet = Ddi.ddi_pinpad_opendevice(0, arrPinHandle);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}", openRet);
        // -7010 means the device failed to open. An unknown algorithm returns -2.
        if (openRet != 0) {
            return -7010;
        }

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
        // The flag packs three fields into one int: the top bit is always set, the PIN block
        // format sits in bits 8 to 10, and the algorithm code sits in the low bits. For example,
        // AES with ISO9564FMT4 gives 0x80000000 | 0x400 | 4 = 0x80000404. A null or unlisted PIN
        // format leaves the type at 0.
        int flag = 0x80000000 | type | algorithm;
        // cardNo must not be null. Its bytes and their count are passed to the device as they are.
        arrPAN = cardNo.getBytes();
        int[] pinBlockLen = new int[1];
        // The length is passed in and out: it starts at the buffer's capacity and the device may
        // rewrite it.
        pinBlockLen[0] = arrPinBlock.length;
        int getPinBlockRet = GeneralDdi.ddi_pinpad_getpinblock(arrPinHandle[0], flag, 0, keyIndex, arrPAN.length, arrPAN, pinBlockLen, arrPinBlock);
        LogUtils.debug("ddi_pinpad_getpinblock ret:{}", getPinBlockRet);
        // The device is closed whatever the PIN block call returned, and that call's result is
        // returned as is.
        Ddi.ddi_pinpad_closedevice(0, arrPinHandle);
        ret = getPinBlockRet;
        return ret;
    }

    private byte[] cbc(int keyIndex, byte[] srcData, DesKeyModeEnum desKeyModeEnum) {
        byte szCosRes[] = null;
        if (srcData == null) {
            return null;
        }

        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            int oriLen = srcData.length;
            // Zero padding rounds up to a multiple of 8. For example, 13 bytes become 16 and 16
            // stay 16.
            int finalLen = (oriLen + 8 - 1) / 8 * 8;
            byte[] finalData = new byte[finalLen];
            System.arraycopy(srcData, 0, finalData, 0, oriLen);
            LogUtils.debug("cbc srcData \n{}", ByteUtils.byteArray2HexString(finalData));

            return mExternalPinPad.calcMacE99(keyIndex, WorkKeyTypeEnum.MACKEY, finalData, finalData.length);
        } else {
            final byte[] macBuf = new byte[8];
            // The hardware MAC command is tried first. The software CBC chain below runs only when
            // that command returns non-zero.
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

            for (int i = 0; i < finalLen / 8; i++) {
                //异或
                byte[] tmp = Arrays.copyOfRange(finalData, i * 8, i * 8 + 8);
                // This is CBC with an all-zero starting block: each 8-byte block is XORed with the
                // previous ciphertext and then encrypted with the MAC work key. The last
                // ciphertext is the MAC.
                byte[] xorData = ByteUtils.xor8(encryptData, tmp);
                if (xorData == null) {
                    return null;
                }
                // This zeroes the previous block's array only. The variable is replaced on the
                // next line, so the chaining value is unaffected.
                Arrays.fill(encryptData, (byte) 0);
                encryptData = desByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, xorData, 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);
            }
            szCosRes = encryptData;
        }
        if (szCosRes != null) {
            LogUtils.debug("cbc {}", ByteUtils.byteArray2HexString(szCosRes));
            return szCosRes;
        }
        return null;
    }

    private byte[] cbcSm4(int keyIndex, byte[] srcData) {
        byte szCosRes[] = null;
        if (srcData == null) {
            return null;
        }
        //取0x00填充到16字节的整数倍
        int oriLen = srcData.length;
        // For example, 20 bytes pad to 32, which gives two 16-byte SM4 blocks.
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

    private int ddi_innerkey_ioctl_calc_mac(MacAlgorithmModeEnum macAlgorithmModeEnum, int keyIndex, WorkKeyTypeEnum wkTye, byte[] srcData, byte[] macBuf) {
        int[] rLen = new int[1];
        int writeLen;
        // The frame is laid out as byte 0 for the command (4 for CBC, 5 for X919), bytes 1 to 4 as
        // zero, bytes 5 to 8 for the real work key index, bytes 9 to 12 for the data length, and
        // the data from byte 13 on. Only 13 + srcData.length bytes are sent, so 16 bytes of data
        // give a write length of 29.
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
        // The caller's key index is looked up in the database to find the hardware index of the
        // requested work key. A missing record returns -1 before the device is touched.
        DBUtils dbUtils = new DBUtils();
        KeyBean mKeyBean = dbUtils.queryBymKeyIndex(keyIndex);
        dbUtils.close();
        if (mKeyBean == null) {
            return -1;
        }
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
        rlt = Ddi.ddi_innerkey_ioctl_for_java(9, writeLen, writeSrc, rLen, macBuf);
        Ddi.ddi_innerkey_close();
        LogUtils.debug("ddi_innerkey_ioctl_for_java ret:{} wlen:{}", rlt, rLen[0]);
        return rlt;
    }

    private byte[] desByMKey(int keyIndex, byte[] strings, int calcLenHexed) {
        byte szCosRes[] = null;
        // Null or empty input and a requested length longer than the input all return null. A
        // negative length throws inside the try block and also ends as null.
        if (strings == null || strings.length == 0) {
            return szCosRes;
        }
        if (calcLenHexed > strings.length) {
            return null;
        }

        try {
            int finalLen = (calcLenHexed + 8 - 1) / 8 * 8;
            byte[] caluInput = new byte[finalLen];
            System.arraycopy(strings, 0, caluInput, 0, calcLenHexed);
            int realKeyIdx = -1;
            LogUtils.debug("encryptByMKey mKeyIdx {}", keyIndex);
            DBUtils dbOper = new DBUtils();
            KeyBean keyBean = dbOper.queryBymKeyIndex(keyIndex);
            if (keyBean == null) {
                // When the database has no record for this index, a new-interface device is asked
                // whether a master key exists there. If it does, a record that uses the same index
                // is stored, so the next lookup finds it.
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
            boolean isTmsKey = keyBean.getIsTmsKey() == 1;
            realKeyIdx = keyBean.getmKeyRealIndex();
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", realKeyIdx);
            int desRet = -1;
            byte[] data = new byte[finalLen];
            if (!mIsSupportNewInterface) {
                Ddi.ddi_innerkey_open();
                // The hardware is called with at most 512 bytes at a time. For example, a padded
                // length of 1200 gives 3 calls of 512, 512 and 176 bytes. Any failure stops the
                // loop and the whole result becomes null.
                int times = (finalLen + 512 - 1) / 512;
                for (int i = 0; i < times; i++) {
                    int tmpLen = 512;
                    if ((i * 512 + tmpLen) > finalLen) {
                        tmpLen = finalLen - i * 512;
                    }
                    byte[] partData = Arrays.copyOfRange(caluInput, i * 512, i * 512 + tmpLen);
                    byte[] partOut = new byte[tmpLen];
                    // For a master key, the first argument comes from the record's TMS flag. The
                    // work key paths always pass 1.
                    desRet = Ddi.ddi_innerkey_encrypt(isTmsKey ? 1 : 0, realKeyIdx, tmpLen, partData, partOut);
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
                        byte[] iv = mIv;
                        // 1、分割报文
                        int times = (finalLen + 512 - 1) / 512;
                        // Each 512-byte segment is chained to the next by passing this segment's
                        // last 8 ciphertext bytes on as its IV. Because of this, splitting the
                        // data into segments gives the same result as encrypting it in one pass.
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
                        // The IV is cleared after one CBC call, so a later CBC call needs a new IV
                        // to be set first.
                        mIv = null;
                        break;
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
        // An external pin pad skips all local checks and padding and always uses KEY_ALL.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(mKeyIdx, keyType, strings, calcLenHexed, DesKeyModeEnum.KEY_ALL, mode);
        }
        byte szCosRes[] = null;

        try {
            LogUtils.debug("data {}", ByteUtils.byteArray2HexString(strings));
            if (strings == null || strings.length == 0) {
                return szCosRes;
            }
            if (calcLenHexed > strings.length) {
                return null;
            }

            // Input is padded with zeros to a multiple of 8 for both encrypt and decrypt. For
            // example, a length of 10 becomes 16.
            int finalLen = (calcLenHexed + 8 - 1) / 8 * 8;
            byte[] caluInput = new byte[finalLen];
            System.arraycopy(strings, 0, caluInput, 0, calcLenHexed);

            int realKeyIdx = -1;
            DBUtils dbOper = new DBUtils();
            KeyBean keyBean = dbOper.queryBymKeyIndex(mKeyIdx);
            dbOper.close();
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
                // Only CBC and ECB are handled. Any other cipher mode makes no call, so desRet
                // stays -1 and the method returns null.
                switch (mCipherMode) {
                    case CBC:
                        LogUtils.debug("CBC mode, IV:{}", ByteUtils.byteArray2HexString(mIv));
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
                                iv = Arrays.copyOfRange(partData, tmpLen - 8, tmpLen);
                            }
                        }
                        // The IV is consumed here. Each CBC operation needs its own IV to be set
                        // beforehand.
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

    private void doOnFinishGetKey() {
        Ddi.ddi_key_close();
        if (mTimer != null) {
            mTimer.cancel();
            // The timer is set to null so that repeated finish calls skip the cancel.
            mTimer = null;
        }
    }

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

            // The flag is reset so the next finish does not exit pin mode a second time.
            mIsHaveSetPinpadLayout = false;
        }
    }

    private void doOnStartGetKey() {
        Ddi.ddi_key_open();
        // Pending key presses are cleared so that input from before this session is not read into
        // the new buffer.
        Ddi.ddi_key_clear();

        mBuffer = new AutoIncreaseBuffer();
    }

    public static interface OnInputPinListener {
        void onSendKey(byte key);

        void onInputResult(int retCode);
    }
}
