/*
 * Binds once to a system service and keeps that connection for the whole process, handing out
 * typed manager interfaces obtained through it. init stores the application context and starts the
 * bind. The ServiceConnection callback wraps the binder and publishes it in mICloudService under
 * mServiceSync, then wakes any waiting threads. getManager blocks until a connection exists, then
 * asks for a manager binder by numeric id; each public getter wraps that binder in a local
 * interface or a proxy. When the service disconnects, the field is cleared and a rebind is
 * scheduled.
 */
package com.dorvovan.oaf.apiv3;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;

import com.dorvovan.common.LogUtils;
import com.synerio.smartpos.manager.app.AppManagerProxy;
import com.synerio.smartpos.manager.app.IAppManager;

import cloudservice.CloudService;
import cloudservice.CloudServiceProxy;

import systemservice.INetwork;
import systemservice.ISystemManager;
import systemservice.ISystemUIOperate;
import systemservice.NetworkProxy;
import systemservice.SystemTimeService;
import systemservice.SystemUIProxy;

public class SystemServiceHelper {

    /**
     * CMD_SLEEPORWAKEUP works out to 30000000 + 200431 = 30200431.
     */
    private static final int CMD_BASE = 30000000;

    public static final int CMD_SLEEPORWAKEUP = CMD_BASE + 200431;


    /**
     * These ids are written into the transaction that getManager sends to ask for a manager
     * binder.
     */
    private static final int APP_MANAGER = 1;
    private static final int SYSTEM_MANAGER = 2;
    private static final int SYSTEMUI_OPRERATE = 5;
    private static final int SYSTEMNETWORK_OPRERATE = 8;

    /**
     * Return codes from executeGeneralMethod: RETURN_FAIL when it is not connected or a buffer is
     * null, and INVALID_PARAM when the remote call throws.
     */
    public static final int RETURN_SUCC = 0;
    public static final int RETURN_FAIL = -2;
    public static final int INVALID_PARAM = -1;
    public static final int RETURN_NOT_PERMIS = -13;

    /**
     * The field is null while disconnected. Writes and blocking reads hold mServiceSync, which is
     * also the monitor that waiters are woken on.
     */
    private CloudService mICloudService;
    private final Object mServiceSync = new Object();
    /**
     * The application context is stored, so the static singleton does not keep an activity alive.
     */
    private Context mContext;

    @SuppressLint("StaticFieldLeak")
    private static SystemServiceHelper sInstance;

    private SystemServiceHelper() {
    }

    private void doBindService() {
        LogUtils.debug("start bind system service");
        Intent intent = new Intent();
        ComponentName cn = new ComponentName("com.synerio.possystemservice",
                "com.synerio.smartpos" +
                        ".systemservice.SystemInterfaceService");
        intent.setComponent(cn);
        // BIND_AUTO_CREATE starts the service if it is not already running.
        boolean isOK = mContext.bindService(intent,
                mConnection, Context.BIND_AUTO_CREATE);
        if (!isOK) {
            LogUtils.error("bind system service fail");
            org.apache.xml.security.stax.ext.ErrorsAndCallbacks.fail("bind system service fail");
        }
    }

    /**
     * The instance is created lazily under the class lock. It is unusable until init has been
     * called on it.
     */
    public static SystemServiceHelper getInstance() {
        synchronized (SystemServiceHelper.class) {
            if (sInstance == null) {
                sInstance = new SystemServiceHelper();
            }
        }
        return sInstance;
    }

