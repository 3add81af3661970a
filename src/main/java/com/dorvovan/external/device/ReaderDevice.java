/*
 * Drives a USB or serial card reader through one shared singleton that sends command frames over a
 * CommInterface and waits for the reader's replies. open installs the channel and a ZeroOneSubject
 * that hands each incoming FrameData to every registered ZeroOneObserver. Every command builds a
 * frame with initFrameData, registers a one-off observer, sends, and waits on a CountDownLatch.
 * The blocking execCmd returns the reply's data to the caller, while the threaded execCmd reports
 * through an OnFrameListener. Either open must succeed first, or isDeviceClosed makes each command
 * return -1 or null.
 */
package com.dorvovan.external.device;

import android.content.Context;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;
import com.dorvovan.external.comm.CommInterface;
import com.dorvovan.external.comm.ZeroOneObserver;
import com.dorvovan.external.comm.ZeroOneSubject;
import com.dorvovan.external.protocol.FrameData;
import com.dorvovan.external.protocol.OnFrameListener;
import com.dorvovan.external.utils.DeviceHelper;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ReaderDevice implements Device{
	/**
	 * Created eagerly when the class loads; the private constructor makes getInstance the only way
	 * to reach it, so all callers share the channel, subject and response map.
	 */
	private static ReaderDevice instance = new ReaderDevice();

	/**
	 * Holds the latest reply per command, keyed by the string form of cmd1 rather than by frame
	 * ID, so blocking commands with the same cmd1 use the same slot.
	 */
	private Map<String, FrameData> mRespList = new HashMap<String, FrameData>();
	/**
	 * Set only by open(Context); while it is non-null, open(Context) returns 0 without looking the
	 * device up again.
	 */
	private CommInterface mUsbCdc = null; // USB CDC通道(USB虚拟串口)
	private CommInterface mCommInterface; // 抽象层，可以是USB CDC，USB HID或串口通道
	/**
	 * Created by a successful open(CommInterface) and dropped by close; while it is null,
	 * isDeviceClosed reports the device closed.
	 */
	private ZeroOneSubject mSubject;

	private Context mContext;

	/*USB Device*/
	private int mPid = 0xb601;
	/**
	 * Default IDs that open(Context) passes to DeviceHelper.getUsbCdc; setUsbConfig replaces them.
	 */
	private int mVid = 0x2962;

	/**
	 * Set by startScan and cleared by the follow-up command's callback, by cancel and by close.
	 */
	private boolean isScanning = false; // 是否是扫描状态，只能同时扫描一路

	// 等待中的CountDownLatch，取消时使count值减为0
	private Set<CountDownLatch> countSet = new CopyOnWriteArraySet<>();

	private ReaderDevice(){}

	private void setRespFrame(String cmd, FrameData frameData) {
		mRespList.put(cmd, frameData);
	}

	/**
	 * Takes the frame and empties the slot, so a later command with the same cmd1 cannot pick up
	 * this reply again.
	 */
	private FrameData getRespFrame(String cmd) {
		FrameData resFrameData = mRespList.get(cmd);
		if (resFrameData != null) {
			mRespList.put(cmd, null);
		}

		return resFrameData;
	}

	public static ReaderDevice getInstance() {
		return instance;
	}

	/**
	 * 初始化数据帧
	 *
	 * @param frameId 帧ID
	 * @param cmd1 Cmd1
	 * @param data 数据内容
	 * @return 初始化完成的帧
	 */
	private FrameData initFrameData(byte frameId, byte cmd1, byte[] data){
		// Only header, end, cmd1, frameId and data are set here; the remaining fields keep their
		// FrameData defaults.
		FrameData frameData = new FrameData();
		frameData.header = 1;
		frameData.end = 3;
		frameData.cmd1 = cmd1;
		frameData.frameId = frameId;
		frameData.data = data;
		return frameData;
	}

	/**
	 * 发送数据并等待接收数据
	 *
	 * @param receiveType 接收类型
	 * @param frameId 帧ID
	 * @param cmd1 指令
	 * @param data 发送数据
	 * @param recvBuf 阻塞接收
	 * @param timeout 超时时间(毫秒)
	 *
	 * @return 成功: 接收数据长度, 失败: 错误码<0
	 */
	private int execCmd(final int receiveType, byte frameId, byte cmd1, byte[] data, byte[] recvBuf, int timeout) {
		LogUtils.debug("timeout = {}", timeout);
		// The same key is used when notifyMessage stores the reply and when the frame is read back
		// after the wait.
		final String flag = ByteUtils.byte2BinaryString(cmd1);
		final CountDownLatch countDownLatch = new CountDownLatch(1);
		LogUtils.debug("currentThread = {}, Priority {}", Thread.currentThread(), Thread.currentThread().getPriority());
		ZeroOneObserver observer = new ZeroOneObserver(mCommInterface) {
			@Override
			public void notifyMessage(FrameData frameData) {
				// Only some replies release the wait. A 0x20 reply is stored only for receiveType
				// 0. A 0x2F reply releases the latch without storing anything, so the lookup after
				// the wait finds nothing and the call returns -3.
				switch (frameData.cmd1) {
					case (byte) 0x20: {
						if (receiveType == 0) {
							setRespFrame(flag, frameData);
							countDownLatch.countDown();
						}
					} break;
					case (byte) 0x2F: {
						LogUtils.error("response Data error");
						countDownLatch.countDown();
					} break;
					default: {
						// A cmd2 0x40 frame whose second data byte is zero is a progress report;
						// it is only logged and the caller keeps waiting.
						if (frameData.cmd2 == (byte) 0x40 &&
								frameData.data[1] == 0x00) {
							LogUtils.error("上电正确，正在寻卡");
						} else
						if (frameData.cmd2 == (byte) 0x46) {
							LogUtils.error("cmd exec ok");
							setRespFrame(flag, frameData);
							countDownLatch.countDown();
						} else {
							setRespFrame(flag, frameData);
							countDownLatch.countDown();
						}
					}
				}
			}
		};
		// Registration comes before sending so that a reply arriving straight after sendData still
		// reaches this observer.
		mSubject.registerObserver(observer);
		int ret = observer.sendData(initFrameData(frameId, cmd1, data));
		if (ret < 0) {
			LogUtils.debug("sendData err = {}", ret);
			mSubject.removeObserver(observer);
			return -1;
		}
		boolean res = false;
		try {
			// await returns false on timeout; an interrupt also leaves res false, so both end as
			// -3.
			res = countDownLatch.await(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		// The observer is removed whether or not a reply came, so it does not receive frames meant
		// for later commands.
		mSubject.removeObserver(observer);

		FrameData frameData = getRespFrame(flag);

		if (!res || frameData == null) {
			LogUtils.debug("time out");
			return -3;
		}

		// A reply with cmd1 0xF3 counts as a device error even though data arrived.
		if (frameData.cmd1 == (byte) 0xF3) {
			return -1;
		}

		if (frameData.data == null || recvBuf == null) {
			return 0;
		}
		// The copy is cut to the caller's buffer; for example, 300 data bytes into a 128-byte
		// recvBuf copy 128 bytes and return 128.
		int len = Math.min(recvBuf.length, frameData.data.length);
		System.arraycopy(frameData.data, 0, recvBuf, 0 ,len);
		return len;
	}

	// 在新线程中发送数据，结果通过onFrameListener回调
	private int execCmd(int receiveType, FrameData sendData, int timeOut, OnFrameListener onFrameListener) {
		if (sendData == null || onFrameListener == null || mCommInterface == null) {
			return -2;
		}
		LogUtils.debug("timeout = {}", timeOut);
		new Thread(){
			// Each thread has its own latch, which joins countSet after a successful send so
			// cancel can release it.
			final CountDownLatch countDownLatch = new CountDownLatch(1);
			int ret;
			boolean isZero = false;
			@Override
			public void run() {
				super.run();
				ZeroOneObserver observer = new ZeroOneObserver(mCommInterface) {
					@Override
					public void notifyMessage(FrameData frameData) {
						switch (frameData.cmd1) {
							// A 0x20 reply is only logged here and does not end the wait.
							case (byte) 0x20: { // OK rsp data
								LogUtils.debug("notifyMessage Ok data");
							} break;
							// The break sits inside the length check, so a 0xDC reply whose data
							// is not exactly 7 bytes falls through to the default handling.
							case (byte) 0xDC: {
								if (frameData.data != null && frameData.data.length == 7) {
									if (Arrays.equals(ByteUtils.hexString2ByteArray(""), frameData.data)) {
										LogUtils.error("response scan ack");
										// For this match the listener is called only when
										// receiveType is 1; otherwise the frame is logged and the
										// wait goes on.
										if (receiveType == 1) {
											onFrameListener.onCommResult(0, null);
											countDownLatch.countDown();
										}
									} else
									if (Arrays.equals(ByteUtils.hexString2ByteArray(""), frameData.data)) {
										LogUtils.error("response read cert");
										onFrameListener.onCommResult(0, frameData.data);
										countDownLatch.countDown();
									} else {
										// Any other 7-byte 0xDC reply is reported as -1 and ends
										// the wait.
										onFrameListener.onCommResult(-1, null);
										countDownLatch.countDown();
									}
									break;
								}
							}
							default: {
								// As in the blocking variant, a cmd2 0x40 progress frame is
								// ignored, and any other frame is passed on with result 0 and its
								// data.
								if (frameData.cmd2 == (byte) 0x40 &&
										frameData.data != null &&
										frameData.data[1] == 0x00) {
									LogUtils.error("上电正确，正在寻卡");
								} else {
									if (frameData.cmd2 == (byte) 0x46) {
										LogUtils.error("cmd exec ok");
										onFrameListener.onCommResult(0, frameData.data);
										countDownLatch.countDown();
									} else {
										onFrameListener.onCommResult(0, frameData.data);
										countDownLatch.countDown();
									}
								}
							}
						}
					}
				};

				// If the device was closed before this point, mSubject is null; the thread then
				// ends without calling the listener.
				try {
					mSubject.registerObserver(observer);
				} catch (NullPointerException e) {
					LogUtils.debug("mSubject a null object reference");
					return;
				}
				ret = observer.sendData(sendData);
				if (ret < 0) {
					LogUtils.debug("sendData err = {}", ret);
					mSubject.removeObserver(observer);
					// A send failure is reported as -1 and the latch never joins countSet.
					onFrameListener.onCommResult(-1, null);
					return;
				}
				countSet.add(countDownLatch);
				try {
					try {
						// When cancel counts the latch down, await returns true, so no -3 is
						// reported. An interrupt ends the thread without any callback.
						isZero = countDownLatch.await(timeOut, TimeUnit.MILLISECONDS);
					} catch (InterruptedException e) {
						LogUtils.debug("countDownLatch InterruptedException");
						return;
					}
					countSet.remove(countDownLatch);
					mSubject.removeObserver(observer);
				} catch (NullPointerException e) {
					LogUtils.debug("mSubject a null object reference");
					return;
				}
				// Success was already reported inside notifyMessage, so only a timeout needs a
				// callback here.
				if (!isZero) {
					onFrameListener.onCommResult(-3, null);
					return;
				}
			}
		}.start();
		return 0;
	}

	@Override
	public int open(CommInterface communication) {
		if (communication == null) {
			LogUtils.debug("commInterface null");
			return -2;
		}
		mCommInterface = communication;
		mCommInterface.commClose();
		int ret = mCommInterface.commOpen();
		if (ret != 0) {
			LogUtils.debug("commOpen err = {}", ret);
			return ret;
		}
		// 重新打开需要清空响应数据
		mRespList.clear();
		// 观察者，负责消息的分发
		mSubject = new ZeroOneSubject(mCommInterface);
		mSubject.setDelayTimer(5, 5);
		return ret;
	}

	@Override
	public void close() {
		// Clearing the channel buffer before closing drops unread input. Nulling mUsbCdc makes the
		// next open(Context) look the device up again.
		isScanning = false;
		if (mCommInterface != null) {
			mCommInterface.commClearBuffer();
			mCommInterface.commClose();
		}
		mUsbCdc = null;
		mCommInterface = null;
		if (mSubject != null) {
			mSubject.removeAllObserver();
		}
		mSubject = null;
		mRespList.clear();
	}

	@Override
	public boolean isDeviceClosed() {
		// The device counts as closed if either the channel or the subject is missing, for example
		// after a failed first open.
		if (mCommInterface == null || mSubject== null) {
			LogUtils.debug("Device is closed!");
			return true;
		}
		return false;
	}

	/**
	 * The payload is six fixed bytes followed by one 0x21 per beep, so times 2 gives 8 bytes. A
	 * negative times adds none, and a times above 30 overruns the 36-byte buffer with an
	 * ArrayIndexOutOfBoundsException.
	 */
	public int beeper(byte times) {
		byte[] sendData = new byte[36];
		byte [] recv = new byte[2048];
		LogUtils.error("Enter beeper");
		if (isDeviceClosed()) {
			return -1;
		}
		int i = 0;
		sendData[i++] = 0x01;
		sendData[i++] = 0x10;
		sendData[i++] = 0x10;
		sendData[i++] = 0x12;
		sendData[i++] = 0x01;
		sendData[i++] = times;
		for (int j = 0; j < times; j++) {
			sendData[i++] = (byte) 0x21;
		}
		// Waits up to 30 seconds; only the sign of the result is used.
		int ret = execCmd(2, (byte) 0x15,
				(byte) 0xDC, Arrays.copyOf(sendData, i), recv, 30000);
		LogUtils.debug("play {}",ret);
		if (ret < 0) {
			LogUtils.error("", ret);
			return -1;
		}
		return 0;
	}

	public byte[] powerOn(int timeout, boolean polling, boolean fbp) {
		byte[] sendData = new byte[3];
		byte[] recv = new byte[128];
		if (isDeviceClosed()) {
			return null;
		}
		// polling sets bit 0x04 and fbp sets or clears bit 0x01; for example, polling with fbp
		// gives 0x05 and polling alone gives 0x04.
		byte supply = (byte)(polling ? 0x04 : 0);
		byte bitFbp = (byte)(fbp ? (supply | 0x01) : (supply & 0xfe));
		sendData[0] = 0x40;
		sendData[1] = 0x03;
		sendData[2] = bitFbp;
		int ret;
		LogUtils.error("Enter powerOn");
		ret = execCmd(3, (byte) 0x12,
				(byte) 0xDB, sendData, recv, timeout);
		LogUtils.debug("", ret);
		if (ret < 0) {
			return null;
		}
		// Trimmed to the received length, so a reply with no data gives an empty array rather than
		// null.
		return Arrays.copyOf(recv, ret);
	}

	public int powerOff() {
		byte[] sendData = new byte[0];
		byte[] recv = new byte[128];
		int ret;
		LogUtils.error("Enter powerOff");
		if (isDeviceClosed()) {
			return -1;
		}
		// Any non-negative received length maps to 0 within a one-second wait.
		ret = execCmd(2, (byte) 0x12,
				(byte) 0xDB, sendData, recv, 1000);
		LogUtils.debug("powerOff ret = {}", ret);
		if (ret < 0) {
			return -1;
		}
		return 0;
	}

	public byte[] active() {
		byte[] sendData = new byte[0];
		byte[] recv = new byte[128];
		int ret;
		LogUtils.error("Enter active");
		if (isDeviceClosed()) {
			return null;
		}
		ret = execCmd(2, (byte) 0x12,
				(byte) 0xDB, sendData, recv, 1000);
		LogUtils.debug("active {}",ret);
		if (ret < 0) {
			return null;
		}
		// Returns the reply's bytes trimmed to their length.
		return Arrays.copyOf(recv, ret);
	}

	/**
	 * Sends 0x42 0x00 followed by capdu. The 384-byte buffer caps capdu at 382 bytes. A reply that
	 * does not start with 0x42 0x00 gives -1, while a failed exchange returns execCmd's negative
	 * code unchanged.
	 */
	public int exchangeApdu(byte[] capdu, byte[] rapdu, int[] lenout, int timeout) {
		byte[] sendData = new byte[128 * 3];
		byte[] recv = new byte[128 * 2 + 64];
		int ret;
		if (isDeviceClosed()) {
			return -1;
		}

		sendData[0] = 0x42;
		sendData[1] = 0x00;
		System.arraycopy(capdu, 0, sendData, 2, capdu.length);
		ret = execCmd(2, (byte) 0x15,
				(byte) 0xDB, Arrays.copyOf(sendData, 2+ capdu.length), recv, timeout);
		LogUtils.debug("After exchangeApdu ret = {}",ret);
		if (ret < 0) {
			LogUtils.debug("search ret = {}", ret);
			return ret;
		}
		if (!(recv[0] == 0x42 && recv[1] == 0x00)) {
			return -1;
		}
		// The response APDU starts at reply byte 3; for example, ret 14 gives lenout 11, copied
		// from recv[3..13], so rapdu must have room for ret-3 bytes.
		lenout[0] = ret - 3;
		System.arraycopy(recv, 3, rapdu, 0, lenout[0]);
		LogUtils.debug("RAPDU = {}", ByteUtils.byteArray2HexString(Arrays.copyOfRange(recv, 3, ret)));
		return 0;
	}

	public int controlLed(boolean red, boolean green, boolean yellow, boolean blue) {
		byte[] sendData = new byte[0];
		byte[] recv = new byte[128];
		int ret;
		LogUtils.error("Enter controlLed");
		if (isDeviceClosed()) {
			return -1;
		}
		ret = execCmd(2, (byte) 0x12,
				(byte) 0xDB, sendData, recv, 1000);
		LogUtils.debug("controlLed {}",ret);
		if (ret < 0) {
			LogUtils.error("", ret);
			return ret;
		}
		// Unlike powerOff, success returns the received length rather than 0.
		return ret;
	}

	// Usb Serial
	public void cancel() {
		byte[] recv = new byte[128];
		int ret;
		isScanning = false;
		if (isDeviceClosed()) {
			return;
		}
		LogUtils.error("Enter cancel");
		// Releases every threaded command still waiting; those threads end without a callback.
		for (CountDownLatch countDownLatch : countSet) {
			try {
				countDownLatch.countDown();
			} catch (NullPointerException e) {
				LogUtils.debug("countDownLatch a null object reference");
			}
		}
		// Uses receiveType 0, so a 0x20 reply is also accepted, and waits only 100 ms before every
		// observer is removed.
		ret = execCmd(0, (byte) 0x13,
				(byte) 0x8C, null, recv, 100);
		LogUtils.debug("cancel ret = {}",ret);
		mSubject.removeAllObserver();
	}

	// Usb Serial
	public int startScan(int timeout, final OnFrameListener frameListener) {
		//扫描指令
		byte[] sendData;
		LogUtils.error("Enter startScan");
		if (isDeviceClosed()) {
			return -1;
		}
		if (isScanning) {
			LogUtils.error("Scanning...");
			return -1;
		}

		sendData = new byte[0];
		isScanning = true;
		int ret = execCmd(2, initFrameData((byte) 0x15,
				(byte) 0xDC, sendData), timeout * 1000, new OnFrameListener() {
			@Override
			public void onCommResult(int ret, byte[] recvPkt) {
				LogUtils.debug("wake = {}", ret);
				LogUtils.debug("data = {}", ByteUtils.byteArray2HexString(recvPkt));

				execCmd(1, initFrameData((byte) 0x15,
						(byte) 0xDC, new byte[]{}) , 500, new OnFrameListener() {
					@Override
					public void onCommResult(int ret, byte[] recvPkt) {
						isScanning = false;
						LogUtils.debug("close = {}", ret);
					}
				});

				// The first six reply bytes are dropped; for example, a 10-byte reply passes on 4
				// bytes, and six or fewer pass on null.
				if (recvPkt != null && recvPkt.length > 6) {
					frameListener.onCommResult(ret, Arrays.copyOfRange(recvPkt, 6, recvPkt.length));
				} else {
					frameListener.onCommResult(ret, null);
				}
			}
		});
		LogUtils.debug("start = {}",ret);
		return ret;
	}

	// Usb Serial
	public int readCert(int timeout, final OnFrameListener frameListener) {
		// timeout is in seconds. The callback drops the incoming result code: any reply of 512
		// bytes or fewer, including a null after a timeout, is reported as -1.
		byte[] sendData = new byte[36];
		LogUtils.error("Enter readCert");
		if (isDeviceClosed()) {
			return -1;
		}
		int i = 0;
		sendData[i++] = 0x01;
		sendData[i++] = 0x12;
		sendData[i++] = 0x00;
		sendData[i++] = 0x05;
		sendData[i++] = 0x00;
		sendData[i++] = 0x01;
		sendData[i++] = 0x00;
		int ret = execCmd(2, initFrameData((byte) 0x15,
				(byte) 0xDC, Arrays.copyOf(sendData, i)), timeout * 1000, new OnFrameListener() {
			@Override
			public void onCommResult(int ret, byte[] recvPkt) {
				LogUtils.debug("readCert | onFrameListener = {}", ret);
				if (recvPkt == null || recvPkt.length <= 512) {
					frameListener.onCommResult(-1, null);
				} else {
					LogUtils.debug("data = {}", ByteUtils.byteArray2HexString(recvPkt));
					frameListener.onCommResult(0, Arrays.copyOfRange(recvPkt, 6, recvPkt.length));
				}
			}
		});
		LogUtils.debug("start readCert = {}",ret);
		if (ret < 0) {
			LogUtils.error("readCert ret {}",ret);
		}
		return ret;
	}

	// Usb Serial
	public int searchCert(int timeout, final OnFrameListener frameListener) {
		// Seconds to milliseconds, sent big-endian and also used as the local wait; for example,
		// 10 gives 10000, sent as 00 00 27 10.
		int mt5Ms = timeout * 1000;
		byte[] sendData = new byte[36];
		int ret;
		LogUtils.error("Enter searchCert");
		if (isDeviceClosed()) {
			return -1;
		}
		int i = 0;
		sendData[i++] = 0x01;
		sendData[i++] = 0x12;
		sendData[i++] = 0x00;
		sendData[i++] = 0x03;
		sendData[i++] = 0x00;
		sendData[i++] = 0x04;
		// 超时时间(毫秒)，大端
		sendData[i++] = (byte) ((mt5Ms >> 24) & 0xff);
		sendData[i++] = (byte) ((mt5Ms >> 16) & 0xff);
		sendData[i++] = (byte) ((mt5Ms >> 8) & 0xff);
		sendData[i++] = (byte) (mt5Ms & 0xff);
		ret = execCmd(2, initFrameData((byte) 0x15,
				(byte) 0xDC, Arrays.copyOf(sendData, i)), mt5Ms, new OnFrameListener() {
			@Override
			public void onCommResult(int ret, byte[] recvPkt) {
				LogUtils.debug("searchCert | onFrameListener = {}", ret);
				int state = -1;
				// The reply must be exactly 7 bytes; a zero in byte 6 reports 0 and any other
				// value reports -1.
				if (recvPkt == null || recvPkt.length != 7) {
					frameListener.onCommResult(-1, null);
				} else {
					LogUtils.debug("data = {}", ByteUtils.byteArray2HexString(recvPkt));
					if (recvPkt[6] == 0x00) {
						state = 0;
					}
					frameListener.onCommResult(state, null);
				}
			}
		});
		LogUtils.debug("start searchCert = {}",ret);
		return ret;
	}

	/**
	 * Looks the device up and opens it only when no CDC channel is held. A failed open clears
	 * mUsbCdc so the next call retries the lookup.
	 */
	public int open(Context context) {
		mContext = context;
		if (mUsbCdc == null) {
			mUsbCdc = DeviceHelper.getUsbCdc(context, mVid, mPid);
			if (mUsbCdc == null) {
				return -1;
			}
			int ret = open(mUsbCdc);
			if (ret != 0) {
				mUsbCdc = null;
			}
			return ret;
		}
		return 0;
	}

	/**
	 * The new IDs apply only at the next lookup, after close or a failed open has cleared mUsbCdc.
	 */
	public void setUsbConfig(int vid, int pid) {
		mPid = pid;
		mVid = vid;
	}
}
