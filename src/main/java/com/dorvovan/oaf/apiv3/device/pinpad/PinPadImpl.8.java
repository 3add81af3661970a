package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.dorvovan.oaf.apiv3.device.serialport.SerialCfgEntity;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;

/**
 * Key-management entry point for the PIN pad. An EXTERNAL pad goes through mExternalPinPad;
 * otherwise keys go to the built-in device through Ddi, and DBUtils records each logical index
 * with its hardware real index. Errors are -2 for bad arguments, -7002 for an index out of range,
 * -7008 for a bad length and -7001 when the decrypting key is unknown.
 */
class PinPadImpl implements PinPad {

    private PinPadTypeEnum mPinPadTypeEnum;
    private ExternalPinPad mExternalPinPad;

    /**
     * Selects the built-in key path. When false, the older decrypt-then-inject calls are used, SM4
     * is rejected, and the KEK-based methods return -1.
     */
    private boolean mIsSupportNewInterface = false;

    /**
     * One-shot IV. Every method that passes it to a cipher call sets it back to null afterwards,
     * so an IV applies only to the next write.
     */
    private byte[] mIv;

    /**
     * Algorithm used by writeMKey, writeWKey and writeMkeyByTek. On the older interface, SM4 makes
     * them return -1.
     */
    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;

    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;

    /**
     * Halved to form the length argument of getRealIndex in writeSecureEntryKey. The default 32
     * gives 16.
     */
    private int mKeyComponentLen = 32;

