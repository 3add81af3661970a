/*
 * Loads keys into a PIN pad through the Ddi native calls. Each write opens the device, builds a
 * tag-length-value buffer and sends it with ddi_pinpad_deal_cmd using NETS_MODE and a command
 * code, then closes the device. The generateSessionKey, writeBseedKey and writeGkmKey paths first
 * confirm, through DBUtils or the inner key store, that the index they depend on exists, and on
 * success record the written index as a KeyBean. writeKek and writeWKeyByKek touch no database;
 * they send an algorithm-type command in one device session, then the key write in a second.
 * Return codes are 0 for success, -1 for a failed command or caught throwable, -7001 for a missing
 * key, -7010 for a failed device open and -7011 for a failed algorithm-type command.
 */
package com.dorvovan.oaf.apiv3.device.pinpad;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.DBUtils;
import com.dorvovan.oaf.apiv3.device.pinpad.db.bean.KeyBean;
import com.obmelio.ddiinterface.Ddi;

import java.util.Arrays;

/**
 * Holds only static methods and constants, so instances carry no state; every method opens and
 * closes its own device session and DBUtils.
 */
class NetsKeyUtil {

    /**
     * Mode argument for every ddi_pinpad_deal_cmd call here; the four constants below are the
     * command codes it is paired with.
     */
    private final static int NETS_MODE = 0x03;
    private final static int NETS_WRITE_KEK = 0x03;
    private final static int NETS_WRITE_TWK = 0x04;
    private final static int NETS_WRITE_SESSION = 0x06;
    private final static int NETS_WRITE_GKM_BSEED = 0x05;
    private final static int NETS_ALGORITHM_TYPE = 0x01;
    /**
     * Mode argument for inner key checks and for pinpad open and close.
     */
    private final static int MODE = 0x00;
    public NetsKeyUtil() {
    }

