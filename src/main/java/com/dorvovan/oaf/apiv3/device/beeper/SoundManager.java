package com.dorvovan.oaf.apiv3.device.beeper;

public class SoundManager {
    public void beep(int arg0) {
    }
    public int beep(short arg0) {
        return 0;
    }
}