    /**
     * Logical master key index recorded for a key entered through writeSecureEntryKey.
     */
    private int mKeyIndex = 0;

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
        // NoSuchMethodError and UnsatisfiedLinkError are caught as well, so a missing native Ddi
        // symbol returns -1 instead of ending the process.
        try {
            int ret = -1;
            if (mKey == null || mKey.length <= 0 || mKeyIndex < 0 || decMKeyIndex < 0) {
                return -2;
            }
            if (mKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }
            // Length must be a whole number of 8-byte blocks and must not exceed the array. 16
            // passes; 12 or 0 gives -7008.
            if (keyLen < 8 || keyLen % 8 > 0 || keyLen > mKey.length) {
                return -7008;
            }
            LogUtils.debug("writeMKey cipher keyData {}", ByteUtils.byteArray2HexStringWithSpace(mKey));
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // Only the first keyLen bytes are sent, so trailing bytes in mKey are ignored.
                ret = mExternalPinPad.writeMasterKey(mKeyIndex, Arrays.copyOf(mKey, keyLen), decMKeyIndex, mAlgMode);
                return ret;
            } else {
                DBUtils dbUtils = new DBUtils();
                KeyBean bean = dbUtils.queryBymKeyIndex(decMKeyIndex);

                // With no database record, the newer interface asks the device whether the key
                // exists. If it does, the key is recorded with its real index equal to its logical
                // index and the write goes on.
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
                    if (mAlgMode == AlgorithmModeEnum.SM4) {
                        return -1;
                    }

                    byte[] pszKeyData = new byte[keyLen];
                    // Eight bytes counts as single length (0); any longer valid length counts as
                    // double length (1).
                    int IsDouble = keyLen == 8 ? 0 : 1;

                    LogUtils.debug("writeMKey decMKeyIdx {} decMKeyRealIdx {}", decMKeyIndex, bean.getmKeyRealIndex());

                    Ddi.ddi_innerkey_open();
                    // The first argument is 1 only when the record is flagged as a TMS key, and 0
                    // for any other flag value.
                    ret = Ddi.ddi_innerkey_decrypt(bean.getIsTmsKey() == 1 ? 1 : 0, bean.getmKeyRealIndex(), keyLen, mKey, pszKeyData);

                    if (ret == 0) {
                        int mkIndex = IsDouble == 0 ? 0 : 1;//单倍长 0，双倍长1
                        int mKeyRealIdx = PinPadUtils.getRealIndex(0, mkIndex, mKeyIndex);

                        LogUtils.debug("writeMKey mKeyRealIdx {}", mKeyRealIdx);

                        ret = Ddi.ddi_innerkey_ioctl_tkey_inject(0, mKeyRealIdx);
                        if (ret == 0) {
                            // The database row is written only after the device injection
                            // succeeds, so a failed write leaves no record.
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
                if (ret == 0) {
                    // On the newer interface the master key keeps its logical index as its real
                    // index.
                    dbUtils.addKey(new KeyBean(mKeyIndex, mKeyIndex, 0));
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
        try {
            if (gkmKeyData == null || gkmKeyData.length <= 0 || gkmKeyIdx < 0 || decMKeyIndex < 0) {
                return -2;
            }
            // The target index must differ from the decrypting key's index.
            if (gkmKeyIdx >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || gkmKeyIdx == decMKeyIndex) {
                return -7002;
            }
            if (gkmKeyDataLen < 8 || gkmKeyDataLen % 8 > 0 || gkmKeyDataLen > gkmKeyData.length) {
                return -7008;
            }
            LogUtils.debug("writeGkmKey, gkmKeyIndex:{} gkmKeyData:{} gkmKeyDataLen:{} kekIndex:{}",
                    gkmKeyIdx, ByteUtils.byteArray2HexString(gkmKeyData), gkmKeyDataLen, decMKeyIndex);
            // External pads cannot take a GKM key and get -5.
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
        try {
            int ret = -1;
            if (KEKData == null || KEKData.length <= 0 || KEKIndex < 0 || decMKeyIndex < 0) {
                return -2;
            }
            // The KEK cannot be decrypted by the key at its own index.
            if (KEKIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || decMKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || KEKIndex == decMKeyIndex) {
                return -7002;
            }
            if (KEKDataLen < 8 || KEKDataLen % 8 > 0 || KEKDataLen > KEKData.length) {
                return -7008;
            }
            LogUtils.debug("writeKek, kekIdx:{} keyData:{} keyDataLen:{} decMKeyIdx:{} algorithmEnum:{}",
                    KEKIndex, ByteUtils.byteArray2HexString(KEKData), KEKDataLen, decMKeyIndex, algorithm);

            // External pads cannot take a KEK and get -5.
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
            // This check comes after the database lookup, so on the older interface a key known
            // only by database record still ends in -1.
            if (!mIsSupportNewInterface) {
                LogUtils.error("不支持新接口");
                return -1;
            }
            ret = NetsKeyUtil.writeKek(KEKIndex, KEKData, KEKDataLen, bean.getmKeyRealIndex(), algorithm);
            if (ret == 0) {
                // The KEK is recorded with its logical index as its real index.
                dbUtils.addKey(new KeyBean(KEKIndex, KEKIndex, 0));
                dbUtils.close();
                return 0;
            } else {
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

                // Receives the plaintext work key, one byte per byte of ciphertext.
                byte[] ecbKeyValue = new byte[dataLen];
                Ddi.ddi_innerkey_open();

                ret = Ddi.ddi_innerkey_decrypt(bean.getIsTmsKey() == 1 ? 1 : 0, bean.getmKeyRealIndex(), dataLen, keyData, ecbKeyValue);
                if (ret == 0) {
                    int IsDouble = dataLen == 8 ? 0 : 1;//单倍长0，双倍长1
                    // Each master key owns four consecutive work key slots starting at keyIdx * 4,
                    // with MAC at +0, PIN at +1, TD at +2 and any other type at +3. On this path
                    // the base goes through getRealIndex, which also takes the single or double
                    // length flag.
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

                    // A TMS key injects the decrypted bytes directly; any other key uses the
                    // device-side transfer call with the slot alone.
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
            // On the newer interface the slot is used without mapping. For example, keyIdx 3 with
            // TDKEY gives 3 * 4 + 2 = 14.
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
            // 16-byte buffer for the check value the device returns. It is only logged.
            byte[] checkValue = new byte[16];
            ret = Ddi.ddi_innerkey_update_wk(getAlgrithmValue(mAlgMode, dataLen),
                    bean.getmKeyRealIndex(), wkRealIdx, getCipherValue(mCipherMode), mIv, keyData, dataLen,
                    checkValue, checkValue.length);
            mIv = null;
            LogUtils.debug("checkValue:{}", ByteUtils.byteArray2HexString(checkValue));
            Ddi.ddi_innerkey_close();
            if (ret == 0) {
                // The bean holds the updated slot for this key type, so the database is changed
                // only when the device accepted the key.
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
        try {
            int ret = -1;
            if (keyData == null || keyData.length <= 0 || decKEKIdx < 0 || KEKIndex < 0) {
                return -2;
            }
            if (keyDataLen < 8 || keyDataLen % 8 > 0 || keyDataLen > keyData.length) {
                return -7008;
            }
            // The KEK index and the owning master key index must differ.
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
                return -1;
            }
            // The slot comes from the owning master key index, not from KEKIndex. For example,
            // decKEKIdx 2 with PINKEY gives 2 * 4 + 1 = 9.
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
        int[] handle = new int[1];
        // The device handle is opened here and closed right after the load call. If opening fails,
        // -1 is returned without loading anything.
        if (Ddi.ddi_pinpad_opendevice(0, handle) != 0) return -1;
        int type = 0;
        // DES maps to 0 and SM4 to 3. Any other algorithm keeps the initial 0.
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
        // Every negative device result becomes -1. Zero and positive results pass through
        // unchanged.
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
        try {
            int ret = -1;
            if (pKEKData == null || pKEKData.length <= 0 || pszMKeyIdx < 0 || nTEKIdx < 0) {
                return -2;
            }

            // TEK index must be in the range 0 to 9.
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
                // Indexes are narrowed to bytes for the native call. The trailing buffer receives
                // output that is not read afterwards.
                ret = Ddi.ddi_innerkey_update_mk_cipher(getAlgrithmValue(mAlgMode, dataLen), (byte) nTEKIdx,
                        (byte) pszMKeyIdx,
                        getCipherValue(mCipherMode), mIv,
                        pKEKData, dataLen, (byte) 0, new byte[dataLen]);
                mIv = null;

                Ddi.ddi_innerkey_close();

                if (ret == 0) {
                    // Recorded only after the device accepted the key, with its real index equal
                    // to its logical index.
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
        // No component entry for an external pad, which returns null.
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
            return null;
        }
        byte[] response = SecureKeyEntryUtil.processKeyComponent(0);
        // A null response means nothing was stored, so no database row is written.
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
        // Replaces any earlier external pad instance. The return value is always 0.
        mExternalPinPad = new ExternalPinPad(result, cfgEntity);
        return 0;
    }
}
