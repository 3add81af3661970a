package com.dorvovan.common;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Single DES in ECB mode without padding, as the external pin pad uses it for PIN data. */
public class Des {
    /** Decrypts data (a multiple of 8 bytes) with an 8-byte key; null if the input is unusable. */
    public static byte[] des_decrypt(byte[] key, byte[] data) {
        try {
            Cipher cipher = Cipher.getInstance("DES/ECB/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, 0, 8, "DES"));
            return cipher.doFinal(data);
        } catch (Exception e) {
            LogUtils.error("des_decrypt {}", e);
            return null;
        }
    }
}
