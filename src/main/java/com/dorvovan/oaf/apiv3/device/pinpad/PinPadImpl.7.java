package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.KeyComponentInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureKeyComponentEntryListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.OnPinpadSecureManagerPwdListener;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.PinpadSecureKeyLayoutEntity;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;
import java.util.Timer;
import java.util.TimerTask;

/**
 * PIN pad implementation that routes to the built-in Ddi keypad or to an external pad according to
 * mPinPadTypeEnum. Algorithm, cipher and keyboard settings are kept between calls and used by
 * later operations.
 */
class PinPadImpl implements PinPad {

    private ImportMkey mImportMkey;
    private ExternalPinPad mExternalPinPad;

    private AlgorithmModeEnum mAlgMode = AlgorithmModeEnum.DES;
    private DukptAlgorithmModeEnum dukptAlgorithmModeEnum = DukptAlgorithmModeEnum.DES;
    private DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum = null;
    private CipherModeEnum mCipherMode = CipherModeEnum.ECB;
    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private PinKeyboardViewModeEnum mViewMode;
    private AutoIncreaseBuffer mBuffer;
    private OnInputPinListener mOnInputPinListener;
    private Timer mTimer;
    private OnPinPadInputListener mExOnInputPinListener;
    private byte[] mIv;
    private PinPadTypeEnum mPinPadTypeEnum;
    private boolean mIsHaveSetPinpadLayout;

    /**
     * Length passed for key component entry.
     */
    private int mKeyComponentLen = 0x20;

    public interface OnInputPinListener {
        void onInputResult(int retCode);

        void onSendKey(byte key);
    }

    @Override
    public int inputPinExternal(final int keyIndex, final int pinLenMin, final int pinLenMax, String pan,
                                int timeoutMillis, final OnPinPadInputListener listener) {
        byte[] panBlock = new byte[8];
        // PIN lengths must fall within 4..12.
        if (pinLenMin < 4 || pinLenMax > 12) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        // At least 13 characters are required because the PAN block substring starts at length -
        // 13; a shorter PAN would make that start index negative.
        if (pan == null || pan.length() < 13) {
            LogUtils.error("inputPinExt pan err");
            return -2;
        }
        // DUKPT is rejected for external PIN entry.
        if (mAlgMode == AlgorithmModeEnum.DUKPT) {
            LogUtils.error("Not support dukpt");
            return -2;
        }
        // Wraps the caller's listener. While this field is non-null, isInputting() reports true,
        // so the field doubles as the busy flag for external entry.
        mExOnInputPinListener = new OnPinPadInputListener() {
            @Override
            public void onInputResult(int retCode, byte[] pin) {
                // Maps the external pad's -6 to -7004, the same code inputText reports for the
                // cancel key.
                if (retCode == -6) {
                    retCode = -7004;
                }
                listener.onInputResult(retCode, pin);
                // Cleared only after the caller's callback returns, so isInputting() still reports
                // true inside that callback. If the callback throws, the field stays set.
                mExOnInputPinListener = null;
            }

            @Override
            public void onSendKey(byte key) {
            }
        };
        // Builds the 8-byte PAN block. The first two bytes stay zero, and bytes 2..7 hold 12 PAN
        // digits taken from the right with the last digit dropped, packed two digits per byte. For
        // example, "4111111111111111" gives substring(3, 15) = "111111111111", which becomes 11 11
        // 11 11 11 11 at panBlock[2..7].
        System.arraycopy(ByteUtils.hexString2ByteArray(pan.substring(pan.length() - 12 - 1, pan.length() - 1)), 0, panBlock, 2, 6);
        int ret = mExternalPinPad.inputPinExt(keyIndex, mAlgMode, pinLenMin, pinLenMax, panBlock, timeoutMillis, mExOnInputPinListener);
        LogUtils.debug("inputPinExt {}", ret);
        return ret;

    }

