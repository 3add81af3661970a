/*
 * Polls a CommInterface on one scheduled thread and appends what it reads to a 5 KB ByteBuffer.
 * The subclass's parseFrame is then asked to find one complete frame at the start of that buffer.
 * When it returns true, bytes 0..position are copied out as the message and passed to every
 * registered Observer, and the remainder is moved to the front. Polling starts with the first
 * registered observer. It stops when the last observer is removed, when all are removed, or when
 * commRead returns -1. The buffer is guarded by the instance lock.
 */
package com.dorvovan.external.comm;

import com.dorvovan.common.ByteUtils;
import com.dorvovan.common.LogUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public abstract class BaseSubject implements Subject {
    private List<Observer> observers = new CopyOnWriteArrayList<>();
    private CommInterface mComm;
    private ScheduledExecutorService mExecutorService = null;
    /**
     * Between polls, the held bytes occupy 0..limit and position is set to limit, so the next read
     * appends after them.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(1024 * 5);
    // 初始延迟
    private int mInitDelay = 10;
    // 间隔时间
    private int mDelay = 50;

    public BaseSubject() {
    }

    public BaseSubject(CommInterface comm) {
        mComm = comm;
    }

    private void startReceive() {

        // A single thread means poll runs never overlap one another.
        mExecutorService = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                return new Thread(r, "receive comm");
            }
        });

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                byte[] object = new byte[1024];
                int dataLen = mComm.commRead(object, 1024);

                synchronized (BaseSubject.this) {
                    // Runs when bytes arrived, or when leftover bytes are held (limit is neither
                    // the untouched capacity nor 0). This lets a second frame already in the
                    // buffer be parsed without new input.
                    if (dataLen != 0 || buffer.limit() != buffer.capacity() && buffer.limit() != 0) {
                        LogUtils.error("dataLen: {}, limit = {}", dataLen, buffer.limit());

                        final BaseSubject that = BaseSubject.this;

                        if (dataLen == -1) {
                            stopReceive();
                            return;
                        }

                        // position equals the end of the held bytes here. If the new chunk would
                        // not fit, everything held is dropped first.
                        if (buffer.capacity() < (buffer.position() + dataLen) ) {
                            ((Buffer) buffer).clear();
                        }

                        // New bytes are put at the old end, then flip exposes 0..end for parsing.
                        // With no new bytes, only position is reset to 0 so the leftovers are
                        // reparsed.
                        if (dataLen > 0) {
                            byte[] newData = Arrays.copyOfRange(object, 0, dataLen);
                            LogUtils.error("接收: {}", ByteUtils.byteArray2HexString(newData));
                            if (buffer.isReadOnly()) {
                                LogUtils.debug("buffer.isReadOnly");
                                ((Buffer) buffer).flip();
                            }
                            ((Buffer) buffer).limit(buffer.capacity());
                            buffer.put(newData);
                            ((Buffer) buffer).flip();
                        } else {
                            ((Buffer) buffer).position(0);
                        }

                        // parseFrame reads from position 0. On true it must leave position just
                        // past the frame.
                        if (!that.parseFrame(buffer)) {
                            LogUtils.debug("parseFrame false");
                        } else {
                            // For example, with 20 bytes held and a 12-byte frame, msg gets bytes
                            // 0..11, compact shifts the other 8 to the front, and flip leaves
                            // limit at 8.
                            byte[] msg = new byte[buffer.position()];
                            ((Buffer) buffer).position(0);
                            buffer.get(msg);
                            buffer.compact();
                            ((Buffer) buffer).flip();

                            LogUtils.error("notify position: {}, limit = {}", buffer.position(), buffer.limit());
                            // Observers are called on the poll thread while the instance lock is
                            // held.
                            notifyObserver(msg);
                        }
                        if (buffer.limit() > 0) {
                            ((Buffer) buffer).position(buffer.limit());
                        }
                    }
                }
            }
        };

        // mDelay is the gap in milliseconds between the end of one run and the start of the next.
        // Values changed later apply only when polling is started again.
        mExecutorService.scheduleWithFixedDelay(runnable, mInitDelay, mDelay, TimeUnit.MILLISECONDS);
    }

    abstract public boolean parseFrame(ByteBuffer buffer);

    private synchronized void stopReceive() {
        if (mExecutorService != null) {
            mExecutorService.shutdownNow();
        }
        mExecutorService = null;
        ((Buffer) buffer).clear();
    }

    @Override
    public void notifyObserver(byte[] msg) {
        // CopyOnWriteArrayList iterates over a snapshot, so observers added or removed during
        // notification do not disturb this loop.
        for (Observer observer : observers) {
            observer.notify(msg);
        }
    }

    @Override
    public synchronized void registerObserver(Observer observer) {
        observers.add(observer);
        // Only the first observer starts polling; later ones join the running poller.
        if (observers.size() == 1) {
            if (mExecutorService == null) {
                startReceive();
            }
        }
    }

    public synchronized void removeAllObserver() {
        if (observers.size() == 0) return;
        stopReceive();
        observers.clear();
    }

    @Override
    public synchronized void removeObserver(Observer observer) {
        if (observers.size() == 0) return;
        observers.remove(observer);
        if (observers.size() == 0) {
            stopReceive();
        }
    }

    public void setDelayTimer(int initDelay, int delay) {
        mDelay = delay;
        mInitDelay = initDelay;
    }
}
