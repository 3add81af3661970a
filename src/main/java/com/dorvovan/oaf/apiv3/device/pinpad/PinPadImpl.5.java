package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Arrays;

/**
 * A PinPad that sends master-key calls to an external pad when so configured, otherwise to the
 * in-device Ddi interface. DUKPT indexes 0..19 are split into two groups of ten (0..9 and 10..19).
 * The algorithm, cipher mode and IV fields set elsewhere change how every call behaves.
 */
class PinPadImpl implements PinPad {

    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;


    private PinPadTypeEnum mPinPadTypeEnum;
    private boolean mIsSupportNewInterface = false;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private byte[] mIv;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;


    private ExternalPinPad mExternalPinPad;

    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;

    @Override
    public int exitPinPadSecureKeyEntryMode() {
        return SecureKeyEntryUtil.exitSecureKeyEntry();
    }

    @Override
    public byte[] encryptByMKey(int keyIndex, byte[] data, int dataLen) {
        // The external path passes mAlgMode through as is. The internal path handles only DES and
        // SM4, and any other mode returns null.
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
            // The AES check comes before the group split, so DukptUtils receives the original
            // 0..19 index.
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

    @Override
    public int dukptCipherKeyInject(int dukptKeyIndex, int decKeyIdx, WorkKeyTypeEnum workKeyTypeEnum, DukptKeyTypeEnum dukptKeyTypeEnum, CalcModeEnum calcModeEnum, byte[] keyByte, byte[] keyKSN) {
        // Return codes: -2 for bad arguments, -1 when unsupported or on device failure, -7002 for
        // an index above 19, -7001 when no key record exists, -7999 for an unsupported cipher mode
        // or a failed device open.
        if (dukptKeyIndex < 0 || dukptKeyTypeEnum == null || decKeyIdx < 0 || keyByte == null || keyKSN == null || calcModeEnum == null) {
            return -2;
        }
        try {
            LogUtils.debug("dukptKeyIdx:{} decKeyIdx:{} DukptKeyTypeEnum:{} keyLen:{}", dukptKeyIndex, decKeyIdx, dukptKeyTypeEnum, keyByte.length);
            LogUtils.debug("WorkKeyTypeEnum:{} CalcModeEnum:{} KSN:{}", workKeyTypeEnum, calcModeEnum, ByteUtils.byteArray2HexString(keyKSN));
            int keyTypeIdx = 0;
            int keyIdx = 0;
            // Key length is checked before the support flag, so a bad length returns -2 even when
            // the new interface is unsupported.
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
            byte[] cmdattr = new byte[4];
            Arrays.fill(cmdattr, (byte) 0x00);
            if (mAlgMode == AlgorithmModeEnum.AES) {
                cmdattr[3] = 0x04;
            } else if (mAlgMode == AlgorithmModeEnum.SM4) {
                cmdattr[3] = 0x03;
            } else {
                cmdattr[3] = 0x00;
            }

            // cmdattr[0] holds the mode and direction: ECB encrypt 0x00, ECB decrypt 0x80, CBC
            // encrypt 0x40, CBC decrypt 0xc0. cmdattr[3] holds the algorithm.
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
            // With a work key type, decKeyIdx is treated as a master key slot and replaced by that
            // work key's real index from the database. Any type other than MAC, TD or PIN resolves
            // to the TEK index. cmdattr[2] = 0x01 marks this case.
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
            // In ECB mode, or when no IV is set, the mIv field itself is replaced with zeros (16
            // bytes for AES/SM4, 8 for DES). A later CBC call then uses this zero IV unless a new
            // one is set. In CBC mode a stored IV of the wrong length is rejected with -2.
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
            // A KSN longer than 10 bytes is cut to its first 10 bytes. A shorter one is
            // right-aligned, for example 8 bytes become ff ff followed by the 8 bytes.
            if (keyKSN.length >= ksn.length) {
                System.arraycopy(keyKSN, 0, ksn, 0, ksn.length);
            } else {
                Arrays.fill(ksn, (byte) 0xff);
                System.arraycopy(keyKSN, 0, ksn, ksn.length - keyKSN.length, keyKSN.length);
            }
            // Body layout is type, key group, key index, key length, key bytes, KSN length (0x0a),
            // then 10 KSN bytes, so it is key length + 15 bytes. For example, a 16-byte key gives
            // 31 bytes and a 24-byte key gives 39, so the one-byte length written for tag 4 never
            // overflows.
            int tlvLen = keyByte.length + 2 + 3 + 10;
            byte[] tlvBody = new byte[tlvLen];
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
            // Total length is four TLVs, each with a 3-byte tag/length header: 7 bytes for the
            // attributes, then the index, the IV and the body. With a 16-byte key and an 8-byte IV
            // this is 7 + (3 + index length) + 11 + 34.
            int lenPos = 13 + bMRealKeyidx.length + mIv.length + 3 + tlvBody.length;
            LogUtils.debug("DataLen:{} data:{}", lenPos, ByteUtils.byteArray2HexString(bIn));
            int result = Ddi.ddi_pinpad_deal_cmd(pedHandler[0], 0x0f, 1, lenPos, bIn, retLen, retData);
            LogUtils.debug("deal cmd ret:{}", result);
            Ddi.ddi_pinpad_closedevice(0, pedHandler);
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
            // Advances the KSN counter by one. Every rejected or failing input returns silently,
            // so callers get no signal.
            Ddi.ddi_dukpt_add_ksncnt(keyTypeIdx, keyIndex, (byte) 1);
            Ddi.ddi_dukpt_close();
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return;
        }
    }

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
            // AES DUKPT uses a 12-byte KSN and DES a 10-byte one. The AES branch passes dukptKsn
            // as given, so ksndata only reaches the DES branch.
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
                // Only the first keyDataLen bytes of sourceKeyData are injected. BDK is sent as
                // type 2 and any other key type as 1.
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

    @Override
    public int dukptKeyInjectWithTR31(int tfkIndex, int dukptKeyIndex, byte[] inData) {

        if (inData == null || inData.length <= 0 || tfkIndex < 0 || dukptKeyIndex < 0) {
            return -2;
        }
        // The index must be below both 20 and PinPadUtils.MKEY_EXTERNAL_MAX_INDEX.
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
            // The TR-31 block length is a two-byte field, while every other TLV here uses a
            // one-byte length.
            byte[] length = ByteUtils.short2ByteArrayHigh((short) dataLen);
            bIn[lenPos++] = length[0];
            bIn[lenPos++] = length[1];
            System.arraycopy(inData, 0, bIn, lenPos, dataLen);
            lenPos += dataLen;
            LogUtils.debug("injectIpekWithTR31 Len:{} data:{}", lenPos, ByteUtils.byteArray2HexString(Arrays.copyOf(bIn, lenPos)));
            result = Ddi.ddi_pinpad_deal_cmd(pedHandler[0], 0x13, 1, lenPos, bIn, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}", result);
            // The device is closed inside this log call, so removing the log line would leave it
            // open. The result is only mapped to 0 or -1 after the close.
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
                    // DES encrypts the 8 bytes before the last one and keeps the final byte in
                    // clear. For example, with trackLen 20, bytes 11..18 are replaced by
                    // ciphertext and byte 19 is unchanged.
                    extraOffset = trackDataTmp.length - 9;
                    tracExtraData = Arrays.copyOfRange(trackDataTmp, extraOffset, trackDataTmp.length - 1);
                    padded = false;
                    break;
                case SM4:
                    trackDataTmp = Arrays.copyOfRange(trackData, 0, trackLen);
                    if (trackData.length < 17) {
                        // short track: pad to one block with 0xff, the last byte stays in clear
                        tracExtraData = new byte[16];
                        Arrays.fill(tracExtraData, (byte) 0xff);
                        System.arraycopy(trackDataTmp, 0, tracExtraData, 0, trackDataTmp.length - 1);
                        padded = true;
                        extraOffset = 0;
                    } else {
                        // SM4 encrypts the 16 bytes before the last one, for example bytes 3..18
                        // of a 20-byte track.
                        extraOffset = trackDataTmp.length - 17;
                        tracExtraData = Arrays.copyOfRange(trackDataTmp, extraOffset, trackDataTmp.length - 1);
                        padded = false;
                    }
                    break;
                default:
                    return null;
            }
            byte[] trackEncData = calcByWKey(dukptKeyIndex, WorkKeyTypeEnum.TDKEY, tracExtraData, tracExtraData.length, CalcModeEnum.ENCRYPT);
            if (trackEncData == null) {
                return null;
            }
            // The padded SM4 result is always 17 bytes: one encrypted block followed by the clear
            // last track byte.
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
            // ECB maps to 0x00 and any other mode to 0x01. REQUEST maps to 0x00 and any other key
            // mode to 0x01.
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

    @Override
    public int elecSignature(String displayText, int displayCharMode, OnSignatureListener onSignatureListener) {
        LogUtils.error("Enter elecSignature");
        if (displayText == null || onSignatureListener == null) {
            return -2;
        }
        // mExternalPinPad is used without checking the pad type, so these calls only make sense
        // with an external pad configured.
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
}
