package com.dorvovan.oaf.apiv3.device.pinpad;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;

/**
 * Holds key selection, algorithm and cipher settings plus the active listeners, so concurrent
 * callers share them; calls that read mAlgMode, mCipherMode or mIv use whatever was set last.
 */
class PinPadImpl implements PinPad {
    /*是否支持新接口*/
    private boolean mIsSupportNewInterface = false;

    private OnInputPinListener mOnInputPinListener;
    private ExternalPinPad mExternalPinPad;
    private PinPadTypeEnum mPinPadTypeEnum;
    private OnPinPadInputListener mExOnInputPinListener;
    private ImportMkey mImportMkey;

    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    /**
     * Only the CBC paths read the IV; calcByAuk clears it after one CBC call, so it must be set
     * again before the next one.
     */
    private byte[] mIv;

    public interface OnInputPinListener {
        /**
         *密码按键上送
         *
         * @param key 按键值
         */
        void onSendKey(byte key);

        /**
         * 输入结果回调
         *
         * @param retCode 返回值
         */
        void onInputResult(int retCode);
    }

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
            Ddi.ddi_pin_input_cancel();
            return null;
        }
        int realTpkIdx = keyBean.getTpkRealIndex();

        LogUtils.debug("tpkIdx {}", realTpkIdx);

        /*最后一个数据块的起始位置*/
        int kekLen = 13;
        // Request fields are a one-byte tag, a two-byte big-endian length and the value: tag 1
        // carries 1, tag 2 carries 0 and the low byte of the real key index, and tag 3 carries the
        // cipher mode.
        byte[] kekData = new byte[512];
        kekData[0] = 1;
        kekData[1] = 0;
        kekData[2] = 1;
        kekData[3] = 1;
        kekData[4] = 2;
        kekData[5] = 0;
        kekData[6] = 2;
        kekData[7] = 0;
        kekData[8] = (byte) realTpkIdx;
        kekData[9] = 3;
        kekData[10] = 0;
        kekData[11] = 1;
        kekData[12] = (byte) ((mCipherMode == CipherModeEnum.CBC) ? 1 : 0);//0:ECB 1:CBC
        // The IV field (tag 4) is added only for CBC with a non-empty IV; otherwise tag 5 starts
        // at offset 13.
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

        // Tag 5 always carries exactly 6 data bytes, so the request is kekLen + 9 bytes: 22 in
        // ECB, or 33 in CBC with an 8-byte IV (kekLen 24). The IV must fit the 512-byte buffer
        // with those 9 bytes after it.
        kekData[kekLen] = 5;
        kekData[kekLen + 1] = 0;
        kekData[kekLen + 2] = 6;
        System.arraycopy(data, 0, kekData, kekLen + 3, 6);
        LogUtils.debug("kekLen:{} data:{}", kekLen + 9, ByteUtils.byteArray2HexString(kekData));
        byte[] tmpResult = new byte[128];
        int[] outLen = new int[1];
        int ret = Ddi.ddi_pinpad_deal_cmd(devHandle[0], 11, 1, kekLen + 9, kekData, outLen, tmpResult);
        if (ret != 0) {

            LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
            return null;
        }
        LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(tmpResult));
        LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devHandle[0]);
        byte[] pinBlock = new byte[8];
        // The reply has 3 bytes before its payload, so the PIN block is read from offset 3.
        System.arraycopy(tmpResult, 3, pinBlock, 0, pinBlock.length);
        return pinBlock;
    }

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

    @Override
    public int EpsInputOnlinePin(int[] pinLen, int panLen, int mKeyIdx, OnEpsPinPadInputListener l) {
        try {
        if ((pinLen == null) || (pinLen.length == 0) || (panLen < 0) || (mKeyIdx < 0) || (l == null)) {
            LogUtils.error("panBlock error");
            doOnFinishGetPinPress();
            return -2;
        }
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
                    // On success the open device handle goes to the listener, and the caller then
                    // owns it and passes it to EpsCalPinBlock and EpsClosePinpad.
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

    @Override
    public byte[] accountEncrypt(int keyIdx, DukptKeyModeEnum keyLoadMode, byte[] data, int dataLen, DesAlgorithmModeEnum desMode, byte[] iv) {

        try {
            // keyIdx 0..19 maps onto two ranges of ten.
            if ((keyIdx < 0) || (keyIdx > 19) || (data == null) || (data.length == 0) || (data.length < dataLen) || (keyLoadMode == null) || (desMode == null)) {
                return null;
            }

            if (!mIsSupportNewInterface) {
                return null;
            }
            int mode = 0;
            // Mode bits: 0x10 is set for any key mode other than REQUEST, and bit 0 for any DES
            // mode other than ECB.
            mode |= (DukptKeyModeEnum.REQUEST.equals(keyLoadMode) ? 0 : 0x10);
            mode |= (DesAlgorithmModeEnum.ECB.equals(desMode) ? 0 : 1);
            int maskRange = 0;
            int mKeyIdx;
            // For example, keyIdx 13 selects maskRange 1 and index 3.
            if (keyIdx < 10) {
                maskRange = 0;
                mKeyIdx = keyIdx;
            } else {
                maskRange = 1;
                mKeyIdx = keyIdx - 10;
            }
            byte[] encData = new byte[dataLen];

            // The input is zero-padded to a multiple of 8 before encryption, so dataLen 13 sends
            // 16 bytes.
            byte[] encData8 = new byte[dataLen / 8 * 8 + ((dataLen % 8 == 0) ? 0 : 8)];
            System.arraycopy(data, 0, encData8, 0, dataLen);
            // Calls the DUKPT service between open and close.
            Ddi.ddi_dukpt_open();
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

    @Override
    public byte[] calHmac(int keyIdx, byte[] data) {
        // The upper index bound is inclusive here, while calcWKeyKCV treats the same constant as
        // exclusive.
        if ((data == null) || (data.length <= 0) || (keyIdx < 0) || (keyIdx > PinPadUtils.MKEY_EXTERNAL_MAX_INDEX)) {
            return null;
        }

        try {
            DBUtils mDbUtils = new DBUtils();
            KeyBean keyBean = mDbUtils.queryBymKeyIndex(keyIdx);
            // If the key has no database record but exists in the key store, a record is added
            // with the same index for both fields.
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

            int[] handle = new int[10];
            int ret = Ddi.ddi_pinpad_opendevice(0, handle);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}", ret);
            if (ret != 0) {
                return null;
            }
            // 11 header bytes (tag 1 with keyIdx, tag 2 with 0, and the tag 3 header) precede the
            // data, so 32 data bytes make a 43-byte request. Data longer than 501 bytes does not
            // fit the 512-byte buffer.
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
            // Overwrites bytes 9..10 with the data length, high byte first.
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
                return null;
            }
            LogUtils.debug("HAMC tmpResult {}", ByteUtils.byteArray2HexString(tmpResult));
            LogUtils.debug("HAMC len {}", outLen[0]);
            // A reply of 3 bytes or fewer has no payload after its 3-byte prefix.
            if (outLen[0] <= 3) {
                return null;
            }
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


    @Override
    public byte[] calcByAuk(int keyIdx, byte[] data, int dataLen, DesKeyModeEnum keyMode, CalcModeEnum calcMode) {

        // The result is the padded length, not dataLen: data is zero-padded to a multiple of 8, so
        // dataLen 13 gives 16 bytes.
        if ((keyIdx > 9) || (data == null) || (data.length < dataLen) || (dataLen <= 0) || (keyMode == null) || (calcMode == null)) {
            return null;
        }
        /*补齐到8字节的整数倍*/
        int realLen = (dataLen + 7) / 8 * 8;
        byte[] dataBuffer = new byte[realLen];
        byte[] data8 = new byte[realLen];
        System.arraycopy(data, 0, data8, 0, dataLen);
        byte mode = 0;
        // Only ENCRYPT selects mode 1; every other calc mode runs with mode 0.
        switch (calcMode) {
            case ENCRYPT:
                mode = 1;
                break;
            default:
                break;
        }
        byte alg = 0;
        // DUKPT and any unlisted algorithm return null before the key store is opened.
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
        // Key modes other than KEY_FIRST and KEY_LAST keep opt 2.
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
        switch (mCipherMode) {
            case ECB:
            default:
                // ECB is processed in chunks of at most 512 bytes; realLen 1040 gives chunks of
                // 512, 512 and 16. A failing chunk ends the loop with its nonzero ret, so the
                // result is null.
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
                // CBC sends all the data in one call and then clears the IV.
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

    @Override
    public byte[] calcByWKey(int keyIdx, WorkKeyTypeEnum keyType, byte[] data, int dataLen, CalcModeEnum calcMode) {
        LogUtils.debug("algMode {}", mAlgMode);
        // Only DES and SM4 are routed; DUKPT returns null here.
        switch (mAlgMode) {
        case DES:
            return desByWKey(keyIdx, keyType, data, dataLen, calcMode);
        case SM4:
            return sm4ByWKey(keyIdx, keyType, data, dataLen, calcMode);
        default:
            return null;
        }
    }

    @Override
    public byte[] calcMac(int keyIdx, MacAlgorithmModeEnum macMode, DesKeyModeEnum keyMode, byte[] data) {

        try{
            if ((data == null) || (data.length == 0) || (keyIdx < 0) || (keyMode == null) || (macMode == null)) {
                return null;
            }
            LogUtils.debug("getMac mKeyIdx {} dataLength {}", keyIdx, data.length);
            byte[] result = null;
            // DUKPT with ECB, CBC or X919 goes to the DukptKeyModeEnum overload and ignores
            // keyMode. DUKPT with MAC9606, and SM4 with X919, both give no MAC.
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
                    // SM4 MACs need the new interface; without it the result is null.
                    if (!mIsSupportNewInterface) {
                        return null;
                    }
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

    @Override
    public byte[] calcWKeyKCV(int keyIdx, WorkKeyTypeEnum keyType) {
        if ((keyIdx < 0) || (keyType == null)) {
            return null;
        }

        try {
            if (keyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return null;
            }
            // The check value is the first 4 bytes of encrypting 16 zero bytes under the work key
            // with the current algorithm.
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

    @Override
    public boolean cancelInput() {
        try{
            // The internal listener is notified once with -7004 and then cleared, so a repeated
            // cancel does not notify it again. The external listener is kept.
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

    @Override
    public void cancelLoadKey() {
        // Clears the import after cancelling it, so a second call does nothing.
        if (mImportMkey != null) {
            mImportMkey.cancel();
            mImportMkey = null;
        }
    }

    @Override
    public boolean deleteMKey(int keyIdx) {
        if (keyIdx < 0) {
            return false;
        }
        try{

        // The database record is always removed first. With the new interface the result then
        // comes from the key store (type 0), and without it from the number of rows deleted.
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

    @Override
    public boolean deleteWKey(int keyIdx, WorkKeyTypeEnum keyType) {
        if (keyIdx < 0) {
            return false;
        }
        try{

        DBUtils mDbUtils = new DBUtils();
        // A missing record makes the getters below throw; the catch turns that into false. Without
        // the new interface this method always returns false.
        KeyBean keyBean = mDbUtils.queryBymKeyIndex(keyIdx);

        if (mIsSupportNewInterface) {
            boolean ret = true;
            Ddi.ddi_innerkey_open();
            if (WorkKeyTypeEnum.MACKEY == keyType) {
                // Type 1 deletes a work key by its real index taken from the master key record; an
                // unlisted key type returns false.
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
        }catch (Exception e){
            e.printStackTrace();
        } catch (NoSuchMethodError e) {
            e.printStackTrace();
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
        return false;
    }

}
