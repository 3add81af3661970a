/*
 * Runs a card search across several slots at once for a single process-wide instance. start builds
 * one monitor per requested slot through SlotMonitorFactory and starts a thread. That thread calls
 * each monitor's run in priority order (RF, then ICC, then magnetic) every pass. The first monitor
 * to report goes through MonitorObserver, which stops the thread, closes every other slot and
 * calls the listener. A timeout instead stops everything and sends -3 to each listener. State
 * changes are guarded by the SearchCard class lock.
 */
package com.dorvovan.oaf.apiv3.device.reader;

import android.os.SystemClock;

import com.dorvovan.common.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Description: 卡槽寻卡管理
 */
class SearchCard {
    private static final String TAG = "SearchCard";
    private byte[] mFelicaSystemCode;
    private byte[] mFelicaRequestCode;
    private ExternalReader mExternalReader = null;
    private boolean mMagReaderRawData;
    private boolean mSupportFelica;
    /**
     * Setter-held settings are read only when start builds monitors, so changes affect the next
     * start, not running monitors.
     */
    private RfCardTypeEnum readOnlyOneCardType;
    private static SearchCard sInstance;
    private MonitorObserver mObserver = new MonitorObserver();
    private MonitorThread mThread;

    /**
     * 所有的卡槽寻卡对象，在线程中运行
     */
    private List<Monitor> mAllSlotMonitor = new CopyOnWriteArrayList<>();
    /**
     * 所有卡槽是同一个事件回调，所有卡槽只能认到一张卡，所以回调只会有一个
     */
    private HashSet<OnCardInfoListener> mAllSlotListener = new HashSet<>();
    /**
     * Orders the thread's monitor copy so contactless runs first.
     */
    private ComparatorRfPriority mComparatorRfPriority = new ComparatorRfPriority();

    private SearchCard() {
    }

    /**
     * Closes every monitor except the given one; a null argument closes all of them.
     */
    private void closeSlotExcept(Monitor monitor) {
        for (Monitor k : mAllSlotMonitor) {
            if (monitor != null && k.equals(monitor)) {
                continue;
            }
            k.close();
        }
    }

    /**
     * Creation happens under the class lock, so concurrent first calls share one instance.
     */
    public static SearchCard getInstance() {
        synchronized (SearchCard.class) {
            if (sInstance == null) {
                sInstance = new SearchCard();
            }
        }
        return sInstance;
    }

    /**
     * Sets the thread's stop flag and drops it, closes the other slots, then forgets all listeners
     * and monitors. The thread itself ends after its current monitor call returns.
     */
    private void stopExcept(Monitor monitor) {
        synchronized (SearchCard.class) {
            if (mThread != null) {
                mThread.doStop();
                mThread = null;
            }
            closeSlotExcept(monitor);
            mAllSlotListener.clear();
            mAllSlotMonitor.clear();
        }
    }

    /**
     * Used for the RF monitor on later start calls; stop resets it to null.
     */
    public void setExternalReader(ExternalReader externalReader) {
        mExternalReader = externalReader;
    }

    public void setFelicaRequestCode(byte[] felicaRequestCode) {
        mFelicaRequestCode = felicaRequestCode;
    }

    public void setFelicaSystemCode(byte[] felicaSystemCode) {
        mFelicaSystemCode = felicaSystemCode;
    }

    public void setMagReaderRawData(boolean magReaderRawData) {
        mMagReaderRawData = magReaderRawData;
    }

    public void setReadOnlyOneCardType(RfCardTypeEnum type) {
        readOnlyOneCardType = type;
    }

    public void setSupportFelica(boolean supportFelica) {
        mSupportFelica = supportFelica;
    }

    /**
     * A second call while a thread is running only adds monitors to it. The thread keeps its
     * original timeout and start time, and picks up the new monitors because the list size
     * changes.
     */
    public void start(HashSet<CardSlotTypeEnum> slotTypesSet, int timeout, OnCardInfoListener listener) {
        synchronized (SearchCard.class) {
            if (mThread == null) {
                mThread = new MonitorThread(timeout);
                mThread.start();
            } else {
                LogUtils.warn("寻卡线程已开启");
            }

            for (CardSlotTypeEnum k : slotTypesSet) {
                // The set keeps one copy of the listener however many slots share it.
                mAllSlotListener.add(listener);
                mAllSlotMonitor.add(SlotMonitorFactory.create(mObserver, k, listener, mExternalReader, mSupportFelica,
                        mFelicaSystemCode, mFelicaRequestCode, readOnlyOneCardType, mMagReaderRawData));
            }
        }
    }

