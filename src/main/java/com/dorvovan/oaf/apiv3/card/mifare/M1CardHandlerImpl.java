/*
 * Carries out MIFARE block operations through the native Ddi RF interface. Each block method
 * checks its entity, makes one Ddi call, logs the raw status and converts it to this handler's own
 * codes. Reads put their result back into the passed BlockEntity, so the caller reads the data
 * from that same object after a 0 return. Caught exceptions and native link errors become error
 * codes instead of propagating. readUid reports failure as null instead of a code.
 */
package com.dorvovan.oaf.apiv3.card.mifare;

import android.content.Context;
import android.text.TextUtils;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrMfAuth;

import java.util.Arrays;

class M1CardHandlerImpl implements M1CardHandler {
    private final String TAG = "M1CardHandlerService";
    private Context mContext;

    public M1CardHandlerImpl(Context mContext) {
        this.mContext = mContext;
    }

    @Override
    public int readBlock(BlockEntity blockEntity) {
        if(blockEntity == null) {
            return -2;
        }
        int ret;
        try{
            int blkNo = blockEntity.blkNo;
            // Buffer for one 16-byte block; it reaches the entity only on status 0, so a failed
            // read leaves the entity's earlier data in place.
            byte[] blkValue = new byte[16];

            // Only the upper bound is checked: 0x100 is rejected as -2, while 255 passes and is
            // cast to the byte 0xFF that the driver receives.
            if(blkNo > 0xff) {
                return -2;
            }

            ret = Ddi.ddi_rf_ioctl_readRaw((byte)blkNo,blkValue);
            LogUtils.debug("ddi_rf_ioctl_readRaw return:{}",ret);
            if(ret == 0){
                LogUtils.debug("blkValue:{}", ByteUtils.byteArray2HexStringWithSpace(blkValue));
                blockEntity.setBlkData(blkValue);
                return 0;
            }
        }catch (Exception|NoSuchMethodError|UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }

        // Reached only on a non-zero status: for example a raw -7 becomes -4, -6 becomes -2, 8 is
        // returned unchanged and 5 falls through to -1.
        if(ret == -7){
            return  -4;
        }else if(ret == -6){
            return -2;
        }else if(ret == 8){
            return ret;
        }else {
            return -1;
        }
    }

    @Override
    public int writeBlock(BlockEntity blockEntity) {
        if(blockEntity == null) {
            return -2;
        }
        int ret;
        try{
            int blkNo = blockEntity.blkNo;
            byte[] blkData = blockEntity.getBlkData();

            // A null or empty data array is rejected as -2 before any driver call.
            if(blkNo > 0xff || blkData == null || blkData.length <= 0) {
                return -2;
            }

            ret = Ddi.ddi_rf_ioctl_writeRaw((byte)blkNo,blkData);
            LogUtils.debug("ddi_rf_ioctl_writeRaw return:{}",ret);

            if(ret == 0){
                return 0;
            }
        }catch (Exception|NoSuchMethodError|UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }

        if(ret == -7){
            return  -4;
        }else if(ret == -6){
            return -2;
        }else if(ret == 8){
            return ret;
        }else {
            return -1;
        }
    }

    @Override
    public int authority(AuthEntity authEntity) {
        if(authEntity == null) {
            return -2;
        }
        try{
            M1KeyTypeEnum authType = authEntity.keyType;
            String uid = authEntity.uid;
            int blkNo = authEntity.blkNo;
            byte[] pwd = authEntity.pwd;
            // The uid must be a non-empty string and the key must be non-null, otherwise -2 is
            // returned before any driver call.
            if(blkNo > 0xff || authType == null ||TextUtils.isEmpty(uid) || pwd == null) {
                return -2;
            }
            LogUtils.debug("keyType:"+authType+"\nserialNo:"+uid +"\nblkNo:"+blkNo);

            StrMfAuth strMfAuth = new StrMfAuth();
            // 0x60: authenticate with key A, 0x61: authenticate with key B
            if(authType == M1KeyTypeEnum.KEYTYPE_A){
                strMfAuth.setAuthmode((byte)0x60);
            }else{
                strMfAuth.setAuthmode((byte)0x61);
            }
            strMfAuth.setBlock((byte)blkNo);
            strMfAuth.setKey(pwd);
            strMfAuth.setUid(ByteUtils.hexString2ByteArray(uid));

            int ret = Ddi.ddi_rf_ioctl_Mf_Auth(strMfAuth);
            LogUtils.debug("ddi_rf_ioctl_Mf_Auth return:{}",ret);
            if(ret == 0){
                return 0;
            }
            if(ret == -7){
                return  -4;
            }else if(ret == -6){
                return -2;
            }else {
                // Any other non-zero status, and every caught error below, gives -10301 rather
                // than the -1 used by the block methods.
                return -10301;
            }
        }catch (Exception|NoSuchMethodError|UnsatisfiedLinkError e){
            e.printStackTrace();
            return -10301;
        }
    }

