/*
 * Implements Scanner in two independent ways: camera scanning through a CameraDecode service
 * reached by binding an intent, and in-process decoding of caller-supplied frames through an
 * ImageDecoder built by DecoderFactory. initScanner binds the service on first use, and mConn
 * completes setup when the connection arrives by sending the config as a Bundle and reporting to
 * the listener. startScan works only while that connection is held, and stopScan drops it and
 * unbinds, so the next initScanner binds again. The frame decoder lives in mDecoderInfo and is
 * reused until the image size changes or closeDecoder runs.
 */
package com.dorvovan.oaf.apiv3.device.scanner;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dorvovan.cameradecode.aidl.CameraDecode;
import com.dorvovan.cameradecode.aidl.OnDecodeListener;
import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import java.util.HashSet;
import java.util.Set;

class ScannerImpl implements Scanner {

    /**
     * Codes used both by the remote service and by this class's own returns; resultConvert maps
     * the service's codes onto what callers see.
     */
    private static final int FAIL = -1;                 // 失败
    private static final int PARAM_INVALID = -2;        // 参数无效
    private static final int TIMEOUT = -3;              // 扫描超时
    private static final int DEVICE_BUSY = -4;          // 设备忙
    private static final int SUCCESS = 0;               // 成功
    private static final int CANCEL = -5;               // 取消
    /**
     * Keys of the Bundle sent to CameraDecode.initScanner; IS_PREVIEW is filled with the negation
     * of isNeedPreview.
     */
    private static final String IS_USE_FRONT_CCD = "is_use_front_ccd";      // 是否打开前摄
    private static final String IS_BLUK_MODE = "is_bluk_mode";              // 是否连扫
    private static final String INTERVAL = "interval";                      // 间隔时间
    private static final String IS_AUTO_FOCUS = "is_auto_focus";            // 是否关闭预览
    private static final String IS_PREVIEW = "isNoDsp";                     // 是否关闭预览

    private Context mContext;
    private OnScannerListener mListener;
    private ScannerCfgEntity mScannerCfgEntity;
    /**
     * Null until the service connects, and reset to null by stopScan, by binder death and by
     * disconnection; every remote call checks it first.
     */
    private CameraDecode mCameraDecode;

    /**
     * The application context is kept rather than the given one, so this object holds no reference
     * to a short-lived component.
     */
    public ScannerImpl(Context context) {
        LogUtils.error("ScannerImpl");
        mContext = context.getApplicationContext();
        mDecoderInfo = new DecoderInfo();
    }

