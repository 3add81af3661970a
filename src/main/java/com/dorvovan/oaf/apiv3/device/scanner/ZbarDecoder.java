/*
 * Decodes 8-bit grayscale frames with the zbar ImageScanner. open must run before decode or close,
 * since it creates the scanner they use; ScannerImpl calls it right after construction. open
 * optionally applies a density value from a system property, then enables the symbologies mapped
 * from SymbolEnum, or a property-chosen default when no set is given. decode scans one frame and
 * returns the data of the first symbol that has any, as a hex string.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Utils;

import java.util.Set;

import net.sourceforge.zbar.Image;
import net.sourceforge.zbar.ImageScanner;
import net.sourceforge.zbar.Symbol;

class ZbarDecoder implements ImageDecoder {
    private ImageScanner mImageScanner;

    @Override
    public void close() {
        mImageScanner.destroy();
    }

    @Override
    public void open(Set<SymbolEnum> symbolEnums) {
        mImageScanner = new ImageScanner();

        // Only a nonzero property value is applied, and to both settings 256 and 257 of symbology
        // 0; otherwise zbar's own values stay.
        int density = Utils.getPropertyInt("debug.Zbar_SannerDensity");
        if(density != 0) {
            mImageScanner.setConfig(0, 256, density);
            mImageScanner.setConfig(0, 257, density);
        }

        // setConfig(码制, 配置项, 值), 配置项0表示启用
        if(symbolEnums != null) {
            // Settings are only ever enabled, never disabled. UPCE0 and UPCE1 share one id, EAN13
            // and RSS each enable several ids, and DATAMATRIX, COMPOSITE and any other unlisted
            // constant reach default and are ignored.
            for(SymbolEnum symbol : symbolEnums) {
                switch (symbol) {
                    case UPCE0:
                    case UPCE1: {
                        mImageScanner.setConfig(9, 0, 1);
                        break;
                    }
                    case EAN8: {
                        mImageScanner.setConfig(8, 0, 1);
                        break;
                    }
                    case EAN13: {
                        mImageScanner.setConfig(10, 0, 1);
                        mImageScanner.setConfig(14, 0, 1);
                        mImageScanner.setConfig(13, 0, 1);
                        break;
                    }
                    case UPCA : {
                        mImageScanner.setConfig(12, 0, 1);
                        break;
                    }
                    case CODABAR: {
                        mImageScanner.setConfig(38, 0, 1);
                        break;
                    }
                    case CODE39: {
                        mImageScanner.setConfig(39, 0, 1);
                        break;
                    }
                    case CODE93: {
                        mImageScanner.setConfig(93, 0, 1);
                        break;
                    }
                    case CODE128: {
                        mImageScanner.setConfig(128, 0, 1);
                        break;
                    }
                    case PDF417: {
                        mImageScanner.setConfig(57, 0, 1);
                        break;
                    }
                    case QR: {
                        mImageScanner.setConfig(64, 0, 1);
                        break;
                    }
                    case INT25: {
                        mImageScanner.setConfig(25, 0, 1);
                        break;
                    }
                    case RSS:{
                        mImageScanner.setConfig(34, 0, 1);
                        mImageScanner.setConfig(35, 0, 1);
                        break;
                    }
                    default:
                        break;
                }
            }
        } else {
            // Without a set, the debug property decides: true applies the enable setting to
            // symbology 0, and false enables only 64 and 128, the same ids the switch uses for QR
            // and CODE128.
            boolean supportAll = Utils.getPropertyBoolean("debug.SupportAllTypes");

            LogUtils.info("{}支持全部码制", supportAll?"":"不");
            if(supportAll) {
                mImageScanner.setConfig(0, 0, 1);
            } else {
                mImageScanner.setConfig(64, 0, 1);
                mImageScanner.setConfig(128, 0, 1);
            }
        }
    }

    @Override
    public String decode(byte[] imageData, int width, int height) {
        // Y800 is a single 8-bit luminance plane, so imageData must hold width*height bytes, for
        // example 307200 for 640x480; the image is freed right after scanning, and results are
        // read from the scanner afterwards.
        Image image = new Image(width, height, "Y800");
        image.setData(imageData);
        int qrCoderes = mImageScanner.scanImage(image);
        image.destroy();

        if (0 != qrCoderes) {
            byte[] ret = null;

            // The first symbol with non-empty data wins and later ones are discarded;
            // ScannerImpl.decode turns the hex back into text unless resultBytes is set.
            for (Symbol barCodeSymbol : mImageScanner.getResults()) {
                byte[] value = barCodeSymbol.getDataBytes();
                if(value != null && value.length > 0) {
                    ret = value;
                    break;
                }
            }

            if (ret == null || ret.length <= 0) {
                return null;
            }

            return ByteUtils.byteArray2HexString(ret);
        }

        return null;
    }
}
