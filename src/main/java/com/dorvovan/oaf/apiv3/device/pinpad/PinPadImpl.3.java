package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.pincontrol.PinControl;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import util.PaddingUtils;

/**
 * A PinPad backed by the built-in pad through Ddi and PinControl, or by an ExternalPinPad when
 * mPinPadTypeEnum is EXTERNAL.
 */
class PinPadImpl implements PinPad {

    private PinControl mPinControl = null;
    private AutoIncreaseBuffer mBuffer;
    private OnInputPinListener mOnInputPinListener;
    private ExternalPinPad mExternalPinPad;

    private Timer mTimer;
    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;

    private PinPadTypeEnum mPinPadTypeEnum;

    private boolean mIsSupportNewInterface = false;
    /**
     * 是否手动设置过键盘布局
     */
    private boolean mIsHaveSetPinpadLayout;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    /**
     * 初始化向量
     * <p>说明：CBC模式使用初始化向量；CBC算法执行完成后，该向量数据会被清空</p>
     * */
    private byte[] mIv;

    /**
     * 开始进入弹出输入密码的界面
     * 
     * @param pinLens  允许的PIN密码长度数组，最大值不超过12；按确认键时已输入长度与数组中任一值相同，则输入结束
     * @param timeout  超时时间
     * @param listener 事件回调监听
     * @return 0 调用成功，观察者等待返回结果；-1 正在输入或调用异常；-2 参数错误
     */
    private int inputPin(int[] pinLens, int timeout, final OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            // Sorting changes the caller's array and puts the largest length last for the check
            // below. A null array throws here, and so does an empty one, since its index becomes
            // 0. Both cases end in the catch, which sends -7999 to the listener and returns -1.
            Arrays.sort(pinLens); //从小到大排列数组
            // On a parameter error only -2 is returned; the listener gets no callback.
            if (pinLens[Math.max(0, pinLens.length - 1)] > 12 || listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }

            // A second call while input is running returns -1 and keeps the first listener in
            // place.
            if (isInputting()) {
                return -1;
            }

            mOnInputPinListener = listener;
            this.doOnStartGetPinPress(pinLens, timeout);
            // The task runs at once and then every 200 ms on the Timer's own thread, so listener
            // callbacks arrive on that thread, not on the caller's.
            mTimer = new Timer();
            final TimerTask timerTask;
            // Virtual pad events are used only while the layout has not been set by hand.
            // Otherwise keys come from the Ddi polling below.
            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                timerTask = new TimerTask() {
                    int eventResult;
                    int[] eventId = {0};
                    int[] eventLen = {0};
                    byte[] eventBuf = new byte[1024];

                    @Override
                    public void run() {
                        // A result of 0 or less means there was no event this tick, and the task
                        // waits for the next one.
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

                                    // Confirm ends input only when the entered length matches one
                                    // of pinLens. Otherwise the key is ignored and polling goes
                                    // on. A 0 in pinLens lets an empty confirm end with -7003.
                                    for (int pinLen : pinLens) {
                                        if (pinLen == mBuffer.toByteArray().length) {
                                            mPinControl.exit_check();
                                            mPinControl.hide_surface();
                                            LogUtils.debug("上报确认按键");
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
                                case 4://密码按键输入
                                case 5://删除按键
                                    beep();
                                    if (eventId[0] == 4) {
                                        // The virtual pad stores one 0x2A per digit, so the buffer
                                        // length is the digit count used both for the length check
                                        // and for the asterisk display.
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
                        // keyCode is cleared on every tick so that a key from an earlier poll
                        // cannot be read again.
                        Arrays.fill(keyCode, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(keyCode);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        // ret -3 means no key yet. -2 and 1 end with -7009, -5 ends as a cancel
                        // with -7004, and any other value ends with -7999.
                        switch (ret) {
                            case 0://获取到按键
                                beep();

                                switch (keyCode[0]) {
                                    case 0x0D://确认键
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
                                        // Any key code other than confirm, cancel and clear is
                                        // stored as received and echoed to the listener.
                                        mBuffer.write(keyCode[0]);
                                        listener.onSendKey(keyCode[0]);
                                        break;
                                }
                                break;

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

    private byte[] mac9606(int keyIndex, byte[] Data, DesKeyModeEnum keyMode) {
        if (Data == null) {
            return null;
        }

        byte[] Xor8Result = new byte[8];
        byte[] buff;
        int roundNum;
        buff = new byte[PaddingUtils.padLength(Data.length, 7, 8, 8)];
        System.arraycopy(Data, 0, buff, 0, Data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(buff));
        roundNum = buff.length / 8;

        for (int i = 0; i < roundNum; ++i) {
            // All 8-byte blocks are XORed into one block, starting from zeros. For example, a
            // 24-byte buffer gives 3 rounds. Only this single block is encrypted afterwards.
            Xor8Result = ByteUtils.xor8(Xor8Result, Arrays.copyOfRange(buff, i * 8, (i + 1) * 8));
            if (Xor8Result == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(Xor8Result));

        // A single DES encryption under the MAC key, using the caller's key mode. The 8-byte
        // output is the MAC.
        byte[] des = desByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, Xor8Result, 8, keyMode, CalcModeEnum.ENCRYPT);
        byte[] Mac = des;
        if (Mac != null) {
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(des));
        } else {
            return null;
        }

        return Mac;
    }

    private byte[] mac9606Sm4(int keyIndex, byte[] Data) {
        if (Data == null) {
            return null;
        }

        byte[] Xor16Result = new byte[16];
        byte[] buff;
        byte[] sm4 = null;
        int roundNum;

        buff = new byte[PaddingUtils.padLength(Data.length, 15, 16, 16)];
        System.arraycopy(Data, 0, buff, 0, Data.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(buff));
        roundNum = buff.length / 16;

        for (int i = 0; i < roundNum; ++i) {
            // This is the 16-byte counterpart: the blocks are XORed into one 16-byte value. For
            // example, a 48-byte buffer gives 3 rounds.
            Xor16Result = ByteUtils.xor16(Xor16Result, Arrays.copyOfRange(buff, i * 16, (i + 1) * 16));
            if (Xor16Result == null) {
                return null;
            }
        }
        LogUtils.debug("final Xor16 result {}", ByteUtils.byteArray2HexString(Xor16Result));

        byte[] sm4Result = calcByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, Xor16Result, 16, CalcModeEnum.ENCRYPT);

        if (sm4Result != null) {
            LogUtils.debug("last 16 byte encrypt {}", ByteUtils.byteArray2HexString(sm4Result));
            // Only the first 8 bytes of the 16-byte SM4 output are kept as the MAC.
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
            // The new array is zero-filled, so the bytes past dataLen act as zero padding. For
            // example, dataLen 20 gives leng (20+15)/16*16 = 32. The returned ciphertext has the
            // padded length, not dataLen.
            byte[] buff = new byte[leng];
            System.arraycopy(data, 0, buff, 0, dataLen);

            LogUtils.debug("encryptByMKey mKeyIdx {}", mKeyIdx);
            DBUtils dbUtils = new DBUtils();
            // A master key missing from the database is checked in hardware. If the hardware has
            // it, it is recorded with a real index equal to mKeyIdx.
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
                    return null;
                }
            }
            LogUtils.debug("encryptByMKey mKeyRealIdx {}", keyBean.getmKeyRealIndex());

            int[] text = new int[1];
            byte[] encrypt = new byte[leng];
            int ret = -1;

            Ddi.ddi_innerkey_open();

            byte[] iv = null;
            switch (mCipherMode) {
                case ECB:
                    // The hardware is called in chunks of at most 512 bytes. For example, leng
                    // 1040 gives (1040+511)/512 = 3 calls of 512, 512 and 16 bytes. The loop stops
                    // on the first nonzero ret, and the whole result is then discarded.
                    for (int i = 0; i < (leng + 511) / 512; i++) {
                        int tmpLen = 512;
                        if (((i * 512) + 512) > leng) {
                            tmpLen = leng - (i * 512);
                        }

                        byte[] srcDataBlock = Arrays.copyOfRange(buff, i * 512, (i * 512) + tmpLen);
                        byte[] dstDataBlock = new byte[tmpLen];
                        // The master key path passes 0 as the first argument together with the
                        // key's real index, while the work key path passes 1 together with a work
                        // key's real index.
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyBean.getmKeyRealIndex(), (byte) 0, null, srcDataBlock, tmpLen, dstDataBlock, text);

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
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(0, keyBean.getmKeyRealIndex(), (byte) 1, iv, srcDataBlock, tmpLen, dstDataBlock, text);
                        // The next chunk's IV is the last 16 bytes of this chunk's ciphertext, so
                        // splitting the data into 512-byte calls gives the same output as one CBC
                        // pass over the whole buffer.
                        iv = Arrays.copyOfRange(dstDataBlock, tmpLen - 16, tmpLen);

                        if (ret != 0) {
                            break;
                        }
                        System.arraycopy(dstDataBlock, 0, encrypt, i * 512, tmpLen);
                    }
                    // mIv is cleared after every CBC call, even a failed one. A later CBC call
                    // runs with a null IV unless mIv is set again first.
                    mIv = null;//使用一次之后，清空
                    break;
            }
            Ddi.ddi_innerkey_close();
            // ret starts at -1, so null is returned when dataLen is 0 (leng 0, no chunks run) or
            // when the cipher mode is neither ECB nor CBC.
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
        // External pin pads take the call before any interface or parameter checks, so those rules
        // apply only to the built-in pad.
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
        // Maps the work key type to its stored real index. Any type not listed falls through to
        // the TEK index.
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
            // default covers ECB and every other mode except CBC.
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
                        ret = Ddi.ddi_innerkey_nes_sm4_encrypt(1, readIdx, (byte) 1, iv, srcDataBlock, tmpLen, dstDataBlock, text);
                        // Encryption chains the same way, but here the last 16 ciphertext bytes
                        // are in the output block.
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
                // As on the master key path, the IV is used once and is dropped here whether or
                // not the chunks succeeded.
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
        if (data == null) {
            return null;
        }

        if (mPinPadTypeEnum != PinPadTypeEnum.EXTERNAL) {
            //InnerPinPad
            byte[] mac = new byte[8];
            // The built-in pad first asks the hardware for the whole MAC. The software chain below
            // runs only when that call returns nonzero.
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
                buff = new byte[PaddingUtils.padLength(data.length, 7, 8, 8)];
                System.arraycopy(data, 0, buff, 0, data.length);
                LogUtils.debug("x919 srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(buff));
                roundNum = buff.length / 8;

                for (int i = 0; i < roundNum; ++i) {
                    // This is a single-DES CBC chain with a zero IV. tmpBuff starts as zeros and
                    // afterwards holds the previous block's ciphertext.
                    Xor8Result = ByteUtils.xor8(tmpBuff, Arrays.copyOfRange(buff, i * 8, (i + 1) * 8));
                    if (Xor8Result == null) {
                        return null;
                    }
                    // Zeroes the old chain block before the reference is replaced by the new
                    // ciphertext.
                    Arrays.fill(tmpBuff, (byte) 0);
                    tmpBuff = desByWKey(keyIndex, WorkKeyTypeEnum.MACKEY, Xor8Result, Xor8Result.length, DesKeyModeEnum.KEY_FIRST
                            , CalcModeEnum.ENCRYPT);
                    if (tmpBuff == null) {
                        return null;
                    }
                }

                // This is the closing step of the X9.19 MAC: the last CBC block is decrypted with
                // the KEY_LAST half and re-encrypted with the KEY_FIRST half. If the decrypt
                // fails, null is returned.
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
            // The external pad receives the already padded buffer together with its full length.
            buff = new byte[PaddingUtils.padLength(data.length, 7, 8, 8)];
            System.arraycopy(data, 0, buff, 0, data.length);
            LogUtils.debug("E919 srcData \n{}", ByteUtils.byteArray2HexString(buff));
            byte[] macResult = mExternalPinPad.calcMacE919(keyIndex, WorkKeyTypeEnum.MACKEY, buff, buff.length);

            return macResult;
        }
    }


    public interface OnInputPinListener {
        /**
         * 返回获取结果（密码）
         *
         * @param retCode 结果码，0 表示成功
         */
        void onInputResult(int retCode);

        /**
         * 设备获取一个键盘输入内容：
         * 数字键：ascii码值；*：0x2A；
         * backspace：0x08；
         * clear：0xFE
         *
         * @param key 按键值
         */
        void onSendKey(byte key);

    }

}
