/*
 * Turns one coloured LED on or off through native Ddi calls. The first call after the class loads
 * closes every LED; then each call opens the LED device, maps the enum to a colour code and sets
 * its state. A null mode is ignored, and native errors are printed and swallowed.
 */
package com.dorvovan.oaf.apiv3.device.led;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.obmelio.ddiinterface.Ddi;

class LEDDriverImpl implements LEDDriver {
    private final String TAG = "LEDService";

    private Context mContext;

    public LEDDriverImpl(Context context) {
        this.mContext = context;
    }

    private static boolean mIsFirstTime = true;

    @Override
    public void setLed(LightModeEnum lightMode, boolean isOn) {
        if(lightMode == null) return;
        try {
            if (mIsFirstTime) {
                Ddi.ddi_led_close();//初始化灯，关闭所有灯
                // The flag clears only after the close returns; if the close throws, the next call
                // retries it.
                mIsFirstTime = false;
            }
            Ddi.ddi_led_open();
            int color = 4;
            switch (lightMode) {
                case RED:{color = 4;}break;
                case GREEN:{color = 3;}break;
                case YELLOW:{color = 2;}break;
                // Any mode other than RED, GREEN or YELLOW maps to code 1, and the initial 4 is
                // always overwritten by this switch.
                default:{color = 1;}break;
            }
            int ret = Ddi.ddi_led_sta_set(color, isOn ? 1 : 0);
            LogUtils.debug("灯灭返回值为：" + ret);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
}
