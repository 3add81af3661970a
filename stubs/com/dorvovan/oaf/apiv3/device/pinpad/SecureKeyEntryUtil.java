package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.ManagerPwdInputMode;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureEntryKeyTypeEnum;
import com.dorvovan.oaf.apiv3.device.pinpad.PinpadSecureKeyEntry.SecureKeyEntryModeEnum;

/**
 * Stand-in for the smart terminal's secure key entry (the secure processor that takes key components
 * and manager passwords on its own keypad), a device that is not rebuilt here: it answers as an idle
 * device would, with nothing entered.
 */
public class SecureKeyEntryUtil {
    public static int exitSecureKeyEntry() {
        return 0;
    }
    public static int initPinpadSecureKeyEntry(boolean arg0, int arg1, SecureEntryKeyTypeEnum arg2, int arg3) {
        return 0;
    }
    public static byte[] processKeyComponent(int arg0) {
        return null;
    }
    public static int processManagerPassword(ManagerPwdInputMode arg0) {
        return 0;
    }
    public static int setPinpadSecureKeyEntryMode(SecureKeyEntryModeEnum arg0) {
        return 0;
    }
    public static int setPinpadLayout(int arg0, int[] arg1) {
        return 0;
    }
    public static void setRandomMode(int arg0) {
    }
    public static int getPinpadLayoutRandom(byte[] arg0) {
        return 0;
    }
}
