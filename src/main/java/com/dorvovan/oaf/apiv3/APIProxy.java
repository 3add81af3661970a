package com.dorvovan.oaf.apiv3;

import android.content.Context;

/** Entry point of the device SDK: hands out the terminal's device engine. */
public class APIProxy {
    public static DeviceEngine getDeviceEngine(Context context) {
        return new DeviceEngineImpl(context);
    }
}
