/*
 * Drives an Ultralight C contactless card through the native Ddi RF ioctl call, with one command
 * code per operation. Each method allocates fresh buffers: a 100-byte lParam, a 10-int ilParam and
 * a 1024-byte outData. It packs its input into them, calls ddi_rf_ioctl_for_java and treats a
 * status of 0 as success. Status methods map native codes to 0, -1, -2 or -4. Data methods return
 * the first ilParam[0] bytes of outData, or null on failure. Exceptions, NoSuchMethodError and
 * UnsatisfiedLinkError are printed and reported as failure, and no card state is kept between
 * calls.
 */
package com.dorvovan.oaf.apiv3.card.ultralight;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

public class UltralightCCardHandlerImpl implements UltralightCCardHandler {
    private Context mContext;
    /**
     * Command codes passed as the first argument of ddi_rf_ioctl_for_java, one for each operation
     * below.
     */
    private static final int DDI_RF_CTL_ULC_READ_BLOCK = 60;
    private static final int DDI_RF_CTL_ULC_WRITE_BLOCK = 61;
    private static final int DDI_RF_CTL_ULC_AUTH = 62;
    private static final int DDI_RF_CTL_ULC_EXCHANGE = 63;


    public UltralightCCardHandlerImpl(Context context) {
        mContext = context;
    }

    /**
     * Copies exactly the first 16 bytes of key into lParam and sends them with length 16, so any
     * bytes past 16 are ignored. A key shorter than 16 returns -2 before any native call. A null
     * key throws inside the try and ends as -1.
     */
    @Override
    public int authority(byte[] key) {
        try {
            byte[] lParam = new byte[100];
            int[] ilParam = new int[10];
            byte[] outData = new byte[1024];
            int iRet;
            if(key.length < 16) {
                LogUtils.error("write_data length error");
                return -2;
            }
            System.arraycopy(key, 0, lParam, 0, 16);
            iRet = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_ULC_AUTH, 16, lParam, ilParam, outData);
            if(iRet != 0) {
                LogUtils.error("ulc_auth_key error,ret = " + iRet);
            }
            // Native status 0 maps to 0, -7 to -4, -6 to -2 and any other value to -1. A result of
            // -2 can therefore come from either a short key or native -6.
            if(iRet == 0) {
                return 0;
            } else {
                if(iRet == -7) {
                    return -4;
                } else if(iRet == -6) {
                    return -2;
                } else {
                    return -1;
                }
            }
        } catch (Exception  | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Frames sendData as a 4-byte length from ByteUtils.int2ByteArray followed by the data, so the
     * ioctl length is len + 4; for example, 3 command bytes give a 7-byte payload. Because lParam
     * is 100 bytes, sendData longer than 96 bytes makes arraycopy throw, and the catch returns
     * null.
     */
    @Override
    public byte[] exchangeCmd(byte[] sendData) {
        try {
            byte[] lParam = new byte[100];
            int[] ilParam = new int[10];
            byte[] outData = new byte[1024];
            int iRet;
            // 4-byte length prefix followed by the command data
            int len = sendData.length;
            System.arraycopy(ByteUtils.int2ByteArray(len), 0, lParam, 0, 4);
            System.arraycopy(sendData, 0, lParam, 4, len);
            LogUtils.debug("lParam:{}", ByteUtils.byteArray2HexString(lParam));
            iRet = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_ULC_EXCHANGE, len + 4, lParam, ilParam, outData);
            if(iRet != 0) {
                LogUtils.error("ulc_exchange_cmd error,ret = " + iRet);
                return null;
            }
            // ilParam[0] is the reply length filled in by the native call, and exactly that many
            // bytes are copied from outData. A reported length above 1024 throws during the copy
            // and ends as null.
            LogUtils.debug("exchange cmd len:{}", ilParam[0]);
            byte[] retData = new byte[ilParam[0]];
            System.arraycopy(outData, 0, retData, 0, ilParam[0]);
            return retData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodError noSuchMethodError) {
            noSuchMethodError.printStackTrace();
            return null;
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            unsatisfiedLinkError.printStackTrace();
            return null;
        }
    }

    /**
     * Sends the single address byte in lParam with length 1. It returns the ilParam[0] reply
     * bytes, or null on a nonzero status or any caught error.
     */
    @Override
    public byte[] readBlock(byte blockAddr) {
        try {
            byte[] lParam = new byte[100];
            int[] ilParam = new int[10];
            byte[] outData = new byte[1024];
            int iRet;
            lParam[0] = blockAddr;
            iRet = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_ULC_READ_BLOCK, 1, lParam, ilParam, outData);
            if(iRet != 0) {
                LogUtils.error("ulc_read_block error,ret = " + iRet);
                return null;
            }
            LogUtils.debug("read data len:{}", ilParam[0]);
            byte[] retData = new byte[ilParam[0]];
            System.arraycopy(outData, 0, retData, 0, ilParam[0]);
            return retData;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } catch (NoSuchMethodError noSuchMethodError) {
            noSuchMethodError.printStackTrace();
            return null;
        } catch (UnsatisfiedLinkError unsatisfiedLinkError) {
            unsatisfiedLinkError.printStackTrace();
            return null;
        }
    }

    /**
     * Writes exactly the first 4 bytes of data: longer arrays are cut to 4, and shorter ones
     * return -2 without a native call. Unlike the other commands, the payload travels in outData
     * with its length in ilParam[0], while lParam holds only the address.
     */
    @Override
    public int writeBlock(byte blockAddr, final byte[] data) {
        try {
            byte[] lParam = new byte[100];
            int[] ilParam = new int[10];
            byte[] outData = new byte[1024];
            int iRet;
            byte[] writeData = data;
            int writeLen = 4;
            if(writeData.length < writeLen) {
                LogUtils.error("write_data length error");
                return -2;
            }
            // the data to write is passed through the output buffer
            ilParam[0] = writeLen;
            System.arraycopy(writeData, 0, outData, 0, writeLen);
            lParam[0] = blockAddr;
            iRet = Ddi.ddi_rf_ioctl_for_java(DDI_RF_CTL_ULC_WRITE_BLOCK, 1, lParam, ilParam, outData);
            if(iRet != 0) {
                LogUtils.error("ulc_write_block error,ret = " + iRet);
            }
            // Uses the same status mapping as authority: 0 stays 0, -7 becomes -4, -6 becomes -2
            // and anything else becomes -1.
            if(iRet == 0) {
                return 0;
            } else {
                if(iRet == -7) {
                    return -4;
                } else if(iRet == -6) {
                    return -2;
                } else {
                    return -1;
                }
            }
        } catch (Exception  | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
            return -1;
        }
    }
}
