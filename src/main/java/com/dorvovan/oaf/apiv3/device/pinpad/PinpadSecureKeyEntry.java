/*
 * Types for secure key entry on the pin pad. It holds enums for the key component being input, the
 * number of components, the key length and the entry modes, and listeners for component results
 * and for manager password results. It also holds a layout entity that gives the rectangles of the
 * keys.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

public class PinpadSecureKeyEntry {
    /**
     * Which key component an entry collects: component A or component B.
     */
    public enum KeyComponentInputMode {
        MODE_INPUT_COMPONENT_A, MODE_INPUT_COMPONENT_B;
    }

    /**
     * Number of key components; COMPONENT_3 is the only constant.
     */
    public enum KeyComponentNumEnum {
        COMPONENT_3;
    }

    /**
     * Defines no constants, like SecureEntryKeyTypeEnum and SecureKeyEntryModeEnum below.
     */
    public enum ManagerPwdInputMode {
    }

    /**
     * onInputKeyComponentResult is overloaded with byte[] and Object. A call with a null second
     * argument picks the byte[] form, since byte[] is the more specific type.
     */
    public interface OnPinpadSecureKeyComponentEntryListener {
        void onInputKeyComponentResult(int arg0, byte[] arg1);
        void onInputKeyComponentResult(int arg0, Object arg1);
        void onSendKey(byte arg0);
    }

    /**
     * Receives key bytes during manager password input, then an int result.
     */
    public interface OnPinpadSecureManagerPwdListener {
        void onInputPasswordResult(int arg0);
        void onSendKey(byte key);
    }

    /**
     * Rectangles of the same thirteen keys as PinpadLayoutEntity, but every getter here returns
     * null, so callers must handle a null Rect.
     */
    public static class PinpadSecureKeyLayoutEntity {
        public android.graphics.Rect getKey1() {
        return null;
        }
        public android.graphics.Rect getKey2() {
        return null;
        }
        public android.graphics.Rect getKey3() {
        return null;
        }
        public android.graphics.Rect getKeyCancel() {
        return null;
        }
        public android.graphics.Rect getKey4() {
        return null;
        }
        public android.graphics.Rect getKey5() {
        return null;
        }
        public android.graphics.Rect getKey6() {
        return null;
        }
        public android.graphics.Rect getKeyClear() {
        return null;
        }
        public android.graphics.Rect getKey7() {
        return null;
        }
        public android.graphics.Rect getKey8() {
        return null;
        }
        public android.graphics.Rect getKey9() {
        return null;
        }
        public android.graphics.Rect getKey10() {
        return null;
        }
        public android.graphics.Rect getKeyConfirm() {
        return null;
        }
    }

    public enum SecureEntryKeyTypeEnum {
    }

    /**
     * Key length choices for secure entry: LEN_ENUM_DES, LEN_ENUM_DES_24 and LEN_ENUM_AES_24.
     */
    public enum SecureKeyEntryLenEnum {
        LEN_ENUM_DES, LEN_ENUM_DES_24, LEN_ENUM_AES_24;
    }

    public enum SecureKeyEntryModeEnum {
    }
}
