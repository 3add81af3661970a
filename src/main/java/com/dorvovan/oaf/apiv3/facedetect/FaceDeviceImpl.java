/*
 * Drives a remote face-detection service through an Android bound-service connection and exposes
 * it as FaceDevice. initModel must run first: it binds the service, or initializes the model
 * directly if a controller is already connected. onServiceConnected stores the FaceController
 * proxy and starts model initialization, and the result reaches the caller through onInitListener.
 * startFaceDetect works only while mController is set. stopFaceDetect stops detection, drops the
 * controller and listener, and unbinds. Codes from the service pass through resultConvert before
 * they reach callers.
 */
package com.dorvovan.oaf.apiv3.facedetect;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.dorvovan.common.LogUtils;
import com.dorvovan.face.FaceController;
import com.dorvovan.face.OnDetectListener;
import com.dorvovan.face.OnInitListener;
import com.dorvovan.face.entity.ResultInfo;

public class FaceDeviceImpl implements FaceDevice {
    /**
     * Codes as the service reports them. resultConvert translates them into the values handed to
     * callers.
     */
    private static final int FAILURE = -1;
    private static final int PARAM_ERROR = -2;
    private static final int OTHER_ERROR = -3;
    private static final int USER_EXIT = -4;
    private static final int TIME_OUT = -5;
    private static final int CALL_FREQUENTLY = -6;         //活体检测 人脸识别调用十分频繁

    private static final int SDK_NOT_LOADED = -7;
    private static final int FACE_SERVICE_UNBIND = -8;
    private static final int SUCCESS = 0;

    /**
     * Records whether a binding is held, so that stopFaceDetect unbinds only when there is
     * something to unbind.
     */
    private boolean mIsBindServiceSuccess;
    private Context mContext;
    private FaceController mController;
    private Bundle mBundle;

    private OnFaceDetectListener mDetectListener;


    public FaceDeviceImpl(Context context) {
        LogUtils.error("FaceDeviceImpl");
        this.mContext = context.getApplicationContext();
    }

    @Override
    public String getVersion(){
        // The controller is null until the service connects and again after a stop, a disconnect
        // or a binder death.
        if(this.mController == null){
            return null;
        }

        try {
            return mController.getVersionName();
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public void initModel(Bundle bundle, OnFaceDetectListener listener) {
        // If either argument is null, the method logs and returns without calling any listener.
        if (bundle == null || listener == null) {
            LogUtils.error("");
            return;
        }
        this.mBundle = bundle;
        this.mDetectListener = listener;
        LogUtils.debug("");
        // With no controller yet, initialization happens asynchronously in onServiceConnected,
        // using the mBundle stored above. A failed bind reports FAILURE straight to the listener.
        if (null == mController) {
            if (null == mContext) {
                mDetectListener.onInitResult(FAILURE);
                return;
            }

            Intent intent = new Intent();
            intent.setClassName("", "com.dorvovan.face.core.service.FaceDetectService");
            intent.setAction("com.dorvovan.face.core.service.face.recognition.service");

            mIsBindServiceSuccess = mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            LogUtils.error("绑定人脸服务：{}", mIsBindServiceSuccess);
            if (!mIsBindServiceSuccess) {
                listener.onInitResult(FAILURE);
            }

        } else {
            try {
                LogUtils.info("开始初始化模型");
                // The return value is only logged. The actual result arrives later through
                // onInitListener.
                LogUtils.info("",mController.initModel(this.mBundle, onInitListener));
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Reads mDetectListener when the callback fires, so results that arrive after stopFaceDetect
     * or a disconnect are dropped.
     */
    private OnInitListener.Stub onInitListener = new OnInitListener.Stub() {
        @Override
        public void onInitResult(int code) {
            LogUtils.error("",code);
            if (mDetectListener != null) {
                mDetectListener.onInitResult(resultConvert(code));
            }
        }
    };

    /**
     * 开始检测
     */
    @Override
    public int startFaceDetect(OnFaceDetectListener listener) {
        try {
            // Needs a connected controller. This listener is separate from the one given to
            // initModel and receives only detection results.
            if (null == mController || listener == null) {
                return FAILURE;
            }

            LogUtils.info("--------------- 开始调用人脸识别 ----------------");
            int nRet = mController.startDetect(new OnDetectListener.Stub() {
                @Override
                public void onDetectResult(int i, ResultInfo resultInfo) {
                    LogUtils.error("",i);
                    if (listener != null) {
                        listener.onDetectResult(resultConvert(i), resultInfo);
                    }
                }
            });
            LogUtils.error("开始启动人脸识别：{}", nRet);
            // Converts the immediate start code. Detection outcomes come later through the stub
            // above.
            return resultConvert(nRet);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        return FAILURE;
    }

    /**
     * 停止检测
     */
    @Override
    public void stopFaceDetect() {
        // If stopDetect throws, the two clears below are skipped, but the unbind step still runs.
        try {
            if (null != mController) {
                mController.stopDetect();
            }
            mController = null;
            mDetectListener = null;
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        if (mIsBindServiceSuccess) {
            mContext.unbindService(connection);
            mIsBindServiceSuccess = false;
        }
    }


    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Clears the controller when the service process dies. Later starts then return
            // FAILURE, and initModel binds again.
            IBinder.DeathRecipient mDeathRecipient = new IBinder.DeathRecipient() {
                @Override
                public void binderDied() {
                    LogUtils.error("set mCameraDecode = null");
                    mController = null;
                }
            };
            try {
                service.linkToDeath(mDeathRecipient, 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            mController = FaceController.Stub.asInterface(service);
            LogUtils.info("------------ 人脸服务绑定成功 ------------");
            mIsBindServiceSuccess = true;
            try {
                LogUtils.info("开始初始化模型");
                // Uses the bundle that initModel saved before it called bindService.
                LogUtils.error("",mController.initModel(mBundle, onInitListener));
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            LogUtils.info("------------ 人脸服务已断开 ------------");
            // Unbinds and resets all connection state, so the next initModel starts a new bind.
            mContext.unbindService(connection);      //解除绑定服务
            mIsBindServiceSuccess = false;
            mController = null;
            mDetectListener = null;
        }
    };

    /**
     * Maps service codes to caller codes. Example: TIME_OUT (-5) becomes -3 and USER_EXIT (-4)
     * becomes -3001. SUCCESS, FAILURE and PARAM_ERROR pass through unchanged, and any unlisted
     * code becomes FAILURE.
     */
    private int resultConvert(int value) {
        int result = FAILURE;
        switch (value) {
            case FACE_SERVICE_UNBIND:
                result = -3004;
                break;
            case SDK_NOT_LOADED:
                result = -3003;
                break;
            case SUCCESS:
                result = SUCCESS;
                break;
            case PARAM_ERROR:
                result = PARAM_ERROR;
                break;
            case OTHER_ERROR:
                result = -3999;
                break;
            case FAILURE:
                result = FAILURE;
                break;
            case USER_EXIT:
                result = -3001;
                break;	//客户请求取消操作
            case TIME_OUT:
                result = -3;
                break;
            case CALL_FREQUENTLY:
                result = -3002;
                break;
        }
        return result;
    }
}
