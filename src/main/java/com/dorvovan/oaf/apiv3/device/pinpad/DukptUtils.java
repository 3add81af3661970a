/*
 * Static helpers around GeneralDdi DUKPT calls that read and advance the key serial number,
 * encrypt data, compute MACs and PIN blocks, and inject keys. Each method opens the DUKPT module
 * with a mode, makes one request and closes it again, so no state is kept between calls. The KSN,
 * encryption and MAC methods split a caller index into group and slot: indexes below 10 use group
 * 0 unchanged, and 10 or more use group 1 with 10 subtracted. dukptCalculatePin and dukptKeyInject
 * pass the index through unchanged. Results come back as a byte array or null, or as the raw DDI
 * return code.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.GeneralDdi;

import app.text.StringUtils;

import java.util.Arrays;

public class DukptUtils {



    /**
     * Mode bit fields: card type sits in the top two bits and PIN format in bits 8 to 10;
     * dukptCalculatePin ORs only the PIN-format values into its mode.
     */
    private static final int DUKPT_MODE_CARD_TYPE_PAN_8 = 0x00000000;
    private static final int DUKPT_MODE_CARD_TYPE_PAN_6 = 0x40000000;
    static final int DUKPT_MODE_CARD_TYPE_PAN_ALL = 0x80000000;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK0 = 0x00000000;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK1 = 0x00000100;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK2 = 0x00000200;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK3 = 0x00000300;
    static final int DUKPT_MODE_PIN_FORMAT_PINBLOCK4 = 0x00000400;

    /**
     * Passed as the algorithm-type argument in every DDI call here; BDK_TYPE is used only as the
     * key kind in dukptKeyInject.
     */
    private static final int IPEK_TYPE = 1;
    private static final int BDK_TYPE = 2;
    private static final int OTHER_PIN = 1;

    private static final int DUKPT_ALGOID_TYPE_IPEK = 1;
    private static final int DUKPT_ALGOID_TYPE_BDK = 2;

    private static final int DES_DUKPT_KSN_LEN = 10;

    private static final int DUKPT_CALC_MODE_CBC = 1;

    private static final int DUKPT_ALGTYPE_DES = 0;
    private static final int DUKPT_ALGTYPE_AES_NORMAL = 1;
    private static final int DUKPT_ALGTYPE_AES_COMPATIBILITY = 2;
    private static final int AES_DUKPT_MODE_KEY_TYPE_2TDEA = 0;
    private static final int AES_DUKPT_MODE_KEY_TYPE_3TDEA = 1;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES128 = 2;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES192 = 3;
    private static final int AES_DUKPT_MODE_KEY_TYPE_AES256 = 4;
    //Normal 模式下 ksn:12字节，有高低字节之分，高字节2个，低字节10个，共12个字节的KSN
    private static final int AES_DUKPT_NORMAL_KSN_LEN = 12;

    //兼容模式，只有10字节的ksn
    private static final int AES_DUKPT_COMPATIBILITY_KSN_LEN = 10;
    private static final byte AES_USAGE_MESS_AUTH_GENER = 2;
    private static final byte AES_USAGE_MESS_AUTH_VERIF = 3;
    private static final byte AES_USAGE_MESS_AUTH_BOTH_WAYS = 4;
    private static final byte AES_USAGE_DATA_ENC = 5;
    private static final byte AES_USAGE_DATA_BOTH = 7;

    private static final int DES_REQUEST_MODE = 0;
    private static final int DES_RESPONSE_MODE = 1;
    private static final byte DUKPT_CALC_MODE_ECB = (byte) 0;

    /**
     * ECB, CBC and X9_19 are the MAC algorithm codes chosen in dukptCalculateMac.
     */
    private static final byte X98 = 0;
    private static final byte ECB1 = 0;    //硬件DES算法  只支持密钥2TDEA
    private static final int ECB2 = 1;   //软件DES算法
    private static final int ECB3 = 2;  //三重软件des算法
    private static final int ECB = 3;
    private static final int CBC = 4;
    private static final int X9_19 = 5;




    public static byte[] dukptCurrentKsn(int dukptIndex) {
        int dukeType;
        // For example, index 12 becomes group 1, slot 2, while index 7 stays group 0, slot 7.
        if (dukptIndex < 10) {
            dukeType = 0;
        } else {
            dukptIndex = (dukptIndex - 10);
            dukeType = 1;
        }
        int mode=0;

        // The buffer is sized for the 12-byte normal KSN even though mode is 0. Only the length
        // reported in ln is returned.
        byte[] ksn = new byte[AES_DUKPT_NORMAL_KSN_LEN];
        int[] ln = new int[1];

        GeneralDdi.ddi_dukpt_open(mode);
        int ret = GeneralDdi.ddi_dukpt_get_ksn(mode, IPEK_TYPE, (byte) dukeType, (byte) dukptIndex, ln, ksn);
        GeneralDdi.ddi_dukpt_close(mode);

        if (ret == 0) {
            // Only the ln[0] bytes reported by the driver are kept; a non-zero result gives null.
            return Arrays.copyOf(ksn, ln[0]);
        } else {
            return null;
        }
    }

    public static void dukptKsnIncrease(int dukptIndex) {
        try {
            int dukeType;
            if (dukptIndex < 10) {
                dukeType = 0;
            } else {
                dukptIndex = (dukptIndex - 10);
                dukeType = 1;
            }
            int mode = 0;
            // The KSN is advanced by 1. The add result is ignored, and exceptions and link errors
            // are printed and swallowed, so callers cannot tell whether it worked.
            GeneralDdi.ddi_dukpt_open(mode);//如果mode不是表中的值，函数返回-4

            GeneralDdi.ddi_dukpt_add_ksn(mode, IPEK_TYPE, (byte) dukeType, (byte) dukptIndex, 1);

            GeneralDdi.ddi_dukpt_close(mode);
        } catch (Exception  e) {
            e.printStackTrace();
        } catch (NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    public static byte[] dukptEncrypt(int dukptIndex, DukptKeyModeEnum desType, byte[] desInputData,int inputDataLen, DesAlgorithmModeEnum modeType, byte[] initVector,DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum) {
        // The enum value is used as the mode for open, calculate and close.
        int dukptMode=dukptAESGenerateKeyTypeEnum.getValue();
        int dukeType;
        if (dukptIndex < 10) {
            dukeType = 0;
        } else {
            dukptIndex = (dukptIndex - 10);
            dukeType = 1;
        }
        LogUtils.debug("AES encrypt iv:{}", ByteUtils.byteArray2HexString(initVector));

        byte algUsage;
        // REQUEST selects data-encryption usage 5, and anything else selects usage 7.
        if (DukptKeyModeEnum.REQUEST.equals(desType)){
            algUsage = AES_USAGE_DATA_ENC;
        } else{
            algUsage = AES_USAGE_DATA_BOTH;
        }

        byte encryptMode;
        // ECB is sent as 0, and any other mode as CBC 1.
        if (DesAlgorithmModeEnum.ECB.equals(modeType)){
            encryptMode = DUKPT_CALC_MODE_ECB;
        }else {
            encryptMode = DUKPT_CALC_MODE_CBC;
        }

        // buffer length derived from the input length in blocks of 16
        int len = StringUtils.alignedLength(inputDataLen, 15, 16, 16);
        byte[] pout = new byte[len];
        byte[] pin = new byte[len];
        int[] outLen = new int[1];
        // desInputData must hold at least inputDataLen bytes; the rest of the zero-filled buffer
        // stays zero as padding, and the whole len is sent.
        System.arraycopy(desInputData, 0, pin, 0, inputDataLen);

        GeneralDdi.ddi_dukpt_open(dukptMode);
        int ret = GeneralDdi.ddi_dukpt_calculate_data(dukptMode, IPEK_TYPE, (byte) dukeType, (byte) dukptIndex, algUsage, encryptMode, initVector, len, pin, outLen, pout);
        GeneralDdi.ddi_dukpt_close(dukptMode);

        LogUtils.debug("ddi_dukpt_calculate_data result:{} outLen:{}", ret, outLen[0]);
        if (ret == 0) {
            // The whole padded buffer is returned, whatever outLen reports.
            return pout;
        } else {
            return null;
        }
    }

    public static byte[] dukptCalculateMac(int dukptIndex, DukptKeyModeEnum desType, byte[] macData, MacAlgorithmModeEnum mamctype,DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum) {
        //生成aes类型的DUKPT密钥
        int dukptMode=dukptAESGenerateKeyTypeEnum.getValue();
        //产生aes dukpt mac
        int dukeType;
        if (dukptIndex < 10) {
            dukeType = 0;
        } else {
            dukptIndex = (dukptIndex - 10);
            dukeType = 1;
        }
        byte algUsage;
        // algUsage holds the MAC algorithm code (CBC 4, X919 5, otherwise ECB 3), and encryptMode
        // holds the usage code, in the order the DDI call takes them.
        switch (mamctype){
            case CBC:
                algUsage = CBC;
                break;
            case X919:
                algUsage = X9_19;
                break;
            default:
                algUsage = ECB;
                break;
        }
        byte encryptMode;
        // REQUEST gives generate 2, RESPONSE gives verify 3, and any other value gives both-ways
        // 4.
        switch (desType){
            case REQUEST:
                encryptMode = AES_USAGE_MESS_AUTH_GENER;
                break;
            case RESPONSE:
                encryptMode = AES_USAGE_MESS_AUTH_VERIF;
                break;
            default:
                encryptMode = AES_USAGE_MESS_AUTH_BOTH_WAYS;
                break;
        }

        // The MAC is read into a fixed 8-byte buffer, returned whole on success.
        byte[] pout = new byte[8];

        GeneralDdi.ddi_dukpt_open(dukptMode);
        int ret = GeneralDdi.ddi_dukpt_calculate_mac(dukptMode, IPEK_TYPE, (byte) dukeType, (byte) dukptIndex, algUsage, encryptMode, macData.length, macData, pout);
        GeneralDdi.ddi_dukpt_close(dukptMode);

        LogUtils.debug("ddi_dukpt_calculate_data result:{}", encryptMode);
        if (ret == 0) {
            return pout;
        } else {
            return null;
        }
    }

    public static int dukptCalculatePin(int dukptIndex, int cardNumLenMode, PinAlgorithmModeEnum pinFormat, DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum, byte[] pan, byte[] pinBlock) {
        int pinMode = DUKPT_MODE_PIN_FORMAT_PINBLOCK0;

        LogUtils.debug("dukptCalculatePin PinAlgorithmModeEnum:{}",pinFormat);
        // A null format or any format not listed keeps PIN block format 0.
        if (pinFormat!=null) {
            switch (pinFormat) {
                case ISO9564FMT1:
                    pinMode = DUKPT_MODE_PIN_FORMAT_PINBLOCK1;
                    break;
                case ISO9564FMT2:
                    pinMode = DUKPT_MODE_PIN_FORMAT_PINBLOCK2;
                    break;
                case ISO9564FMT3:
                    pinMode = DUKPT_MODE_PIN_FORMAT_PINBLOCK3;
                    break;
                case ISO9564FMT4:
                    pinMode = DUKPT_MODE_PIN_FORMAT_PINBLOCK4;
                    break;
            }
        }

        // Key-type value and format bits are combined; for example, value 2 with ISO9564FMT3 gives
        // 0x302.
        int mode = dukptAESGenerateKeyTypeEnum.getValue()|pinMode;
        int[] pinBockLen = new int[1];
        GeneralDdi.ddi_dukpt_open(mode);
        LogUtils.debug("mode:{} algtype:{} group:{} index:{} pin_algorithm:{}",mode,IPEK_TYPE, dukptIndex, cardNumLenMode, (byte) 0);
        LogUtils.debug("cardnolen:{}", pan.length);
        // The index goes through as one byte with no group split, with PIN algorithm 0. pinBlock
        // is filled in place, and its length is only logged, not returned.
        int ret = GeneralDdi.ddi_dukpt_calculate_pinblock(mode, IPEK_TYPE, (byte) dukptIndex, (byte) cardNumLenMode, (byte) 0, pan.length, pan, pinBockLen, pinBlock);
        GeneralDdi.ddi_dukpt_close(mode);
        LogUtils.debug("ddi_dukpt_calculate_pinblock result:{} pinBlockLen:{}", ret, pinBockLen[0]);
        return ret;

    }

    public static int dukptKeyInject(int index, int pinType, DukptKeyTypeEnum keyType, byte[] dukptKey, int initialKsnLen, byte[] initialKsn, DukptAESGenerateKeyTypeEnum dukptAESGenerateKeyTypeEnum){
        LogUtils.debug("AES dukpt key inject");

        int dukptNum;
        if (DukptKeyTypeEnum.BDK.equals(keyType)){
            dukptNum = BDK_TYPE;
        }else {
            dukptNum = IPEK_TYPE;
        }

        // The enum value is narrowed to a byte and sent as the key length; open, inject and close
        // always use DES algorithm type 0.
        byte keyLen = (byte) dukptAESGenerateKeyTypeEnum.getValue();
        GeneralDdi.ddi_dukpt_open(DUKPT_ALGTYPE_DES);

        // initialKsnLen and the array's actual length are both passed; initialKsn must not be
        // null.
        int ret = GeneralDdi.ddi_dukpt_inject_key(DUKPT_ALGTYPE_DES, IPEK_TYPE, (byte) index, (byte) pinType, (byte) dukptNum, keyLen, (byte) initialKsnLen, (byte) initialKsn.length, dukptKey, initialKsn);
        GeneralDdi.ddi_dukpt_close(DUKPT_ALGTYPE_DES);
        return ret;
    }

}
