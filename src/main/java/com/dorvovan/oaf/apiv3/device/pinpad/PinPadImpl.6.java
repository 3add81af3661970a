package com.dorvovan.oaf.apiv3.device.pinpad;

import helper.SoapPropertyHelper;
import android.text.TextUtils;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentNumEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryLenEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.List;

class PinPadImpl implements PinPad {

    private boolean mIsSupportNewInterface = false;

    private boolean mIsHaveSetPinpadLayout;
    private PinPadTypeEnum mPinPadTypeEnum;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private AlgorithmModeEnum mAlgMode =  AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum=DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum=null;
    private CipherModeEnum mCipherMode =  CipherModeEnum.ECB;
    private byte[] mIv;
    private ExternalPinPad mExternalPinPad;

    private CommInterface mCommInterface = null;
    private int mKeyComponentLen = 32;
    private int mKeyIndex = 0;

    public interface OnInputPinListener {
        void onInputResult(int retCode);

        void onSendKey(byte keyCode);
    }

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
                        // The first argument 0 is used with the master key indexes and 1 with the
                        // work key indexes. Both the logical and the real master index are
                        // deleted.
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
            // The stored key records are deleted even when the new interface is off and no device
            // key was removed.
            dbUtils.deleteKey();
            dbUtils.close();
            return true;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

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

            // CSN and CAN must be 8 bytes and the transaction number 16 bytes. Any other length
            // returns -7008.
            if (csn.length != 8 || can.length != 8 || trnCrn.length != 16)
                return -7008;

            if (sessionKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX
                    || gkmKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX) {
                return -7002;
            }

            LogUtils.debug("generateSessionKey, sessionKeyIndex:{} wKeyType:{} gkmKeyIndex:{} bseedKeyIndex:{}", sessionKeyIndex, workKeyType, gkmKeyIndex, bseedKeyIndex);
            LogUtils.debug("csn:{} can:{} trnCrn:{}", ByteUtils.byteArray2HexString(csn), ByteUtils.byteArray2HexString(can), ByteUtils.byteArray2HexString(trnCrn));
            LogUtils.debug("CipherMode:{} CalcMode:{}", mCipherMode, calcMode);

            // Session keys are derived only on the internal pad. The external type returns -5
            // after all argument checks have passed.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL)
                return -5;

