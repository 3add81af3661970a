package com.dorvovan.oaf.apiv3.device.pinpad;

import android.text.TextUtils;

import com.dorvovan.common.AutoIncreaseBuffer;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.pincontrol.PinControl;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import util.StringUtils;

class PinPadImpl implements PinPad {
    public interface OnInputPinListener {
        void onInputResult(int retCode);

        void onSendKey(byte keyCode);
    }
    /**
     * Starts a PIN entry session. supportPinLens must be non-empty, since lens[0] throws on an
     * empty array. The caller's array is left unsorted because it works on a copy.
     */
    private void doOnStartGetPinPress(int[] supportPinLens, int timeout) {
        int[] lens = Arrays.copyOf(supportPinLens, supportPinLens.length);
        Arrays.sort(lens);
        int minLen = lens[0];
        int maxLen = lens[Math.max(0, lens.length - 1)];

        LogUtils.debug("doOnStartGetPinPress min {}", minLen);
        LogUtils.debug("doOnStartGetPinPress max {}", maxLen);

        // The shortest and longest allowed lengths bound the entry, e.g. {4, 6, 12} gives 4..12.
        int ret = Ddi.ddi_pin_input(minLen, maxLen, timeout, 1);
        LogUtils.debug("ddi_pin_input return {}", ret);
        // FIXED selects mode 1 and any other mode selects 0. A null mode leaves the device setting
        // as it was. A missing native method is only logged, so entry still goes ahead.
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
        if (mIsHaveSetPinpadLayout) {
            Ddi.ddi_key_open();
        }
        // Each session starts with an empty key buffer, so the lengths checked on enter count only
        // this session's keys.
        mBuffer = new AutoIncreaseBuffer();

        // The on-screen pad is used only when no custom layout was set. Otherwise keys come from
        // the native pin input.
        if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
            mPinControl = new PinControl();
            mPinControl.open_pincontrol();
            mPinControl.set_asterisk_count(minLen, maxLen);
            // A mode of 0, whether configured or defaulted, falls back to the view mode's ordinal
            // when one is set.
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
     * Builds an 8-byte MAC. All 8-byte blocks are XORed into one, written as 16 uppercase hex
     * ASCII bytes, and the first half is encrypted. That result is XORed with the second half and
     * encrypted again, and the first 8 hex characters are returned. Returns null if any XOR or
     * encryption yields null.
     */
    private byte[] ecb(int keyId, byte[] srcData, DesKeyModeEnum desKeyModeEnum) {
        if (srcData == null) {
            return null;
        }

        byte[] _srcData;

        // Zero-pads to a multiple of 8, e.g. 13 bytes become 16, giving two blocks.
        int nMod = StringUtils.alignedLength(srcData.length, 7, 8, 8);    // 8字节对齐
        _srcData = new byte[nMod];
        System.arraycopy(srcData, 0, _srcData, 0, srcData.length);
        LogUtils.debug("ecb srcData \n{}", ByteUtils.byteArray2HexStringWithSpace(_srcData));

        byte[] tmpData = new byte[8];
        for (int i=0; i<nMod/8; i++) {
            tmpData = ByteUtils.xor8(tmpData, Arrays.copyOfRange(_srcData, i*8, i*8+8));
            if (null == tmpData) {
                return null;
            }
        }
        LogUtils.debug("final Xor8 result {}", ByteUtils.byteArray2HexString(tmpData));
        // A byte 0x3F becomes the characters "3F" (0x33 0x46), so 8 bytes turn into 16.
        tmpData = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(tmpData).toUpperCase()); // to asc
        LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(tmpData));
        byte[] encryptResult = desByWKey(keyId, WorkKeyTypeEnum.MACKEY, Arrays.copyOfRange(tmpData, 0, 8), 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);
        if (null != encryptResult) {
            LogUtils.debug("first 8 byte encrypt {}", ByteUtils.byteArray2HexString(encryptResult));
            tmpData = ByteUtils.xor8(encryptResult, Arrays.copyOfRange(tmpData, 8, 8+8));
            if (null == tmpData) {
                return null;
            }
            LogUtils.debug("xor last 8 byte {}", ByteUtils.byteArray2HexString(tmpData));

            // The intermediate cipher block is zeroed before the variable is reused.
            Arrays.fill(encryptResult, (byte)0x00);
            encryptResult = desByWKey(keyId, WorkKeyTypeEnum.MACKEY, tmpData, 8, desKeyModeEnum, CalcModeEnum.ENCRYPT);
        }

