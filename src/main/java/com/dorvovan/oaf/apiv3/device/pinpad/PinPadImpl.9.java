package com.dorvovan.oaf.apiv3.device.pinpad;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrHkey;
import java.util.Arrays;

import utils.StringUtils;

class PinPadImpl implements PinPad {
    /**
     * Chooses between the older and newer DDI key calls. It starts as false.
     */
    private boolean mIsSupportNewInterface = false;//是否支持新的DDI接口

    /**
     * IV for CBC PIN blocks. It is cleared after each PIN block.
     */
    private byte[] mIv;
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;

    private ExternalPinPad mExternalPinPad;

    private PinPadTypeEnum mPinPadTypeEnum;

    /**
     * 计算pinblock
     */
    @Override
    public int inputOnlinePin(final int[] pinLen, int keyIndex, final byte[] panBlock, final int mKeyIdx, PinAlgorithmModeEnum pinAlgMode, final OnPinPadInputListener listener) {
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
                // Invalid arguments finish the key-press handling first and then return -2.
                return -2;
            }
            // On normal paths this returns the result of inputPin. The PIN block itself only
            // arrives later through the listener.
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
                            // DUKPT needs no stored key record. In that case tpkRealIdx stays 0
                            // and the DUKPT branch uses the section and index derived from
                            // mKeyIdx.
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
                                    LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));
                                    String panStr = ByteUtils.asciiByteArray2String(panBlock);
                                    // Takes the 12 PAN digits just before the final check digit
                                    // and packs them as BCD into bytes 2..7, leaving bytes 0..1
                                    // zero. With "6222021234567890123", the substring is
                                    // "123456789012", which gives 00 00 12 34 56 78 90 12. The
                                    // length check of at least 13 above keeps the substring in
                                    // range.
                                    System.arraycopy(ByteUtils.hexString2ByteArray(panStr.substring(panStr.length() - 13, panStr.length() - 1)), 0, pan, 2, 6);
                                    LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(pan));
                                }
                                // With the older interface, only DES produces a PIN block. Any
                                // other mode leaves ret at -1, which the caller sees as -7999.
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
                                            ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0, tpkRealIdx, mCipherMode == CipherModeEnum.CBC ? (byte) 1 : (byte) 0, mIv, 8, pan, len, pinBlock);
                                            // The IV is used for one PIN block only and then
                                            // cleared, so a later call runs with a null IV unless
                                            // one is set again.
                                            mIv = null;
                                            break;
                                        case SM4:
                                            byte pan1[] = new byte[16];
                                            pinBlock = new byte[16];
                                            // SM4 works on 16-byte blocks, so the 8-byte PAN block
                                            // goes in the right half of a zero-filled 16-byte
                                            // buffer, and the output buffer is enlarged to 16.
                                            System.arraycopy(pan, 0, pan1, 8, 8);
                                            ret = Ddi.ddi_innerkey_get_pinblock_encrypt((byte) 0x03, tpkRealIdx, mCipherMode == CipherModeEnum.CBC ? (byte) 1 : (byte) 0, mIv, 16, pan1, len, pinBlock);
                                            mIv = null;
                                            break;
                                        case DUKPT:
                                            int sec = 0;
                                            int idx = mKeyIdx;
                                            // Key indexes 0..9 map to section 0 with the same
                                            // index, and 10..19 map to section 1 with index minus
                                            // 10. For example, 13 becomes section 1, index 3.
                                            if (mKeyIdx < 10) {
                                                sec = 0;
                                            } else {
                                                idx = mKeyIdx - 10;
                                                sec = 1;
                                            }
                                            if (dukptAlgorithmModeEnum == DukptAlgorithmModeEnum.AES) {
                                                if (dukptAESGenerateKeyTypeEnum != null) {
                                                    ret = DukptUtils.dukptCalculatePin(sec, idx, pinAlgMode, dukptAESGenerateKeyTypeEnum, pan, pinBlock);
                                                } else {
                                                    LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                                }
                                            } else {
                                                byte[] pan2 = new byte[6];
                                                if (panBlock != null) {
                                                    LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(panBlock));
                                                    String panStr = ByteUtils.asciiByteArray2String(panBlock);
                                                    // The DUKPT call takes the same 6 PAN bytes without
                                                    // the two leading zero bytes.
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
                        // PIN entry is cancelled once the block is computed, whatever the result.
                        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
                        // Failures report -7001 for a missing key and -7999 for anything else,
                        // always with an all-zero 8-byte block.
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
        // Reached only when an exception or a missing native method or library interrupts the
        // setup.
        return -1;
    }

    /**
     * 判断密钥是否存在
     */
    @Override
    public boolean isKeyExist(int keyIdx) {
        if (keyIdx >= 0) {
            try {
                if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                    // An external pad has no local record, so existence is probed by encrypting 16
                    // zero bytes under the master key. A non-null result counts as present.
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
                        // The key is missing from the database, so the hardware is asked directly.
                        Ddi.ddi_innerkey_open();
                        ret = Ddi.ddi_innerkey_ioctl_key_check(0, keyIdx);
                        Ddi.ddi_innerkey_close();
                    }
                    if (ret == 0) {
                        // A key found in hardware is recorded with real index equal to logical
                        // index, so later lookups find it in the database.
                        dbUtils.addKey(new KeyBean(keyIdx, keyIdx, 0));
                        dbUtils.close();
                        return true;
                    }
                    return false;
                } else {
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
        return dukptEncrypt(keyIndex, keyMode, data, dataLen, DesAlgorithmModeEnum.ECB, null);
    }

    /**
     * 计算mac
     */
    @Override
    public byte[] calcMac(int keyIndex, MacAlgorithmModeEnum macMode, byte[] data) {
        switch (mAlgMode) {
            case DES:
            case SM4:
                // DES and SM4 use the whole key. DUKPT uses the request-side key.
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
        if (!mIsSupportNewInterface) {
            return null;
        }
        // Only key indexes 0..19 are accepted, matching the two sections of ten.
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
                // The AES path receives the undivided keyIndex, not the section and index pair.
                return DukptUtils.dukptCalculateMac(keyIndex, keyMode, data, macMode, dukptAESGenerateKeyTypeEnum);
            } else {
                LogUtils.debug("dukptAESGenerateKeyTypeEnum is null");
            }
        } else {
            // macMode maps to alg 4 for CBC, 5 for X919 and 3 for any other mode. keyMode maps to
            // 1 for RESPONSE and 0 otherwise.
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
            // The MAC is returned as 8 bytes, and only when the DDI call returns 0.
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
        // Argument errors return -2, an index out of range returns -7002, and a bad length returns
        // -7008.
        if (keyData == null || keyData.length <= 0 || keyIdx < 0 || keyLen < 0) {
            return -2;
        }
        if (keyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
            return -7002;
        }
        // keyLen must be a non-zero multiple of 8 and no longer than keyData. For example, 16
        // passes, while 12 or 0 fail.
        if (keyLen > keyData.length || keyLen < 8 || keyLen % 8 > 0) {
            return -7008;
        }
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            // Only the first keyLen bytes are sent to the external pad.
            int ret = mExternalPinPad.writeMasterKey(keyIdx, Arrays.copyOf(keyData, keyLen));
            LogUtils.debug("writeMasterKey mKeyIdx = {} result = {}", keyIdx, ret);
            return ret;
        }
        try {
            if (mIsSupportNewInterface) {
                int ret;
                {
                    ret = Ddi.ddi_innerkey_open();
                    if (ret != 0) {
                        LogUtils.debug("ddi_innerkey_open {}", ret);
                        return -1;
                    }
                    // The algorithm byte depends on both the algorithm mode and the key length.
                    byte alg = getAlgrithmValue(mAlgMode, keyLen);
                    ret = Ddi.ddi_innerkey_update_mk(alg, keyIdx, keyData, keyLen);
                    Ddi.ddi_innerkey_close();
                }
                if (ret == 0) {
                    DBUtils dbUtils = new DBUtils();
                    // The new interface stores keys at their logical index, so the real index
                    // recorded is the same.
                    dbUtils.addKey(new KeyBean(keyIdx, keyIdx, 0));
                    dbUtils.close();
                    return 0;
                } else {
                    return -1;
                }
            } else if (mAlgMode == AlgorithmModeEnum.SM4) {
                // SM4 master keys cannot be written through the older interface.
                return -1;
            } else {
                // With the older interface, an 8-byte key goes in section 0 and longer keys in
                // section 1. The real slot comes from getRealIndex and is stored against the
                // logical index for later lookups.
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
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return mExternalPinPad.desByWorkKey(keyIdx, workKeyType, data, dataLen, keyMode, calcMode);
        }
        // KEY_ALL is handed to the other overload before any argument checks here.
        if (keyMode == DesKeyModeEnum.KEY_ALL) {
            return desByWKey(keyIdx, workKeyType, data, dataLen, calcMode);
        }
        if (data == null || data.length == 0 || keyIdx < 0 || keyMode == null || calcMode == null) {
            return null;
        }
        if (dataLen > data.length) {
            return null;
        }
        // Bytes after dataLen in the padded buffer stay zero.
        int len = StringUtils.paddedLength(dataLen, 7, 8, 8);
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
            // The work key type picks which stored real index to use. Any type other than MAC, TD
            // or PIN uses the TEK index.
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
                // Data is processed in 512-byte chunks within a single open/close. For example,
                // len 1200 gives chunks of 512, 512 and 176.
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
                    // KEY_FIRST selects half 0, and every other mode selects half 1.
                    strHkey.setHalf(keyMode == DesKeyModeEnum.KEY_FIRST ? 0 : 1);
                    strHkey.setArea(1);
                    strHkey.setIndex(realIdx);
                    if (calcMode == CalcModeEnum.ENCRYPT) {
                        ret = Ddi.ddi_innerkey_ioctl_hkey_encrypt(strHkey);
                    } else {
                        ret = Ddi.ddi_innerkey_ioctl_hkey_decrypt(strHkey);
                    }
                    // Processing stops at the first failing chunk, and the whole result is then
                    // discarded as null.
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

    /**
     * In onInputResult, a retCode of 0 means PIN entry finished and a block should be computed.
     * Any other value is passed on with an empty block.
     */
    public interface OnInputPinListener {
        void onSendKey(byte key);

        /**
         * 回调方法，PIN输入结束时调用
         *
         * @param retCode 返回码
         */
        void onInputResult(int retCode);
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
