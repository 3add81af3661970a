/*
 * Maps logical key indexes to real key-slot numbers, and recovers a key's length from a real slot.
 * Single-length keys start at slot zero, and double-length keys sit above an offset set per key
 * type. The class also converts keypad codes to byte characters. It picks the external master-key
 * index limit from a device and firmware check made once, when the class loads.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import android.os.Build;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

class PinPadUtils {

    /**
     * Master-key slot ranges: single-length slots start at 0 and double-length slots at 102.
     * getRealIndex adds the double head, and getKeyLengthByRealIndex compares against it.
     */
    public static final int MKEY_INDEX_SINGLE_HEAD = 0;
    public static final int MKEY_INDEX_SINGLE_END = 101;
    public static final int MKEY_INDEX_DOUBLE_HEAD = 102;
    public static final int MKEY_INDEX_DOUBLE_END = 203;

    /**
     * Work-key slot ranges; double-length slots begin at 128.
     */
    public static final int WKEY_INDEX_SINGLE_HEAD = 0;
    public static final int WKEY_INDEX_SINGLE_END = 127;
    public static final int WKEY_INDEX_DOUBLE_HEAD = 128;
    public static final int WKEY_INDEX_DOUBLE_END = 255;


    /**
     * The temporary work key shares the last single-length work-key slot, 127.
     */
    public static final int WKEY_INDEX_TMP = WKEY_INDEX_SINGLE_END;

    public static final int TAK_INDEX_OFFSET = 0;
    public static final int TPK_INDEX_OFFSET = 1;
    public static final int TDK_INDEX_OFFSET = 2;
    public static final int TEK_INDEX_OFFSET = 3;

    public static final int PLAINKEY_INDEX_OFFSET = 80;

    public static final int KEY_LENGTH_SINGLE = 0;
    public static final int KEY_LENGTH_DOUBLE = 1;

    public static final int KEY_TYPE_MKEY = 0;
    public static final int KEY_TYPE_WKEY = 1;
    public static final int EACH_WKEY_BLOCK_OF_MKEY = 4;

    private static final int MKEY_EXTERNAL_MAX_INDEX_OLD = 20;
    private static final int MKEY_EXTERNAL_MAX_INDEX_NEW = 100;

    /**
     * Evaluated once during class initialisation, so the firmware query in isSupportNewInterface
     * runs before any other use of this class. Yields 100 when that check passes, otherwise 20.
     */
    public static final int MKEY_EXTERNAL_MAX_INDEX = isSupportNewInterface() ? MKEY_EXTERNAL_MAX_INDEX_NEW : MKEY_EXTERNAL_MAX_INDEX_OLD;

    public PinPadUtils() {}

    /**
     * Any keyType other than KEY_TYPE_MKEY is treated as a work key. Example: master-key slot 107
     * is at least 102, so this returns KEY_LENGTH_DOUBLE, while slot 101 returns
     * KEY_LENGTH_SINGLE. No upper bound is checked.
     */
    public static int getKeyLengthByRealIndex(int keyType, int realIndex) {
        LogUtils.debug("getKeyLength keyType is {},in realIndex = {}", (keyType == KEY_TYPE_MKEY ? "mkey" : "wkey"), realIndex);
        if (keyType == KEY_TYPE_MKEY) {
            if (realIndex >= MKEY_INDEX_DOUBLE_HEAD) {
                return KEY_LENGTH_DOUBLE;
            }
        } else {
            if (realIndex >= WKEY_INDEX_DOUBLE_HEAD) {
                return KEY_LENGTH_DOUBLE;
            }
        }
        LogUtils.debug("getKeyLength keyType is {},in realIndex = {}", (keyType == KEY_TYPE_MKEY ? "mkey" : "wkey"), realIndex);
        return KEY_LENGTH_SINGLE;
    }

    /**
     * Inverse of getKeyLengthByRealIndex for in-range input: single-length indexes pass through
     * unchanged and double-length ones are shifted. Example: a double-length work key at index 3
     * gives 3 + 128 = 131. The input is not range-checked.
     */
    public static int getRealIndex(int keyType, int keyLength, int index) {
        int reIndex = index;
        if (keyType == KEY_TYPE_MKEY) {
            if (keyLength == KEY_LENGTH_DOUBLE) {
                reIndex = index + MKEY_INDEX_DOUBLE_HEAD;
            }

        } else {

            if (keyLength == KEY_LENGTH_DOUBLE) {
                reIndex = index + WKEY_INDEX_DOUBLE_HEAD;
            }
        }
        LogUtils.debug("getRealIndex keyType is {},keyLength is {},in index = {},out index = {}", (keyType == KEY_TYPE_MKEY ? "mkey" : "wkey"), (keyLength == KEY_LENGTH_SINGLE ? "DES" : "3DES"), index, reIndex);
        return reIndex;
    }

    /**
     * Keypad codes 1 to 9 map to the ASCII digits '1' to '9', so 5 + 0x30 gives '5'. Code 11 is
     * the zero key, and any unlisted code returns 0.
     */
    public static byte keyCodeConvert(int keyCode) {
        byte key = 0;
        switch (keyCode) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                key = (byte) (keyCode + 0x30);
                break;
            case 10:
                // '*'
                key = 0x2A;
                break;
            case 11:
                // '0'
                key = 0x30;
                break;
            case 12:
                // '#'
                key = 0x23;
                break;
            case 13:
                key = 0x18;
                break;
            case 14:
                key = (byte) 0xFE;
                break;
            case 15:
                key = 0x0D;
                break;
            default:
                break;
        }
        return key;
    }

    /**
     * N3 models return true without querying the firmware. Otherwise only the first 17 bytes of
     * the firmware version buffer are used, and the result is true only if the number read from
     * them is at least 170306. A non-zero status from the query gives false.
     */
    public static boolean isSupportNewInterface() {
        byte[] Header = new byte[64];
        if (Build.MODEL.equalsIgnoreCase("N3")) {
            return true;
        } else if (Ddi.ddi_sys_get_firmwarever(Header,2) == 0){
            String str = null;
            byte[] tmp17 = new byte[17];
            System.arraycopy(Header, 0, tmp17, 0, 17);
            // Characters 8 to 13, six in all, are read as a number; the bytes are decoded with the
            // platform default charset.
            str = new String(Arrays.copyOfRange(tmp17, 8, 14));
            if (Integer.parseInt(str) >= 170306) {
                return true;
            }else {
                return false;
            }
        }else {
            return false;
        }
    }
}
