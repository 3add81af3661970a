/*
 * Adapts the Decoder library to ImageDecoder for frames of one fixed size. The constructor
 * initializes the library for that size; if it reports anything but 1 or 2, the constructor
 * releases it and throws UnsupportedOperationException, which DecoderFactory takes as the signal
 * to use Zbar instead. After that, open applies the default attempt and search limits and the
 * enabled symbologies. decode hands each frame to the library with one reused result object, and
 * close releases the library.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import com.dorvovan.common.LogUtils;
import com.talrolia.decoder.DecodeResult;
import com.talrolia.decoder.Decoder;

import java.util.EnumSet;
import java.util.Set;

class NtjDecoder implements ImageDecoder {
    private DecodeResult mDecodeResult = new DecodeResult();
    private Decoder mDecoder;
    private boolean isNtjHardwareDecoder;

    public NtjDecoder(int width, int height) {
        mDecoder = new Decoder();
        int returnValue; // 1 硬解码初始化成功
                        // 2 软解码初始化成功
        returnValue = mDecoder.initDecoder(width, height);

        LogUtils.info("初始化纽特捷返回{}", returnValue);
        if (returnValue != 1 && returnValue != 2)
        {
            // Released before throwing because the caller never receives this object and so cannot
            // close it.
            mDecoder.close();
            throw new UnsupportedOperationException();
        }

        this.isNtjHardwareDecoder = returnValue == 1;
    }

    @Override
    public void close() {
        mDecoder.close();
    }

    @Override
    public String decode(byte[] imageData, int width, int height) {
        mDecoder.decode(imageData, mDecodeResult, width, height);

        return null;
    }

    @Override
    public void open(Set<SymbolEnum> symbolEnums) {
        mDecoder.applyDefaultAttemptLimit();
        mDecoder.applyDefaultSearchLimit();
        if (symbolEnums != null) {
            // Symbologies are identified to the library by SymbolEnum ordinal, so reordering the
            // enum's constants changes which symbology each call toggles.
            Set<SymbolEnum> allSymbolEnum = EnumSet.allOf(SymbolEnum.class);
            LogUtils.info("设置码制 {}", symbolEnums);

            // 先关闭全部码制,再打开指定的码制
            for (SymbolEnum symbol : allSymbolEnum) {
                mDecoder.disableSymbology(symbol.ordinal());
            }
            for (SymbolEnum symbol : symbolEnums) {
                mDecoder.enableSymbology(symbol.ordinal());
            }
            return;
        }
        // With no set given, the default list is enabled without disabling anything first, so any
        // symbology already on stays on.
        mDecoder.enableSymbology(SymbolEnum.EAN8.ordinal());
        mDecoder.enableSymbology(SymbolEnum.UPCE0.ordinal());
        mDecoder.enableSymbology(SymbolEnum.UPCE1.ordinal());
        mDecoder.enableSymbology(SymbolEnum.UPCA.ordinal());
        mDecoder.enableSymbology(SymbolEnum.EAN13.ordinal());
        mDecoder.enableSymbology(SymbolEnum.COMPOSITE.ordinal());
        mDecoder.enableSymbology(SymbolEnum.RSS.ordinal());

        mDecoder.enableSymbology(SymbolEnum.CODABAR.ordinal());
        mDecoder.enableSymbology(SymbolEnum.CODE39.ordinal());
        mDecoder.enableSymbology(SymbolEnum.CODE93.ordinal());
        mDecoder.enableSymbology(SymbolEnum.CODE128.ordinal());
        mDecoder.enableSymbology(SymbolEnum.PDF417.ordinal());
        mDecoder.enableSymbology(SymbolEnum.QR.ordinal());
        mDecoder.enableSymbology(SymbolEnum.DATAMATRIX.ordinal());
    }
}
