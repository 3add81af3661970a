/*
 * Stands in for the terminal driver with static calls that share one piece of state:
 * ddi_pin_set_random_mode records whether its mode is 1, and ddi_pin_getPinRandom then fills the
 * first ten bytes of its array with the digits in order or shuffled, so the mode must be set
 * before the key layout is read, and a caller that never sets it gets shuffled digits.
 */
package com.obmelio.ddiinterface;

import com.obmelio.ddiinterface.struct.StrPrnTextCtrl;

import com.obmelio.ddiinterface.struct.StrComAttr;
import com.obmelio.ddiinterface.struct.StrHkey;
import com.obmelio.ddiinterface.struct.StrMfAuth;
import com.obmelio.ddiinterface.struct.StrPiccAInfo;
import com.obmelio.ddiinterface.struct.StrPiccBInfo;
import com.obmelio.ddiinterface.struct.StrRfIdcApdu;

/**
 * Stand-in for the smart terminal's driver interface (com.obmelio.ddiinterface.Ddi, native code of the
 * device), which is not rebuilt here. Each call answers as an idle terminal would: opening and closing a
 * device succeeds (0), the printer is ready and takes what it is given, no card is in any reader (a card
 * call answers {@link #NO_CARD}, the magnetic reader has read no swipe), no key is pressed, and the key
 * store holds no keys and takes none (a key call answers {@link #NO_KEY}); its random generator works.
 */