        if (null != encryptResult) {
            LogUtils.debug("last 8 byte encrypt {}", ByteUtils.byteArray2HexString(encryptResult));

            encryptResult = ByteUtils.string2ASCIIByteArray(ByteUtils.byteArray2HexString(encryptResult).toUpperCase());    // to asc
            LogUtils.debug("to asc {}", ByteUtils.byteArray2HexString(encryptResult));
            // Only the first 8 of the 16 hex characters are kept, i.e. the first 4 result bytes as
            // text.
            encryptResult = Arrays.copyOfRange(encryptResult,0,8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(encryptResult));
        }
        return encryptResult;
    }

    /**
     * Same scheme with 16-byte blocks. The hex form is 32 bytes, and only 8 ASCII bytes are
     * returned.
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
            encryptResult = Arrays.copyOfRange(encryptResult,0,8);
            LogUtils.debug("ecb {}", ByteUtils.byteArray2HexString(encryptResult));
        }
        return encryptResult;
    }

    /**
     * DES maps key length 8 to 0, 16 to 1 and any other length to 2. SM4 maps to 3, and anything
     * else to 0. A null mode throws.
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
     * Only CBC maps to 1. Every other mode is sent as 0.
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
     * Returns 0 when the resource is absent, the key "mode" is empty, or reading fails.
     */
    private int getPinPadInterfaceMode() {
        int result = 0;

        try {
            InputStream inputStream = this.getClass().getResourceAsStream("/assets/pinpad.properties");
            if (inputStream != null) {

                Properties properties = new Properties();
                properties.load(inputStream);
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
     * Returns -2 without a listener, -1 if a session is already running or starting fails, and 0
     * once polling starts. The PIN outcome arrives later through onInputResult.
     */
    private int inputKeyComponentSecure(int[] supportPinLens, int timeout, OnInputPinListener listener) {
        try {
            LogUtils.debug("call inputPin, timeout:{}", timeout);
            // This sorts the caller's array in place.
            Arrays.sort(supportPinLens);

            if (listener == null) {
                doOnFinishGetPinPress();
                return -2;
            }

            // An entry already in progress is left untouched, including its listener.
            if (isInputting()) {
                return -1;
            }
            this.mOnInputPinListener = listener;

            // 开始输入
            this.doOnStartGetPinPress(supportPinLens, timeout);

            mTimer = new Timer();
            TimerTask timerTask;

            if (Model.isVirtualPinPad() && !mIsHaveSetPinpadLayout) {
                timerTask = new TimerTask() {
                    int resultCode;
                    int[] eventId = new int[1];
                    int[] bufLen = new int[1];
                    byte[] eventBuf = new byte[1024];
                    @Override
                    public void run() {
                        // A result of 0 or less means no event, so the next tick polls again.
                        resultCode = mPinControl.get_next_event(eventId, bufLen, eventBuf);
                        if(resultCode > 0){
                            switch(eventId[0]) {
                                case 4: // 数字输入
                                case 5: // 清除键
                                    beep();
                                    if (eventId[0] == 4) {
                                        // A digit is recorded as '*' (0x2A), so the buffer counts
                                        // keys without holding digits. The listener also only
                                        // receives 0x2A.
                                        mBuffer.write((byte) 0x2A);
                                        if (PinKeyboardPinMaskModeEnum.VISIBLE.equals(mMaskMode)) {
                                            mPinControl.display_asterisk(mBuffer.toByteArray().length);
                                        }
                                        listener.onSendKey((byte) 0x2A);
                                    } else {
                                        // Backspace drops one key and reports 0x08. Any other
                                        // clear mode empties the buffer and reports 0xFE.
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

                                    // Enter finishes only when the count matches an allowed
                                    // length. Otherwise it is ignored and entry continues. -7003
                                    // can only result if 0 is an allowed length.
                                    for (int supportPinLen : supportPinLens) {
                                        if (supportPinLen == mBuffer.toByteArray().length) {
                                            //结束PIN
                                            mPinControl.exit_check();
                                            mPinControl.hide_surface();
                                            LogUtils.debug("上报确认按键");
                                            doOnFinishGetPinPress();
                                            listener.onInputResult(mBuffer.toByteArray().length > 0 ? 0 : -7003);
                                            // This break leaves only the length loop.
                                            break;
                                        }
                                    }
                                    break;
                            // Event 1 ends the entry as cancelled (-7004).
                            case 1:
                                beep();
                                mPinControl.exit_check();
                                mPinControl.hide_surface();
                                doOnFinishGetPinPress();
                                listener.onInputResult(-7004);
                                break;
                            case 6: //超时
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

                // Physical keypad path. The native call reports at most one key per tick.
                timerTask = new TimerTask() {
                    int ret;
                    byte[] keyCode = new byte[2];

                    @Override
                    public void run() {
                        Arrays.fill(keyCode, (byte) 0);
                        ret = Ddi.ddi_pin_input_press(keyCode);
                        LogUtils.debug("ddi_pin_input_press ret:{}", ret);
                        switch (ret) {
                            case 0: // 有按键
                                beep();
                                // keyCode[0] is the key pressed. The second byte is not read.
                                switch (keyCode[0]) {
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
                                    case 0x18: // 取消
                                        doOnFinishGetPinPress();
                                        listener.onInputResult(-7004);
                                        break;
                                    // 0xFE as a signed byte is -2, so the case needs the cast.
                                    case (byte) 0xFE:   // -2，退格/清屏。
                                        if (PinKeyboardClearModeEnum.BACKSPACE.equals(mClearMode)) {
                                            mBuffer.backspace();
                                            listener.onSendKey((byte) 0x08);
                                        } else {
                                            mBuffer.reset();
                                            listener.onSendKey((byte) 0xFE);
                                        }
                                        break;
                                    // Other key bytes are stored and forwarded exactly as
                                    // received.
                                    default:  // 其他按键，记入缓冲
                                        mBuffer.write(keyCode[0]);
                                        listener.onSendKey(keyCode[0]);
                                        break;
                                }
                                break;
                            // Both a timeout and no key pressed end the entry with -7009.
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
                            // A terminated thread reports nothing and does not finish the session.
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

            // Polls every 200 ms, starting immediately, until doOnFinishGetPinPress ends the
            // session.
            mTimer.schedule(timerTask, 0, 200);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            // Native link errors land here too. The listener then gets -7999 in addition to the -1
            // return.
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
     * Holds one byte per accepted key for the current session.
     */
    private AutoIncreaseBuffer mBuffer;
    private Timer mTimer;

    private OnInputPinListener mOnInputPinListener;
    private PinControl mPinControl = null;

    private PinKeyboardClearModeEnum mClearMode;
    private PinKeyboardModeEnum mKeyboardMode;
    private PinKeyboardPinMaskModeEnum mMaskMode;
    private PinKeyboardViewModeEnum mViewMode;
    private boolean mIsHaveSetPinpadLayout;
}