    @Override
    public void initScanner(ScannerCfgEntity config, OnScannerListener listener) {
        if (null == config || null == listener) {
            return;
        }
        try {
            LogUtils.error("initScanner");
            mScannerCfgEntity = config;
            mListener = listener;
            // On the first call binding is asynchronous, so the init result is reported later from
            // mConn.onServiceConnected, which reads the config stored just above.
            if (null == mCameraDecode) {
                LogUtils.debug("mCameraDecode == null");
                if (null != mContext) {
                    LogUtils.debug("bindService");

                    Intent intent = new Intent();
                    intent.setAction("com.dorvovan.cameradecode.service");
                    intent.setPackage("com.dorvovan.cameradecode.service");
                    mContext.bindService(intent, mConn, Context.BIND_AUTO_CREATE);
                } else {
                    LogUtils.debug("mContext == null");
                    // The listener is cleared before reporting so no later connection callback
                    // reports to it again.
                    mListener = null;
                    listener.onInitResult(FAIL);
                }
            } else {
                // With the service already connected, the settings go straight to it and SUCCESS
                // is reported synchronously; the config's custom bundle, when present, is the base
                // and the standard keys overwrite same-named entries.
                Bundle bundle = (null == config.getCustomBundle() ? new Bundle() : config.getCustomBundle());
                bundle.putBoolean(IS_USE_FRONT_CCD, config.isUsedFrontCcd());
                bundle.putBoolean(IS_BLUK_MODE, config.isBulkMode());
                bundle.putInt(INTERVAL, config.getInterval());
                bundle.putBoolean(IS_AUTO_FOCUS, config.isAutoFocus());
                bundle.putBoolean(IS_PREVIEW, !config.isNeedPreview());

                mCameraDecode.initScanner(bundle);
                listener.onInitResult(SUCCESS);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            listener.onInitResult(FAIL);
        }
    }

    @Override
    public int startScan(int scannerTimeoutSec, final OnScannerListener listener) {
        int ret = FAIL;
        try {
            LogUtils.debug("startScan");
            // A negative timeout or null listener returns PARAM_INVALID with no callback; a
            // timeout of 0 is accepted and passed to the service.
            if (0 > scannerTimeoutSec || null == listener) {
                ret = PARAM_INVALID;
            } else {
                if (null == mCameraDecode) {
                    // Without a connected service the failure is both sent to the listener and
                    // returned.
                    listener.onScannerResult(FAIL, null);
                    ret = FAIL;
                } else {
                    // The immediate return is converted and returned; scan content arrives later
                    // through the callbacks below, with codes converted by resultConvert.
                    int tmpRet = mCameraDecode.startScan(scannerTimeoutSec, new OnDecodeListener.Stub() {
                                @Override
                                public void onDecodeResult(int retCode, String barContent) throws RemoteException {
                                    LogUtils.debug("startScan callback retCode:{}", retCode, barContent);
                                    listener.onScannerResult(resultConvert(retCode), barContent);
                                }

                                @Override
                                public void onDecodeResult02(int retCode, String barType, String barContent) throws RemoteException {
                                    LogUtils.debug("startScan callback02 retCode:{} type:{} value:{}", retCode, barType, barContent);
                                }

                                @Override
                                public void onDecodeResult03(int retCode, String barType, byte[] barContent) throws RemoteException {
                                    LogUtils.debug("startScan callback03 retCode:{} type:{} value:{}", retCode, barType, ByteUtils.byteArray2HexString(barContent));
                                    // Raw bytes reach the listener as a hex string, while
                                    // onDecodeResult passes its text through unchanged.
                                    listener.onScannerResult(resultConvert(retCode), ByteUtils.byteArray2HexString(barContent));
                                }
                            }
                    );
                    ret = resultConvert(tmpRet);
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            ret = FAIL;
        }
        return ret;
    }

    @Override
    public void stopScan() {
        LogUtils.error("stopScan");
        // Does nothing when no service is held. If the remote stopScan throws, the reference is
        // kept and no unbinding happens; otherwise the reference is dropped and unbindService
        // runs, with the IllegalArgumentException thrown for a connection that is not bound
        // caught.
        try {
            if (null != mCameraDecode) {
                LogUtils.error("mCameraDecode");
                mCameraDecode.stopScan();
                mCameraDecode = null;
                if (null != mContext) {
                    LogUtils.error("unbindService");
                    try {
                        mContext.unbindService(mConn);
                    } catch (IllegalArgumentException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * State of the in-process frame decoder: the size it was built for, the decoder itself, and
     * the symbology set last applied to it.
     */
    public class DecoderInfo {
        int imageWidth;
        int imageHeight;
        ImageDecoder imageDecoder;
        Set<SymbolEnum> symbolEnums;
    }

    private final DecoderInfo mDecoderInfo;

    @Override
    public void closeDecoder() {
        LogUtils.debug("关闭解码器");
        // decode stores the caller's set by reference, so clear() empties that same set object.
        // Zeroing the size, together with the null decoder, makes the next decode build and open a
        // fresh decoder.
        if(mDecoderInfo.symbolEnums != null) {
            mDecoderInfo.symbolEnums.clear();
            mDecoderInfo.symbolEnums = null;
        }

        if(mDecoderInfo.imageDecoder!=null) {
            mDecoderInfo.imageDecoder.close();
            mDecoderInfo.imageDecoder = null;
        }

        mDecoderInfo.imageWidth = mDecoderInfo.imageHeight = 0;
    }

    @Override
    public String decode(Set<SymbolEnum> symbolEnums, byte[] imageData, int width, int height) {
        // Null data or a negative dimension returns null; zero dimensions pass through to the
        // decoder.
        if (null == imageData || 0 > width || 0 > height) {
            return null;
        }

        // The decoder is reused while width and height match, and the symbology argument is
        // consulted only on a rebuild. Example: a 640x480 call with {QR} opens a QR decoder, and a
        // following 640x480 call with {EAN13} still decodes with that one.
        boolean needOpen = width != mDecoderInfo.imageWidth || height != mDecoderInfo.imageHeight  // 如果发现解码前后图像尺寸不一致,则需要重新初始化解码器
                || mDecoderInfo.imageDecoder == null;

        if(needOpen) {
            if(mDecoderInfo.imageDecoder != null) {
                mDecoderInfo.imageDecoder.close();
            }
            mDecoderInfo.imageWidth  = width;
            mDecoderInfo.imageHeight = height;
            mDecoderInfo.imageDecoder = DecoderFactory.get(width, height);

            // A null argument keeps the previously stored set, which may itself be null; otherwise
            // the stored set ends up with the argument's contents, keeping the old object only
            // when the contents already match.
            if(symbolEnums != null) {
                if(mDecoderInfo.symbolEnums == null) {
                    mDecoderInfo.symbolEnums = symbolEnums;
                }

                if(!mDecoderInfo.symbolEnums.containsAll(symbolEnums)
                        || !symbolEnums.containsAll(mDecoderInfo.symbolEnums)) {
                    mDecoderInfo.symbolEnums = symbolEnums;
                }
            }

            mDecoderInfo.imageDecoder.open(mDecoderInfo.symbolEnums);
        }

        String result = mDecoderInfo.imageDecoder.decode(imageData, width, height);
        LogUtils.debug("解码结果 {}", result);

        if (TextUtils.isEmpty(result)) {
            return null;
        }

        /**
         * isResultBytes 默认为false，可使用true来获取原始数据结果。
         * */
        boolean isResultBytes = false;
        // The resultBytes flag in the config's custom bundle chooses the output form: true returns
        // the decoder's hex text unchanged, false converts it back to bytes and builds a String
        // with the platform default charset.
        if (mScannerCfgEntity != null && mScannerCfgEntity.getCustomBundle() != null) {
            isResultBytes = mScannerCfgEntity.getCustomBundle().getBoolean("resultBytes", false);
        }
        LogUtils.debug("isResultBytes:{}", isResultBytes);
        if (!isResultBytes) {
            byte[] bytes = ByteUtils.hexString2ByteArray(result);
            return new String(bytes);
        }
        return result;
    }

    @Override
    public String decode(byte[] imageData, int width, int height) {
        // Builds a fresh set of 14 symbologies on every call, so the set that decode stores is
        // never one a caller owns; INT25 is not included.
        Set<SymbolEnum> symbols = new HashSet<SymbolEnum>(64);
        // 1D码类型
        symbols.add(SymbolEnum.CODABAR);
        symbols.add(SymbolEnum.CODE39);
        symbols.add(SymbolEnum.CODE93);
        symbols.add(SymbolEnum.CODE128);

        // 2D码类型
        symbols.add(SymbolEnum.PDF417);
        symbols.add(SymbolEnum.QR);
        symbols.add(SymbolEnum.DATAMATRIX);

        symbols.add(SymbolEnum.RSS);

        // EAN类型
        symbols.add(SymbolEnum.EAN8);
        symbols.add(SymbolEnum.UPCE0);
        symbols.add(SymbolEnum.UPCE1);
        symbols.add(SymbolEnum.UPCA);
        symbols.add(SymbolEnum.EAN13);
        symbols.add(SymbolEnum.COMPOSITE);

        return decode(symbols, imageData, width, height);
    }

    private ServiceConnection mConn = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LogUtils.error("onServiceConnected");
            try {
                service.linkToDeath(new IBinder.DeathRecipient() {
                    @Override
                    public void binderDied() {
                        LogUtils.error("set mCameraDecode = null");
                        mCameraDecode = null;
                    }
                }, 0);

                mCameraDecode = CameraDecode.Stub.asInterface(service);
                // mScannerCfgEntity is non-null here because initScanner assigns it before
                // binding.
                Bundle bundle = (null == mScannerCfgEntity.getCustomBundle() ? new Bundle() : mScannerCfgEntity.getCustomBundle());
                if (null == mScannerCfgEntity.getCustomBundle()) {
                    LogUtils.error("Scanner not custom");
                } else {
                    LogUtils.error("Scanner custom");
                }
                bundle.putBoolean(IS_USE_FRONT_CCD, mScannerCfgEntity.isUsedFrontCcd());
                bundle.putBoolean(IS_BLUK_MODE, mScannerCfgEntity.isBulkMode());
                bundle.putInt(INTERVAL, mScannerCfgEntity.getInterval());
                bundle.putBoolean(IS_AUTO_FOCUS, mScannerCfgEntity.isAutoFocus());
                bundle.putBoolean(IS_PREVIEW, !mScannerCfgEntity.isNeedPreview());
                mCameraDecode.initScanner(bundle);
                // The listener may already have been cleared by a disconnect or a missing context,
                // in which case setup completes without a report.
                if (null != mListener) {
                    mListener.onInitResult(SUCCESS);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                if (null != mListener) {
                    mListener.onInitResult(FAIL);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.error("onServiceDisconnected");
            // Reports FAIL once and then drops the listener, so a later reconnection
            // re-initializes the service without any callback.
            mCameraDecode = null;
            if (null != mListener) {
                mListener.onInitResult(FAIL);
            }
            mListener = null;
        }
    };

    /**
     * Maps service codes to caller codes: CANCEL (-5) becomes -2001, SUCCESS (0) stays,
     * PARAM_INVALID (-2) and TIMEOUT (-3) pass through, and FAIL, DEVICE_BUSY and any unknown code
     * become -1; for example -4 gives -1.
     */
    private int resultConvert(int returnCode) {
        int ret;
        switch (returnCode) {
            case CANCEL:
                ret = -2001;    // 扫码被取消
                break;
            case SUCCESS:
                ret = SUCCESS;
                break;
            case PARAM_INVALID:
            case TIMEOUT:
                ret = returnCode;
                break;
            case FAIL:
            case DEVICE_BUSY:
            default:
                ret = FAIL;
                break;
        }
        return ret;
    }

}