    @Override
    public int inputSecureKeyComponent(int realIndex, final KeyComponentInputMode keyComponentInputMode, final OnPinpadSecureKeyComponentEntryListener listener) {
        try {
            // An external pad is rejected before the argument checks, so doOnFinishGetPinPress is
            // not called on that path.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -2;
            }
            if (keyComponentInputMode == null || listener == null || realIndex < 0) {
                doOnFinishGetPinPress();
                return -2;
            }
            // Key components are entered with a fixed length of mKeyComponentLen (0x20 = 32).
            return inputKeyComponentSecure(new int[]{mKeyComponentLen}, realIndex, new OnInputPinListener() {
                @Override
                public void onInputResult(int retCode) {
                    LogUtils.debug("onInputResult retCode:{}", retCode);
                    if (retCode == 0) {
                        // Component A maps to 1, B to 2, and any other mode to 3.
                        int type = keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_A ? 1 :
                                (keyComponentInputMode == KeyComponentInputMode.MODE_INPUT_COMPONENT_B ? 2 : 3);

                        byte[] kcvResult = SecureKeyEntryUtil.processKeyComponent(type);
                        // A null KCV reports -1; otherwise 0 is reported with the KCV bytes.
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
            // The manager password is entered with a fixed length of 8.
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

    @Override
    public int inputText(final int limitLen, final OnPinPadInputListener listener, final InputModeEnum inputModeEnum) {
        int ret = 0;
        if (listener == null || limitLen < 0 || inputModeEnum == null) {
            return -2;
        }
        try {
            // Checked in this order: already inputting or a virtual pin pad returns -1, and an
            // external pad returns -5, before any session starts.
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
                // These fields belong to the task instance, so they are reused across timer runs.
                byte keyCode;
                int retFromPin;
                int[] key = new int[2];

                @Override
                public void run() {
                    retFromPin = Ddi.ddi_key_read(key);
                    // ddi_key_read returns 0 when no key is waiting and 1 when key[0] holds a key.
                    // -2 maps to -7009, -5 maps to -7004, and anything else maps to -7999.
                    if (retFromPin == 0) {
                        // no key pressed yet
                    } else if (retFromPin == 1) {
                        keyCode = PinPadUtils.keyCodeConvert(key[0]);
                        // Enter delivers the whole buffer; the cancel key (0x18) delivers -7004
                        // with no data.
                        if (keyCode == 0x0D) {
                            listener.onInputResult(0, mBuffer.toByteArray());
                            doOnFinishGetKey();
                        } else if (keyCode == (byte) 0x18) {             // cancel key
                            listener.onInputResult(-7004, null);
                            doOnFinishGetKey();
                        } else {
                            // 0xFE empties the buffer but is still forwarded to onSendKey.
                            if (keyCode == (byte) 0xFE) {
                                mBuffer.reset();
                            } else {
                                // The buffer receives the real key code before masking, so the
                                // result on Enter holds the typed characters while onSendKey only
                                // shows '*' for digits.
                                mBuffer.write(keyCode);
                            }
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

            // Polls the keypad every 200 ms starting immediately. Each terminal branch calls
            // doOnFinishGetKey to end the session.
            mTimer.schedule(timerTask, 0, 200);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        return ret;
    }

    @Override
    public boolean isExistExtPinPad() {
        // True only when the device-info query returns 0.
        return mExternalPinPad.extPinPadGetDeviceInfo()==0;
    }

    @Override
    public boolean isInputting() {
        try {
            // An internal session needs both its listener and its timer set; an external session
            // only needs its wrapper listener.
            return (mOnInputPinListener != null && mTimer != null) || mExOnInputPinListener != null;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public boolean isKeyExist(int keyIndex, WorkKeyTypeEnum workKeyTypeEnum) {
        if (keyIndex < 0 | workKeyTypeEnum == null) {
            return false;
        }
        try {
            // An external pad is probed by encrypting 16 zero bytes with the work key; any
            // non-null output counts as the key being present.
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
            // Maps the logical key index to the real device indexes; with no stored record the key
            // is reported as missing.
            KeyBean keyBean = dbUtils.queryBymKeyIndex(keyIndex);
            dbUtils.close();
            if (keyBean == null) {
                return false;
            }
            // Stays -1 for any key type without a case below, which makes the result false.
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

    @Override
    public int loadKeyByCom(int mKeyIndex, int port) {
        if (mKeyIndex < 0 || port < 0) {
            return -2;
        }
        int ret = -1;
        try {
            // The import runs in SM4 form only when the current algorithm mode is SM4.
            mImportMkey = new ImportMkey((mAlgMode == AlgorithmModeEnum.SM4) );
            ret= mImportMkey.byCom(0, port);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
        // Device -2 maps to -3, -3 maps to -7004, and any other non-zero value maps to -1.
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

    @Override
    public void setAlgorithmMode(AlgorithmModeEnum algorithmMode) {
        if (algorithmMode == null) {
            return;
        }
        this.mAlgMode = algorithmMode;
    }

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

    @Override
    public void setDukptAESGenerateKeyType(DukptAESGenerateKeyTypeEnum generateKeyType) {
        // Null is accepted here and clears any earlier choice.
        this.dukptAESGenerateKeyTypeEnum = generateKeyType;
    }

    @Override
    public void setDukptAlgorithmMode(DukptAlgorithmModeEnum dukptAlgorithmModeEnum) {
        if (dukptAlgorithmModeEnum == null) {
            return;
        }
        this.dukptAlgorithmModeEnum = dukptAlgorithmModeEnum;
    }

    @Override
    public void setPinKeyboardClearMode(PinKeyboardClearModeEnum clearModeEnum) {
        if (clearModeEnum == null) {
            return;
        }
        // The mode is stored even if the device call below fails. CLEAR sends 0 and every other
        // mode sends 1.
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
            // Fifteen key rectangles of four ints each (left, top, right, bottom), 60 ints in
            // total. The order is fixed: 1, 2, 3, Cancel, 4, 5, 6, Clear, 7, 8, 9, an unused slot,
            // 10, an unused slot, Confirm. Unused slots are filled with -1. Any null key rectangle
            // throws a NullPointerException out of this method, because only UnsatisfiedLinkError
            // is caught.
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

            // The layout must be accepted before the random mode and key map are read.
            int ret = Ddi.ddi_enter_pinMode(2, layout10key);
            if (ret != 0) {
                return null;
            }

            // If the keyboard mode was never set, the random mode is left as the device has it.
            // FIXED sends 1 and every other mode sends 0. A missing native method is only logged,
            // and the layout still completes.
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
            // The device fills 10 bytes describing the key arrangement; any non-zero return gives
            // null.
            ret = Ddi.ddi_pin_getPinRandom(bytes);
            if (ret != 0) {
                return null;
            }
            // Set only after the layout, the random mode and the key map have all succeeded; any
            // earlier failure leaves the flag unchanged.
            mIsHaveSetPinpadLayout = true;
            return bytes;
        } catch (UnsatisfiedLinkError e) {
            e.printStackTrace();
            return null;
        }
    }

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
            // Uses the same 15-rectangle, 60-int order as setPinpadLayout, with -1 for the unused
            // slots. The layout goes through SecureKeyEntryUtil rather than Ddi directly.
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

    @Override
    public int writeBseedKey(int newKeyIndex, byte[] encryptData, int encryptDataLen, int keyEncryptKey) {
        try {
            if (encryptData == null || encryptData.length <= 0) {
                return -2;
            }
            if (newKeyIndex < 0 || keyEncryptKey < 0) {
                return -2;
            }
            // Both indexes must be below MKEY_EXTERNAL_MAX_INDEX, and a key cannot be written
            // under itself as its own encryption key.
            if (newKeyIndex >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX ||
                    keyEncryptKey >= PinPadUtils.MKEY_EXTERNAL_MAX_INDEX ||
                    newKeyIndex == keyEncryptKey) {
                return -7002;
            }
            // The data length must be a positive multiple of 8 that fits in the array. For
            // example, 24 is accepted, while 20, 4 or anything longer than encryptData.length
            // returns -7008.
            if (encryptDataLen < 8 || encryptDataLen % 8 > 0 || encryptDataLen > encryptData.length) {
                return -7008;
            }

            LogUtils.debug("writeBseedKey, bseedKeyIndex:{} bseedKeyData:{} bseedKeyDataLen:{} kekIndex:{}",
                    newKeyIndex, ByteUtils.byteArray2HexString(encryptData), encryptDataLen, keyEncryptKey);
            // Checked after the argument checks, so invalid arguments return -2, -7002 or -7008
            // even on an external pad.
            if (mPinPadTypeEnum == PinPadTypeEnum.EXTERNAL) {
                return -5;
            }
            // Uses the IV from setCipherInitializationVector, then clears it. Each call consumes
            // at most one IV, and the clearing happens whatever the result.
            int ret = NetsKeyUtil.writeBseedKey(keyEncryptKey, newKeyIndex, encryptData, mIv);
            mIv = null;
            return ret;
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }


}
