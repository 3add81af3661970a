/*
 * Builds the frame decoder for a given image size, preferring NtjDecoder and falling back to
 * ZbarDecoder when its constructor throws UnsupportedOperationException; construction holds the
 * class lock.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import com.dorvovan.common.LogUtils;

class DecoderFactory {
    public static ImageDecoder get(int width, int height) {
        ImageDecoder imageDecoder;
        synchronized (DecoderFactory.class) {
            try {
                imageDecoder = new NtjDecoder(width, height);
                LogUtils.info("使用NTJ解码");
            } catch (UnsupportedOperationException e) {
                imageDecoder = new ZbarDecoder();
                LogUtils.info("使用Zbar解码");
            }
        }
        return imageDecoder;
    }
}
