/*
 * Static helpers that cut a magnetic-stripe track string at its first separator, either '=' or 'D'
 * in any letter case. They return the card number before it, the four characters after it, the
 * three characters after those, or whether that three-character group starts with '2' or '6'. Each
 * helper returns null or false for empty input, for a separator at position 0 or missing, or for a
 * track too short for its field.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.text.TextUtils;

public class TrackUtils {

    /**
     * 提取磁道信息中的卡号
     * @param track 磁道信息
     * @return  提取得到的卡号字符串,如果无法识别,则返回null。
     */
    public static String getCardNo(String track) {
        if(TextUtils.isEmpty(track)) {
            return null;
        }

        // The uppercase and replace steps only locate the separator, and substrings come from the
        // original track. Example: "6222021234567890D2512101" has the separator at 16, giving card
        // "6222021234567890", expiry "2512" and service code "101".
        int startIdx = track.toUpperCase().replaceAll("D", "=").indexOf('=');
        if(startIdx > 0) {
            return track.substring(0, startIdx);
        }

        return null;
    }

    /**
     * 提取磁道信息中的有效期
     * @param track 磁道信息
     * @return 提取得到的4位有效期,如果无法识别,则返回null。
     */
    public static String getExpiredDate(String track) {
        if(TextUtils.isEmpty(track)) {
            return null;
        }

        int startIdx = track.toUpperCase().replaceAll("D", "=").indexOf('=');
        // The four expiry characters need at least five characters from the separator onward.
        if(startIdx > 0 && (startIdx + 5) <= track.length()) {
            return track.substring(startIdx + 1, startIdx + 5);
        }

        return null;
    }

    /**
     * 提取磁道信息中的服务码
     * @param track 磁道信息
     * @return 提取得到的3位服务码字符串,如果无法识别,则返回null。
     */
    public static String getServiceCode(String track) {
        if(TextUtils.isEmpty(track)) {
            return null;
        }

        int startIdx = track.toUpperCase().replaceAll("D", "=").indexOf('=');
        if(startIdx > 0 && (startIdx + 8) <= track.length()) {
            return track.substring(startIdx + 5, startIdx + 8);
        }

        return null;
    }

    /**
     * 判断磁道信息是否是带IC信息的芯片磁条卡(服务码首位为2或6)
     * @param track 磁道信息
     * @return true表示带IC信息,false表示不带IC信息
     */
    public static boolean isMagWithIC(String track) {
        if(TextUtils.isEmpty(track)) {
            return false;
        }

        int startIdx = track.toUpperCase().replaceAll("D", "=").indexOf('=');
        // The test is strict because charAt needs index startIdx+5 to exist, unlike the substring
        // end bound used above.
        if(startIdx > 0 && (startIdx+5) < track.length()) {
            char c = track.charAt(startIdx + 5);

            return c == '2' || c == '6';
        }

        return false;
    }
}