    /**
     * Derives a work-key slot from wKeyIdx and type, then asks the device to build it from the
     * keys at gkmIndex and bseedKeyIndex with the three encrypted parts, the check value and the
     * two mode bytes. The slot is saved in the database only when the command returns 0.
     */
    public static int generateSessionKey(int gkmIndex, int bseedKeyIndex,  byte[] encKey0,
                                         byte[] encKey1, byte[] encKey2, byte[] kcv, WorkKeyTypeEnum type,
                                         int wKeyIdx, CipherModeEnum mode, CalcModeEnum checkMode) {

        int ret = -1;

        byte[] kcvtemp = kcv;
        try {
            // A null or short check value becomes an 8-byte zeroed array so the fixed 8-byte copy
            // into tag 0x0A cannot go out of bounds.
            if (kcvtemp == null || kcvtemp.length < 8) {
                kcvtemp = new byte[8];
                Arrays.fill(kcvtemp, (byte) 0x00);
            }
            DBUtils dbUtils = new DBUtils();
            //check gkmIndex
            KeyBean cacheKey = dbUtils.queryBymKeyIndex(gkmIndex);
            // On a cache miss the inner key store decides: a missing key ends the call with -7001,
            // a present one is cached with its real index equal to its logical index.
            if (cacheKey == null) {
                //cache 未查到密钥，查看底层是否存在
                Ddi.ddi_innerkey_open();
                int keyCheck = Ddi.ddi_innerkey_ioctl_key_check(MODE, gkmIndex);
                // The store is closed before the result is checked, so it is closed on both paths.
                Ddi.ddi_innerkey_close();
                if (keyCheck != 0) {
                    //底层不存在密钥，逻辑错误返回
                    dbUtils.close();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", gkmIndex);
                cacheKey = new KeyBean(gkmIndex, gkmIndex, 0);
                dbUtils.addKey(cacheKey);
            }
            // realmKeyIdx is only logged; the buffer below carries gkmIndex itself.
            int realmKeyIdx = cacheKey.getmKeyRealIndex();
            LogUtils.debug("generateSessionKey gkmKeyIndex {} realmKeyIdx {}", gkmIndex, realmKeyIdx);

            cacheKey = dbUtils.queryBymKeyIndex(bseedKeyIndex);
            if (cacheKey == null) {
                //cache 未查到密钥，查看底层是否存在
                Ddi.ddi_innerkey_open();
                int keyCheck = Ddi.ddi_innerkey_ioctl_key_check(MODE, bseedKeyIndex);
                Ddi.ddi_innerkey_close();
                if (keyCheck != 0) {
                    //底层不存在密钥，逻辑错误返回
                    dbUtils.close();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", bseedKeyIndex);
                cacheKey = new KeyBean(bseedKeyIndex, bseedKeyIndex, 0);
                dbUtils.addKey(cacheKey);
            }
            int realmBseedKeyIdx = cacheKey.getmKeyRealIndex();
            LogUtils.debug("generateSessionKey bseedKeyIndex {} realmKeyIdx {}", bseedKeyIndex, realmBseedKeyIdx);

            //check wKeyIdx
            cacheKey = dbUtils.queryBymKeyIndex(wKeyIdx);
            // The destination index is cached without a hardware check, since the key is about to
            // be written there.
            if (cacheKey == null) {
                cacheKey = new KeyBean(wKeyIdx, wKeyIdx, 0);
                dbUtils.addKey(cacheKey);
            }

            LogUtils.debug("generateSessionKey sessionKeyIndex {} realmKeyIdx {}", wKeyIdx, cacheKey.getmKeyRealIndex());
            // Each logical index owns four slots: MAC at +0, PIN at +1, TD at +2, any other type
            // at +3. For wKeyIdx 5 this gives 20, 21, 22 or 23; only the low eight bits reach the
            // buffer, so 64 yields 256, sent as 0.
            int tmpWKeyIdx = wKeyIdx * 4;
            if (type == WorkKeyTypeEnum.MACKEY) {
                cacheKey.setTakRealIndex(tmpWKeyIdx);
                LogUtils.debug("wKey is tak,idx {}", tmpWKeyIdx);
            } else if (type == WorkKeyTypeEnum.PINKEY) {
                // Pre-increment, so tmpWKeyIdx itself holds the +1 value used in tag 0x0E.
                cacheKey.setTpkRealIndex(++tmpWKeyIdx);
                LogUtils.debug("wKey is tpk,idx {}", tmpWKeyIdx);
            } else if (type == WorkKeyTypeEnum.TDKEY) {
                tmpWKeyIdx += 2;
                cacheKey.setTdkRealIndex(tmpWKeyIdx);
                LogUtils.debug("wKey is tdk,idx {}", tmpWKeyIdx);
            } else {
                tmpWKeyIdx += 3;
                cacheKey.setTekRealIndex(tmpWKeyIdx);
                LogUtils.debug("wKey is tek,idx {}", tmpWKeyIdx);
            }

            // CBC sends 1, OWF2 sends 2, every other cipher mode sends 0.
            int cipherMode = 0;
            switch (mode) {
                case CBC:
                    cipherMode = 1;
                    break;
                case OWF2:
                    cipherMode = 2;
                    break;
                default:
                    break;
            }

            // only the first calc mode sets the flag
            int flagMode = 0;
            // The switch is on the ordinal, so reordering CalcModeEnum constants changes which
            // mode sends 1.
            switch (checkMode.ordinal()) {
                case 0:
                    flagMode = 1;
                    break;
                default:
                    break;
            }

            int hdev = -1;
            int[] hdevs = new int[10];
            // The open call places the device handle in hdevs[0]; it is read before the return
            // value is checked but used only after success.
            int retDevCreate = Ddi.ddi_pinpad_opendevice(MODE, hdevs);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}",retDevCreate);
            hdev = hdevs[0];
            if (retDevCreate != 0) {
                dbUtils.close();
                return -7010;
            }
            // Each entry is a tag, a two-byte length (high byte first) and the value. The entries
            // here total 69 bytes: three 4-byte index entries, 11 for the check value, 19 each for
            // tags 0x0F and 0x10, and 4 each for the mode bytes.
            byte[] do219 = new byte[64 + 64];
            int tlvoflag = 0;
            do219[tlvoflag++] = (byte) 0x0C;
            do219[tlvoflag++] = (byte) 0x00;
            do219[tlvoflag++] = (byte) 0x01;
            // Index values are cast to one byte, so only their low eight bits are sent.
            do219[tlvoflag++] = (byte) gkmIndex;

            do219[tlvoflag++] = (byte) 0x0D;
            do219[tlvoflag++] = (byte) 0x00;
            do219[tlvoflag++] = (byte) 0x01;
            do219[tlvoflag++] = (byte) bseedKeyIndex;

            do219[tlvoflag++] = (byte) 0x0E;
            do219[tlvoflag++] = (byte) 0x00;
            do219[tlvoflag++] = (byte) 0x01;
            do219[tlvoflag++] = (byte) tmpWKeyIdx;

            do219[tlvoflag++] = (byte) 0x0A;
            do219[tlvoflag++] = (byte) 0x00;
            do219[tlvoflag++] = (byte) 0x08;
            System.arraycopy(kcvtemp, 0, do219, tlvoflag, 8);
            tlvoflag += 8;

            // Tag 0x0F takes eight bytes from each of encKey0 and encKey1, tag 0x10 takes sixteen
            // from encKey2; a shorter array throws IndexOutOfBoundsException, which the catch
            // turns into -1.
            do219[tlvoflag++] = (byte) 0x0F;
            do219[tlvoflag++] = (byte) 0x00;
            do219[tlvoflag++] = (byte) 0x10;
            System.arraycopy(encKey0, 0, do219, tlvoflag, 8);
            tlvoflag += 8;
            System.arraycopy(encKey1, 0, do219, tlvoflag, 8);
            tlvoflag += 8;
            do219[tlvoflag++] = (byte) 0x10;
            do219[tlvoflag++] = (byte) 0x00;
            do219[tlvoflag++] = (byte) 0x10;
            System.arraycopy(encKey2, 0, do219, tlvoflag, 16);
            tlvoflag += 16;

            do219[tlvoflag++] = (byte) 0x11;
            do219[tlvoflag++] = (byte) 0x00;
            do219[tlvoflag++] = (byte) 0x01;
            do219[tlvoflag++] = (byte) cipherMode;

            do219[tlvoflag++] = (byte) 0x12;
            do219[tlvoflag++] = (byte) 0x00;
            do219[tlvoflag++] = (byte) 0x01;
            do219[tlvoflag++] = (byte) flagMode;
            LogUtils.debug("generateSessionKey Len:{} data:{}", tlvoflag, ByteUtils.byteArray2HexString(Arrays.copyOf(do219, tlvoflag)));
            int cmdlen = tlvoflag;
            // Both response arrays are zero-length, so no response data is read back here.
            int[] rsplen = new int[0];
            byte[] rspdat = new byte[0];
            int retctl = Ddi.ddi_pinpad_deal_cmd(hdev, NETS_MODE,
                    NETS_WRITE_SESSION, cmdlen, do219, rsplen, rspdat);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}",retctl);
            // The device is closed before retctl is examined, so it is closed whether or not the
            // command worked; the close result is only logged.
            int retClose = Ddi.ddi_pinpad_closedevice(MODE, hdevs);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}",retClose);
            // On success the KeyBean with the slot set above is written back; on failure nothing
            // is saved and that setter change is dropped.
            if(retctl==0){
                ret = 0;
                dbUtils.addKey(cacheKey);
            }else {
                ret = -1;
            }
            dbUtils.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = -1;
        } catch (NoSuchMethodError ex) {
            ex.printStackTrace();
            ret = -1;
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            ret = -1;
        }