            int ret = NetsKeyUtil.generateSessionKey(gkmKeyIndex, bseedKeyIndex, csn, can, trnCrn, mIv, workKeyType, sessionKeyIndex, mCipherMode, calcMode);
            // The IV is used for one session key only. It is cleared whatever the result.
            mIv = null;
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int getRandomNum(byte[] data) {
        if (data == null || data.length == 0)
            return -2;
        try {
            // The whole array is filled. Any non-zero result from the device becomes -1.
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

    @Override
    public int initExternalPinPadComm(CommInterface commInterface) {
        if (commInterface != null) {
            // Every call replaces the external pad object, even one made earlier by initPinPad. A
            // null interface builds it with the no-argument constructor.
            mExternalPinPad = new ExternalPinPad(commInterface);
        } else {
            mExternalPinPad = new ExternalPinPad();
        }
        mCommInterface = commInterface;
        return 0;
    }

    @Override
    public int initPinPad(PinPadTypeEnum type) {
        if (type == null)
            return -2;
        // Each call resets the layout flag and the keyboard, clear and mask modes to their
        // defaults.
        mIsHaveSetPinpadLayout = false;

        mKeyboardMode = PinKeyboardModeEnum.RANDOM;
        mClearMode = PinKeyboardClearModeEnum.CLEAR;
        mMaskMode = PinKeyboardPinMaskModeEnum.INVISIBLE;

        mPinPadTypeEnum = type;
        if (type == PinPadTypeEnum.EXTERNAL) {
            // An existing external pad object is kept, so a communication interface set earlier
            // stays in use.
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

    @Override
    public int initPinPadSecureKeyEntry(boolean bUserAes, int keyIndex, SecureEntryKeyTypeEnum keyType, KeyComponentNumEnum keyComponentNum, SecureKeyEntryLenEnum secureKeyEntryLenEnum) {
        if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL)
            return -2;

        if (keyIndex < 0 || keyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX || keyComponentNum == null || secureKeyEntryLenEnum == null)
            return -2;

        // Two components unless COMPONENT_3 is chosen.
        int keyNum = 2;
        if (keyComponentNum == KeyComponentNumEnum.COMPONENT_3)
            keyNum = 3;

        // The component length is 16 for DES, 48 for the 24-byte DES and AES variants, and 32 for
        // every other length.
        if (secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES)
            mKeyComponentLen = 16;
        else if (secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_DES_24 || secureKeyEntryLenEnum == SecureKeyEntryLenEnum.LEN_ENUM_AES_24)
            mKeyComponentLen = 48;
        else
            mKeyComponentLen = 32;

        // The key index is kept for the later entry steps, which are made after this call.
        mKeyIndex = keyIndex;
        return SecureKeyEntryUtil.initPinpadSecureKeyEntry(bUserAes, keyIndex, keyType, keyNum);
    }

    @Override
    public int inputOfflinePin(final int[] len, final int timeout, final OnPinPadInputListener listener) {
        try {
            // Bad arguments still call doOnFinishGetPinPress before returning -2.
            if (listener == null || len == null || len.length == 0 || timeout < 0) {
                doOnFinishGetPinPress();
                return -2;
            }

            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                // The first and last entries of len are passed to the external pad. The data it
                // returns is never handed on: the listener always gets 8 zero bytes.
                return mExternalPinPad.inputOfflinePin(len[0], len[len.length - 1], timeout, new OnPinPadInputListener() {
                    @Override
                    public void onInputResult(int retCode, byte[] data) {
                        LogUtils.debug("retCode:{} data:{}", retCode, ByteUtils.byteArray2HexString(data));
                        // The raw data is only logged.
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
                        // Offline entry yields no PIN block. Only the result code matters, and the
                        // data is 8 zero bytes.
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
                // Formats 0, 3 and 4 combine the PIN with the card number, so an empty number
                // returns -2 before any input starts.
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
                        // Every mode except DUKPT needs the key record for mKeyIdx to find the
                        // real PIN key index. DUKPT goes on with tpkIdx 0.
                        if (keyBean == null&&!AlgorithmModeEnum.DUKPT.equals(mAlgMode)) {
                            LogUtils.error("没有tpk密钥");
                            retVal=-7001;
                        } else {
                            int tpkIdx=0;
                            if (keyBean!=null){
                                tpkIdx = keyBean.getTpkRealIndex();
                                LogUtils.debug("tpkIdx {}",tpkIdx);
                            }

                            byte[] panBlock = new byte[8];
                            byte[] cardNumberBytes = cardNumber.getBytes();
                            LogUtils.debug("panBlock {}", ByteUtils.byteArray2HexString(cardNumberBytes));
                            String cardNumberStr = ByteUtils.asciiByteArray2String(cardNumberBytes);
                            String pan = SoapPropertyHelper.substring(cardNumberStr, 1, cardNumberStr.length() - 13);
                            // Bytes 0 and 1 of the PAN block stay zero. Bytes 2 to 7 take the
                            // first six bytes decoded from the hex string, so that string must
                            // decode to at least six bytes.
                            System.arraycopy(ByteUtils.hexString2ByteArray(pan), 0, panBlock, 2, 6);
                            LogUtils.debug("pan {}", ByteUtils.byteArray2HexString(panBlock));

                            retVal = -1;
                            // With the old interface any mode other than DES leaves retVal at -1,
                            // which the caller sees as -7999.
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
                                    case SM4:
                                    case AES:
                                        // No break here on purpose. SM4 and AES widen the PIN
                                        // block to 16 bytes and then fall through to share the DES
                                        // calculation.
                                        pinBlock = new byte[16];
                                    case DES:

                                        // Format 4 also needs a 16-byte block, even under DES.
                                        // This check runs for all three algorithms, so a format 4
                                        // block is always 16 bytes.
                                        if (pinAlgMode == PinAlgorithmModeEnum.ISO9564FMT4) {
                                            pinBlock = new byte[16];
                                        }

                                        retVal = calculatePinBlock(mAlgMode, pinAlgMode, tpkIdx, cardNumber, pinBlock);
                                        // The IV is cleared after one calculation, so it applies
                                        // to a single operation. setting it again is needed for
                                        // the next one.
                                        mIv = null;
                                        break;
                                    case DUKPT:
                                        // indexes from 10 upwards select key system 1
                                        int mKeySystem = 1;
                                        int keyIdx = mKeyIdx;
                                        // Indexes 0 to 9 go to key system 0 unchanged. From 10
                                        // upwards, 10 is taken off, so index 12 becomes key system
                                        // 1, index 2.
                                        if(keyIdx<10){
                                            mKeySystem= 0;
                                        }else {
                                            keyIdx=keyIdx-10;
                                        }

                                        // The AES branch breaks out before the DES-style DUKPT
                                        // call. If no AES key type has been set, retVal stays -1
                                        // and the caller gets -7999.
                                        if(dukptAlgorithmModeEnum==DukptAlgorithmModeEnum.AES){
                                            if(dukptAESGenerateKeyTypeEnum!=null){
                                                retVal=DukptUtils.dukptCalculatePin(mKeySystem,keyIdx,pinAlgMode,dukptAESGenerateKeyTypeEnum,panBlock,pinBlock);
                                            }else {
                                                LogUtils.error("dukptAESGenerateKeyTypeEnum is null");
                                            }
                                            break;
                                        }
                                        // The DES DUKPT call takes the same six PAN bytes without
                                        // the two leading zero bytes.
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
                        // Pending PIN input is cancelled after every finished attempt, whether it
                        // worked or not. Results map as follows: 0 returns the block, -7001 passes
                        // through, and anything else becomes -7999.
                        LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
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
                        // Only a successful 8-byte reply is encrypted. Any other reply passes its
                        // code through with 8 zero bytes.
                        if (retCode == 0 && data != null && data.length == 8) {
                            byte[] pinBlock = null;
                            // The type is set to INTERNAL only around the desByWKey call and set
                            // back to EXTERNAL right after it. This encrypts the 8 bytes from the
                            // external pad under the work key at mKeyIdx.
                            mPinPadTypeEnum = PinPadTypeEnum.INTERNAL;
                            pinBlock = desByWKey(mKeyIdx, WorkKeyTypeEnum.PINKEY, data, data.length, CalcModeEnum.ENCRYPT);
                            mPinPadTypeEnum = PinPadTypeEnum.EXTERNAL;
                            LogUtils.debug("pb:{}", ByteUtils.byteArray2HexString(pinBlock));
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
                            // Without a key record, only DUKPT may go on, and then tpkIdx stays 0.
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


                            // The new interface is required here. The PIN block is built by a
                            // command to the pad device and not by an inner-key call.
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
                            // The fixed entries take 22 bytes, and an IV entry adds 3 bytes plus
                            // its length. So this buffer holds an IV of up to 487 bytes.
                            byte[] strInfo = new byte[512];
                            // each entry: 1-byte tag, 2-byte big-endian length, value
                            strInfo[inputIdx++] = 0x01;
                            strInfo[inputIdx++] = 0x00;
                            strInfo[inputIdx++] = 0x01;
                            strInfo[inputIdx++] = 0x01;

                            // The index is sent as two bytes with the high byte fixed at zero. The
                            // byte cast keeps only the low 8 bits of tpkIdx.
                            strInfo[inputIdx++] = 0x02;
                            strInfo[inputIdx++] = 0x00;
                            strInfo[inputIdx++] = 0x02;
                            strInfo[inputIdx++] = 0x00;
                            strInfo[inputIdx++] = (byte) tpkIdx;

                            strInfo[inputIdx++] = 0x03;
                            strInfo[inputIdx++] = 0x00;
                            strInfo[inputIdx++] = 0x01;
                            strInfo[inputIdx++] = (byte) (mCipherMode == CipherModeEnum.CBC ? 0x01 : 0x00);

                            // The IV entry is added only in CBC mode with a non-empty IV. Without
                            // it the request is 22 bytes; with an 8-byte IV it is 33 bytes.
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
                            inputIdx = inputIdx + 6;

                            LogUtils.debug("kekLen:{} data:{}", inputIdx, ByteUtils.byteArray2HexString(strInfo));
                            byte[] outData = new byte[128];


                            int[] outLen = new int[1];
                            // On failure the device handle opened above is not closed on this
                            // path. The pending PIN input is cancelled and -7999 is reported.
                            iret = Ddi.ddi_pinpad_deal_cmd(devhandle[0], 11, 0x01, inputIdx, strInfo, outLen, outData);
                            if (iret != 0) {
                                LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());
                                listener.onInputResult(-7999, new byte[8]);
                                return;
                            }
                            LogUtils.debug("ddi_pinpad_closedevice ret:{}", Ddi.ddi_pinpad_closedevice(0, devhandle));
                            LogUtils.debug("pinblock {}", ByteUtils.byteArray2HexString(outData));
                            LogUtils.debug("ddi_pinpad_opendevice devhandle:{}", devhandle[0]);

                            LogUtils.debug("ddi_pin_input_cancel result:{}", Ddi.ddi_pin_input_cancel());

                            byte[] pinBlock = new byte[8];
                            // The PIN block is read from bytes 3 to 10 of the reply, skipping its
                            // first three bytes.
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
}
