/*
 * Drives a signature pad over a CommInterface link as a process-wide singleton. open binds the
 * link and creates the ElecSignSubject that passes incoming frames to registered observers. Each
 * command registers a temporary observer, sends a frame and waits on a CountDownLatch. Blocking
 * calls store the matching reply in a map that callers read once, while the signature step runs on
 * a new thread and reports through an OnFrameListener. open must succeed first, because every
 * command checks isDeviceClosed; cancel and close end a pending background wait.
 */
package com.dorvovan.external.device;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.ElecSignObserver;
import com.dorvovan.external.comm.ElecSignSubject;
import com.dorvovan.external.protocol.ElecSignFrameData;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ElecSignDevice implements Device {
    private static ElecSignDevice instance = new ElecSignDevice();
    private Context mContext;

    private CommInterface mCommInterface;
    private ElecSignSubject mSubject;                      /**观察者模式: 被观察者*/
    /**
     * Last matching reply for each expected command, keyed by the binary string of the reply byte;
     * getRespFrame consumes an entry, so each reply is read once.
     */
    private Map<String, ElecSignFrameData> mRespList = new HashMap<String, ElecSignFrameData>();     /**接受的数据包*/

    private Thread mThread = null;                          /**异步处理线程*/
    private CommInterface mUsbCdc = null;
    /**
     * Latch of the latest background command, kept so cancel and close can end its wait from
     * another thread; a newer call replaces it.
     */
    private CountDownLatch mAsyncCountDownLatch = null;

    private ElecSignDevice() {}

    public static ElecSignDevice getInstance() {
        return ElecSignDevice.instance;
    }

    private void setRespFrame(String cmd, ElecSignFrameData frame) {
        mRespList.put(cmd, frame);
    }

    /**
     * Returns the stored reply and puts null in its place, so a second call for the same key
     * yields null until another matching frame arrives.
     */
    private ElecSignFrameData getRespFrame(String cmd) {
        ElecSignFrameData retFrame = null;

        retFrame = mRespList.get(cmd);
        if(retFrame != null)
            mRespList.put(cmd, null);

        return retFrame;
    }

    private ElecSignFrameData initFrameData(byte cmd, byte[] data) {
        ElecSignFrameData frame = new ElecSignFrameData();
        frame.stx = 0x02;
        frame.etx = 0x03;
        frame.commandId = cmd;
        frame.data = data;

        return frame;
    }

    /**
     * Any incoming frame ends the wait, but only one whose commandId equals resp is stored. A
     * return of 0 therefore means a frame came back, not that it matched, so callers confirm with
     * getRespFrame. Returns -1 if sending fails and -3 on timeout or interruption.
     */
    private int execCmd(byte cmd, byte[] sData, final byte resp, int timeout) {
        int ret = 0;
        final String replyCmd = ByteUtils.byte2BinaryString(resp);

        CountDownLatch countDownLatch = new CountDownLatch(1);
        ElecSignObserver observer=new ElecSignObserver(mCommInterface) {
            @Override
            public void notifyMessage(ElecSignFrameData frame) {
                LogUtils.debug(String.format(Locale.UK, "commandId = %02X; resp = %02X",frame.commandId,resp));

                if(frame.commandId == resp) {
                    setRespFrame(replyCmd, frame);
                    countDownLatch.countDown();
                    return ;
                }
                LogUtils.debug("resp = {}", resp);
                countDownLatch.countDown();
            }
        };

        ElecSignFrameData SendFrame = initFrameData(cmd, sData);
        // Registered before sending, so a reply that arrives right after the send is already seen;
        // it is removed on every exit path.
        mSubject.registerObserver(observer);
        // 发送请求数据
        ret = observer.sendData(SendFrame);
        if (ret < 0) {
            LogUtils.debug("sendData err = {}", ret);
            mSubject.removeObserver(observer);
            return -1;
        }

        // 等待函数处理
        boolean waitRet = false;
        try {
            waitRet = countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
        } catch (InterruptedException e) {
            LogUtils.debug(e.getMessage());
        }
        mSubject.removeObserver(observer);
        if (waitRet && SendFrame != null) {
            LogUtils.debug("suc");
            return 0;
        } else {
            LogUtils.debug("time out");
            return -3;
        }
    }

    /**
     * 签名
     * @param lines             签名描述
     * @param timeout           超时时间
     * @param onFrameListener   执行结果
     * @return 成功为0，其余为错误代码
     */
    public int signature(String lines,int timeout,OnFrameListener onFrameListener){
        if (isDeviceClosed()) {
            return -1;
        }
        // First step: command 0xD0 with payload {0x01}, expecting 0xE0; -1 for a send failure or
        // -3 for a timeout is passed back unchanged.
        int ret=execCmd((byte) 0xD0, new byte[] {0x01}, (byte) 0xE0, timeout);
        if(ret!=0){
            return ret;
        }
        // A frame other than 0xE0 also ends the wait with 0, so the stored reply is checked here;
        // reading it also clears the slot for the next call.
        if (getRespFrame(ByteUtils.byte2BinaryString((byte) 0xE0)) == null) {
            return -1;
        }

        final OnFrameListener listener=onFrameListener;
        // Wraps the caller's listener. On success the first three bytes are dropped, e.g. a
        // 10-byte reply reaches the caller as bytes 3 to 9, and error codes pass null. A blocking
        // 0xA3 exchange expecting 0xB3 with a 10 ms wait then runs; its result is only logged
        // before forwarding.
        OnFrameListener tmpListener=new OnFrameListener() {
            @Override
            public void onCommResult(int code, byte[] data) {
                byte[] copyData=null;
                if(code==0){
                    copyData=Arrays.copyOfRange(data, 3, data.length);
                }
                LogUtils.error("call sign finish {}",execCmd((byte) 0xA3, null, (byte) 0xB3, 10));
                listener.onCommResult(code, copyData);
            }
        };

        // Text is encoded with the platform default charset. The 0xA2 request expects 0xB2, and a
        // 0 return only means the background thread started.
        ElecSignFrameData SendFrame = initFrameData((byte) 0xA2, lines.getBytes());
        ret=asyncExecCmd(SendFrame,(byte) 0xB2,tmpListener,timeout);
        if(ret!=0){
            LogUtils.error("call sign err{}",ret);
        }
        return ret;
    }

    /**
     * Counts down and drops the latest latch, then removes every observer. A cancelled wait ends
     * without calling its listener unless a frame had already arrived.
     */
    public void cancel(){
        LogUtils.error("Enter cancel");
        LogUtils.error("Enter cancelInput");
        if (mAsyncCountDownLatch != null) {
            mAsyncCountDownLatch.countDown();
            mAsyncCountDownLatch = null;
        }

        if(mSubject!=null){
            mSubject.removeAllObserver();
        }
    }

    @Override
    public void close() {
        // Clears the link and subject that isDeviceClosed checks, releases any background wait and
        // empties stored replies; open must run again before further commands.
        if (mCommInterface != null) {
            mCommInterface.commClose();
        }
        mUsbCdc = null;
        mCommInterface = null;
        if (mAsyncCountDownLatch != null) {
            mAsyncCountDownLatch.countDown();
        }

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

        // The link is closed before commOpen, so open always works on a closed link; a non-zero
        // commOpen code is returned unchanged.
        mCommInterface = commInterface;
        mCommInterface.commClose();
        ret = mCommInterface.commOpen();
        if (ret != 0) {
            LogUtils.debug("commOpen err = {}", ret);
            return ret;
        }
        mRespList.clear();
        mSubject = new ElecSignSubject(mCommInterface);

        return ret;
    }

    /**
     * Returns 0 as soon as the thread starts, or -2 for a null listener. The first frame of any
     * kind ends the wait and is reported: 0 with its data when commandId equals resp, -6 when it
     * is -62 (0xC2 as an unsigned byte), and -1 otherwise.
     */
    private int asyncExecCmd(ElecSignFrameData sData, final byte resp, final OnFrameListener onFrameListener, final int timeOut) {
        if (onFrameListener == null) {
            return -2;
        }

        final byte respCmd = resp;
        final CountDownLatch asyncLatch = new CountDownLatch(1);
        // Captured now, so a later close or open does not change the subject this thread uses.
        final ElecSignSubject subject = mSubject;
        mAsyncCountDownLatch = asyncLatch;

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                ElecSignObserver observer = new ElecSignObserver(mCommInterface) {
                    @Override
                    public void notifyMessage(ElecSignFrameData data) {
                        asyncLatch.countDown();
                        if (respCmd == data.commandId) {
                            onFrameListener.onCommResult(0, data.data);
                        } else if (-62==data.commandId) {
                            onFrameListener.onCommResult(-6, null);
                        } else {
                            onFrameListener.onCommResult(-1, null);
                        }
                    }
                };

                subject.registerObserver(observer);
                //发送请求数据
                int ret = observer.sendData(sData);
                if (ret < 0) {
                    LogUtils.debug("sendData err = {}", ret);
                    subject.removeObserver(observer);
                    onFrameListener.onCommResult(-1, null);
                    return;
                }

                //等待函数处理
                try {
                    // A non-zero timeOut reports -3 when it expires; timeOut 0 waits until a frame
                    // arrives or a cancel releases the latch.
                    if (timeOut != 0) {
                        boolean ret1 = asyncLatch.await(timeOut, TimeUnit.MILLISECONDS);
                        subject.removeObserver(observer);
                        if (!ret1) {
                            LogUtils.error("time out");
                            onFrameListener.onCommResult(-3, null);
                        }
                    } else {
                        asyncLatch.await();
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

    /**
     * Looks up the USB CDC link with IDs 0x294A and 0x3101 only when none is cached; with a cached
     * link it returns 0 without reopening. -1 means no device was found, and a failed open clears
     * the cache so the next call retries.
     */
    public int open(Context context) {
        mContext = context;
        int ret = 0;

        if (mUsbCdc == null) {
            mUsbCdc = DeviceHelper.getUsbCdc(context, 0x294A, 0x3101);   //默认POS使用的是USB-CDC方式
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