    public void stop() {
        // Clearing the external reader means the next start uses the built-in RF device unless a
        // reader is set again.
        mExternalReader = null;
        stopExcept(null);
    }

    /**
     * 创建一个线程，在线程中运行多个卡槽的寻卡，如果需要过滤掉某个卡槽，在集合中删除即可
     */
    public class MonitorThread extends Thread {
        /**
         * Volatile because doStop is called from other threads, including from inside a monitor's
         * run via the observer.
         */
        private volatile boolean mStopFlag = false;
        private final long mCurrTime;
        private List<Monitor> monitorListCopy;
        private int mTimeout;

        public MonitorThread(int timeout) {
            mTimeout = timeout;
            // Start of the timeout window, fixed when the thread is built.
            mCurrTime = System.currentTimeMillis();
            monitorListCopy = new ArrayList<>();
        }

        public void doStop() {
            mStopFlag = true;
        }

        /**
         * Listeners are copied under the lock because stop clears the set. Each listener then gets
         * code -3 with null card info after all slots are closed.
         */
        private void notifyAllListenerTimeout() {
            LogUtils.debug("寻卡超时");
            HashSet<OnCardInfoListener> listenerSet;
            synchronized (SearchCard.class) {
                listenerSet = new HashSet<>(mAllSlotListener);
            }
            SearchCard.this.stop();
            for (OnCardInfoListener k : listenerSet) {
                k.onCardInfo(-3, null);
            }
        }

        @Override
        public void run() {
            LogUtils.debug("寻卡线程开启");
            while (!mStopFlag) {
                //所有卡槽寻卡在一个子线程中进行寻卡，非接卡槽具有最高优先级，非阻塞的为较低优先级
                if (monitorListCopy.size() != mAllSlotMonitor.size()) {
                    monitorListCopy.clear();
                    monitorListCopy.addAll(mAllSlotMonitor);
                    Collections.sort(monitorListCopy, mComparatorRfPriority);
                }
                for (Monitor k : monitorListCopy) {
                    k.run();
                    // Checked after every monitor, since a found card stops the search from inside
                    // run.
                    if (mStopFlag) {
                        monitorListCopy.clear();
                        return;
                    }
                }
                SystemClock.sleep(10);
                // The timeout is in seconds: 30 gives 30000 ms. Zero or a negative value means no
                // timeout, so only stop or a found card ends the loop.
                if (mTimeout > 0 && System.currentTimeMillis() - mCurrTime > mTimeout * 1000) {
                    monitorListCopy.clear();
                    notifyAllListenerTimeout();
                    break;
                }
            }
        }
    }

    /**
     * 监听每个SlotMonitor寻卡的结果，及时停止其他的卡槽寻卡，避免无意义的查询
     */
    public class MonitorObserver implements SlotMonitorListener {
        private MonitorObserver() {
        }

        @Override
        public void onResult(Monitor fromSlotMonitor, SlotResult result) {
            LogUtils.debug("收到寻卡结果");
            synchronized (SearchCard.class) {
                LogUtils.debug("关闭其它卡槽");

                stopExcept(fromSlotMonitor);
                result.getListener().onCardInfo(result.getRetCode(), result.getCardInfoEntity());
            }
        }
    }

    public static class ComparatorRfPriority implements Comparator<Monitor> {

        @Override
        public int compare(Monitor monitor, Monitor t1) {
            // Lower priority numbers sort first. The values are small, so the subtraction cannot
            // overflow.
            return getPriority(monitor) - getPriority(t1);
        }


        /**
         * RfSlotMonitor gets 1, IccSlotMonitor 2, MscSlotMonitor 3, and any other monitor 4.
         */
        private int getPriority(Monitor monitor) {
            int priority = 4;
            if (monitor instanceof RfSlotMonitor) {
                priority = 1;
            } else if (monitor instanceof IccSlotMonitor) {
                priority = 2;
            } else if (monitor instanceof MscSlotMonitor) {
                priority = 3;
            }
            return priority;
        }
    }
}