        return ret;
    }

    /**
     * Writes an encrypted key to bseedKeyIndex, wrapped under the key at keyIndexEnc. Tag 0x08
     * carries the encrypting key's real index, 0x09 the target index, 0x0A the check value and
     * 0x0B the key bytes. On success bseedKeyIndex is recorded with a real index equal to itself.
     */
    public static int writeBseedKey(int keyIndexEnc, int bseedKeyIndex, byte[] encBseedKey,
                                    byte[] kcv) {
        int ret = -1;
        byte[] kcvTmp = kcv;
        try {

            if (kcv == null || kcv.length < 8) {
                kcvTmp = new byte[8];
                Arrays.fill(kcvTmp, (byte) 0x00);
            }
            DBUtils dbUtils = new DBUtils();
            // The encrypting key must be in the cache or confirmed by the inner key store;
            // otherwise the call ends with -7001.
            KeyBean cacheKey = dbUtils.queryBymKeyIndex(keyIndexEnc);
            if (cacheKey == null) {
                Ddi.ddi_innerkey_open();
                int keyCheck = Ddi.ddi_innerkey_ioctl_key_check(MODE, keyIndexEnc);
                Ddi.ddi_innerkey_close();
                if (keyCheck != 0) {
                    //底层不存在密钥，逻辑错误返回
                    dbUtils.close();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", keyIndexEnc);
                cacheKey = new KeyBean(keyIndexEnc, keyIndexEnc, 0);
                dbUtils.addKey(cacheKey);
            }

            int hdev = -1;
            int[] hdevs = new int[10];
            int mode = MODE;
            int retDevCreate = Ddi.ddi_pinpad_opendevice(mode, hdevs);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}",retDevCreate);
            hdev = hdevs[0];
            if (retDevCreate != 0) {
                dbUtils.close();
                return -7010;
            }

            byte[] do219 = new byte[128];
            int tlvoflag = 0;

            do219[tlvoflag++] = (byte) 0x08;
            do219[tlvoflag++] = (byte) 0x00;
            do219[tlvoflag++] = (byte) 0x01;
            // Unlike generateSessionKey, this sends the cached real index, not the logical one.
            do219[tlvoflag++] = (byte) cacheKey.getmKeyRealIndex();

            do219[tlvoflag++] = (byte) 0x09;
            do219[tlvoflag++] = (byte) 0x00;
            do219[tlvoflag++] = (byte) 0x01;
            do219[tlvoflag++] = (byte) bseedKeyIndex;

            do219[tlvoflag++] = (byte) 0x0A;
            do219[tlvoflag++] = (byte) 0x00;
            do219[tlvoflag++] = (byte) 0x08;
            System.arraycopy(kcvTmp, 0, do219, tlvoflag, 8);
            tlvoflag += 8;

            // The key length comes from the array itself. Header entries take 22 bytes of the
            // 128-byte buffer, so a 16-byte key gives 38 bytes sent, and keys over 106 bytes throw
            // and return -1.
            int key_len = encBseedKey.length;
            do219[tlvoflag++] = (byte) 0x0B;
            byte[] byte1 = ByteUtils.short2ByteArrayHigh((short) key_len);
            do219[tlvoflag++] = byte1[0];
            do219[tlvoflag++] = byte1[1];
            System.arraycopy(encBseedKey, 0, do219, tlvoflag, key_len);

            tlvoflag += key_len;


            LogUtils.debug("writeBseedKey Len:{} data:{}", tlvoflag, ByteUtils.byteArray2HexString(Arrays.copyOf(do219, tlvoflag)));
            int cmdlen = tlvoflag;
            byte[] rspdat = new byte[0];
            int[] rsplen = new int[0];
            int retctl = Ddi.ddi_pinpad_deal_cmd(hdev, NETS_MODE,
                    NETS_WRITE_GKM_BSEED, cmdlen, do219, rsplen, rspdat);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}",retctl);

            int retClose = Ddi.ddi_pinpad_closedevice(MODE, hdevs);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}",retClose);
            if(retctl==0){
                ret = 0;
                // A new KeyBean is stored rather than a cached one, so any earlier entry for this
                // index is passed to addKey again with real index equal to the index.
                dbUtils.addKey(new KeyBean(bseedKeyIndex, bseedKeyIndex, 0));
            }else {
                ret = -1;
            }
            dbUtils.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = -1;
        } catch (NoSuchMethodError ex) {
            ex.printStackTrace();
            ret = -1;
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            ret = -1;
        }
        return ret;
    }

    /**
     * Same layout, command code and flow as writeBseedKey; only the target index passed in tag
     * 0x09 and the index recorded on success differ, so the device cannot tell the two calls apart
     * by command.
     */
    public static int writeGkmKey(int keyIndexEnc, int gkmKeyIndex, byte[] encGkmKey,
                                    byte[] kcv) {
        int ret = -1;
        byte[] kcvTmp = kcv;
        try {

            if (kcv == null || kcv.length < 8) {
                kcvTmp = new byte[8];
                Arrays.fill(kcvTmp, (byte) 0x00);
            }
            DBUtils dbUtils = new DBUtils();
            KeyBean cacheKey = dbUtils.queryBymKeyIndex(keyIndexEnc);
            if (cacheKey == null) {
                Ddi.ddi_innerkey_open();
                int keyCheck = Ddi.ddi_innerkey_ioctl_key_check(MODE, keyIndexEnc);
                Ddi.ddi_innerkey_close();
                if (keyCheck != 0) {
                    //底层不存在密钥，逻辑错误返回
                    dbUtils.close();
                    return -7001;
                }
                LogUtils.debug("底层存在索引为{}的主密钥，插入数据库", keyIndexEnc);
                cacheKey = new KeyBean(keyIndexEnc, keyIndexEnc, 0);
                dbUtils.addKey(cacheKey);
            }

            int hdev = -1;
            int[] hdevs = new int[10];
            int mode = MODE;
            int retDevCreate = Ddi.ddi_pinpad_opendevice(mode, hdevs);
            LogUtils.debug("ddi_pinpad_opendevice ret:{}",retDevCreate);
            hdev = hdevs[0];
            if (retDevCreate != 0) {
                dbUtils.close();
                return -7010;
            }

            byte[] do219 = new byte[128];
            int tlvoflag = 0;

            do219[tlvoflag++] = (byte) 0x08;
            do219[tlvoflag++] = (byte) 0x00;
            do219[tlvoflag++] = (byte) 0x01;
            do219[tlvoflag++] = (byte) cacheKey.getmKeyRealIndex();

            do219[tlvoflag++] = (byte) 0x09;
            do219[tlvoflag++] = (byte) 0x00;
            do219[tlvoflag++] = (byte) 0x01;
            do219[tlvoflag++] = (byte) gkmKeyIndex;

            do219[tlvoflag++] = (byte) 0x0A;
            do219[tlvoflag++] = (byte) 0x00;
            do219[tlvoflag++] = (byte) 0x08;
            System.arraycopy(kcvTmp, 0, do219, tlvoflag, 8);
            tlvoflag += 8;

            int key_len = encGkmKey.length;
            do219[tlvoflag++] = (byte) 0x0B;
            byte[] byte1 = ByteUtils.short2ByteArrayHigh((short) key_len);
            do219[tlvoflag++] = byte1[0];
            do219[tlvoflag++] = byte1[1];
            System.arraycopy(encGkmKey, 0, do219, tlvoflag, key_len);

            tlvoflag += key_len;


            LogUtils.debug("writeGkmKey Len:{} data:{}", tlvoflag, ByteUtils.byteArray2HexString(Arrays.copyOf(do219, tlvoflag)));
            int cmdlen = tlvoflag;
            int[] rsplen = new int[0];
            byte[] rspdat = new byte[0];

            int retctl = Ddi.ddi_pinpad_deal_cmd(hdev, NETS_MODE,
                    NETS_WRITE_GKM_BSEED, cmdlen, do219, rsplen, rspdat);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}",retctl);

            int retClose = Ddi.ddi_pinpad_closedevice(MODE, hdevs);
            LogUtils.debug("ddi_pinpad_closedevice ret:{}",retClose);
            if(retctl==0){
                ret = 0;
                dbUtils.addKey(new KeyBean(gkmKeyIndex, gkmKeyIndex, 0));
            }else {
                ret = -1;
            }
            dbUtils.close();
        } catch (Exception ex) {
            ex.printStackTrace();
            ret = -1;
        } catch (NoSuchMethodError ex) {
            ex.printStackTrace();
            ret = -1;
        } catch (UnsatisfiedLinkError ex) {
            ex.printStackTrace();
            ret = -1;
        }
        return ret;
    }
    /**
     * Runs two device sessions: first the algorithm-type command with tag 0x01 and value 0, then
     * the key write with tag 0x02 for the encrypting index, 0x04 for the KEK index and 0x05 for
     * encKekLen bytes of encKek. No database lookup or record happens, and the return value is the
     * raw result of the write command.
     */
    public static int writeKek(int kekIndex, byte[] encKek, int encKekLen, int keyIndexEnc,
                         DecryptKeyAlgorithmEnum getKeyMode) {

        int hdev = -1;
        int mode = MODE;
        int[] hdevs = new int[10];
        int retDevCreate = Ddi.ddi_pinpad_opendevice(mode, hdevs);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}",retDevCreate);
        hdev = hdevs[0];
        if (retDevCreate != 0) {
            return -7010;
        }
        {
            byte[] out = new byte[100];
            int outlen = 0;
            int inLen = 4;
            out[0] = (byte) 0x01;
            out[1] = (byte) 0x00;
            out[2] = (byte) 0x01;
            // the algorithm byte is always 0; the enum is only dereferenced
            getKeyMode.ordinal();
            out[3] = (byte) 0x00;
            outlen = inLen;
            int retctl = Ddi.ddi_pinpad_deal_cmd(hdev, NETS_MODE,
                    NETS_ALGORITHM_TYPE, outlen, out, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}",retctl);
            // The first session is closed before retctl is checked, so a -7011 return leaves no
            // device open.
            retDevCreate = Ddi.ddi_pinpad_closedevice(MODE, hdevs);
            if (retctl != 0) {
                return -7011;
            }
        }

        // The device is reopened for the write; hdevs is reused and its first element refreshed
        // with the new handle.
        retDevCreate = Ddi.ddi_pinpad_opendevice(mode, hdevs);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}",retDevCreate);
        hdev = hdevs[0];
        if (retDevCreate != 0) {
            return -7010;
        }
        // With 11 header bytes, encKekLen may be at most 501; the length comes from the parameter,
        // so an encKek shorter than encKekLen throws, uncaught, out of this method.
        byte[] do219 = new byte[512];
        int tlvoflag = 0;
        int[] rsplen = new int[0];
        byte[] rspdat = new byte[0];

        do219[tlvoflag++] = (byte) 0x02;
        do219[tlvoflag++] = (byte) 0x00;
        do219[tlvoflag++] = (byte) 0x01;
        do219[tlvoflag++] = (byte) keyIndexEnc;
        do219[tlvoflag++] = (byte) 0x04;
        do219[tlvoflag++] = (byte) 0x00;
        do219[tlvoflag++] = (byte) 0x01;
        do219[tlvoflag++] = (byte) kekIndex;
        do219[tlvoflag++] = (byte) 0x05;
        byte[] byte1 = ByteUtils.short2ByteArrayHigh((short) encKekLen);
        do219[tlvoflag++] = byte1[0];
        do219[tlvoflag++] = byte1[1];
        System.arraycopy(encKek, 0, do219, tlvoflag, encKekLen);
        tlvoflag += encKekLen;

        LogUtils.debug("kekLen:{} data:{}", tlvoflag, ByteUtils.byteArray2HexString(Arrays.copyOfRange(do219, 0, tlvoflag)));
        int retctl = Ddi.ddi_pinpad_deal_cmd(hdev, NETS_MODE,
                NETS_WRITE_KEK, tlvoflag, do219, rsplen, rspdat);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}",retctl);

        retDevCreate = Ddi.ddi_pinpad_closedevice(MODE, hdevs);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}",retDevCreate);
        // Returns the device's own code, not mapped to -1, so callers see whatever nonzero value
        // the write produced.
        return retctl;
    }

    /**
     * Same two-session pattern as writeKek, but sends command NETS_WRITE_TWK with tag 0x04 for the
     * KEK index, 0x06 for the target key index and 0x07 for nTmpLen bytes of encWKeyData. The
     * result of the write command is returned unchanged.
     */
    public static int writeWKeyByKek(int tmpKekIdx, byte[] encWKeyData, int nTmpLen,
                               int keyIndex, DecryptKeyAlgorithmEnum getKeyMode) {
        int hdev = -1;
        int mode = MODE;
        int[] hdevs = new int[10];
        int retDevCreate = Ddi.ddi_pinpad_opendevice(mode, hdevs);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}",retDevCreate);
        hdev = hdevs[0];
        if (retDevCreate != 0) {
            return -7010;
        }
        {
            byte[] out = new byte[100];
            int outlen = 0;
            int inLen = 4;
            out[0] = (byte) 0x01;
            out[1] = (byte) 0x00;
            out[2] = (byte) 0x01;
            // the algorithm byte is always 0; the enum is only dereferenced
            getKeyMode.ordinal();
            out[3] = (byte) 0x00;
            outlen = inLen;
            int retctl = Ddi.ddi_pinpad_deal_cmd(hdev, NETS_MODE,
                    NETS_ALGORITHM_TYPE, outlen, out, new int[0], new byte[0]);
            LogUtils.debug("ddi_pinpad_deal_cmd ret:{}",retctl);
            if (retctl != 0) {
                // This path returns before the close below, so the device is closed here first.
                Ddi.ddi_pinpad_closedevice(MODE, hdevs);
                return -7011;
            }
        }

        // Reached only after the algorithm-type command returns 0; closing and reopening gives the
        // write its own session.
        retDevCreate = Ddi.ddi_pinpad_closedevice(MODE, hdevs);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}",retDevCreate);
        retDevCreate = Ddi.ddi_pinpad_opendevice(mode, hdevs);
        LogUtils.debug("ddi_pinpad_opendevice ret:{}",retDevCreate);
        hdev = hdevs[0];
        if (retDevCreate != 0) {
            return -7010;
        }
        // Same bound as writeKek: 11 header bytes leave room for at most 501 data bytes, and
        // nTmpLen must not exceed encWKeyData.length or arraycopy throws to the caller.
        byte[] do219 = new byte[512];
        int tlvoflag = 0;
        int[] rsplen = new int[0];
        byte[] rspdat = new byte[0];

        do219[tlvoflag++] = (byte) 0x04;
        do219[tlvoflag++] = (byte) 0x00;
        do219[tlvoflag++] = (byte) 0x01;
        do219[tlvoflag++] = (byte) tmpKekIdx;
        do219[tlvoflag++] = (byte) 0x06;
        do219[tlvoflag++] = (byte) 0x00;
        do219[tlvoflag++] = (byte) 0x01;
        do219[tlvoflag++] = (byte) keyIndex;
        do219[tlvoflag++] = (byte) 0x07;
        byte[] byte1 = ByteUtils.short2ByteArrayHigh((short) nTmpLen);
        do219[tlvoflag++] = byte1[0];
        do219[tlvoflag++] = byte1[1];
        System.arraycopy(encWKeyData, 0, do219, tlvoflag, nTmpLen);
        tlvoflag += nTmpLen;

        LogUtils.debug("kekLen:{} data:{}", tlvoflag, ByteUtils.byteArray2HexString(Arrays.copyOf(do219, tlvoflag)));
        int retctl = Ddi.ddi_pinpad_deal_cmd(hdev, NETS_MODE,
                NETS_WRITE_TWK, tlvoflag, do219, rsplen, rspdat);
        LogUtils.debug("ddi_pinpad_deal_cmd ret:{}",retctl);
        retDevCreate = Ddi.ddi_pinpad_closedevice(MODE, hdevs);
        LogUtils.debug("ddi_pinpad_closedevice ret:{}",retDevCreate);
        return retctl;
    }
}