public class Ddi {
    /** The driver's error answer (callers take any answer but 0 as failure): no card in the reader; for the magnetic reader, whose top byte is its status, 0xFF: no swipe read. */
    static final int NO_CARD = -1;
    /** The driver's error answer: the key store holds no key (to check, use or inject). */
    static final int NO_KEY = -1;
    private static boolean fixedPinKeys;
    public static void ddi_write_custom_beep_volum(int arg0, int arg1) {
    }
    public static void ddi_ddi_sys_init() {
    }
    public static void ddi_sys_set_timeout(int arg0) {
    }
    /** The terminal's serial number, as ASCII. */
    public static int ddi_sys_read_dsn(byte[] arg0) {
        byte[] sn = "STANDIN00001".getBytes();
        System.arraycopy(sn, 0, arg0, 0, Math.min(sn.length, arg0.length));
        return 0;
    }
    public static int ddi_thk88_read_version(byte[] arg0, int arg1) {
        return 0;
    }
    public static int ddi_rf_ioctl_for_java(int arg0, int arg1, byte[] arg2, int[] arg3, byte[] arg4) {
        return 0;
    }
    public static int ddi_rf_remove() {
        return 0;
    }
    public static void ddi_rf_poweroff() {
    }
    public static void ddi_rf_close() {
    }
    public static int ddi_rf_get_status() {
        return 0;
    }
    public static int ddi_rf_open() {
        return 0;
    }
    public static int ddi_rf_poweron(int arg0) {
        return NO_CARD;
    }
    public static int ddi_rf_exchange_apdu(byte[] arg0, int arg1, byte[] arg2, int[] arg3, int arg4) {
        return NO_CARD;
    }
    public static int ddi_iccpsam_exchange_apdu(int arg0, byte[] arg1, int arg2, byte[] arg3, int[] arg4, int arg5) {
        return NO_CARD;
    }
    public static int ddi_innerkey_ioctl_identity_card(StrRfIdcApdu arg0, StrRfIdcApdu arg1) {
        return NO_CARD;
    }
    public static int ddi_rf_ioctl_Uid(byte[] arg0) {
        return NO_CARD;
    }
    public static int ddi_rf_activate() {
        return NO_CARD;
    }
    public static void ddi_iccpsam_poweroff(int arg0) {
    }
    public static void ddi_iccpsam_close(int arg0) {
    }
    public static int ddi_iccpsam_poweron(int arg0, byte[] arg1) {
        return NO_CARD;
    }
    public static int ddi_com_write(int arg0, byte[] arg1, int arg2) {
        return 0;
    }
    public static int ddi_com_read(int arg0, byte[] arg1, int arg2) {
        return 0;
    }
    public static int ddi_com_open(int arg0, StrComAttr arg1) {
        return 0;
    }
    public static void ddi_com_close(int arg0) {
    }
    public static void ddi_com_clear(int arg0) {
    }
    public static int ddi_rf_ioctl_readRaw(byte arg0, byte[] arg1) {
        return NO_CARD;
    }
    public static int ddi_rf_ioctl_writeRaw(byte arg0, byte[] arg1) {
        return NO_CARD;
    }
    public static int ddi_rf_ioctl_Mf_Auth(StrMfAuth arg0) {
        return NO_CARD;
    }
    public static int ddi_rf_ioctl_readValue(byte arg0, int[] arg1) {
        return NO_CARD;
    }
    public static int ddi_rf_ioctl_baclupValue(byte arg0, byte arg1) {
        return NO_CARD;
    }
    public static void ddi_led_close() {
    }
    public static void ddi_led_open() {
    }
    public static int ddi_led_sta_set(int arg0, int arg1) {
        return 0;
    }
    public static int ddi_thmprn_open() {
        return 0;
    }
    public static int ddi_thmprn_feed_paper(int arg0) {
        return 0;
    }
    public static void ddi_thmprn_close() {
    }
    /** 1: the printer is ready (paper in, not busy). */
    public static int ddi_thmprn_get_status() {
        return 1;
    }
    public static void ddi_thmprn_ioctl_setGray(int arg0) {
    }
    public static void ddi_thmprn_param_set(byte arg0, int arg1, int arg2, int arg3, int arg4) {
    }
    public static int ddi_thmprn_print_oneBitBMPImageByBuffer_adjustSpacing(byte[] arg0, int arg1) {
        return 0;
    }
    public static int ddi_thmprn_print_oneBitBMPImageByBuffer(byte[] arg0, int arg1) {
        return 0;
    }
    public static void ddi_mag_close() {
    }
    public static void ddi_mag_open() {
    }
    public static void ddi_mag_clear() {
    }
    public static int ddi_mag_read(byte[] arg0, byte[] arg1, byte[] arg2) {
        return NO_CARD;
    }
    public static void ddi_iccpsam_open(int arg0) {
    }
    public static int ddi_iccpsam_get_status(int arg0) {
        return 0;
    }
    public static void ddi_rf_iotrl_felica_set_syscode(byte[] arg0) {
    }
    public static void ddi_rf_iotrl_felica_set_reqcode(byte arg0) {
    }
    public static int ddi_rf_ioctl_Sak(byte[] arg0) {
        return NO_CARD;
    }
    public static int ddi_rf_ioctl_picc_info(StrPiccAInfo arg0) {
        return NO_CARD;
    }
    public static int ddi_rf_ioctl_picc_info(StrPiccBInfo arg0) {
        return NO_CARD;
    }
    public static void ddi_iccpsam_ioctl_etud(byte arg0, byte arg1) {
    }
    public static void ddi_mag_ioctl_for_java(int arg0, int arg1, byte[] arg2, int[] arg3, byte[] arg4) {
    }
    public static int ddi_sys_get_firmwarever(byte[] arg0, int arg1) {
        return 0;
    }
    public static int ddi_innerkey_open() {
        return 0;
    }
    public static int ddi_innerkey_ioctl_key_check(int arg0, int arg1) {
        return NO_KEY;
    }
    public static void ddi_innerkey_close() {
    }
    public static int ddi_pinpad_opendevice(int arg0, int[] arg1) {
        return 0;
    }
    public static int ddi_pinpad_deal_cmd(int arg0, int arg1, int arg2, int arg3, byte[] arg4, int[] arg5, byte[] arg6) {
        return 0;
    }
    public static int ddi_pinpad_closedevice(int arg0, int[] arg1) {
        return 0;
    }
    public static int ddi_innerkey_ioctl_for_java(int arg0, int arg1, byte[] arg2, int[] arg3, byte[] arg4) {
        return 0;
    }
    public static int ddi_innerkey_encrypt(int arg0, int arg1, int arg2, byte[] arg3, byte[] arg4) {
        return NO_KEY;
    }
    public static int ddi_innerkey_des_encrypt(int arg0, int arg1, int arg2, byte[] arg3, byte[] arg4, int arg5, byte[] arg6) {
        return NO_KEY;
    }
    public static int ddi_innerkey_decrypt(int arg0, int arg1, int arg2, byte[] arg3, byte[] arg4) {
        return NO_KEY;
    }
    public static int ddi_innerkey_des_decrypt(int arg0, int arg1, int arg2, int arg3, byte[] arg4, byte[] arg5, int arg6, byte[] arg7) {
        return NO_KEY;
    }
    public static void ddi_key_close() {
    }
    public static void ddi_exit_pinMode() {
    }
    public static void ddi_key_open() {
    }
    public static void ddi_key_clear() {
    }
    public static int ddi_pin_input(int arg0, int arg1, int arg2, int arg3) {
        return 0;
    }
    /** 1: the PIN keys show their digits in order; else shuffled. */
    public static void ddi_pin_set_random_mode(int arg0) {
        fixedPinKeys = arg0 == 1;
    }
    public static int ddi_pin_input_press(byte[] arg0) {
        return 0;
    }
    public static int ddi_innerkey_nes_sm4_encrypt(int arg0, int arg1, byte arg2, byte[] arg3, byte[] arg4, int arg5, byte[] arg6, int[] arg7) {
        return NO_KEY;
    }
    public static int ddi_innerkey_nes_sm4_decrypt(int arg0, int arg1, int arg2, byte arg3, byte[] arg4, byte[] arg5, int arg6, byte[] arg7, int[] arg8) {
        return NO_KEY;
    }
    public static int ddi_pin_input_cancel() {
        return 0;
    }
    public static void ddi_dukpt_open() {
    }
    public static int ddi_innerkey_account_encrypt(int arg0, int arg1, int arg2, byte[] arg3, int arg4, byte[] arg5, byte[] arg6) {
        return NO_KEY;
    }
    public static void ddi_dukpt_close() {
    }
    public static int ddi_auk_data_process(byte arg0, byte arg1, byte arg2, byte arg3, byte arg4, byte[] arg5, byte[] arg6, int arg7, byte[] arg8) {
        return 0;
    }
    public static int ddi_innerkey_delete_key(int arg0, int arg1) {
        return 0;
    }
    public static int ddi_dukpt_getksn(int arg0, int arg1, int[] arg2, byte[] arg3) {
        return NO_KEY;
    }
    public static void ddi_dukpt_add_ksncnt(int arg0, int arg1, byte arg2) {
    }
    public static int ddi_dukpt_inject(byte arg0, byte arg1, int arg2, byte[] arg3, byte arg4, byte[] arg5, byte arg6) {
        return NO_KEY;
    }
    public static int ddi_dukpt_encrypt(int arg0, int arg1, byte arg2, byte[] arg3, int arg4, byte[] arg5, int arg6, byte[] arg7) {
        return NO_KEY;
    }
    public static int ddi_security_rand(int arg0, byte[] arg1) {
        byte[] random = new byte[arg0];
        new java.security.SecureRandom().nextBytes(random);
        System.arraycopy(random, 0, arg1, 0, arg0);
        return 0;
    }
    public static int ddi_pin_getonlinepinblock(int arg0, int arg1, int arg2, byte[] arg3, byte[] arg4) {
        return NO_KEY;
    }
    public static int ddi_dukpt_get_pin(byte arg0, int arg1, int arg2, byte[] arg3, byte[] arg4) {
        return NO_KEY;
    }
    public static int ddi_key_read(int[] arg0) {
        return 0;
    }
    public static void ddi_pin_set_clear_mode(int arg0) {
    }
    public static int ddi_enter_pinMode(int arg0, int[] arg1) {
        return 0;
    }
    /** The digits (ASCII) on the ten PIN keys, key 1 to key 10: 1 to 9 and 0, shuffled unless in order. */
    public static int ddi_pin_getPinRandom(byte[] arg0) {
        java.util.List<Byte> digits = new java.util.ArrayList<>();
        for (byte digit : "1234567890".getBytes()) {
            digits.add(digit);
        }
        if (!fixedPinKeys) {
            java.util.Collections.shuffle(digits, new java.security.SecureRandom());
        }
        for (int i = 0; i < 10; i++) {
            arg0[i] = digits.get(i);
        }
        return 0;
    }
    public static int ddi_innerkey_ioctl_tkey_inject(int arg0, int arg1) {
        return NO_KEY;
    }
    public static int ddi_innerkey_des_decrypt(int arg0, int arg1, int arg2, byte arg3, byte[] arg4, byte[] arg5, int arg6, byte[] arg7) {
        return NO_KEY;
    }
    public static int ddi_innerkey_inject(int arg0, int arg1, byte[] arg2) {
        return NO_KEY;
    }
    public static int ddi_innerkey_update_wk(byte arg0, int arg1, int arg2, byte arg3, byte[] arg4, byte[] arg5, int arg6, byte[] arg7, int arg8) {
        return NO_KEY;
    }
    public static int ddi_pinpad_loadmkdata(int arg0, int arg1, byte arg2, int arg3, int arg4, int arg5, int arg6, byte[] arg7) {
        return NO_KEY;
    }
    public static int ddi_innerkey_update_mk_cipher(byte arg0, byte arg1, byte arg2, byte arg3, byte[] arg4, byte[] arg5, int arg6, byte arg7, byte[] arg8) {
        return NO_KEY;
    }
    public static int ddi_innerkey_get_pinblock_encrypt(byte arg0, int arg1, byte arg2, byte[] arg3, int arg4, byte[] arg5, int[] arg6, byte[] arg7) {
        return NO_KEY;
    }
    public static int ddi_dukpt_get_mac(byte arg0, int arg1, int arg2, int arg3, byte[] arg4, int arg5, byte[] arg6) {
        return NO_KEY;
    }
    public static int ddi_innerkey_update_mk(byte arg0, int arg1, byte[] arg2, int arg3) {
        return NO_KEY;
    }
    public static int ddi_innerkey_ioctl_hkey_encrypt(StrHkey arg0) {
        return NO_KEY;
    }
    public static int ddi_innerkey_ioctl_hkey_decrypt(StrHkey arg0) {
        return NO_KEY;
    }
    public static void ddi_sys_set_beep(int arg0) {
    }
    public static int ddi_thmprn_ioctl(int arg0, int arg1, int arg2) {
        return 0;
    }
    public static int ddi_thmprn_print_text(StrPrnTextCtrl arg0, byte[] arg1) {
        return 0;
    }
    public static int ddi_thmprn_test() {
        return 0;
    }
    public static int ddi_rf_ioctl_writeValue(byte arg0, int arg1) {
        return NO_CARD;
    }
    public static int ddi_rf_ioctl_incValue(byte arg0, int arg1) {
        return NO_CARD;
    }
    public static int ddi_rf_ioctl_decValue(byte arg0, int arg1) {
        return NO_CARD;
    }
}