    private IBinder getManager(int serviceId) throws RemoteException {
        CloudServiceProxy cloudService;
        synchronized (mServiceSync) {
            // The while loop waits again after a disconnect notification or a spurious wakeup. If
            // init was never called, it waits with no end.
            while (mICloudService == null) {
                try {
                    mServiceSync.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // The interrupt flag is restored, and the RemoteException makes each manager
                    // getter return null.
                    Thread.currentThread().interrupt();
                    throw new RemoteException("interrupted while waiting for system service");
                }
            }
            cloudService = (CloudServiceProxy) mICloudService;
        }
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            // The interface token and the service id must be written in this order for transaction
            // 1.
            data.writeInterfaceToken("com.synerio.smartpos.manager.ICloudService");
            data.writeInt(serviceId);
            // transaction 1 asks the cloud service for the binder of the given manager
            cloudService.binder.transact(1, data, reply, 0);
            // readException rethrows any exception that the remote side reported, before the
            // binder is read.
            reply.readException();
            return reply.readStrongBinder();
        } finally {
            // Both parcels go back to the pool even when transact or a read throws.
            reply.recycle();
            data.recycle();
        }
    }

    private ServiceConnection mConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName componentName,
                                       IBinder iBinder) {
            LogUtils.info("system service onServiceConnected : {}",componentName);
            synchronized (mServiceSync) {
                CloudService cloudService;
                if (iBinder == null) {
                    cloudService = null;
                } else {
                    IInterface localInterface = iBinder.queryLocalInterface("com.synerio.smartpos.manager.ICloudService");
                    // A binder from the same process is used directly; any other binder is wrapped
                    // in a proxy.
                    if (localInterface != null && localInterface instanceof CloudService) {
                        cloudService = (CloudService) localInterface;
                    } else {
                        CloudServiceProxy cloudServiceProxy = new CloudServiceProxy();
                        cloudServiceProxy.binder = iBinder;
                        cloudService = cloudServiceProxy;
                    }
                }
                mICloudService = cloudService;
                // notifyAll wakes every thread blocked in getManager or getICloudService.
                mServiceSync.notifyAll();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            LogUtils.info("onServiceDisconnected -> {}",componentName);
            synchronized (mServiceSync) {
                // Clearing the field makes executeGeneralMethod fail at once and makes getManager
                // block until the rebind.
                mICloudService = null;
                mServiceSync.notifyAll();
            }
            LogUtils.info("re-bind system service");
            // The rebind runs on the main looper 5 seconds later, and its failures are only
            // printed.
            final Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        doBindService();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 5000);
        }
    };

    /**
     * It does not wait for the connection: while disconnected it returns RETURN_FAIL at once.
     */
    public int executeGeneralMethod(int cmd, byte[] in, byte[] out, byte[] extra) {
        CloudService cloudService = mICloudService;
        if(cloudService == null || in == null || out == null){
            return RETURN_FAIL;
        }
        try {
            // The proxy receives extra before out, in the order (cmd, in, extra, out).
            return ((CloudServiceProxy) cloudService).invokeService(cmd, in, extra, out);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return INVALID_PARAM;
    }


    /**
     * Each manager getter follows the same pattern: fetch the binder by id, return the local
     * interface if it has one, otherwise wrap the binder in a proxy, and return null on a remote
     * failure.
     */
    public IAppManager getAppManager() {
        try {
            IBinder binder = getManager(APP_MANAGER);
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.synerio.smartpos.manager.app.IAppManager");
                if (localInterface != null && localInterface instanceof IAppManager) {
                    return (IAppManager) localInterface;
                }
                AppManagerProxy appManagerProxy = new AppManagerProxy();
                appManagerProxy.remote = binder;
                return appManagerProxy;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;

    }

    public CloudService getICloudService(){
        synchronized (mServiceSync) {
            // It waits only once, so a wakeup from a disconnect, or an interrupt, can still return
            // null.
            if (mICloudService == null) {
                try {
                    mServiceSync.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
        return mICloudService;
    }

    public INetwork getNetworkManager() {
        try {
            IBinder binder = getManager(SYSTEMNETWORK_OPRERATE);
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.synerio.smartpos.manager.system.INetwork");
                if (localInterface != null && localInterface instanceof INetwork) {
                    return (INetwork) localInterface;
                }
                NetworkProxy networkProxy = new NetworkProxy();
                networkProxy.remote = binder;
                return networkProxy;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;

    }

    public ISystemManager getSystemManager() {
        try {
            IBinder binder = getManager(SYSTEM_MANAGER);
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.synerio.smartpos.manager.system.ISystemManager");
                if (localInterface != null && localInterface instanceof ISystemManager) {
                    return (ISystemManager) localInterface;
                }
                SystemTimeService systemTimeService = new SystemTimeService();
                systemTimeService.remote = binder;
                return systemTimeService;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;

    }


    public ISystemUIOperate getSystemUIManager() {
        try {
            IBinder binder = getManager(SYSTEMUI_OPRERATE);
            if (binder == null) {
                return null;
            } else {
                IInterface localInterface = binder.queryLocalInterface("com.synerio.smartpos.manager.system.ISystemUIOperate");
                if (localInterface != null && localInterface instanceof ISystemUIOperate) {
                    return (ISystemUIOperate) localInterface;
                }
                SystemUIProxy systemUIProxy = new SystemUIProxy();
                systemUIProxy.remote = binder;
                return systemUIProxy;
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;

    }

    /**
     * Must be called before using this class
     *
     * @param context context
     */
    public void init(Context context) {
        // Bind failures are only printed, so init itself does not fail.
        mContext = context.getApplicationContext();
        try {
            doBindService();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
