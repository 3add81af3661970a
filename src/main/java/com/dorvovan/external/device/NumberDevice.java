/*
 * Talks to a USB peripheral through framed exchanges for key input, line text, icons, backlight
 * and version queries, as a process-wide singleton. Display and query commands go through a
 * blocking execCmd. It sends a frame, waits 200 ms on a latch fed by a ZeroOneObserver and turns
 * an ACK, a NACK or a data frame into a return code. Key input uses an execCmd overload that sends
 * nothing. It passes each data frame to an OnFrameListener through the main looper until a timeout
 * or cancelInput ends the wait. open must succeed first, because every command checks
 * isDeviceClosed.
 */
package com.dorvovan.external.device;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.ZeroOneObserver;
import com.dorvovan.external.comm.ZeroOneSubject;
import com.dorvovan.external.protocol.FrameData;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class NumberDevice implements Device {
    private static NumberDevice instance = new NumberDevice();

    private Context mContext;
    private CommInterface mCommInterface;

    private ZeroOneSubject mSubject;                      /**观察者模式: 被观察者*/
    /**
     * Reply frames keyed by the binary string of the sent command byte, not the reply byte, and
     * consumed once by getRespFrame.
     */
    private Map<String, FrameData> mRespList = new HashMap<String, FrameData>();     /**接受的数据包*/

    private Thread mThread = null;                          /**异步处理线程*/
    /**
     * Latch shared by every input wait started since the last cancelInput; read and replaced only
     * under this object's monitor.
     */
    private CountDownLatch mAsyncCountDownLatch = null;

    private CommInterface mUsbCdc;
    private int mPid;
    private int mVid;

    private HandlerThread handlerThread;

    private NumberDevice() {
        mUsbCdc = null;
        // Default IDs used by open(Context) until setUsbConfig changes them; the named thread at
        // priority -20 starts once, when the eager singleton is created.
        mPid = 0x8B01;
        mVid = 0x294A;

        handlerThread = new HandlerThread("number keyboard", -20);
        handlerThread.start();
    }


    public static NumberDevice getInstance() {
        return NumberDevice.instance;
    }

    private void setRespFrame(String cmd, FrameData frame) {
        mRespList.put(cmd, frame);
    }

    private FrameData getRespFrame(String cmd) {
        FrameData retFrame = null;

        retFrame = mRespList.get(cmd);
        if(retFrame != null)
            mRespList.put(cmd, null);

        return retFrame;
    }

    private FrameData initFrameData(byte frameId, byte cmd, byte[] data) {
        FrameData frame = new FrameData();
        frame.header = 0x01;
        frame.end = 0x03;
        frame.cmd1 = cmd;
        frame.frameId = frameId;
        frame.data = data;

        return frame;
    }

    /**
     * Blocking request with a fixed 200 ms wait. A receiveType of 0 finishes on the ACK (0x20),
     * while any other value ignores the ACK and waits for a data frame. A NACK (0x2F) always ends
     * the wait with nothing stored. Returns -1 on send failure or NACK, -3 on timeout, and the reply
     * length when a data frame was copied into data; otherwise it returns 0.
     */
    private int execCmd(final int receiveType, byte frameId, byte cmd, byte[] sData, byte[] data) {
        int ret = 0;
        final String replyCmd = ByteUtils.byte2BinaryString(cmd);

        CountDownLatch countDownLatch = new CountDownLatch(1);
        // One-element array, so the anonymous observer can flag a NACK for the waiting thread.
        final boolean[] nack = new boolean[1];
        ZeroOneObserver observer = new ZeroOneObserver(mCommInterface) {
            @Override
            public void notifyMessage(FrameData frame) {
                if (frame.cmd1 == (byte)0x20) {//收到ack应答包
                    if (receiveType == 0) {//需要执行成功的响应包
                        LogUtils.error("response Data ok");
                        countDownLatch.countDown();
                    }
                    //不需要执行成功的响应包，就收到执行成功和执行失败过滤掉
                    return;
                }
                if (frame.cmd1 == (byte)0x2F) {//收到nack应答包
                    LogUtils.error("response Data error");
                    nack[0] = true;
                    countDownLatch.countDown();
                    return;
                }
                //收到其他响应包
                setRespFrame(replyCmd, frame);
                countDownLatch.countDown();
            }
        };

        FrameData SendFrame = initFrameData(frameId, cmd, sData);

        // 发送请求数据
        mCommInterface.commClearBuffer();//清空之前的接收缓存
        mSubject.registerObserver(observer);
        ret = observer.sendData(SendFrame);
        if (ret < 0) {
            LogUtils.debug("sendData err = {}", ret);
            mSubject.removeObserver(observer);
            return -1;
        }

        // 等待函数处理
        boolean waitRet = false;
        try {
            // The wait is 200 ms for every command; with receiveType 1, an ACK alone ends in -3.
            waitRet = countDownLatch.await(200, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        LogUtils.debug("CountDownLatch.await {}", waitRet);

        mSubject.removeObserver(observer);

        ret = 0;
        // Read on every path after the wait, so a frame stored just as the wait ended is cleared
        // and cannot reach the next call with the same command.
        FrameData retFrame =  getRespFrame(replyCmd);
        if (waitRet) {
            if (nack[0]) {
                return -1;
            }
            if (retFrame != null && retFrame.data != null && data != null) {
                // The full reply length is copied, so the caller's buffer must hold the whole
                // reply; callers that pass null get 0 on success.
                System.arraycopy(retFrame.data, 0, data, 0, retFrame.data.length);
                ret = retFrame.data.length;
            }
        }else {
            LogUtils.debug("time out");
            return -3;
        }

        return ret;
    }

    /**
     * 获取按键值
     * @param timeout           超时时间，单位:ms
     * @return                  按键码
     */
    public byte getInputKey(int timeout) {
        // Blocks up to timeout ms for one input report. Bytes are copied only when code is 0 and
        // at least four arrive, so an error, a timeout or a short report returns 0 from the zeroed
        // array. With timeout 0, the local wait returns at once while the background wait has no
        // limit.
        final CountDownLatch latch = new CountDownLatch(1);
        final byte[] key = new byte[4];
        if (isDeviceClosed()) {
            return (byte) -1;
        }

        int rc = execCmd(new OnFrameListener() {
            @Override
            public void onCommResult(int code, byte[] data) {
                if (code == 0 && data != null && data.length >= 4) {
                    System.arraycopy(data, 0, key, 0, 4);
                }
                latch.countDown();
            }
        }, timeout);

        if (rc < 0) {
            LogUtils.debug("getInputKey ret = {}", rc);
            return 0;
        }

        try {
            latch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        LogUtils.debug(ByteUtils.byteArray2HexString(key));

        // Only the fourth byte is returned, e.g. a report 00 00 00 35 yields 0x35.
        return key[3];
    }

    public byte[] getVersion() {
        byte[] send = new byte[128];
        byte[] rcv = new byte[8];
        int ret;

        if (isDeviceClosed()) {
            return null;
        }

        // The payload is the shared prefix 01 20 00 plus selector 4; receiveType 1 skips the ACK
        // and waits for the data frame.
        send[0] = (byte)1;
        send[1] = (byte)0x20;
        send[2] = (byte)0;
        send[3] = (byte)4;

        ret = execCmd(1, (byte) 0x15, (byte) 0xDC, Arrays.copyOf(send, 4), rcv);
        LogUtils.debug("getVersion ret = {}", ret);
        // execCmd returns the length of the received data on success
        if (ret <= 0) {
            return null;
        }

        // Returns reply bytes 4 to 7. The 8-byte buffer means the reply must not exceed 8 bytes,
        // and a NACK, a timeout or an empty reply gives null.
        return Arrays.copyOfRange(rcv, 4, 8);
    }

    public int inputNumber(int timeout,OnFrameListener listener){
        LogUtils.debug("enter inputNumber");
        if (isDeviceClosed()) {
            return -1;
        }

        // Returns 0 once the wait thread starts. Data then reaches listener on the main thread,
        // once per frame, and -3 comes from the wait thread if the timeout expires first.
        int rc = execCmd(listener, timeout);

        if (rc != 0) {
            LogUtils.debug("inputNumber ret = {}", rc);
        }

        return rc;
    }

    /**
     * 显示图标
     * @param millionOn             百万图标
     * @param millionMulitiply      百万图标乘数
     * @param myriaOn               万图标
     * @return 成功为0，其余为错误代码
     */
    public int setIconDisplay(boolean millionOn, boolean millionMulitiply, int myriaOn) {
        byte[] send = new byte[128];
        int ret;

        if (isDeviceClosed()) {
            return -1;
        }

        // Both flags give 0xFF, millionOn alone 0x01, millionMulitiply alone 0x02 and neither
        // 0x00; myriaOn is cut to its low byte, so 256 sends 0.
        byte dis = 0x00;
        if (millionOn && millionMulitiply) {
            dis = (byte)0xff;
        } else if (millionOn) {
            dis = (byte)0x01;
        } else if (millionMulitiply) {
            dis = (byte)0x02;
        }

        send[0] = (byte)1;
        send[1] = (byte)0x20;
        send[2] = (byte)0;
        send[3] = (byte)7;
        send[4] = dis;
        send[5] = (byte)myriaOn;

        ret = execCmd(0, (byte) 0x15, (byte) 0xDC, Arrays.copyOf(send, 6), null);
        LogUtils.debug("ret = {}", ret);

        return ret;
    }

    /**
     * 清除屏幕
     * @param lineNo            0：全部清除，1：清除第1行，2：清除第2行
     */
    public void clearScreen(int lineNo) {
        byte[] send = new byte[128];
        byte line;

        LogUtils.debug("enter clearScreen");

        if (isDeviceClosed()) {
            return;
        }

        if (lineNo == 0) {
            line = (byte)0xFF;
        } else {
            line = (byte)(lineNo - 1);
        }

        send[0] = (byte)1;
        send[1] = (byte)0x20;
        send[2] = (byte)0;
        send[3] = (byte)1;
        send[4] = line;

        execCmd(0, (byte) 0x15, (byte) 0xDC, Arrays.copyOf(send, 5), null);
    }

    /**
     * 显示文字
     * @param x         x坐标
     * @param y         y坐标
     * @param mode      0：左对齐；1：右对齐；2：居中；
     * @param msg       文字（最多16个字）
     * @return 成功为0，其余为错误代码
     */
    public int setLineDisplay(int x, int y, int mode, String msg) {
        byte[] send = new byte[128];
        int ret;

        if (isDeviceClosed()) {
            return -1;
        }

        // The limit of 16 counts characters, not bytes. GB2312 uses two bytes for each Chinese
        // character, so up to 32 text bytes follow the 7-byte header within the 128-byte buffer.
        if (msg == null || msg.length() > 16) {
            return -2;
        }

        LogUtils.debug("enter setLineDisplay {}", msg);

        if ((mode < 0) || (mode > 2)) {
            LogUtils.debug("align err {}", mode);
            return -2;
        }

        send[0] = (byte)1;
        send[1] = (byte)0x20;
        send[2] = (byte)0;
        send[3] = (byte)2;
        // x is sent one lower and y unchanged. Example: x 1, y 2, mode 0 and "AB" give 01 20 00 02
        // 00 02 00 41 42.
        send[4] = (byte)(x - 1);
        send[5] = (byte)y;
        send[6] = (byte)mode;

        try {
            byte[] bt = msg.getBytes("GB2312");
            LogUtils.debug(" {}", ByteUtils.byteArray2HexString(bt));
            System.arraycopy(bt, 0, send, 7, bt.length);

            ret = execCmd(0, (byte) 0x15, (byte) 0xDC, Arrays.copyOf(send, 7 + bt.length), null);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            LogUtils.debug("UnsupportedEncodingException");
            return -2;
        }

        LogUtils.debug("ret = {}", ret);
        return ret;
    }

    public int setBackLightAndKeypadTone(byte backlightlevel, boolean keypadTone) {
        byte[] send = new byte[128];
        int ret;

        if (isDeviceClosed()) {
            return -1;
        }

        // Selector 5 carries the level byte as given and the tone as 1 or 0; like the other
        // display commands, it completes on the ACK.
        send[0] = (byte)1;
        send[1] = (byte)0x20;
        send[2] = (byte)0;
        send[3] = (byte)5;
        send[4] =backlightlevel;
        send[5] = (byte)(keypadTone ? 1 : 0);

        ret = execCmd(0, (byte) 0x15, (byte) 0xDC, Arrays.copyOf(send, 6), null);
        LogUtils.debug("ret = {}", ret);

        return ret;
    }

    /**
     * Releases every input wait that shares the current latch and clears it, so the next input
     * call creates a new one. A wait thread that takes the latch at the same moment either gets
     * the released latch and returns at once, or gets a new one.
     */
    public synchronized void cancelInput() {
        LogUtils.error("Enter cancelInput");
        if (mAsyncCountDownLatch != null) {
            mAsyncCountDownLatch.countDown();
            mAsyncCountDownLatch = null;
        }
    }

    @Override
    public void close() {
        if (mThread != null) {
            cancelInput();
        }

        // Clears the link and subject that isDeviceClosed checks, removes observers and drops
        // stored replies, so open must run before any further command.
        if (mCommInterface != null) {
            mCommInterface.commClose();
        }
        mUsbCdc = null;
        mCommInterface = null;

        if(mSubject!=null){
            mSubject.removeAllObserver();
        }

        mSubject=null;
        mRespList.clear();
    }

    @Override
    public boolean isDeviceClosed() {
        if (mCommInterface == null || mSubject == null) {
            LogUtils.debug("Device is closed!");
            return true;
        }

        return false;
    }

    @Override
    public int open(final CommInterface commInterface) {
        int ret = 0;

        if (commInterface == null) {
            LogUtils.debug("commInterface null");
            return -2;
        }

        // Closed first, so commOpen always starts from a closed link; a non-zero commOpen code is
        // returned unchanged.
        mCommInterface = commInterface;
        mCommInterface.commClose();

        ret = mCommInterface.commOpen();
        if (ret != 0) {
            LogUtils.debug("commOpen err = {}", ret);
            return ret;
        }
        mRespList.clear();
        mSubject = new ZeroOneSubject(mCommInterface);
        mSubject.setDelayTimer(10, 50);

        return ret;
    }


    /**
     * Sends nothing: it only registers an observer for frames the device sends on its own. Returns
     * -2 for a null listener, otherwise 0 once the thread starts.
     */
    private int execCmd(final OnFrameListener onFrameListener, int timeOut){
        if(onFrameListener == null){
            return -2;
        }
        final ZeroOneSubject subject = mSubject;

        // Data results go through this main-looper handler, so the listener runs on the main
        // thread for data but on the wait thread for the -3 timeout.
        final Handler mHandler = new Handler(Looper.getMainLooper()){
            @Override
            public void handleMessage(Message msg){
                super.handleMessage(msg);
                LogUtils.error("msg.what {}", msg.what);
                onFrameListener.onCommResult(msg.what,(byte[])msg.obj);
            }
        };

        Runnable runnable = new Runnable(){
            @Override
            public void run() {
                final CountDownLatch latch;
                // Reuses the latch left by an earlier timeout or by a concurrent wait, and creates
                // one only after cancelInput has cleared it.
                synchronized (NumberDevice.this) {
                    if (mAsyncCountDownLatch == null) {
                        mAsyncCountDownLatch = new CountDownLatch(1);
                    }
                    latch = mAsyncCountDownLatch;
                }
                ZeroOneObserver observer = new ZeroOneObserver(mCommInterface) {
                    @Override
                    public void notifyMessage(FrameData data) {
                        // ACK and NACK frames are dropped and do not end the wait; every other
                        // frame is posted, so one wait can deliver several results.
                        if (data.cmd1 == (byte)0x20) {//收到ack应答包
                            LogUtils.error("response Data ok");
                            return;
                        }
                        if (data.cmd1 == (byte)0x2F) {//收到nack应答包
                            LogUtils.error("response Data error");
                            return;
                        }
                        //收到其他响应包
                        LogUtils.error("data {}", ByteUtils.byteArray2HexString(data.data));
                        Message msg =new Message();
                        msg.what =0;
                        msg.obj =data.data;
                        mHandler.sendMessage(msg);
                    }
                };

                subject.registerObserver(observer);//注册观察者监听

                //等待函数处理
                try {
                    if (timeOut != 0) {
                        // Data frames never release the latch. Unless cancelInput runs, a timed
                        // wait lasts the full timeOut and then reports -3, even after data was
                        // delivered.
                        boolean ret1 = latch.await(timeOut, TimeUnit.MILLISECONDS);
                        subject.removeObserver(observer);
                        if (!ret1) {
                            LogUtils.error("time out");
                            onFrameListener.onCommResult(-3, null);
                        }
                    } else {
                        // cancelInput() may already have released the latch, in which case there is
                        // nothing to wait for.
                        latch.await();
                        subject.removeObserver(observer);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        mThread = new Thread(runnable);
        mThread.start();

        return 0;
    }

    public void setUsbConfig(int mVid, int mPid){
        // The argument order is vid then pid. The new IDs take effect only when open(Context)
        // finds no cached link, that is before the first open or after close.
        this.mPid = mPid;
        this.mVid = mVid;
    }

    public int open(Context context) {
        mContext = context;
        int ret = 0;

        // Looks up and opens the link only when none is cached; otherwise it returns 0 at once. -1
        // means no device was found with the configured IDs, and a failed open clears the cache so
        // the next call retries.
        if (mUsbCdc == null) {
            mUsbCdc = DeviceHelper.getUsbCdc(context, mVid, mPid);   //默认POS使用的是USB-CDC方式
            if (mUsbCdc == null) {

                return -1;
            }
            ret = open(mUsbCdc);
            if (ret != 0) {
                mUsbCdc = null;
            }
        }

        return ret;
    }
}
