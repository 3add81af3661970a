/*
 * Talks to an external card reader over a serial port, using ExternalComm for framing. The
 * constructor fills the port settings and adapts the Ddi serial calls to the CommInterface that
 * ExternalComm uses. Each command sends a one-character code ('@' power on, 'A' activate, 'B' APDU
 * exchange, 'C' power off) after the same two header bytes, 0x12 and 0xDB. powerOn and
 * exchangeApdu run send, acknowledge and receive themselves and then close the port. active and
 * powerOff leave that to sectionFrameData.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.ExternalComm;
import com.dorvovan.external.comm.CommInterface;
import com.obmelio.ddiinterface.Ddi;
import com.obmelio.ddiinterface.struct.StrComAttr;

import java.util.Arrays;

public class ExternalReader {
    private static final int F900_COM = 0;
    /**
     * Filled by initConCfg; commOpen passes it with mCom to ddi_com_open.
     */
    private StrComAttr mComCfg = new StrComAttr();
    private int mCom;
    private ExternalComm mReaderFrame;
    private CommInterface mCommInterface;

    public ExternalReader() {
        // Must run before the interface below is built or used, because commOpen reads both mCom
        // and mComCfg.
        initConCfg();
        mCommInterface = new CommInterface() {

            @Override
            public int commWrite(byte[] data, int length) {
                return Ddi.ddi_com_write(mCom, data, length);
            }

            @Override
            public int commRead(final byte[] data, int length) {

                // Translates the native result. -1 becomes 0 (nothing read), any other value ≤ 0
                // becomes -1, and a positive byte count is passed through. For example, a native 0
                // returns -1 and a native 5 returns 5.
                int ret = Ddi.ddi_com_read(mCom, data, length);

                if (ret == -1) {
                    return 0;
                } else if (ret <= 0) {
                    return -1;
                } else {
                    return ret;
                }
            }

            @Override
            public int commOpen() {
                return Ddi.ddi_com_open(mCom, mComCfg);
            }

            @Override
            public void commClose() {
                Ddi.ddi_com_close(mCom);
            }

            @Override
            public void commClearBuffer() {
                Ddi.ddi_com_clear(mCom);
            }

        };

        mReaderFrame = new ExternalComm(mCommInterface);
    }

    private void initConCfg() {
        // 38400 baud, 8 data bits and 1 stop bit; the parity setting is passed through as 0.
        mComCfg.setBaud(38400);
        mComCfg.setParity(0);
        mComCfg.setDatabits(8);
        mComCfg.setStopbits(1);
        mCom = F900_COM;
    }

    /**
     * 激活并进行RATS请求，获取TypeA卡的基本信息
     *
     * @return sectionFrameData的结果
     */
    public int active() {
        // Only byte 0 ('A') is sent, because Arrays.copyOf cuts dataPut to length 1. The reply
        // goes into the 64-byte outData within 1000 ms, and sectionFrameData's result is returned
        // unchanged.
        int lenPut = 8;
        byte[] dataPut = new byte[lenPut];

        int nOutDataMax = 64;
        byte[] outData = new byte[nOutDataMax];
        int nOutDataSize = 0;

        byte apduCmd = 'A';
        dataPut[0] = apduCmd;
        nOutDataSize = mReaderFrame.sectionFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(dataPut, 1), outData, 1000);

        LogUtils.debug("active {}", nOutDataSize);
        return nOutDataSize;
    }

    /**
     * TYPEA-TCL协议
     */
    public int exchangeApdu(byte[] dataPut, byte[] outData, int[] nOutDataSize, int timeout_ms) {
        int ret = -1;
        byte[] dataGet = new byte[384];
        byte[] data = new byte[256];
        int lenPut = -1;
        int lenGet = -1;

        // The request frame is 'B', 0, then the APDU. The 384-byte buffer holds APDUs of up to 382
        // bytes; longer input makes System.arraycopy throw.
        dataGet[0] = 'B';
        dataGet[1] = 0;

        System.arraycopy(dataPut, 0, dataGet, 2, dataPut.length);
        lenPut = 2 + dataPut.length;

        ret = mReaderFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(dataGet, lenPut));
        if (ret != 0) {
            LogUtils.debug("exchangeApdu err {}", ret);
            return -1;
        }

        // The reader must acknowledge within 100 ms before the method waits for data. On a send or
        // acknowledge failure it returns -1 at once, skipping the clear and close at the end.
        int nAckRet = mReaderFrame.receiveAckFrame(100);
        if (nAckRet != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        lenGet = mReaderFrame.receiveFrameData(data, timeout_ms);
        if (lenGet < 0) {
            LogUtils.debug("search ret = {}", lenGet);
            ret = lenGet;
        } else {
            // A reply counts only if it starts with 'B', 0. The payload starts at offset 3. For
            // example, lenGet 7 copies data[3..6], so nOutDataSize[0] is 4, and ret stays 0.
            if ((data[0] != 'B') || (data[1] != 0)) {
                ret = -1;
            } else {
                nOutDataSize[0] = lenGet - 3;
                System.arraycopy(data, 3, outData, 0, nOutDataSize[0]);
                LogUtils.debug("RAPDU = {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(data, 3, lenGet)));
            }
        }

        // Runs after any receive outcome, so the port is cleared and closed after each exchange
        // that got past the acknowledge.
        mCommInterface.commClearBuffer();
        mCommInterface.commClose();

        return ret;
    }

    /**
     * Type A下电
     */
    public int powerOff() {
        int nOutDataSize = 0;
        byte dataPut[] = new byte[1];
        byte apduCmd = 'C';
        dataPut[0] = apduCmd;

        // No reply data is kept, so outData is null. 500 ms is the timeout.
        nOutDataSize = mReaderFrame.sectionFrameData((byte) 0x12, (byte) 0xDB, dataPut, null, 500);

        LogUtils.debug("powerOff {}", nOutDataSize);
        return nOutDataSize;
    }

    /**
     * Type A上电
     *
     * @return 0:成功, 非0:失败
     */
    public int powerOn(int timeoutMS, byte[] outdata) {
        int lenPut = 8;
        byte[] dataPut = new byte[lenPut];
        byte[] dataGet = new byte[16];

        byte[] idval = new byte[4];
        int nOutDataSize = -1;
        byte apduCmd = '@';
        dataPut[0] = apduCmd;
        // Sends two bytes: '@' and 3 (1 + 0x02).
        dataPut[1] = 1 + 0x02;
        int ret = mReaderFrame.sendFrameData((byte) 0x12, (byte) 0xDB, Arrays.copyOf(dataPut, 2));
        if (ret != 0) {
            LogUtils.debug("sendFrameData err {}", ret);
            return -1;
        }

        int nAckRet = mReaderFrame.receiveAckFrame(100);
        if (nAckRet != 0) {
            LogUtils.debug("Ack err ");
            return -1;
        }

        // Waits for a text frame, passing 0x0C to receiveTextFrame. A nonzero result is returned
        // unchanged, before the port is closed.
        nAckRet = mReaderFrame.receiveTextFrame(timeoutMS, 0x0C);
        LogUtils.debug("powerOn {}", nAckRet);
        if (nAckRet != 0) {
            return nAckRet;
        }

        nOutDataSize = mReaderFrame.receiveFrameData(dataGet, timeoutMS);
        if (nOutDataSize < 0) {
            LogUtils.debug("search ret = {}", nOutDataSize);
            ret = nOutDataSize;
        } else if (dataGet[0] != 'F') {
            ret = -1;
        } else {
            System.arraycopy(dataGet, 4, idval, 0, 4);
            LogUtils.debug("search status = {}, cid = {}, cardType = {}, sak = {}, data = {}", dataGet[1], dataGet[2], dataGet[3], dataGet[nOutDataSize - 1], ByteUtils.byteArray2HexString(idval));
            // outdata[0] holds the length minus 2, followed by that many bytes from dataGet[2].
            // For example, a 10-byte reply gives outdata[0] = 8 and outdata[1..8] = dataGet[2..9].
            nOutDataSize -= 2;
            outdata[0] = (byte) nOutDataSize;//返回数据长度
            System.arraycopy(dataGet, 2, outdata, 1, nOutDataSize);
        }
        // Reached on every path after the receive, so the port is closed once the result is known.
        mCommInterface.commClose();

        return ret;
    }
}