    @Override
    public int readBlockValue(BlockEntity blockEntity) {
        if(blockEntity == null) {
            return -2;
        }
        try{
            int blkNo = blockEntity.blkNo;
            if(blkNo > 0xff) {
                return -2;
            }

            // A one-element array serves as an out parameter that the driver fills; its value is
            // copied into the entity only on success.
            int[] blkValue = new int[1];
            int ret = Ddi.ddi_rf_ioctl_readValue((byte)blkNo,blkValue);
            LogUtils.debug("ddi_rf_ioctl_readValue return:{}",ret);

            if(ret == 0){
                LogUtils.debug("blkValue:{}", blkValue[0]);
                blockEntity.setBlkValue(blkValue[0]);
                return 0;
            }

            if(ret == -7){
                return  -4;
            }else if(ret == -6){
                return -2;
            }else if(ret == 8){
                return ret;
            }else {
                return -1;
            }
        }catch (Exception|NoSuchMethodError|UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
    }

    @Override
    public int writeBlockValue(BlockEntity blockEntity) {
        if(blockEntity == null) {
            return -2;
        }
        int ret;
        try {
            int blkNo = blockEntity.blkNo;
            if(blkNo > 0xff) {
                return -2;
            }

            // Sends the value already stored in the entity, so setBlkValue must be called before
            // this method.
            ret = Ddi.ddi_rf_ioctl_writeValue((byte) blkNo, blockEntity.getBlkValue());
            LogUtils.debug("ddi_rf_ioctl_writeValue return:{}", ret);
            if (ret == 0) {
                return 0;
            }
        }catch (Exception|NoSuchMethodError|UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }

        if(ret == -7){
            return  -4;
        }else if(ret == -6){
            return -2;
        }else if(ret == 8){
            return ret;
        }else {
            return -1;
        }
    }

    @Override
    public int operateBlock(BlockEntity blockEntity) {

        if(blockEntity == null) {
            return -2;
        }
        int ret;
        try{
            int sBlkNo = blockEntity.blkNo;
            int dBlNo = blockEntity.desBlkNo;
            M1CardOperTypeEnum operType = blockEntity.operType;

            // The destination block is range-checked even for increment and decrement, which never
            // use it, so it must still be at most 0xff.
            if(sBlkNo > 0xff || dBlNo > 0xff || operType == null) {
                return -2;
            }

            // Increment and decrement apply the entity's value to the source block; any other
            // operation type goes to ddi_rf_ioctl_baclupValue, which takes the source and
            // destination block numbers instead of a value.
            if(operType == M1CardOperTypeEnum.INCREMENT){
                ret = Ddi.ddi_rf_ioctl_incValue((byte)sBlkNo,blockEntity.getBlkValue());
                LogUtils.debug("ddi_rf_ioctl_incValue return:{}",ret);
            }else if(operType == M1CardOperTypeEnum.DECREMENT){
                ret = Ddi.ddi_rf_ioctl_decValue((byte)sBlkNo,blockEntity.getBlkValue());
                LogUtils.debug("ddi_rf_ioctl_decValue return:{}",ret);
            }else {
                ret = Ddi.ddi_rf_ioctl_baclupValue((byte)sBlkNo,(byte)dBlNo);
                LogUtils.debug("ddi_rf_ioctl_baclupValue return:{}",ret);
            }

            if(ret == 0){
                return 0;
            }

            if(ret == -7){
                return  -4;
            }else if(ret == -6){
                return -2;
            }else if(ret == 8){
                return ret;
            }
        }catch (Exception|NoSuchMethodError|UnsatisfiedLinkError e){
            e.printStackTrace();
            return -1;
        }
        // Reached for any non-zero status not mapped above, such as 3, giving -1.
        return -1;
    }

    @Override
    public String readUid() {
        try{
            // Index 0 receives a length byte and the uid bytes follow it, which is why the copy
            // below starts at index 1.
            byte[] uid = new byte[64];
            int ret = Ddi.ddi_rf_ioctl_Uid(uid);
            if(ret == 0) {
                // Keeps bytes 1 through uid[0]: with uid[0] = 4 the result is 4 bytes, or 8 hex
                // characters, while a negative length byte makes copyOfRange throw, which leads to
                // null.
                uid = Arrays.copyOfRange(uid,1,uid[0]+1);
                return ByteUtils.byteArray2HexString(uid);
            }
        }catch (Exception|NoSuchMethodError|UnsatisfiedLinkError e){
            e.printStackTrace();
        }
        return null;
    }
}
