/*
 * Sounds the terminal beep for a given duration. Each call goes either to a SoundManager, when
 * Model.isWithoutBeeper() reports true, or to the native Ddi.ddi_sys_set_beep. Negative durations
 * are dropped before any work is done. Exceptions, NoSuchMethodError and UnsatisfiedLinkError are
 * printed and swallowed, so callers never see a failure.
 */
package com.dorvovan.oaf.apiv3.device.beeper;

import android.content.Context;

import com.dorvovan.common.LogUtils;
import com.dorvovan.oaf.apiv3.Model;
import com.obmelio.ddiinterface.Ddi;

class BeeperImpl implements Beeper{

    private Context mContext;
    private final SoundManager mSoundManager;
    public BeeperImpl(Context context) {
        this.mContext = context;
        mSoundManager = new SoundManager();
    }

    @Override
    public void beep(int beepTime){
        if(beepTime < 0) return;
        try {
            // The model check runs on every call rather than once in the constructor.
            if(Model.isWithoutBeeper()){
                LogUtils.info("mSoundManager beep");
                mSoundManager.beep(beepTime);
            } else{
                LogUtils.info("ddi_sys_set_beep {}");
                Ddi.ddi_sys_set_beep(beepTime);
            }
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }

    /**
     * On the SoundManager path, div is ignored and only beepTime is played.
     */
    @Override
    public void beep(short div, short beepTime){
        if(beepTime < 0) return;
        try {
            // div fills the high 16 bits and beepTime the low 16 bits: div 5,
            // time 100 sends 0x00050064; div -1 sends 0xFFFF0064.
            if(Model.isWithoutBeeper()) mSoundManager.beep(beepTime);
            else Ddi.ddi_sys_set_beep((div & 0xFFFF) << 16 | beepTime & 0xFFFF);
        } catch (Exception | NoSuchMethodError | UnsatisfiedLinkError e) {
            e.printStackTrace();
        }
    }
}
