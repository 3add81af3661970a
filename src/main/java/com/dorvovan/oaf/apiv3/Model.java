/*
 * Reads two system properties once, when the class loads, and uses them with Build.MODEL to answer
 * two device questions: whether the PIN pad is virtual and whether the device has no beeper. The
 * properties are read through reflection on android.os.SystemProperties, and any reflection
 * failure leaves the value null.
 */
package com.dorvovan.oaf.apiv3;

import android.os.Build;

import com.dorvovan.common.LogUtils;

import java.lang.reflect.InvocationTargetException;

public class Model {
    /**
     * These names are compared against Build.MODEL.
     */
    public static final String N5 = "N5";
    public static final String N3 = "N3";
    public static final String G870 = "G870";
    /**
     * Both fields are set once in the static block and never change afterwards.
     */
    private static String sBasebandVer;
    private static String mIsExistBeeper;

    static {
        sBasebandVer = getBasebandVer();
        mIsExistBeeper = getBeeperProperty();
    }

    private static String getBasebandVer() {
        String ver = null;
        ver = getProperty("gsm.version.baseband");
        LogUtils.debug("\u57fa\u5e26\u7248\u672c {}", ver);
        return ver;
    }

    private static String getBeeperProperty() {
        String beeperProp = null;
        try {
            beeperProp = getProperty("ro.xgd.beep.exist");
            LogUtils.debug("蜂鸣器是否存在 {}", beeperProp);
            return beeperProp;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    private static String getProperty(String proName) {
        String val = null;
        try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Class<?>[] typeArgs = new Class[2];
            typeArgs[0] = String.class;
            typeArgs[1] = String.class;
            Object[] valueArgs = new Object[2];
            valueArgs[0] = proName;
            // Null is passed as the default, so a property that is not set gives null.
            valueArgs[1] = null;
            // SystemProperties.get is static, so the receiver passed to invoke is ignored.
            val = (String) c.getMethod("get", typeArgs).invoke(c,
                    valueArgs);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return val;
    }

    /**
     * 是否虚拟按键
     */
    public static boolean isVirtualPinPad() {
        // Every model except G870 counts as having a virtual PIN pad.
        return !(Build.MODEL.equals(G870));
    }

    /**
     * 是否成片的设备，无蜂鸣器
     */
    public static boolean isWithoutBeeper() {
        // A non-empty beeper property decides on its own. Only "true", in any case, means a beeper
        // is present: "TRUE" gives false, while "no" gives true.
        if (mIsExistBeeper != null && !mIsExistBeeper.isEmpty()) {
            LogUtils.info("mIsExistBeeper is {}", mIsExistBeeper);
            return !"true".equals(mIsExistBeeper.toLowerCase());
        }
        // Without the property, the device counts as having no beeper if it is an N3, or if its
        // baseband version contains EC25 in any case.
        return Build.MODEL.equals(N3)
                || (sBasebandVer != null && sBasebandVer.toUpperCase().contains("EC25"));
    }
}
