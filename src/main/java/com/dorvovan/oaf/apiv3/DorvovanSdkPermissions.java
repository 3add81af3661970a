/*
 * Collects, as package-private constants, the Android permission name strings used by this
 * package, one per feature group: card reading (magnetic stripe, contactless, smart card), serial
 * port, PIN pad and its PIN block, MAC, encryption and key update operations, LED, printer, EMV,
 * secure keyboard and secure module, plus a general one.
 */
package com.dorvovan.oaf.apiv3;

/**
 * Only code in this package can reach these constants, since the class itself has package access.
 */
class DorvovanSdkPermissions {

    static final String PERM_NORMAL = "android.permission.CLOUDPOS_PERM_NORMAL"; //normal权限

    static final String MSR = "android.permission.CLOUDPOS_MSR"; //磁条卡权限

    static final String CONTACTLESS_CARD = "android.permission.CLOUDPOS_CONTACTLESS_CARD"; //非接卡权限

    static final String SMARTCARD = "android.permission.CLOUDPOS_SMARTCARD"; //cpu卡权限

    static final String SERIAL = "android.permission.CLOUDPOS_SERIAL"; //串口权限

    static final String PINPAD = "android.permission.CLOUDPOS_PINPAD"; // pinpad

    static final String LED = "android.permission.CLOUDPOS_LED"; // led

    static final String CLOUDPOS_PRINTER = "android.permission.CLOUDPOS_PRINTER"; // 打印机

    static final String EMV = "android.permission.CLOUDPOS_EMV"; // emv

    static final String PIN_GET_PIN_BLOCK = "android.permission.CLOUDPOS_PIN_GET_PIN_BLOCK"; // 获取PIN_BLOCK

    static final String PIN_MAC = "android.permission.CLOUDPOS_PIN_MAC"; // mac

    static final String PIN_ENCRYPT_DATA = "android.permission.CLOUDPOS_PIN_ENCRYPT_DATA"; // 加解密

    static final String PIN_UPDATE_MASTER_KEY = "android.permission.CLOUDPOS_PIN_UPDATE_MASTER_KEY"; // 更新主密钥

    static final String PIN_UPDATE_USER_KEY = "android.permission.CLOUDPOS_PIN_UPDATE_USER_KEY"; // 更新工作密钥

    static final String SAFE_KEYBOARD = "android.permission.CLOUDPOS_SAFE_KEYBOARD"; // 安全键盘

    static final String SAFE_MMODULE = "android.permission.CLOUDPOS_SAFE_MODULE"; //安全模块

    /**
     * The constructor is public, but the class has package access, so it can only be instantiated
     * from within this package.
     */
    public DorvovanSdkPermissions() {
    }
}
